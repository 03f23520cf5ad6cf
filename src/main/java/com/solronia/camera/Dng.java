/*
 * Reads the first IFD of a little-endian TIFF/DNG raw file into public fields and a direct buffer
 * of 16-bit samples, writes 10-bit packed sensor frames out as minimal DNG files, and renders
 * regions of a loaded raw into an ARGB bitmap. The constructor parses entries, then seeks to the
 * black level, active area, matrices, neutral and strip data they point at, and builds the tone
 * curve. decodeRegion iterates a white point from the neutral vector, blends matrices by
 * correlated temperature, derives gains and a camera-to-sRGB matrix, and passes fixed-point copies
 * to nativeDecode. writeDng builds its IFD through IfdWriter and reads the static cfaVariant,
 * which picks both the CFA pattern and the packing layout.
 */
package com.solronia.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;

import shared.common.util.io.IoUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TimeZone;

public class Dng {

    private static final String TAG = "SnapDng";

    static {
        // Binds nativeDecode. If the library cannot be loaded, loadLibrary throws and the class
        // fails to initialise, so no Dng method is usable.
        System.loadLibrary("jni_filtershow_filters");
    }

    public String path;

    public int width;
    public int height;
    /**
     * stripCount is the count of the strip-offset entry. When there is more than one strip,
     * stripOffset first holds the pointer to the offset array, and the constructor replaces it
     * with the first strip's offset.
     */
    public int stripCount;
    public int stripOffset;
    /**
     * The active area is in sensor pixels. When no LONG active-area entry exists it defaults to
     * the whole frame, and decodeRegion halves all four values.
     */
    public int activeTop;
    public int activeBottom;
    public int activeLeft;
    public int activeRight;
    /**
     * This is the raw 4-byte value of the CFA pattern entry as read little-endian. It is passed
     * unchanged to nativeDecode.
     */
    public int cfaPattern;
    /**
     * These defaults stay when the file has no such entries. They give a usable range of 1023 - 64
     * = 959, which sets the span of the tone curve.
     */
    public int blackLevel = 64;
    public int whiteLevel = 1023;

    /**
     * Each matrix flag is set only when its entry was found and nine rationals were read from its
     * offset. A kelvin value is 0 when the light-source code is unknown.
     */
    public boolean hasMatrix1 = false;
    public double[][] matrix1 = new double[3][3];
    public double illuminant1Kelvin;

    public boolean hasMatrix2 = false;
    public double[][] matrix2 = new double[3][3];
    public double illuminant2Kelvin;

    public boolean hasForwardMatrix1 = false;
    public boolean hasForwardMatrix2 = false;
    public double[][] forwardMatrix1 = new double[3][3];
    public double[][] forwardMatrix2 = new double[3][3];

    /**
     * When set, decodeRegion keeps the blended color matrix instead of picking forward matrices.
     */
    public boolean ignoreForwardMatrix = false;

    /**
     * These three rationals are read from the ncol entry. They stay at zero when the entry is
     * absent, and decodeRegion's white-point loop then falls back to its default xy.
     */
    public double[] neutralWhite = new double[3];

    /**
     * Both of these are recomputed and overwritten by every decodeRegion call.
     */
    public double[][] cameraToSrgb = new double[3][3];
    public double[] whiteBalanceGains = new double[3];

    /**
     * Holds 1024 entries, one per 10-bit input, each in 0..255. It is built in the constructor
     * after the black and white levels are known.
     */
    public int[] toneCurve;

    /**
     * A direct buffer of 2 * width * height bytes filled from stripOffset. It stays null if the
     * constructor failed before allocating it, and decodeRegion checks for that.
     */
    public ByteBuffer rawBuffer;

    /**
     * Implemented in the loaded library. decodeRegion passes its sample step in the stride slot,
     * gains scaled by 2^26 / range, and the matrix scaled by 65536.
     */
    public static native void nativeDecode(Bitmap bitmap, ByteBuffer data, int width,
            int height, int left, int top, int subWidth, int subHeight, int pattern,
            int stride, int black, int[] tone, int[] gains, int[] matrix);

    /**
     * This matrix, colorMatrix1 and asShotNeutral are fixed values that writeDng puts into every
     * file it writes. The two matrices share their middle row.
     */
    public static final float[] colorMatrix2 = { 0.9218607F, 0.026396751F,
            -0.11104965F, -0.33314323F, 1.179348F, 0.12609386F,
            -0.054322243F, 0.23197842F, 0.2338543F };

    public static final float[] colorMatrix1 = { 0.60532856F, 0.01733303F,
            -0.07291889F, -0.33314323F, 1.179348F, 0.12609386F,
            -0.085347176F, 0.36446285F, 0.36741066F };

    public static final float[] asShotNeutral = { 0.35664463F, 0.6134014F,
            0.3468151F };

    /**
     * writeDng looks a row up by exact frame length. A rowLen of 0 means the stride is computed
     * from the row's width.
     */
    public static final int sensorModels[][] = {
        // fileLen, width, height, rowLen
        {16224256, 4208, 3082, 5264},
        {2969600, 1976, 1200, 2472},
        {16424960, 4208, 3120, 5264},
        {6299648, 2592, 1944, 3240},
        {2658304, 1936, 1096, 2424},
        {16473600, 4224, 3120, 5280},
        {9990144, 2040, 2448, 4080},
        {16560128, 4208, 3120, 0},
        {19906560, 4608, 3456, 0},
    };

    // writeInt writes int32 value.
    public static void writeInt(OutputStream out, int i) throws IOException {
        // OutputStream.write keeps only the low 8 bits, so the four shifted writes emit the value
        // little-endian. For example, 0x002a4949 goes out as 49 49 2a 00.
        out.write(i);
        out.write(i >> 8);
        out.write(i >> 16);
        out.write(i >> 24);
    }

