package tracing;

import android.os.Build;
import android.os.Trace;

/**
 * Whether system tracing is on; android.os.Trace tells from API 29.
 */
public final class TraceSupport {
    private TraceSupport() {}

    public static boolean isEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Trace.isEnabled();
    }
}
