// Stand-in for the outside library org.interlaken.common.
package org.interlaken.common.utils;

import java.io.Closeable;

public class IoUtils {
    public static void closeQuietly(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (Exception ignore) {
        }
    }
}
