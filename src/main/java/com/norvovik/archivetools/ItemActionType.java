/*
 * Kinds of pending action recorded for an item.
 */
package com.norvovik.archivetools;

public enum ItemActionType {

    ADD,
    ADD_NO_COMPRESSION,
    COPY;
}
