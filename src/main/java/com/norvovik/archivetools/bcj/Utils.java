package com.norvovik.archivetools.bcj;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

class Utils
{

    private Utils()
    {

    }

    // Moves the bytes between the input's mark and position into the output
    // buffer, writing the output buffer out first if they don't fit.
    static void copyAndFlush(ByteBuffer input,
                             ByteBuffer output,
                             WritableByteChannel outputStream) throws IOException
    {

        // Needs mark <= position. Position and limit end as before, and the mark moves to
        // position, so the same bytes are never copied twice.
        int limit = input.limit();
        input.limit(input.position()).reset();

        if (output.remaining() < input.remaining())
        {

            output.flip();
            outputStream.write(output);
            output.clear();
        }

        output.put(input);

        input.limit(limit).mark();
    }
}
