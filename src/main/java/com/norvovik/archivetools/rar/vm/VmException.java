/*
 * Checked exception, with an optional message, in the vm package.
 */
package com.norvovik.archivetools.rar.vm;

public class VmException extends Exception {

    public VmException() {
        super();
    }

    public VmException(String msg) {
        super(msg);
    }
}
