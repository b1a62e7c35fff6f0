/*
 * Thrown by RarVM when the code checksum fails or a run takes too long.
 */
package com.norvovik.archivetools.rar.vm;

/**
 * VM code that cannot be parsed or run.
 */
public class InvalidVmProgramException extends VmDecodingException
{
    public InvalidVmProgramException(final String message) {
        super(message);
    }
}
