package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

/**
 * A byte range [start, end) of the downloaded file and how many of its bytes are written.
 */
class Range {
    volatile long start;
    volatile long end;
    volatile long written;

    Range(long start, long end, long written) {
        this.start = start;
        this.end = end;
        this.written = written;
    }

    @Override
    public String toString() {
        return "Range{start=" + start + ", end=" + end + ", written=" + written + '}';
    }
}
