/*
 * Empty interface with no methods, so implementing it adds no obligations.
 */
package com.norvovik.archivetools;

public interface PackingEventListener {

}
