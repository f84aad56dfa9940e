/*
 * Turns text into gzip bytes in memory, ready for the upload posts.
 */
package com.lordalia.analysis.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Packs upload text.
 */
public class AnalysiUtils {
    /** The UTF-8 bytes of text, gzip-compressed. */
    public static byte[] zip(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        gzip.write(text.getBytes("UTF-8"));
        // close writes the gzip trailer, so the bytes must be read only after it.
        gzip.close();
        return bytes.toByteArray();
    }
}
