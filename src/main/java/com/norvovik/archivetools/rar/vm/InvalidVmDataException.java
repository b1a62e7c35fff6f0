/*
 * Carries only a message; code that catches VmDecodingException also catches it.
 */
package com.norvovik.archivetools.rar.vm;

/**
 * Filter data in the packed stream that cannot be used.
 */
public class InvalidVmDataException extends VmDecodingException
{
    public InvalidVmDataException(final String message) {
        super(message);
    }
}
