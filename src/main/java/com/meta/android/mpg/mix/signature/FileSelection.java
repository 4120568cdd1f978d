package com.meta.android.mpg.mix.signature;

import java.util.Collections;
import java.util.Set;

/**
 * The names of the zip entries chosen for download.
 */
public class FileSelection {
    private volatile Set<String> files = Collections.emptySet();

    public Set<String> getFiles() {
        return files;
    }

    public void setFiles(Set<String> files) {
        this.files = files;
    }
}
