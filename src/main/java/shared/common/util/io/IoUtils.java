/*
 * Static helper for closing a stream where a failure to close must not escape; a null argument
 * does nothing.
 */
package shared.common.util.io;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {

    private IoUtils() {
    }

    /** Closes c, if any, and ignores a failure to close. */
    public static void closeSilently(Closeable c) {
        if (c == null) {
            return;
        }
        // Only IOException is caught; an unchecked exception thrown by close still propagates.
        try {
            c.close();
        } catch (IOException e) {
            // nothing to do
        }
    }
}
