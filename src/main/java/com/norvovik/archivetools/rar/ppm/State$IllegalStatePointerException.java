package com.norvovik.archivetools.rar.ppm;

class State$IllegalStatePointerException extends IllegalPointerException {

    /**
     * maxState is the pool's record count when the access failed.
     */
    public State$IllegalStatePointerException(int ptr, int maxState) {
        super(ptr, maxState);
    }
}
