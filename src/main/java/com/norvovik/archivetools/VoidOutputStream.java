package com.norvovik.archivetools;

import java.io.OutputStream;

/**
 * An output stream which ignores all written output.
 */
public class VoidOutputStream extends OutputStream
{

    /**
     * OutputStream's bulk write methods call this once per byte, so every write is discarded.
     * Bounds checks on arrays still apply.
     */
    @Override
    public void write(int ignored) 
    {

    }
}
