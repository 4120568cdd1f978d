package com.meta.android.mpg.mix.zip;

/**
 * One named entry of a zip file and the byte range [start, end) it takes in the archive.
 */
public class FileFragment {
    public final String name;
    public final long start;
    public final long end;

    public FileFragment(String name, long start, long end) {
        this.name = name;
        this.start = start;
        this.end = end;
    }
}