    /**
     * Any exception is logged and swallowed, which can leave the fields partly set. Callers learn
     * of failure through rawBuffer being null, which decodeRegion rejects.
     */
    public Dng(String path) {
        this.path = path;

        // parse the header...
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(path, "r");
            byte[] b = new byte[256];
            // The header's IFD offset is never consulted: the first IFD is read from byte 8, which
            // is the layout IfdWriter produces.
            raf.read(b, 0, 8); // header
            int count;
            raf.read(b, 0, 2); // count
            count = readUnsignedShort(b, 0);
            int blackPtr = 0, blackType = 0;
            int mat1 = 0, mat2 = 0, fmat1 = 0, fmat2 = 0;
            int ncol = 0;
            int activeAreaPtr = 0;
            // Each entry is 12 bytes: tag, type, count and a 4-byte value or offset. val holds all
            // four bytes, so for inline SHORT values the code re-reads only the first two bytes
            // where it needs them.
            for (int i = 0; i < count; i++) {
                raf.read(b, 0, 12);
                int tag = readUnsignedShort(b, 0);
                int type = readUnsignedShort(b, 2);
                int cnt = readInt32(b, 4);
                int val = readInt32(b, 8);
                switch (tag) {
                    case 0x0100:
                        this.width = val;
                        break;
                    case 0x0101:
                        this.height = val;
                        break;
                    case 0x0111:
                        this.stripCount = cnt;
                        this.stripOffset = val;
                        break;
                    case 0x0112:
                        readUnsignedShort(b, 8);
                        break;
                    case 0x828e:
                        this.cfaPattern = val;
                        break;
                    // A single SHORT or LONG black level is inline. Any other form, such as a
                    // RATIONAL, is kept as a pointer plus its type and resolved after the loop.
                    case 0xc61a:
                        if (type == 3 && cnt == 1) {
                            this.blackLevel = readUnsignedShort(b, 8);
                        } else if (type == 4 && cnt == 1) {
                            this.blackLevel = val;
                        } else {
                            blackPtr = val;
                            blackType = type;
                        }
                        break;
                    case 0xc61d:
                        this.whiteLevel = val;
                        break;
                    case 0xc621:
                        mat1 = val;
                        break;
                    case 0xc622:
                        mat2 = val;
                        break;
                    case 0xc628:
                        ncol = val;
                        break;
                    case 0xc65a:
                        this.illuminant1Kelvin = lightSourceToKelvin(readUnsignedShort(b, 8));
                        break;
                    case 0xc65b:
                        this.illuminant2Kelvin = lightSourceToKelvin(readUnsignedShort(b, 8));
                        break;
                    case 0xc68d:
                        // t re-reads the same type field. Only a LONG active area is followed; any
                        // other type leaves the default of the full frame.
                        int t = readUnsignedShort(b, 2);
                        if (t == 4)
                            activeAreaPtr = val;
                        break;
                    case 0xc714:
                        fmat1 = val;
                        break;
                    case 0xc715:
                        fmat2 = val;
                        break;
                }
            }

            // The four LONGs are read in the order top, left, bottom, right.
            if (activeAreaPtr > 0) {
                raf.seek(activeAreaPtr);
                raf.read(b, 0, 16);
                this.activeTop = readInt32(b, 0);
                this.activeLeft = readInt32(b, 4);
                this.activeBottom = readInt32(b, 8);
                this.activeRight = readInt32(b, 12);
            } else {
                this.activeTop = 0;
                this.activeLeft = 0;
                this.activeBottom = this.height;
                this.activeRight = this.width;
            }

            // A RATIONAL black level is truncated by integer division, so 643/10 gives 64. A zero
            // denominator throws ArithmeticException, which ends the constructor through the outer
            // catch before rawBuffer is allocated.
            if (blackPtr > 0) {
                if (blackType == 4) {
                    raf.seek(blackPtr);
                    raf.read(b, 0, 4);
                    this.blackLevel = readInt32(b, 0);
                }
                if (blackType == 5) {
                    raf.seek(blackPtr);
                    raf.read(b, 0, 8);
                    int top = readInt32(b, 0);
                    int bottom = readInt32(b, 4);
                    this.blackLevel = top / bottom;
                }
            }

            // Reads nine signed rationals in row-major order, 8 bytes each. The float cast makes
            // the division fractional, so -1/2 gives -0.5, and a zero denominator gives infinity
            // or NaN instead of throwing.
            if (mat1 > 0) {
                hasMatrix1 = true;
                raf.seek(mat1);
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++) {
                        raf.read(b, 0, 8);
                        int top = readInt32(b, 0);
                        int bottom = readInt32(b, 4);
                        this.matrix1[row][col] = (float) top / bottom;
                    }
                }
            }

            if (mat2 > 0) {
                hasMatrix2 = true;
                raf.seek(mat2);
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++) {
                        raf.read(b, 0, 8);
                        int top = readInt32(b, 0);
                        int bottom = readInt32(b, 4);
                        this.matrix2[row][col] = (float) top / bottom;
                    }
                }
            }

            if (fmat1 > 0) {
                hasForwardMatrix1 = true;
                raf.seek(fmat1);
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++) {
                        raf.read(b, 0, 8);
                        int top = readInt32(b, 0);
                        int bottom = readInt32(b, 4);
                        this.forwardMatrix1[row][col] = (float) top / bottom;
                    }
                }
            }

            if (fmat2 > 0) {
                hasForwardMatrix2 = true;
                raf.seek(fmat2);
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++) {
                        raf.read(b, 0, 8);
                        int top = readInt32(b, 0);
                        int bottom = readInt32(b, 4);
                        this.forwardMatrix2[row][col] = (float) top / bottom;
                    }
                }
            }

            // tone curve over the usable sample range
            this.toneCurve = new int[1024];
            // The curve is built over 0..whiteLevel-blackLevel, so its index is treated as an
            // already black-subtracted sample. With 1023 and 64, indexes 959 and above map to 255.
            // This call must follow the level parsing above.
            this.buildToneCurve(2.40, 50.00, 0, this.whiteLevel - this.blackLevel, toneCurve);

            if (ncol > 0) {
                raf.seek(ncol);
                for (int row = 0; row < 3; row++) {
                    raf.read(b, 0, 8);
                    int top = readInt32(b, 0);
                    int bottom = readInt32(b, 4);
                    this.neutralWhite[row] = (float) top / bottom;
                }
            }

            // With several strips only the first strip's offset is used, and the pixel data is
            // read as one contiguous block from there.
            if (this.stripCount > 1) {
                raf.seek(this.stripOffset);
                raf.read(b, 0, 4);
                this.stripOffset = readInt32(b, 0);
            }

            // The 2L product keeps the size check from overflowing int. For example, 4208x3120
            // needs 26,257,920 bytes, which passes.
            if (this.width <= 0 || this.height <= 0
                    || 2L * this.width * this.height > Integer.MAX_VALUE) {
                throw new IOException("Invalid image size " + this.width + "x" + this.height);
            }
            this.rawBuffer = ByteBuffer.allocateDirect((int) (2L * this.width * this.height));
            raf.seek(this.stripOffset);
            FileChannel fc = raf.getChannel();
            // The channel shares the RandomAccessFile's file position, so this read starts at the
            // strip offset set by the seek above.
            fc.read(this.rawBuffer);
        } catch (Exception e) {
            Log.w(TAG, e);
        } finally {
            // Closing the RandomAccessFile also closes the channel obtained from it.
            IoUtils.closeSilently(raf);
        }
    }

    /**
     * Maps an EXIF light-source code to one representative temperature; ranges are reduced to
     * about their midpoint. Any code not listed returns 0.
     */
    public static double lightSourceToKelvin(int val) {
        switch (val) {
            case 1: // Daylight
                return 5500d;
            case 2: // Fluorescent
                return 4150d;
            case 3: // TungstenLight
                return 2850d;
            case 4: // Flash
                return 5500d;
            case 9: // Fine Weather
                return 5500d;
            case 10: // Cloudy weather
                return 6500d;
            case 11: // Shade
                return 7500d;
            case 12: // Daylight fluorescent (D 5700 - 7100K)
                return 6400d;
            case 13: // Day white fluorescent (N 4600 - 5400K)
                return 5050d;
            case 14: // Cool white fluorescent (W 3900 - 4500K)
                return 4150d;
            case 15: // White fluorescent (WW 3200 - 3700K)
                return 3525d;
            case 16: // Warm white fluorescent
                return 2925d;
            case 17: // Standard light A
                return 2850d;
            case 18: // Standard light B
                return 5500d;
            case 19: // Standard light C
                return 6500d;
            case 20: // D55
                return 5500d;
            case 21: // D65
                return 6500d;
            case 22: // D75
                return 7500d;
            case 24: // ISO studio tungsten
                return 3200d;
            case 23: // D50
                return 5000d;
        }
        return 0;
    }

    /**
     * Reads a little-endian unsigned 16-bit value, 0..65535. For example, bytes {0x2a, 0x00} give
     * 42.
     */
    public static int readUnsignedShort(byte[] b, int offset) {
        int ret = 0;
        ret |= b[offset] & 0xff;
        ret |= (b[offset + 1] & 0xff) << 8;
        return ret;
    }

    /**
     * Reads little-endian and signed, so bytes ff ff ff ff give -1. An offset of 2^31 or more
     * therefore comes out negative and fails the "> 0" checks in the constructor.
     */
    public static int readInt32(byte[] b, int offset) {
        int ret = 0;
        ret |= b[offset] & 0xff;
        ret |= (b[offset + 1] & 0xff) << 8;
        ret |= (b[offset + 2] & 0xff) << 16;
        ret |= (b[offset + 3] & 0xff) << 24;
        return ret;
    }

    /**
     * Clamps x and y into [1e-6, 1-1e-6] and rescales them so x + y < 1. It then returns XYZ with
     * Y = 1. The clamping writes back into the caller's array. For example, (0.3457, 0.3585) gives
     * X = 0.9643 and Z = 0.8251.
     */
    public static double[] xyToXyz(double[] xy) {
        xy[0] = Math.max(1e-6, Math.min(xy[0], (1 - 1e-6)));
        xy[1] = Math.max(1e-6, Math.min(xy[1], (1 - 1e-6)));
        double sum = xy[0] + xy[1];
        if (sum > (1 - 1e-6)) {
            double norm = (1 - 1e-6) / sum;
            xy[0] *= norm;
            xy[1] *= norm;
        }

        double Y = 1;
        double X = xy[0] / xy[1];
        double Z = (1 - xy[0] - xy[1]) / xy[1];

        return new double[] {
                X, Y, Z
        };
    }

    /**
     * Converts XYZ to u = 4X/(X+15Y+3Z) and v = 6Y/(X+15Y+3Z). It walks the 31 isotemperature
     * lines until the point's signed distance changes sign, then interpolates reciprocal
     * temperature between the two lines. The table values are in 1/K, so 1/p is kelvin directly.
     * It returns 0 for a black input or when no sign change is found.
     */
    public double xyToCct(double[] xyz) {
        // reciprocal temperature of each isotemperature line
        final double[] table_mired = {
                -1e20, 1e-05, 2e-05, 3e-05, 4e-05, 5e-05, 6e-05, 7e-05, 8e-05,
                9e-05, 0.0001, 0.000125, 0.00015, 0.000175, 0.0002, 0.000225,
                0.00025, 0.000275, 0.0003, 0.000325, 0.00035, 0.000375, 0.0004,
                0.000425, 0.00045, 0.000475, 0.0005, 0.000525, 0.00055, 0.000575,
                0.0006
        };

        // u, v and slope of each isotemperature line
        final double[][] table_xyz = {
                {
                        0.18006, 0.26352, -0.24341
                }, {
                        0.18066, 0.26589, -0.25479
                }, {
                        0.18133, 0.26846, -0.26876
                }, {
                        0.18208, 0.27119, -0.28539
                }, {
                        0.18293, 0.27407, -0.30470
                }, {
                        0.18388, 0.27709, -0.32675
                }, {
                        0.18494, 0.28021, -0.35156
                }, {
                        0.18611, 0.28342, -0.37915
                }, {
                        0.18740, 0.28668, -0.40955
                }, {
                        0.18880, 0.28997, -0.44278
                }, {
                        0.19032, 0.29326, -0.47888
                }, {
                        0.19462, 0.30141, -0.58204
                }, {
                        0.19962, 0.30921, -0.70471
                }, {
                        0.20525, 0.31647, -0.84901
                }, {
                        0.21142, 0.32312, -1.01820
                }, {
                        0.21807, 0.32909, -1.21680
                }, {
                        0.22511, 0.33439, -1.45120
                }, {
                        0.23247, 0.33904, -1.72980
                }, {
                        0.24010, 0.34308, -2.06370
                }, {
                        0.24792, 0.34655, -2.46810
                }, {
                        0.25591, 0.34951, -2.96410
                }, {
                        0.26400, 0.35200, -3.58140
                }, {
                        0.27218, 0.35407, -4.36330
                }, {
                        0.28039, 0.35577, -5.37620
                }, {
                        0.28863, 0.35714, -6.72620
                }, {
                        0.29685, 0.35823, -8.59550
                }, {
                        0.30505, 0.35907, -11.32400
                }, {
                        0.31320, 0.35968, -15.62800
                }, {
                        0.32129, 0.36011, -23.32500
                }, {
                        0.32931, 0.36038, -40.77000
                }, {
                        0.33724, 0.36051, -116.45000
                }
        };

        double[] uv = new double[2];
        double us, vs, p = 0, di = 0, dm = 0;
        int j;

        if (xyz[0] < 1e-20 && xyz[1] < 1e-20 && xyz[2] < 1e-20)
            return 0; /* protect against 0,0,0 temperatures */

        /*
         * convert XYZ coordinates to uv 1976 coordinates
         */
        uv[0] = (4 * xyz[0]) / (xyz[0] + (15 * xyz[1]) + (3 * xyz[2]));
        uv[1] = (6 * xyz[1]) / (xyz[0] + (15 * xyz[1]) + (3 * xyz[2]));

        /*
         * search for line pair converging
         */
        for (j = 0; j < 31; j++) {
            us = table_xyz[j][0];
            vs = table_xyz[j][1];
            p = table_xyz[j][2];
            // di is proportional to the point's signed offset from line j. A sign change from the
            // previous line's dm means the point lies between lines j-1 and j.
            di = (uv[1] - vs) - p * (uv[0] - us);
            if ((j > 0) && (((di < 0.0) && (dm >= 0.0)) || ((di >= 0.0) && (dm < 0.0))))
                break;
            dm = di;
        }
        if (j == 31)
            return 0; /* protect against no solution */

        /*
         * find delta uv between the pair
         */
        di = di / Math.sqrt(1.0 + p * p);
        // Dividing each value by sqrt(1 + slope^2) turns the raw offsets into true perpendicular
        // distances, so the two sides can be compared.
        dm = dm / Math.sqrt(1.0 + table_xyz[j - 1][2] * table_xyz[j - 1][2]);

        /*
         * interpolate for approximated correlated color temp in mired
         */
        p = dm / (dm - di);
        // Because di and dm have opposite signs, dm/(dm-di) falls in 0..1 and is the fraction of
        // the way from line j-1 to line j. For example, dm = 0.002 and di = -0.006 give 0.25.
        p = table_mired[j - 1] + (p * (table_mired[j] - table_mired[j - 1]));

        return 1.0 / p; // so this is correlatedTemperature
    }

    /**
     * compareTo orders entries by ascending tag, the order writeTo sorts them into before writing.
     * Tags fit in 16 bits, so the subtraction cannot overflow.
     */
    public static class IfdEntry implements Comparable<IfdEntry> {
        public int tag;
        public int type;
        public int count;
        /**
         * Holds either the inline value or, for external entries, an offset relative to the start
         * of IfdWriter.data until writeTo rebases it.
         */
        public int valueOrOffset;

        // external is set if data has to be stored outside the IFD entry.
        public boolean external;

        @Override
        public int compareTo(IfdEntry other) {
            return tag - other.tag;
        }

        public IfdEntry(int tag, int type, int count, int valueOrOffset) {
            this.tag = tag;
            this.type = type;
            this.count = count;
            this.valueOrOffset = valueOrOffset;

            // An entry is external when its value does not fit in 4 bytes. That covers LONG with
            // count > 1, SHORT with count > 2, ASCII with count > 4, and every rational type. Tag
            // 0x0111 is also external, because its value is a data-area position. For example,
            // "Snap" has count 5 and is stored externally.
            external = (type == 4 && count > 1) ||
                    (type == 3 && count > 2) ||
                    (type == 2 && count > 4) ||
                    type == 10 || type == 5 ||
                    tag == 0x0111; // strip offset points into the data area
        }
    }

    // Collects IFD entries and the data they point to, then writes a
    // little-endian TIFF header, the IFD and the data area.
    public static class IfdWriter {
        /**
         * data is never grown. Adding more than 512 bytes of ASCII and rational data throws
         * ArrayIndexOutOfBoundsException.
         */
        public int dataLength;
        public ArrayList<IfdEntry> entries = new ArrayList<IfdEntry>(40);
        public byte[] data = new byte[512];

        public IfdWriter() {
            dataLength = 0;
        }

        /**
         * Appends the value to data little-endian and advances dataLength by 4.
         */
        public void putInt(int i) {
            data[dataLength++] = (byte) (i & 0xff);
            data[dataLength++] = (byte) ((i >> 8) & 0xff);
            data[dataLength++] = (byte) ((i >> 16) & 0xff);
            data[dataLength++] = (byte) ((i >> 24) & 0xff);
        }

        /**
         * The count includes the terminating NUL. The entry records the current dataLength as its
         * offset, and the end is then rounded up to a multiple of 4. For example, "Snap" written
         * at 0 uses 5 bytes and leaves dataLength at 8.
         */
        public void addAscii(int tag, String value) {
            int cnt = value.length() + 1;
            entries.add(new IfdEntry(tag, 2, cnt, dataLength));
            for (int j = 0; j < value.length(); j++) {
                data[dataLength++] = (byte) value.charAt(j);
            }
            data[dataLength++] = 0;
            dataLength = (dataLength + 3) & 0xfffc;
        }

        public void addLong(int tag, int value) {
            entries.add(new IfdEntry(tag, 4 /* LONG */, 1, value));
        }

        public void addShort(int tag, int value) {
            entries.add(new IfdEntry(tag, 3 /* SHORT */, 1, value));
        }

        /**
         * Packs four BYTE values into the inline field with the first value in the lowest byte, so
         * it is written first. For example, (1, 3, 0, 0) becomes 0x00000301. Any other number of
         * values is silently ignored.
         */
        public void addBytes(int tag, int... values) {
            if (values.length != 4)
                return;

            int b0 = values[0] | (values[1] << 8) | (values[2] << 16) | (values[3] << 24);
            entries.add(new IfdEntry(tag, 1, 4, b0));
        }

        /**
         * Appends a numerator/denominator pair per float as signed rationals. Whole numbers are
         * stored exactly over 1. A magnitude below 1 scales the numerator by Integer.MAX_VALUE, so
         * 0.5 becomes 1073741823/2147483647. A magnitude above 1 fixes the numerator at MAX_VALUE,
         * so 1.5 becomes 2147483647/1431655765.
         */
        public void addRationals(int tag, float... argv) {
            int dataPtr = dataLength;
            entries.add(new IfdEntry(tag, 10, argv.length, dataPtr));
            for (float d : argv) {
                // The cast truncates toward zero, so d != f is true exactly when d has a
                // fractional part.
                int i = (int) d;
                float f = i;
                int num, den;
                if (d < 0) {
                    if (d != f) {
                        if (d > -1) {
                            num = -(int) (-d * Integer.MAX_VALUE);
                            den = Integer.MAX_VALUE;
                        } else {
                            num = -Integer.MAX_VALUE;
                            den = (int) (Integer.MAX_VALUE / -d);
                        }
                    } else {
                        num = i;
                        den = 1;
                    }
                } else {
                    if (d != f) {
                        if (d < 1) {
                            num = (int) (d * Integer.MAX_VALUE);
                            den = Integer.MAX_VALUE;
                        } else {
                            num = Integer.MAX_VALUE;
                            den = (int) (Integer.MAX_VALUE / d);
                        }
                    } else {
                        num = i;
                        den = 1;
                    }
                }
                putInt(num);
                putInt(den);
            }
        }

        /**
         * Emits an 8-byte header, a 2-byte count, 12 bytes per entry, a 4-byte terminator and then
         * the data area. Because data is nulled at the end, it can be called only once per writer.
         */
        public void writeTo(OutputStream output) throws IOException {
            // writing little-endian
            writeInt(output, 0x002a4949);
            writeInt(output, 8); // IFD starts right after the header

            // The entry count is written as two little-endian bytes.
            int entryCount = entries.size();
            output.write(entryCount);
            output.write(entryCount >> 8);

            // Sorting puts entries in ascending tag order. It is independent of the offset
            // rebasing that follows, because offsets are stored per entry.
            Collections.sort(entries);

            // extOffset is 8 header + 2 count + 4 terminator + 12 per entry, the same for every
            // entry. For example, 30 entries give 374. Adding it turns data-relative offsets into
            // file offsets, and the strip offset lands just past the data area.
            for (IfdEntry e : entries) {
                // header, entry count and terminator take 14 bytes
                int extOffset = entries.size() * 12 + 14;

                if (e.external) {
                    e.valueOrOffset += extOffset;
                }
            }

            for (IfdEntry e : entries) {
                output.write(e.tag);
                output.write(e.tag >> 8);
                output.write(e.type);
                output.write(e.type >> 8);
                writeInt(output, e.count);
                writeInt(output, e.valueOrOffset);
            }

            // IFD terminator
            writeInt(output, 0);

            // the data goes here
            output.write(data, 0, dataLength);

            // and dispose of the memory
            data = null;
            dataLength = 0;
        }
    }

    /**
     * Uses the static sensorModels table to possibly replace w, h and the stride. Without writing
     * anything, it returns false when the frame is too short. Otherwise it writes the IFD and then
     * one 16-bit row at a time. The stream is left open.
     */
    public static synchronized boolean writeDng(
            OutputStream output, byte[] frame, int orientation, int w, int h)
            throws IOException {
        int stride;
        String dateTime;

        // The formatted time is 19 characters; with its NUL it takes 20 data bytes in each of the
        // two ASCII entries that use it.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getDefault());
        dateTime = formatter.format(System.currentTimeMillis());

        // row length of the packed frame
        stride = -((-5 * w) >> 5) << 3;
        // Before this loop, stride is ceil(5w/4) rounded up to a multiple of 8 bytes. For example,
        // w = 4208 gives 5260, rounded to 5264, which matches the table. A table row matched by
        // frame length overrides w, h and the stride.
        for (int[] sensorModel : sensorModels) {
            if (sensorModel[0] == frame.length) {
                w = sensorModel[1];
                h = sensorModel[2];
                stride = sensorModel[3];
                // A rowLen of 0 in the table means the stride is derived from that row's width
                // with the same formula.
                if (stride == 0) {
                    // was not set above
                    stride = -((-5 * w) >> 5) << 3;
                }
                break;
            }
        }

        // the qcom variants read each row in whole groups of six samples
        if (w == 0 || frame.length < (cfaVariant < 4 ? stride * h
                : (h - 1) * (w * 8 / 6) + (w + 5) / 6 * 8))
            return false;

        // Reaching this point means frame holds every packed row. For the qcom layouts the last
        // row only needs whole 8-byte groups, so w = 6 and h = 2 need 8 + 8 = 16 bytes.
        IfdWriter wr = new IfdWriter();

        // Entries can be added in any order, since writeTo sorts them by tag.
        wr.addLong(0xFE, 0x0);
        wr.addLong(0x100, w);
        wr.addLong(0x101, h);
        wr.addShort(0x102, 0x10); // BitsPerSample (mandated by DNG)
        wr.addShort(0x106, 0x8023); // PhotometricInterpretation (ditto)
        wr.addShort(0x103, 0x0001); // uncompressed
        wr.addShort(0x115, 1); // SamplesPerPixel (ditto)

        // Converts rotation degrees to TIFF orientation values. Any other angle adds no
        // orientation entry.
        switch (orientation) {
            case 0:
                wr.addShort(0x112, 1);
                break;
            case 90:
                wr.addShort(0x112, 6);
                break;
            case 180:
                wr.addShort(0x112, 3);
                break;
            case 270:
                wr.addShort(0x112, 8);
                break;
        }
        // Each ASCII entry uses data bytes. The Build.MODEL length varies by device and counts
        // toward the 512-byte data limit.
        wr.addAscii(0x0131, "Snap Camera HDR");
        wr.addAscii(0x010f, "Snap");
        wr.addAscii(0x0110, Build.MODEL);
        wr.addAscii(0xc614, "SnapCamera");
        wr.addAscii(0x010e, "none");
        wr.addAscii(0x0132, dateTime);
        wr.addAscii(0x9003, dateTime);

        // PlanarConfiguration
        wr.addShort(0x011c, 1);
        // Both entries are four inline BYTE values packed by addBytes.
        wr.addBytes(0xc612, 1, 3, 0, 0);
        wr.addBytes(0xc613, 1, 1, 0, 0);

        wr.addShort(0xc65a, 0x15); // CalibrationIlluminant1
        wr.addShort(0xc65b, 0x11); // CalibrationIlluminant2
        // cfaVariant modulo 4 picks the pattern, using colour indexes 0 = red, 1 = green, 2 = blue
        // in the order of patternNames. For example, variant 0 (rggb) gives 0, 1, 1, 2. A variant
        // outside 0..7 adds no CFA entry.
        switch (cfaVariant) {
            case 0:
            case 4:
                wr.addBytes(0x828e, 0x0, 0x1, 0x1, 0x2);
                break;
            case 1:
            case 5:
                wr.addBytes(0x828e, 0x2, 0x1, 0x1, 0x0);
                break;
            case 2:
            case 6:
                wr.addBytes(0x828e, 0x1, 0x0, 0x2, 0x1);
                break;
            case 3:
            case 7:
                wr.addBytes(0x828e, 0x1, 0x2, 0x0, 0x1);
                break;
        }
        // 1023 is the largest 10-bit value, the top of what both unpack loops produce.
        wr.addLong(0xc61d, 1023); // WhiteLevel
        // Every sample is written as 2 bytes, so 4208x3120 gives 26,257,920 bytes.
        wr.addLong(0x117, w * h * 2);
        wr.addLong(0x116, h);
        wr.addShort(0x8827, 0x0); // ISO speed

        // Two SHORTs fit inline, and 0x20002 packs 2 and 2, a 2x2 repeat.
        wr.entries.add(new IfdEntry(0x828d, 3 /* SHORT */, 2, 0x20002)); // CFARepeatPatternDim

        // This matches the constructor's default black level of 64.
        wr.addLong(0xc61a, 64); // BlackLevel
        wr.addRationals(0xc621, colorMatrix1);
        wr.addRationals(0xc622, colorMatrix2);

        // Writes unsigned rationals by hand with m as the numerator. A value below 1 becomes
        // (0xffffff * v)/0xffffff, so 0.5 gives 8388607/16777215. A whole number becomes v/1, and
        // a non-positive value becomes 0/1.
        wr.entries.add(
                new IfdEntry(0xc628, 5 /* RATIONAL */, asShotNeutral.length, wr.dataLength));
        for (float i : asShotNeutral) {
            double d = i;
            int n, m;
            if (d <= 0) {
                n = 0x1;
                m = 0;
            } else {
                int ip = (int) i;
                if (i == ip) {
                    n = 0x1;
                    m = ip;
                } else if (d < 1.0d) {
                    n = 0xffffff;
                    m = (int) (0xffffff * i);
                } else {
                    n = (int) (0xffffff / i);
                    m = 0xffffff;
                }
            }
            wr.putInt(m);
            wr.putInt(n);
        }

        // Added last so its position equals the final dataLength. After writeTo rebases it, the
        // strip offset points just past the data area, where the pixel rows are appended. Any data
        // added after this entry would overlap those rows.
        wr.entries.add(new IfdEntry(0x111, 4 /* LONG */, 1, wr.dataLength)); // StripOffsets

        // finally... write the thing
        wr.writeTo(output);

        // unpack 10-bit packed rows into 16-bit little-endian samples
        if (cfaVariant < 4) {
            // The mipi layout packs four samples into 5 bytes: four high bytes, then one byte
            // holding the 2 low bits of each sample. Frame bytes are signed, but masking with 1023
            // keeps only 10 bits. For example, high byte 0x80 with low bits 1 gives (-512 | 1) &
            // 1023 = 513.
            byte[] dst = new byte[w * 2];
            for (int row = 0; row < h; row++) {
                int src = row * stride;
                for (int col = 0; col < w * 2; col += 8, src += 5) {
                    int b = frame[src + 4];
                    int px = (((frame[0 + src]) << 2) | (b & 0x03)) & 1023;
                    dst[0 + col] = (byte) ((px) & 0xff);
                    dst[1 + col] = (byte) ((px >> 8) & 0xff);
                    px = (((frame[1 + src]) << 2) | ((b >> 2) & 0x03)) & 1023;
                    dst[2 + col] = (byte) ((px) & 0xff);
                    dst[3 + col] = (byte) ((px >> 8) & 0xff);
                    px = (((frame[2 + src]) << 2) | ((b >> 4) & 0x03)) & 1023;
                    dst[4 + col] = (byte) ((px) & 0xff);
                    dst[5 + col] = (byte) ((px >> 8) & 0xff);
                    px = (((frame[3 + src]) << 2) | ((b >> 6) & 0x03)) & 1023;
                    dst[6 + col] = (byte) ((px) & 0xff);
                    dst[7 + col] = (byte) ((px >> 8) & 0xff);
                }
                output.write(dst);
            }
        } else {
            // six 10-bit samples in every 8 bytes
            int stride2 = w * 8 / 6;
            // whole groups, of which the row's w * 2 bytes are written
            byte[] dst = new byte[(w + 5) / 6 * 12];
            // The qcom layout rows are w*8/6 bytes apart. Each 8-byte little-endian word holds six
            // samples at bits 0, 10, ..., 50. dst covers whole groups, but only w*2 bytes are
            // written per row. For example, w = 4208 uses 702 groups and an 8424-byte buffer, and
            // writes 8416 bytes.
            for (int row = 0; row < h; row++) {
                int src = row * stride2;
                for (int col = 0; col < w * 2; col += 12, src += 8) {
                    long p64 = 0;
                    // Filling from byte 7 down makes frame[src] the lowest byte of the 64-bit
                    // word.
                    for (int y = 7; y >= 0; y--) {
                        p64 <<= 8;
                        p64 |= (frame[src + y] & 0xff);
                    }
                    for (int y = 0; y < 6; y++) {
                        int p = (int) (p64 >> (10 * y)) & 1023;
                        int x = y * 2 + col;
                        dst[x] = (byte) ((p) & 0xff);
                        dst[x + 1] = (byte) ((p >> 8) & 0xff);
                    }
                }
                output.write(dst, 0, w * 2);
            }
        }

        return true;
    }

    /**
     * Coordinates are at half sensor resolution. Full size and active area are halved, rect
     * offsets add to the halved active origin, and the crop is clipped to the half frame. For
     * example, an active width of 4208 gives crop_w 2104. Returns null when there is no raw data
     * or the region is empty or negative.
     */
    public Bitmap decodeRegion(Rect rect, BitmapFactory.Options options) {
        Bitmap bitmap;

        int off_x = this.activeLeft / 2;
        int off_y = this.activeTop / 2;
        int crop_w = (this.activeRight - this.activeLeft) / 2;
        int crop_h = (this.activeBottom - this.activeTop) / 2;
        int shrink;

        if (rect != null) {
            off_x += rect.left;
            off_y += rect.top;
            crop_w = rect.width();
            crop_h = rect.height();
        }

        if (off_y + crop_h > this.height / 2) {
            crop_h = this.height / 2 - off_y;
        }

        if (off_x + crop_w > this.width / 2) {
            crop_w = this.width / 2 - off_x;
        }

        if (this.rawBuffer == null || this.width <= 0 || this.height <= 0
                || this.rawBuffer.capacity() < 2L * this.width * this.height
                || off_x < 0 || off_y < 0 || crop_w <= 0 || crop_h <= 0) {
            Log.w(TAG, "invalid region or image data");
            return null;
        }

        // shrink comes from inSampleSize. It divides the bitmap size and is passed in
        // nativeDecode's stride slot.
        if (options != null && options.inSampleSize > 1) {
            shrink = options.inSampleSize;
        } else {
            shrink = 1;
        }

        // inBitmap is reused only when it already has exactly the shrunken crop size; otherwise a
        // new ARGB_8888 bitmap is made.
        if (options != null && options.inBitmap != null
                && options.inBitmap.getWidth() == crop_w / shrink
                && options.inBitmap.getHeight() == crop_h / shrink) {
            bitmap = options.inBitmap;
        } else {
            bitmap = Bitmap.createBitmap(crop_w / shrink, crop_h / shrink, Bitmap.Config.ARGB_8888);
        }

        // step 1 of 3, white balance is computed
        double[] opt_xy = {
                0.34570, 0.35850
        };
        // This is a fixed-point search starting from xy (0.3457, 0.3585). Each pass picks a matrix
        // for the current xy's temperature, inverts it, maps neutralWhite to XYZ and normalises to
        // xy. It stops when the summed change is below 1e-7. On the last pass it moves halfway
        // instead.
        int maxIterations = 30;

        for (int i = 0; i < maxIterations; i++) {
            double[][] mat;
            double[] tmp = new double[3];
            double[] next_xy = new double[2];
            double norm;
            {
                // pick the color matrix for the current white point
                double[][] mm;
                // The blend weight is linear in reciprocal temperature. For example, with T1 =
                // 2850, T2 = 6500 and b = 4000, alpha = (1/4000 - 1/6500)/(1/2850 - 1/6500), about
                // 0.49 toward matrix1. Temperatures outside the pair pick the nearer matrix
                // outright.
                if (this.hasMatrix1 && this.hasMatrix2) {
                    // xyToXyz clamps opt_xy in place before the temperature is computed.
                    double b = xyToCct(xyToXyz(opt_xy));
                    double alpha = 0;
                    if (illuminant1Kelvin < illuminant2Kelvin) {
                        if (b <= illuminant1Kelvin) {
                            alpha = 1;
                        } else if (b >= illuminant2Kelvin) {
                            alpha = 0;
                        } else {
                            double m = 1.0d / illuminant2Kelvin;
                            alpha = (1.0d / b - m) / (1.0d / illuminant1Kelvin - m);
                        }
                        if (alpha >= 1) {
                            mm = matrix1;
                        } else if (alpha <= 0) {
                            mm = matrix2;
                        } else {
                            mm = blendMatrices(matrix1, alpha, matrix2, 1 - alpha);
                        }
                    } else {
                        if (b <= illuminant2Kelvin) {
                            alpha = 1;
                        } else if (b >= illuminant1Kelvin) {
                            alpha = 0;
                        } else {
                            double m = 1.0d / illuminant1Kelvin;
                            alpha = (1.0d / b - m) / (1.0d / illuminant2Kelvin - m);
                        }
                        if (alpha >= 1) {
                            mm = matrix2;
                        } else if (alpha <= 0) {
                            mm = matrix1;
                        } else {
                            mm = blendMatrices(matrix2, alpha, matrix1, 1 - alpha);
                        }
                    }
                } else if (this.hasMatrix1) {
                    mm = matrix1;
                } else {
                    // With neither matrix present, matrix2 is all zeros. invert3x3 then returns it
                    // unchanged, tmp stays zero, and the default white point is used.
                    mm = matrix2;
                }
                // The inverse maps the camera-space neutral into XYZ.
                mat = invert3x3(mm);
            }
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 3; c++) {
                    tmp[r] += mat[r][c] * neutralWhite[c];
                }
            }
            norm = tmp[0] + tmp[1] + tmp[2];
            // A non-positive sum, such as from an all-zero neutral, falls back to the starting
            // white point.
            if (norm > 0) {
                next_xy[0] = tmp[0] / norm;
                next_xy[1] = tmp[1] / norm;
            } else {
                next_xy[0] = 0.34570;
                next_xy[1] = 0.35850;
            }
            double d =
                    Math.abs(next_xy[0] - opt_xy[0]) + Math.abs(next_xy[1] - opt_xy[1]);
            if (d < 1.0e-7) {
                opt_xy = next_xy;
                break;
            }
            // Averaging on the final iteration settles on the midpoint when the search has not
            // converged.
            if (i == maxIterations - 1) {
                next_xy[0] = 0.5 * (opt_xy[0] + next_xy[0]);
                next_xy[1] = 0.5 * (opt_xy[1] + next_xy[1]);
            }
            opt_xy = next_xy;
        }

        double alpha1;
        double[][] camFwdMtx;
        // blend the color matrices for the final white point
        if (this.hasMatrix1 && this.hasMatrix2) {
            double b = xyToCct(xyToXyz(opt_xy));
            if (illuminant1Kelvin < illuminant2Kelvin) {
                if (b <= illuminant1Kelvin) {
                    alpha1 = 1;
                } else if (b >= illuminant2Kelvin) {
                    alpha1 = 0;
                } else {
                    double m = 1.0d / illuminant2Kelvin;
                    alpha1 = (1.0d / b - m) / (1.0d / illuminant1Kelvin - m);
                }
            } else {
                if (b <= illuminant2Kelvin) {
                    alpha1 = 0;
                } else if (b >= illuminant1Kelvin) {
                    alpha1 = 1;
                } else {
                    double m = 1.0d / illuminant2Kelvin;
                    alpha1 = (1.0d / b - m) / (1.0d / illuminant1Kelvin - m);
                }
            }
            camFwdMtx = blendMatrices(matrix1, alpha1, matrix2, 1 - alpha1);
        } else {
            if (this.hasMatrix1) {
                camFwdMtx = matrix1;
            } else {
                camFwdMtx = matrix2;
            }
            alpha1 = 1.0;
        }
        // With both forward matrices, the same alpha1 picks or blends them. With only one present,
        // that one is used.
        if (!this.ignoreForwardMatrix && (this.hasForwardMatrix1 || this.hasForwardMatrix2)) {
            if (this.hasForwardMatrix1 && this.hasForwardMatrix2) {
                // step 2 of 3, output CIEXYZ is computed
                if (alpha1 >= 1) {
                    camFwdMtx = this.forwardMatrix1;
                } else if (alpha1 <= 0) {
                    camFwdMtx = this.forwardMatrix2;
                } else {
                    camFwdMtx = blendMatrices(this.forwardMatrix1, alpha1, this.forwardMatrix2,
                            1 - alpha1);
                }
            } else if (!hasForwardMatrix1) {
                camFwdMtx = this.forwardMatrix2;
            } else {
                camFwdMtx = this.forwardMatrix1;
            }
        }

        {
            // A diagonal matrix built from the neutral; the forward-matrix path multiplies by its
            // inverse.
            double[][] hcMtx = {
                    {
                            this.neutralWhite[0], 0, 0
                    }, {
                            0, this.neutralWhite[1], 0
                    }, {
                            0, 0, this.neutralWhite[2]
                    }
            };
            if (this.hasForwardMatrix1 || this.hasForwardMatrix2) {
                // convert back to RGB form
                camFwdMtx = invert3x3(multiplyMatrices(camFwdMtx, invert3x3(hcMtx)));
            }

            // combine with the RGB to XYZ (D50) matrix
            double[][] xyz2rgbMatrix = multiplyMatrices(camFwdMtx, rgbToXyzMatrix);

            // and need normalization
            for (int r = 0; r < 3; r++) {
                double d = 0; // collect each color weight sum
                for (int c = 0; c < 3; c++) {
                    d += xyz2rgbMatrix[r][c];
                }
                // Each row is divided by its own sum, and the reciprocal sum becomes that
                // channel's gain. For example, a row summing to 0.5 gets gain 2 and is rescaled to
                // sum 1.
                for (int c = 0; c < 3; c++) {
                    xyz2rgbMatrix[r][c] = xyz2rgbMatrix[r][c] / d;
                }
                this.whiteBalanceGains[r] = (float) (1.0d / d);
            }

            // However we really need "camera to sRGB"
            this.cameraToSrgb = invert3x3(multiplyMatrices(xyz2rgbMatrix, chromaAdaptation));
        }

        int[] wbc = { 0, 0, 0 };
        int[] mtx = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        // The range uses 1023 rather than whiteLevel. Gains are scaled by 2^26 / range, so gain
        // 2.0 with black 64 gives 134217728 / 959, or 139956. Matrix entries are scaled by 65536
        // and truncated toward zero, so 1.0 becomes 65536.
        float range = 0x3ff - this.blackLevel;
        for (int i = 0; i < 3; i++) {
            wbc[i] = (int) (whiteBalanceGains[i] * 67108864.0 / range);
        }
        for (int i = 0; i < 9; i++) {
            mtx[i] = (int) (cameraToSrgb[i / 3][i % 3] * 65536.0);
        }

        // step 3 of 3 sRGB (gamma corrected RGB) is computed
        nativeDecode(bitmap, this.rawBuffer, this.width, this.height, off_x, off_y, crop_w, crop_h,
                this.cfaPattern, shrink, this.blackLevel,
                this.toneCurve, wbc, mtx);

        // The returned bitmap may be the caller's inBitmap.
        return bitmap;
    }

    /**
     * Each index i is normalised to d in [0,1] between blackLevelIn and whiteLevel and raised to
     * 1/gamma. It is then shaped by an S-curve with k = 2 - 2^(contrast/100) and b = 2 - 2k,
     * mirrored above 0.5 so both halves meet at 0.5. With contrast 50, k is about 0.586. For
     * example, with white 959, i = 480 gives about 0.75, which maps to 204.
     */
    public void buildToneCurve(double gamma, double contrast, int blackLevelIn, int whiteLevel,
            int[] tone) {
        double norm = 1.0f / (whiteLevel - blackLevelIn);
        double k = 2.0 - Math.pow(2.0, contrast / 100.0);
        double b = 2.0 - k * 2.0;
        for (int i = 0; i < 1024; i++) {
            double d = (double) ((i - blackLevelIn) * norm);
            double pure;
            d = Math.max(Math.min(d, 1.0), 0.0);
            pure = Math.pow(d, 1 / gamma);
            if (pure > 0.5) {
                pure = 1 - pure;
                pure = 1 - (pure * k + b * pure * pure);
            } else {
                pure = pure * k + b * pure * pure;
            }
            tone[i] = Math.max(Math.min((int) (pure * 255), 255), 0);
        }
    }

    // double[][] invert3x3(double[][] m3x3in) simply inverts 3x3 matrix
    public static double[][] invert3x3(double[][] m3x3in) {
        // Builds the adjugate from cofactors and takes the determinant along the first row. It
        // then divides through by that determinant. A near-singular input is logged and returned
        // as the same array rather than a copy.
        double m1Temp[][] = {
                {
                        0.0, 0.0, 0.0
                }, {
                        0.0, 0.0, 0.0
                }, {
                        0.0, 0.0, 0.0
                }
        };
        double det;
        m1Temp[0][0] = m3x3in[1][1] * m3x3in[2][2] - m3x3in[2][1] * m3x3in[1][2];
        m1Temp[0][1] = m3x3in[2][1] * m3x3in[0][2] - m3x3in[0][1] * m3x3in[2][2];
        m1Temp[0][2] = m3x3in[0][1] * m3x3in[1][2] - m3x3in[1][1] * m3x3in[0][2];
        m1Temp[1][0] = m3x3in[2][0] * m3x3in[1][2] - m3x3in[1][0] * m3x3in[2][2];
        m1Temp[1][1] = m3x3in[0][0] * m3x3in[2][2] - m3x3in[2][0] * m3x3in[0][2];
        m1Temp[1][2] = m3x3in[1][0] * m3x3in[0][2] - m3x3in[0][0] * m3x3in[1][2];
        m1Temp[2][0] = m3x3in[1][0] * m3x3in[2][1] - m3x3in[2][0] * m3x3in[1][1];
        m1Temp[2][1] = m3x3in[2][0] * m3x3in[0][1] - m3x3in[0][0] * m3x3in[2][1];
        m1Temp[2][2] = m3x3in[0][0] * m3x3in[1][1] - m3x3in[1][0] * m3x3in[0][1];

        det = m3x3in[0][0] * m1Temp[0][0] + m3x3in[0][1] * m1Temp[1][0] + m3x3in[0][2]
                * m1Temp[2][0];

        if (Math.abs(det) < 1.0e-10) {
            Log.i(TAG, "matrix cannot be inverted!");
            return m3x3in;
        }

        m1Temp[0][0] /= det;
        m1Temp[0][1] /= det;
        m1Temp[0][2] /= det;
        m1Temp[1][0] /= det;
        m1Temp[1][1] /= det;
        m1Temp[1][2] /= det;
        m1Temp[2][0] /= det;
        m1Temp[2][1] /= det;
        m1Temp[2][2] /= det;
        return m1Temp;
    }

    // double[][] blendMatrices(double[][] ma, double a, double[][] mb, double b)
    // blends two matrixes.
    // due to the 3x3 matrixes used here only
    // result[i1][i0] = mat1[i1][i0]*a + mat2[i1][i0]*b;
    // for 0 <= i0 < 3
    // and 0 <= i1 < 3
    // are performed.
    // The result will be returned as matrix[3][3]
    public static double[][] blendMatrices(double[][] ma, double a, double[][] mb, double b) {
        // Always writes into a new array, so inputs such as matrix1 are never modified.
        double[][] result = {
                {
                        0.0, 0.0, 0.0
                }, {
                        0.0, 0.0, 0.0
                }, {
                        0.0, 0.0, 0.0
                }
        };
        for (int i0 = 0; i0 < 3; i0++) {
            for (int i1 = 0; i1 < 3; i1++) {
                result[i0][i1] = ma[i0][i1] * a + mb[i0][i1] * b;
            }
        }
        return result;
    }

    // double[][] multiplyMatrices(double[][] mat1, double[][] mat2) multiplies
    // two matrixes.
    // due to having 3x3 matrixes used here only
    // result[i2][i0] = Σ[j=0..2](mat1[i2][j]*mat2[j][i0])
    // for 0 <= i0 < 3
    // and 0 <= i2 < 3
    // are performed.
    // The result will be returned as matrix[3][3]
    public static double[][] multiplyMatrices(double[][] mat1, double[][] mat2) {
        // The result is a new array, so passing the same matrix as both arguments is harmless.
        double[][] result = {
                {
                        0.0, 0.0, 0.0
                }, {
                        0.0, 0.0, 0.0
                }, {
                        0.0, 0.0, 0.0
                }
        };
        for (int i0 = 0; i0 < 3; i0++) {
            for (int i2 = 0; i2 < 3; i2++) {
                result[i2][i0] = 0;
                for (int j = 0; j < 3; j++) {
                    result[i2][i0] += mat1[i2][j] * mat2[j][i0];
                }
            }
        }
        return result;
    }

    /**
     * A shared static read by writeDng. Values 0..3 select the 5-byte mipi packing and 4..7 the
     * 8-byte qcom packing, and modulo 4 gives the CFA order.
     */
    public static int cfaVariant = 1;

    /**
     * The array index equals the cfaVariant value, and the names follow the pattern order of
     * writeDng's CFA switch.
     */
    public static String[] patternNames = {
            "bayer-mipi-10rggb",
            "bayer-mipi-10bggr",
            "bayer-mipi-10grbg",
            "bayer-mipi-10gbrg",
            "bayer-qcom-10rggb",
            "bayer-qcom-10bggr",
            "bayer-qcom-10grbg",
            "bayer-qcom-10gbrg",
    };

    // Saturation matrix applied before the final inversion (rows sum to about 1)
    public static final double[][] chromaAdaptation = {
            {
                    1.166, -0.0833, -0.0833
            }, {
                    -0.0833, 1.166, -0.0833
            }, {
                    -0.0833, -0.0833, 1.166
            }
    };

    // sRGB to CIEXYZ (D50)
    public static final double[][] rgbToXyzMatrix = {
            {
                    0.4360747, 0.3850649, 0.1430804
            }, {
                    0.2225045, 0.7168786, 0.0606169
            }, {
                    0.0139322, 0.0971045, 0.7141733
            },
    };
}
