/*
 * Checks how ZipDownloadTask turns zip file fragments into download ranges and how a saved task
 * record is read back. build() passes fragments covering 10 to 500, a filter that keeps names not
 * starting with b or c, and a digest that indexes a.txt, b.txt and c.txt as 0, 1 and 2.
 * buildSegments fills the shared selection as a side effect. takeRange draws ranges in the order
 * the task hands them out and marks each as fully written. The observed order is highest digest
 * index first, with the zip head joined to index 0 last.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meta.android.mpg.mix.signature.FileSelection;
import com.meta.android.mpg.mix.signature.SignatureDigest;
import com.meta.android.mpg.mix.zip.FileFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ZipDownloadTaskTest {
    /**
     * Arbitrary bytes that are only checked for surviving a save and restore.
     */
    private static final byte[] KEY = {1, 2, 3};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled by buildSegments, then read by the first test.
     */
    private final FileSelection selection = new FileSelection();

    private ZipDownloadTask build() {
        SignatureDigest digest = new SignatureDigest(Arrays.asList("a.txt", "b.txt", "c.txt"));
        return ZipDownloadTask.buildSegments(Arrays.asList(
                        new FileFragment("a.txt", 10, 40),
                        new FileFragment("b.txt", 40, 100),
                        new FileFragment("b.txt", 100, 130),
                        new FileFragment("x.bin", 130, 150),
                        new FileFragment("c.txt", 150, 400),
                        new FileFragment("a.txt", 400, 500)),
                name -> !name.startsWith("b") && !name.startsWith("c"), selection, digest, "game.zip", KEY,
                380, 500, 100);
    }

    /** Takes the next range, checks it, and marks it written. */
    private static void takeRange(SegmentedDownloadTask task, long start, long end) {
        Range range = task.nextRange();
        assertEquals(start, range.start);
        assertEquals(end, range.end);
        // Setting written to the full length marks the range complete, so a saved task skips it.
        range.written = end - start;
    }

    @Test
    public void buildSegmentsPlansTheRangesByIndex() {
        ZipDownloadTask task = build();

        // The filter picks the selection only; x.bin, unknown to the digest, gets no segment.
        assertEquals(new HashSet<>(Arrays.asList("a.txt", "x.bin")), selection.getFiles());
        // c.txt (index 2) clipped at 380 and split by 100 with its 30-byte tail folded in; b.txt's two
        // fragments merged; the head 0..10 joined to a.txt, both index 0; a.txt at 400 past segEnd.
        takeRange(task, 150, 250);
        takeRange(task, 250, 380);
        takeRange(task, 40, 130);
        // The zip is not ready until the head range is done, even though the later ranges are
        // complete.
        assertFalse(task.isZipReady());
        takeRange(task, 0, 40);
        // Five ranges in all: c.txt's two pieces, merged b.txt, and the head joined to a.txt, then
        // null.
        assertNull(task.nextRange());
        assertTrue(task.isZipReady());
    }

    @Test
    public void savedTaskIsRestoredAndBadRecordsGiveNull() throws Exception {
        File file = folder.newFile("game.zip.task");
        ZipDownloadTask task = build();
        // Marks 100 bytes of the first range, 150 to 250, which is all of it, so only three ranges
        // remain after saving.
        task.nextRange().written = 100;
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Writes the task record at offset 0 of the file; the try block closes it before
            // reading.
            task.init(raf, 0, false);
        }

        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            ZipDownloadTask restored = ZipDownloadTask.create(file, raf);
            assertEquals("game.zip", restored.fileName);
            assertEquals(500, restored.fileSize);
            assertArrayEquals(KEY, restored.key);
            // The restored task resumes with the second range; the completed 150..250 range is not
            // handed out again.
            takeRange(restored, 250, 380);
            takeRange(restored, 40, 130);
            takeRange(restored, 0, 40);
            assertTrue(restored.isZipReady());
        }

        File empty = folder.newFile("empty.task");
        try (RandomAccessFile raf = new RandomAccessFile(empty, "r")) {
            // An empty file gives null instead of an exception.
            assertNull(ZipDownloadTask.create(empty, raf));
        }
        File bad = folder.newFile("bad.task");
        // Text that is not a task record is also rejected with null.
        Files.write(bad.toPath(), "not a task record".getBytes(StandardCharsets.UTF_8));
        try (RandomAccessFile raf = new RandomAccessFile(bad, "r")) {
            assertNull(ZipDownloadTask.create(bad, raf));
        }
    }
}
