package com.norvovik.archivetools.rar;

import com.norvovik.archivetools.rar.vm.VMPreparedProgram;

class RarOutputStream$Filter {
    VMPreparedProgram program;
    
    int usageCount;

    final RarOutputStream owner;

    
    RarOutputStream$Filter(RarOutputStream owner) {
        this.owner = owner;
        this.usageCount = 0;
    }
    
    
}
