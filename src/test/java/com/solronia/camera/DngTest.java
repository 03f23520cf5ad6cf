/*
 * These tests pass raw frames through Dng.writeDng and read them back with the Dng reader.
 * writeFrame writes a packed frame to a temporary file and asserts that the write succeeded; the
 * tests then check header fields, colour matrices, the raw buffer size and decoded regions.
 * Dng.cfaVariant is static, so the test that changes it resets it to 1 in finally.
 */
package com.solronia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.Rect;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class DngTest {

    // a sensor size none of Dng.sensorModels has
    private static final int W = 64;
    private static final int H = 48;
    /**
     * Row bytes of 10-bit data (5 bytes per 4 pixels) rounded up to a multiple of 8: -5*64 = -320,
     * >>5 floors to -10, negating gives 10, <<3 gives 80.
     */
    private static final int STRIDE = -((-5 * W) >> 5) << 3;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // a 10-bit packed frame (4 pixels in 5 bytes) with every sample at value
    private static byte[] flatFrame(int value) {
        // For W = 64 and H = 48 this is 80 * 48 = 3840 bytes.
        byte[] frame = new byte[STRIDE * H];
        // Fills in 5-byte groups across the whole buffer; because 80 is a multiple of 5, the
        // groups line up with the rows.
        for (int src = 0; src + 5 <= frame.length; src += 5) {
            for (int k = 0; k < 4; k++) {
                // The first four bytes hold the top 8 bits of each sample; for 300 that is 300 >>
                // 2 = 75.
                frame[src + k] = (byte) (value >> 2);
            }
            // The fifth byte holds the low 2 bits of all four samples, and 0x55 repeats the value
            // into each bit pair; for 300, 300 & 3 = 0 gives 0.
            frame[src + 4] = (byte) ((value & 3) * 0x55);
        }
        return frame;
    }

    private String writeFrame(byte[] frame) throws IOException {
        File file = folder.newFile();
        FileOutputStream out = new FileOutputStream(file);
        try {
            assertTrue(Dng.writeDng(out, frame, 90, W, H));
        } finally {
            out.close();
        }
        return file.getPath();
    }

    @Test
    public void headerReadsBack() throws IOException {
        Dng dng = new Dng(writeFrame(flatFrame(300)));

        assertEquals(W, dng.width);
        assertEquals(H, dng.height);
        assertEquals(64, dng.blackLevel);
        // 1023 is the largest 10-bit value.
        assertEquals(1023, dng.whiteLevel);
        assertEquals(0x00010102, dng.cfaPattern); // B G / G R
        assertTrue(dng.hasMatrix1);
        assertTrue(dng.hasMatrix2);
        assertEquals(Dng.colorMatrix1[0], dng.matrix1[0][0], 1e-5);
        assertEquals(Dng.colorMatrix1[5], dng.matrix1[1][2], 1e-5);
        // Two bytes per pixel: 2 * 64 * 48 = 6144.
        assertEquals(2 * W * H, dng.rawBuffer.capacity());
        // Options as BitmapFactory makes them have a sample size of 0, read as 1.
        assertEquals(W / 2, dng.decodeRegion(null, new BitmapFactory.Options()).getWidth());
    }

    @Test
    public void qcomPackedRowsOfAnyWidthAreWritten() throws IOException {
        // six samples in 8 bytes; 4208 samples end in a group of two
        int w = 4208;
        // 4208 * 8 / 6 = 5610 bytes, rounded down by the integer division, while the 702 groups
        // needed for 4208 = 701 * 6 + 2 samples take 702 * 8 = 5616 bytes.
        int stride = w * 8 / 6;
        // Reset in finally because the field is static and shared with the other tests.
        Dng.cfaVariant = 5;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The first row at 5610 bytes plus 5616 for the second gives 11226 bytes, just enough
            // for two rows.
            assertTrue(Dng.writeDng(out, new byte[stride + (w + 5) / 6 * 8], 0, w, 2));
            // The output must be larger than two bytes for each of the 2 * 4208 samples, which is
            // 16832 bytes.
            assertTrue(out.size() > 2 * w * 2);
            // 2 * 5610 = 11220 bytes is 6 short of what the last row needs, so the write is
            // refused.
            assertFalse(Dng.writeDng(new ByteArrayOutputStream(), new byte[2 * stride], 0, w, 2));
        } finally {
            Dng.cfaVariant = 1;
        }
    }

    @Test
    public void shortFrameIsRefused() throws IOException {
        // One byte short of STRIDE * H: writeDng returns false instead of throwing.
        byte[] frame = new byte[STRIDE * H - 1];
        assertFalse(Dng.writeDng(new ByteArrayOutputStream(), frame, 0, W, H));
    }

    @Test
    public void regionOutsideImageGivesNull() throws IOException {
        Dng dng = new Dng(writeFrame(flatFrame(300)));
        // The region starts at x = 36, past the decoded width of W / 2 = 32, so nothing overlaps
        // and the result is null.
        assertNull(dng.decodeRegion(new Rect(W / 2 + 4, 0, W / 2 + 10, 8), null));
    }
}
