package com.norvovik.archivetools.rar;

import com.norvovik.archivetools.rar.vm.VMPreparedProgram;

class RarOutputStream$FilteredBlock {
    int blockStart;     // Absolute position in buffer to flush contents to
    int blockLength;    // Length of block to flush
    
    VMPreparedProgram program;

    int filterIndex;
    int filterUsage;

    final RarOutputStream owner;

    boolean deferred;
    
    
    RarOutputStream$FilteredBlock(RarOutputStream owner) {
        this.owner = owner;
        this.program = new VMPreparedProgram();
    }
}
