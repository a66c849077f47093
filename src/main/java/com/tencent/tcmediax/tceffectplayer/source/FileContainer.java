/*
 * Holds a local path only after the constructor has confirmed it names a readable regular file;
 * otherwise no object is made.
 */
package com.tencent.tcmediax.tceffectplayer.source;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A local animation file checked to be readable.
 */
public class FileContainer {

    public final String path;

    public FileContainer(String url) throws FileNotFoundException {
        File file = url == null ? null : new File(url);
        // Null, a directory, a missing file or an unreadable one all end in FileNotFoundException.
        if (file == null || !file.isFile() || !file.canRead()) {
            throw new FileNotFoundException("Unable to read file: " + url);
        }
        this.path = url;
    }

    @Override
    public String toString() {
        return "FileContainer@" + Integer.toHexString(hashCode()) + "[" + path + "]";
    }
}
