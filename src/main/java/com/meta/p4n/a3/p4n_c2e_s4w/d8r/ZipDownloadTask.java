/*
 * Plans a segmented download of a zip archive from its list of file fragments. buildSegments keeps
 * only fragments whose names have a signature index, plus any leading bytes before the first
 * fragment. It then merges touching ranges with the same index, cuts them into pieces of about
 * segSize up to segEnd, and orders the pieces by signature index. The remaining members hand
 * reading, initialising and range selection to SegmentedDownloadTask.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

import com.meta.android.mpg.mix.log.Logger;
import com.meta.android.mpg.mix.signature.DownloadFilter;
import com.meta.android.mpg.mix.signature.FileSelection;
import com.meta.android.mpg.mix.signature.SignatureDigest;
import com.meta.android.mpg.mix.zip.FileFragment;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.BytesException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.FileException;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ZipDownloadTask extends SegmentedDownloadTask {

    /**
     * Ascending by start offset.
     */
    private static int compareByStart(Segment t1, Segment t2) {
        return Long.compare(t1.start, t2.start);
    }

    /**
     * Descending by index, so higher signature indexes come first.
     */
    private static int compareByIndex(Segment t1, Segment t2) {
        return t2.index - t1.index;
    }

    /**
     * Builds a task from saved state by passing a fresh instance to readFrom.
     */
    static ZipDownloadTask create(File file, RandomAccessFile raf) {
        return readFrom(new ZipDownloadTask(), file, raf);
    }

    static ZipDownloadTask buildSegments(List<FileFragment> fileFragments, DownloadFilter downloadFilter,
                                                      FileSelection fileSelection, SignatureDigest digest, String zipFileName, byte[] key,
                                                      long segEnd, long fileSize, long segSize) {
        ZipDownloadTask task = new ZipDownloadTask();
        List<Segment> segments = new ArrayList<>();
        /*
         * 计算segments
         */
        Set<String> files = new HashSet<>();
        // Only names the filter accepts go into the selection, but the segment plan below still
        // covers every fragment that has a signature index.
        for (FileFragment frg : fileFragments) {
            if (downloadFilter.accept(frg.name)) {
                files.add(frg.name);
            }
        }
        fileSelection.setFiles(files);
        // With an empty fragment list this stays Long.MAX_VALUE, which adds a leading segment from
        // 0 that the cutting step later clips at segEnd.
        long firstFragmentStart = Long.MAX_VALUE;
        for (FileFragment frg : fileFragments) {
            final int signatureIndex = digest.indexOf(frg.name);
            if (frg.start < firstFragmentStart) {
                firstFragmentStart = frg.start;
            }
            if (signatureIndex >= 0) {
                segments.add(new Segment(frg.start, frg.end, signatureIndex));
            }
        }
        // Bytes before the earliest fragment get their own segment under signature index 0.
        if (firstFragmentStart > 0) {
            segments.add(new Segment(0L, firstFragmentStart, 0));
        }
        // Merging below only compares neighbours, so segments must already be in start order.
        Collections.sort(segments, (t1, t2) -> compareByStart(t1, t2));
        // 合并首尾相接且签名序号相同的segment
        Segment last = null;
        for (Iterator<Segment> it = segments.iterator(); it.hasNext(); ) {
            final boolean merge;
            final Segment cur = it.next();
            if (last == null) {
                merge = false;
            } else {
                // Two pieces merge only when they touch exactly and share an index; for example
                // [0,50) and [50,80) with index 3 become [0,80).
                merge = last.end == cur.start && last.index == cur.index;
                if (merge) {
                    last.end = cur.end;
                    it.remove();
                }
            }
            if (!merge) {
                last = cur;
            }
        }
        /*
         * 切segment
         */
        List<Segment> pieces = new ArrayList<>();
        for (Segment cur : segments) {
            // Anything at or past segEnd is left out of the download plan, and a segment crossing
            // segEnd is shortened to end there.
            if (cur.start >= segEnd) {
                continue;
            }
            if (cur.end > segEnd) {
                cur.end = segEnd;
            }
            for (long position = cur.start; position < cur.end; ) {
                final long len = Math.min(segSize, cur.end - position);
                final Segment piece = new Segment(position, position + len, cur.index);
                pieces.add(piece);
                position += len;
                final long rest = cur.end - position;
                // A tail shorter than half a piece is folded into the current piece. With segSize
                // 100 and [0,240), the pieces are [0,100) and then [100,240), because the 40 left
                // over is under 50.
                if (rest < segSize / 2) {
                    piece.end = cur.end;
                    break;
                }
            }
        }
        // Collections.sort is stable, so pieces sharing an index keep their start order.
        Collections.sort(pieces, (t1, t2) -> compareByIndex(t1, t2));
        // totalSize is only logged and is not stored on the task.
        long totalSize = 0L;
        for (Segment segment : pieces) {
            totalSize += segment.end - segment.start;
            Logger.debug("<h4xd6d> %s", segment);
        }
        Logger.debug("<h4xd6d> initZipFrom fileSize:%s, totalDownloadSize:%s, segEnd:%s, segSize:%s, sigInfoSize:%s",
                fileSize, totalSize, segEnd, segSize, pieces.size());
        task.segments.addAll(pieces);
        task.fileName = zipFileName;
        task.fileSize = fileSize;
        task.key = key;
        return task;
    }

    /**
     * Narrows the return type so callers can chain calls on the zip task.
     */
    @Override
    ZipDownloadTask init(RandomAccessFile raf, long offset, boolean resume) throws BytesException, FileException {
        super.init(raf, offset, resume);
        return this;
    }

    @Override
    Range nextRange() {
        return super.nextRange();
    }

    @Override
    boolean isZipReady() {
        return super.isZipReady();
    }

    /**
     * A Range that also carries the signature index used for merging and ordering.
     */
    private static class Segment extends Range {

        private volatile int index;

        private Segment(long start, long end, int index) {
            super(start, end, 0L);
            this.index = index;
        }
    }
}
