/*
 * Signals that a 7z coder uses a format option, such as a large window, that cannot be handled,
 * raising it as an UnsupportedSevenZipFormatException under CODER_FORMAT.
 */
package com.norvovik.archivetools;

public class UnsupportedSevenZipCoderFormatException
    extends UnsupportedSevenZipFormatException
{

    public static enum CoderFeature implements Feature
    {
        LARGE_WINDOW("Large window");

        private final String description;

        private CoderFeature(String description)
        {
            this.description = description;
        }

        @Override
        public String getDescription()
        {
            return description;
        }
    }


    public UnsupportedSevenZipCoderFormatException(CoderFeature feature)
    {
        super(SevenZipFeature.CODER_FORMAT);
    }

}
