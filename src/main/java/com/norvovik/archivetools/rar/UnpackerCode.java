/*
 * Holds the most recent decoded unit: each setter overwrites the type, and the getters for other
 * kinds throw IllegalStateException, so a reader must branch on getType first. Fields from an
 * earlier unit of a different type are left in place but cannot be read.
 */
package com.norvovik.archivetools.rar;

/**
 * Value object for a single decoded unit: a literal, a length-distance pair
 * or the end of data.
 */
class UnpackerCode {

    enum Type {
        END_OF_DATA_MARKER, LITERAL, LENGTH_DISTANCE_PAIR;
    }

    private Type type;
    private int literal;
    private int length;
    private int distance;

    public void finish() {
        this.type = Type.END_OF_DATA_MARKER;
    }

    public void putByte(int literal) {
        this.literal = literal;
        this.type = Type.LITERAL;
    }

    public void copyMatch(int length, int distance) {
        this.length = length;
        this.distance = distance;
        this.type = Type.LENGTH_DISTANCE_PAIR;
    }

    public Type getType() {
        return type;
    }

    public int getLiteral() {
        if (type != Type.LITERAL) {
            throw new IllegalStateException("Code is not a literal");
        }
        return literal;
    }

    public int getLength() {
        if (type != Type.LENGTH_DISTANCE_PAIR) {
            throw new IllegalStateException("Code is not a length-distance pair");
        }
        return length;
    }

    public int getDistance() {
        if (type != Type.LENGTH_DISTANCE_PAIR) {
            throw new IllegalStateException("Code is not a length-distance pair");
        }
        return distance;
    }

    /**
     * Number of output bytes the unit yields: 1 for a literal, the length for a pair, 0 at the
     * end.
     */
    public int getUnpackedCount() {
        switch (type) {
        case LITERAL:
            return 1;
        case LENGTH_DISTANCE_PAIR:
            return length;
        case END_OF_DATA_MARKER:
            return 0;
        default:
            throw new AssertionError("Unhandled code type: " + type);
        }
    }

    @Override
    public String toString() {
        switch (type) {
            case LITERAL:
                // Literals print as bare hex and pairs as <length, distance>.
                return Integer.toHexString(literal);
            case LENGTH_DISTANCE_PAIR:
                return "<" + length + ", " + distance + ">";
            case END_OF_DATA_MARKER:
                return "End of data";
            default:
                throw new AssertionError("Unhandled code type: " + type);
        }
    }

    }
