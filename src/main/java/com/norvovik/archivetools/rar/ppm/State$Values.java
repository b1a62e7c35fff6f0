package com.norvovik.archivetools.rar.ppm;

class State$Values {

    /**
     * Snapshot of one record. Later writes to state do not show here, and writes here do not reach
     * state.
     */
    State$Values(State state, int index) {
        this.state = state;
        this.symbol = state.getSymbol(index);
        this.freq = state.getFreq(index);
        this.successor = state.getSuccessor(index);
    }

    State$Values(State state, int symbol, int freq, int successor) {
        this.state = state;
        this.symbol = symbol;
        this.freq = freq;
        this.successor = successor;
    }

    final State state;

    int symbol;

    int freq;

    int successor;

}
