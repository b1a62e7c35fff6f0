package com.norvovik.archivetools.rar;

enum UnpackerCode$Type {
    END_OF_DATA_MARKER, LITERAL, LENGTH_DISTANCE_PAIR;
}
