/*
 * Immutable record of one pending action: a COPY keeps the source item and the target stub, while
 * an ADD keeps only the stub.
 */
package com.norvovik.archivetools;

class ItemAction {

    final ItemActionType type;
    final ArchiveItem item; // null for add
    final ArchiveItem stub;

    ItemAction(ArchiveItem item, ArchiveItemStub stub) {
        this.type = ItemActionType.COPY;
        this.item = item;
        this.stub = stub;
    }

    ItemAction(ArchiveItemStub stub) {
        this.type = ItemActionType.ADD;
        this.item = null;
        this.stub = stub;
    }
}
