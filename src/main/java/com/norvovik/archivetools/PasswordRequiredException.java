/*
 * Unchecked exception with no fields, constructors or message of its own.
 */
package com.norvovik.archivetools;

public class PasswordRequiredException extends RuntimeException {

}
