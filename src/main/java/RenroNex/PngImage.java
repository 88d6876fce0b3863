/*
 * Loads a PNG resource fully into memory, finds its PLTE chunk by scanning for the chunk type, and
 * rewrites the palette's RGB triples in place so an indexed image can be recolored without
 * decoding its pixels. load reads the bytes and records where the chunk, its triples and its CRC
 * lie. toGrayscale and adjustHsv overwrite those triples in the shared byte array, and each call
 * works on the palette as the previous call left it. toImage must run afterwards to store a
 * matching CRC and build the Image from the patched bytes.
 */
package RenroNex;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PngImage {

    /**
     * Whole file as read by load; the recoloring methods and toImage all write into this same
     * array.
     */
    private byte[] fileBytes;
    /**
     * Copy of the chunk taken at load time; later code reads only its length, which is the chunk's
     * data length plus 12.
     */
    private byte[] chunkBytes;
    private int chunkOffset;
    /**
     * Index of the first palette byte, 8 bytes past the chunk start (after the length and type
     * fields).
     */
    private int dataOffset;
    private int crcOffset;
    /**
     * Number of palette entries, the chunk's data length divided by 3.
     */
    private int colorCount;
    /**
     * CRC lookup table, built on first use and shared by all instances.
     */
    private static int[] crcTable;

    /**
     * Reached only from load; it forces a garbage collection and logs the used heap in kilobytes.
     */
    private PngImage() {
        System.gc();
        long useMem = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
        System.out.println(new StringBuffer().append("kpngUtils() useMemory:")
                .append(useMem / 1024).toString());
    }

    public final Image toImage() {
        // recompute the CRC of the PLTE chunk before decoding
        byte[] data = this.fileBytes;
        // The CRC covers the type and data fields but not the length field, so it starts 4 bytes
        // into the chunk and spans data length plus 4 bytes.
        int offset = this.chunkOffset + 4;
        int length = this.chunkBytes.length - 8;
        int initialValue = 0xFFFFFFFF;
        int extentIndex = offset + length;
        if (crcTable == null) {
            crcTable = new int[256];
            // Standard CRC-32 table with the reflected polynomial that PNG uses, one entry per
            // byte value.
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = ((c & 1) > 0) ? 0xEDB88320 ^ c >>> 1 : c >>> 1;
                }

                crcTable[n] = c;
            }

        }
        if (data == null) {
            throw new NullPointerException();
        }
        if (offset < 0 || offset > data.length || length < 0
                || extentIndex > data.length
                || extentIndex < 0) {
            throw new IndexOutOfBoundsException();
        }
        int crcValue = 0;
        if (length == 0) {
            crcValue = initialValue;
        } else {
            int c = initialValue;
            for (int k = 0; k < length; k++) {
                c = crcTable[(c ^ data[offset + k]) & 0xFF] ^ (c >>> 8);
            }
            crcValue = c ^ 0xFFFFFFFF;
        }

        // PNG stores the CRC big-endian, most significant byte first.
        this.fileBytes[this.crcOffset] = (byte) (crcValue >> 24);
        this.fileBytes[this.crcOffset + 1] = (byte) ((crcValue >> 16) & 0xFF);
        this.fileBytes[this.crcOffset + 2] = (byte) ((crcValue >> 8) & 0xFF);
        this.fileBytes[this.crcOffset + 3] = (byte) (crcValue & 0xFF);

        return Image.createImage(this.fileBytes, 0, this.fileBytes.length);
    }

    public final void toGrayscale() {

        int r;
        int g;
        int b;
        int avg;
        // Each entry becomes the truncated mean of its channels; for example (200, 100, 30)
        // becomes 110 in all three.
        for (int i = 0; i < this.colorCount; i++) {

            int colorPos = this.dataOffset + i * 3;
            r = (this.fileBytes[colorPos] & 0xff);
            g = (this.fileBytes[colorPos + 1] & 0xff);
            b = (this.fileBytes[colorPos + 2] & 0xff);
            avg = (r + g + b) / 3;
            this.fileBytes[colorPos] = ((byte) avg);
            this.fileBytes[colorPos + 1] = ((byte) avg);
            this.fileBytes[colorPos + 2] = ((byte) avg);

        }
    }

    /**
     * Converts each entry to hue in degrees and saturation and lightness scaled to 0..255, adds
     * the deltas, then converts back; vDel shifts the lightness value.
     */
    public final void adjustHsv(int hDel, int sDel, int vDel) {
        for (int i = 0; i < this.colorCount; i++) {
            int colorPos = this.dataOffset + i * 3;
            int r = (this.fileBytes[colorPos] & 0xff);
            int g = (this.fileBytes[colorPos + 1] & 0xff);
            int b = (this.fileBytes[colorPos + 2] & 0xff);

            //rgb到hsv
            int hsvMax = Math.max(r, Math.max(b, g));
            int min = Math.min(r, Math.min(b, g));
            int deltaColor = hsvMax - min;
            int lightNess = (hsvMax + min) / 2;
            int h = 0;
            int s = 0;
            if (deltaColor == 0) {
                h = 0;
                s = 0;
            } else {
                // The saturation formula switches at the lightness midpoint, so the divisor never
                // reaches zero when delta is nonzero.
                if (lightNess < 128) {
                    s = deltaColor * 256 / (hsvMax + min);
                } else {
                    s = deltaColor * 256 / (512 - hsvMax - min);
                }
                // Each channel's distance from the maximum is scaled into degrees, and the sector
                // of the largest channel picks which difference forms the hue; for pure red (255,
                // 0, 0), rr is 180, gg and bb are 240, so h is 0 and s is 256 before the clamp
                // below.
                int rr = (360 * (hsvMax - r) / 6 + deltaColor * 360 / 2) / deltaColor;
                int gg = (360 * (hsvMax - g) / 6 + deltaColor * 360 / 2) / deltaColor;
                int bb = (360 * (hsvMax - b) / 6 + deltaColor * 360 / 2) / deltaColor;
                if (r == hsvMax) {
                    h = bb - gg;
                } else if (g == hsvMax) {
                    h = rr + 120 - bb;
                } else if (b == hsvMax) {
                    h = gg + 240 - rr;
                }
                if (h < 0) {
                    h += 360;
                }
                if (h >= 360) {
                    h -= 360;
                }
                if (lightNess >= 256) {
                    lightNess = 255;
                }
                if (s >= 256) {
                    s = 255;
                }
            }
            int rgb = 0;
            // Packing saturation into bits 8-15 and lightness into bits 16-23 and reading them
            // back gives s plus sDel and lightness plus vDel.
            rgb = (s << 8) + (lightNess << 8 << 8);

            h += hDel;
            s = rgb / 256 % 256 + sDel;
            int v = rgb / 65536 + vDel;
            // Hue is clamped, not wrapped, so a shift past either end stops at 0 or 360; hueToRgb
            // then treats 360 as 0.
            if (h < 0) {
                h = 0;
            }
            if (s < 0) {
                s = 0;
            }
            if (v < 0) {
                v = 0;
            }

            if (h > 360) {
                h = 360;
            }
            if (s > 255) {
                s = 255;
            }
            if (v > 255) {
                v = 255;
            }
            int l = v;
            //hsv_to_rgb
            if (s == 0) {
                r = g = b = l;
            } else {
                int temp2 = 0;
                // temp2 is the upper and temp1 the lower channel bound; continuing the red
                // example, s 255 and l 127 give temp2 253 and temp1 1, so red comes back as (253,
                // 1, 1) through integer truncation.
                if (l < 128) {
                    temp2 = l * (s + 256) / 256;
                } else {
                    temp2 = l + s - (s * l) / 256;
                }
                int temp1 = l * 2 - temp2;
                r = hueToRgb(temp1, temp2, h + 120);
                g = hueToRgb(temp1, temp2, h);
                b = hueToRgb(temp1, temp2, h - 120);

            }

            // The byte casts below keep only the low 8 bits of each packed channel.
            int packed = r + (g << 8) + (b << 8 << 8);
            this.fileBytes[colorPos] = ((byte) packed);
            this.fileBytes[colorPos + 1] = ((byte) (packed >> 8));
            this.fileBytes[colorPos + 2] = ((byte) (packed >> 16));
        }

    }

    /**
     * Measures the resource by reading it once to the end, because load needs the size before it
     * opens the resource again to read it; returns -1 when the resource is not found.
     */
    private static int getResourceSize(String resourceName) {
        InputStream is = null;
        int size = -1;
        is = resourceName.getClass().getResourceAsStream(resourceName);
        size = countBytes(is);
        try {
            if (is != null) {
                is.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return size;
    }

    /**
     * An IOException stops the count and returns the number of bytes read so far.
     */
    private static int countBytes(InputStream is) {
        if (is == null) {
            return -1;
        }
        int size = 0;
        try {
            while (is.read() != -1) {
                size++;
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return size;
    }

    /**
     * Returns null for a null name, a missing resource, a read failure, no PLTE type found, or a
     * chunk length that is not a multiple of 3.
     */
    public static PngImage load(String resourceName) {
        if (resourceName == null) {
            return null;
        }
        int size = getResourceSize(resourceName);
        if (size == -1) {
            return null;
        }

        InputStream fis = resourceName.getClass().getResourceAsStream(resourceName);
        if (fis == null) {
            return null;
        }
        byte[] fileBytes = new byte[size];
        try {
            new DataInputStream(fis).readFully(fileBytes, 0, fileBytes.length);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            try {
                fis.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        int off = -1;
        int length = fileBytes.length - 4;
        // locate the "PLTE" chunk type; the chunk starts 4 bytes earlier with its length
        for (int i = 0; i < length; i++) {
            if (((fileBytes[i] & 0xFF) == 80) && ((fileBytes[i + 1] & 0xFF) == 76)
                    && ((fileBytes[i + 2] & 0xFF) == 84) && ((fileBytes[i + 3] & 0xFF) == 69)) {
                off = i - 4;
                break;
            }
        }
        if (off == -1) {
            return null;
        }
        // Chunk length is a big-endian 32-bit value read from the 4 bytes before the type.
        int chunkLength = ((fileBytes[(off + 0)] & 0xFF) << 24 | (fileBytes[(off + 1)] & 0xFF) << 16 | (fileBytes[(off + 2)] & 0xFF) << 8 | fileBytes[(off + 3)] & 0xFF);

        // Each palette entry is 3 bytes, so any other length is rejected.
        if (chunkLength % 3 != 0) {
            return null;
        }

        // Copy spans the length field, type, data and CRC, 12 bytes beyond the data length.
        byte[] chunkData = new byte[chunkLength + 4 + 4 + 4];
        System.arraycopy(fileBytes, off, chunkData, 0, chunkData.length);

        PngImage image = new PngImage();
        image.fileBytes = fileBytes;
        image.chunkBytes = chunkData;
        image.chunkOffset = off;
        image.dataOffset = (off + 4 + 4);
        image.crcOffset = (off + (chunkData.length - 4));
        image.colorCount = (chunkLength / 3);

        return image;
    }

    /**
     * Wraps h once into 0..359 and returns a piecewise linear ramp: it rises from m1 to m2 over
     * 0..59, holds m2 up to 179, falls back to m1 over 180..239 and stays at m1 after that; for
     * example, h 120 returns m2.
     */
    private static int hueToRgb(int m1, int m2, int h) {
        if (h < 0) {
            h += 360;
        }
        if (h >= 360) {
            h -= 360;
        }
        if (h < 60) {
            return m1 + (m2 - m1) * h / 60;
        } else if (h < 180) {
            return m2;
        } else if (h < 240) {
            return m1 + (m2 - m1) * (240 - h) / 60;
        } else {
            return m1;
        }
    }
}
