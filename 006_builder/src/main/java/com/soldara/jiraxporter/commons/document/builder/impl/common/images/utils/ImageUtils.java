package com.soldara.jiraxporter.commons.document.builder.impl.common.images.utils;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Image helpers shared by the word and cells builders.
 */
public final class ImageUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImageUtils.class);

    private static final int EXIF_ORIENTATION = 0x0112;

    private ImageUtils() {
    }

    /**
     * Whether the bytes are an SVG document.
     */
    public static boolean isSvgImage(byte[] data) {
        if (data == null || data.length == 0) {
            return false;
        }
        // Only the first 2048 bytes are read, and they are trimmed. An XML prolog "<?xml" passes
        // the '<' test, but "<svg" must appear within those bytes.
        String head = new String(data, 0, Math.min(data.length, 2048), StandardCharsets.UTF_8).trim();
        return head.startsWith("<") && head.contains("<svg");
    }

    /**
     * Turns a JPEG photo upright as its EXIF orientation tells, unless the given setting is false.
     * Other images, and photos already upright, are returned unchanged.
     */
    public static byte[] processExif(byte[] data, Object isToProcess) {
        // A null setting means process. Anything other than "true" in any case, such as "yes",
        // skips processing.
        if (data == null || (isToProcess != null && !Boolean.parseBoolean(String.valueOf(isToProcess)))) {
            return data;
        }
        try {
            int orientation = readOrientation(data);
            // Values 2 to 8 need turning. 1 is upright, and 0 means no tag was found.
            if (orientation < 2 || orientation > 8) {
                return data;
            }
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            if (image == null) {
                return data;
            }
            BufferedImage upright = orient(image, orientation);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(upright, "jpg", out);
            return out.toByteArray();
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Unable to apply the EXIF orientation of an image", e);
            return data;
        }
    }

    /**
     * The orientation tag of the EXIF block of a JPEG, or 0 when there is none.
     */
    private static int readOrientation(byte[] data) {
        // Only data starting with the JPEG start-of-image marker is read.
        if (data.length < 4 || (data[0] & 0xFF) != 0xFF || (data[1] & 0xFF) != 0xD8) {
            return 0;
        }
        int pos = 2;
        while (pos + 4 <= data.length && (data[pos] & 0xFF) == 0xFF) {
            int marker = data[pos + 1] & 0xFF;
            int length = ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
            // The start-of-scan marker ends the header segments. A length under 2 cannot hold its
            // own length bytes and stops the search.
            if (marker == 0xDA || length < 2) {
                return 0;
            }
            int start = pos + 4;
            // An APP1 segment starting with "Exif" holds the TIFF block 6 bytes in, after "Exif"
            // and two padding bytes.
            if (marker == 0xE1 && start + 14 <= data.length
                    && new String(data, start, 4, StandardCharsets.ISO_8859_1).equals("Exif")) {
                return readTiffOrientation(data, start + 6, Math.min(data.length, pos + 2 + length));
            }
            // A segment's length counts its two length bytes, so the next marker is at pos + 2 +
            // length.
            pos += 2 + length;
        }
        return 0;
    }

    private static int readTiffOrientation(byte[] data, int tiff, int end) {
        // "II" marks little-endian, and anything else is read as big-endian.
        boolean little = data[tiff] == 'I';
        // The first directory offset counts from the TIFF header, not from the file start.
        int ifd = tiff + (int) read(data, tiff + 4, 4, little);
        if (ifd + 2 > end) {
            return 0;
        }
        int entries = (int) read(data, ifd, 2, little);
        for (int i = 0; i < entries; i++) {
            // Each directory entry is 12 bytes. The orientation is a 2-byte value at offset 8
            // within it.
            int entry = ifd + 2 + i * 12;
            if (entry + 12 > end) {
                return 0;
            }
            if (read(data, entry, 2, little) == EXIF_ORIENTATION) {
                return (int) read(data, entry + 8, 2, little);
            }
        }
        return 0;
    }

    private static long read(byte[] data, int offset, int size, boolean little) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            int b = data[offset + (little ? size - 1 - i : i)] & 0xFF;
            value = (value << 8) | b;
        }
        return value;
    }

    private static BufferedImage orient(BufferedImage image, int orientation) {
        int w = image.getWidth();
        int h = image.getHeight();
        // Orientations 5 to 8 turn by a quarter, so width and height swap.
        boolean swap = orientation >= 5;
        AffineTransform t;
        switch (orientation) {
            case 2:
                t = new AffineTransform(-1, 0, 0, 1, w, 0);
                break;
            case 3:
                t = new AffineTransform(-1, 0, 0, -1, w, h);
                break;
            case 4:
                t = new AffineTransform(1, 0, 0, -1, 0, h);
                break;
            case 5:
                t = new AffineTransform(0, 1, 1, 0, 0, 0);
                break;
            case 6:
                // Maps (x, y) to (h - y, x), a clockwise quarter turn. With w=4 and h=3, the
                // output is 3 wide and 4 high.
                t = new AffineTransform(0, 1, -1, 0, h, 0);
                break;
            case 7:
                t = new AffineTransform(0, -1, -1, 0, h, w);
                break;
            default:
                t = new AffineTransform(0, -1, 1, 0, 0, w);
                break;
        }
        // RGB without alpha, which is enough for the JPEG written back.
        BufferedImage result = new BufferedImage(swap ? h : w, swap ? w : h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = result.createGraphics();
        g.drawImage(image, t, null);
        g.dispose();
        return result;
    }
}
