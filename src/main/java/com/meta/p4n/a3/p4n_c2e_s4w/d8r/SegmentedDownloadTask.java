package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

import com.meta.android.mpg.mix.log.Logger;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.BytesException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.FileException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * A download split into ranges, with a record of its state that is kept in a file so that it can
 * resume.
 */
class SegmentedDownloadTask {
    private static final int RECORD_MAGIC = 0x53445431;

    final List<Range> segments = new ArrayList<>();
    String fileName;
    long fileSize;
    byte[] key;

    /**
     * @return the task with the record read from raf at offset 0, or null when the file has no
     * readable record
     */
    static <T extends SegmentedDownloadTask> T readFrom(T task, File file, RandomAccessFile raf) {
        if (file == null || !file.isFile() || file.length() == 0) {
            return null;
        }
        try {
            task.init(raf, 0, true);
            return task;
        } catch (BytesException | FileException e) {
            Logger.debug("<h4xd6d> no task record in %s: %s", file, e);
            return null;
        }
    }

    /**
     * Reads the task's record from raf at offset when resume is true, else writes it there.
     */
    SegmentedDownloadTask init(RandomAccessFile raf, long offset, boolean resume) throws BytesException, FileException {
        if (!resume) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                writeRecord(new DataOutputStream(bytes));
                raf.seek(offset);
                raf.write(bytes.toByteArray());
            } catch (IOException e) {
                throw new FileException(e);
            }
            return this;
        }
        byte[] record;
        try {
            record = new byte[(int) (raf.length() - offset)];
            raf.seek(offset);
            raf.readFully(record);
        } catch (IOException e) {
            throw new FileException(e);
        }
        try {
            readRecord(new DataInputStream(new ByteArrayInputStream(record)));
        } catch (IOException | RuntimeException e) {
            throw new BytesException(e);
        }
        return this;
    }

    private void writeRecord(DataOutputStream out) throws IOException {
        out.writeInt(RECORD_MAGIC);
        out.writeUTF(fileName);
        out.writeLong(fileSize);
        out.writeInt(key == null ? -1 : key.length);
        if (key != null) {
            out.write(key);
        }
        out.writeInt(segments.size());
        for (Range range : segments) {
            out.writeLong(range.start);
            out.writeLong(range.end);
            out.writeLong(range.written);
        }
    }

    private void readRecord(DataInputStream in) throws IOException {
        if (in.readInt() != RECORD_MAGIC) {
            throw new IOException("not a task record");
        }
        fileName = in.readUTF();
        fileSize = in.readLong();
        int keyLength = in.readInt();
        key = keyLength < 0 ? null : new byte[keyLength];
        if (key != null) {
            in.readFully(key);
        }
        List<Range> ranges = new ArrayList<>();
        for (int count = in.readInt(); count > 0; count--) {
            ranges.add(new Range(in.readLong(), in.readLong(), in.readLong()));
        }
        segments.clear();
        segments.addAll(ranges);
    }

    /**
     * @return the first range with bytes still missing, or null when every range is written
     */
    Range nextRange() {
        for (Range range : segments) {
            if (range.written < range.end - range.start) {
                return range;
            }
        }
        return null;
    }

    boolean isZipReady() {
        return nextRange() == null;
    }
}
