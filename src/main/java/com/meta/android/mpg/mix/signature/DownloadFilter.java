package com.meta.android.mpg.mix.signature;

/**
 * Decides which zip entries are chosen for download.
 */
public interface DownloadFilter {
    boolean accept(String name);
}
