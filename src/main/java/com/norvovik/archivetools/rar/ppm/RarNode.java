/*
 * Node of a doubly linked list carrying a fixed int value and a mutable count; insertAfter and
 * remove keep next and prev consistent in both directions.
 */
package com.norvovik.archivetools.rar.ppm;

class RarNode {

    private RarNode next;
    private RarNode prev;
    private int count;
    private final int value;

    RarNode(int value) {
        this.value = value;
    }

    public RarNode getNext() {
        return this.next;
    }

    public void setNext(RarNode next) {
        this.next = next;
    }

    public int getValue() {
        return this.value;
    }

    public void insertAfter(RarNode node) {
        this.prev = node;
        this.next = node.next;
        node.next = this;
        if (this.next != null) {
            this.next.prev = this;
        }
    }

    /**
     * Needs prev set by an earlier insertAfter, for example onto a sentinel head; the removed
     * node's own links are left unchanged.
     */
    public void remove() {
        this.prev.next = this.next;
        if (this.next != null) {
            this.next.prev = this.prev;
        }
    }

    public int getCount() {
        return this.count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
