/*
 * Exception type derived from RarException, built either without details or with a message passed
 * to the parent.
 */
package com.norvovik.archivetools.rar.vm;

import com.norvovik.archivetools.rar.RarException;

public class VmDecodingException extends RarException
{
    public VmDecodingException() {
    }
    
    public VmDecodingException(final String message) {
        super(message);
    }
}
