package com.norvovik.archivetools;

class SevenZipUnpackedData$NoFinalOutputStreamException extends IllegalStateException {
    
    SevenZipUnpackedData$NoFinalOutputStreamException() {
        super();
    }
    
    SevenZipUnpackedData$NoFinalOutputStreamException(String message) {
        super(message);
    }

}
