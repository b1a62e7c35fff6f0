/*
 * Describes an archive format's capabilities: streaming, passwords, packing options, display name,
 * and file extensions.
 */
package com.norvovik.powergrasp;

import android.content.Context;

import java.io.Serializable;
import java.util.Map;

public interface ArchiveType extends Serializable
{
    boolean supportsStreaming();
    
    boolean supportsPasswords();
    
    String getName();
    
    boolean hasPackingOptions();
    
    Map getOptions(Context context);
    
    String[] getExtensions();
}
