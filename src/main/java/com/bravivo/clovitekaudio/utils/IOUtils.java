package com.bravivo.clovitekaudio.utils;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

    /**
     * Closes each non-null stream, logging instead of throwing when one fails.
     */
    public static void closeStreamsSafety(Closeable... streams) {
        for (Closeable stream : streams) {
            if (stream == null) continue;
            try {
                stream.close();
            } catch (IOException e) {
                LogManager.print("IOUtils", "close failed -> " + e.getMessage());
            }
        }
    }
}
