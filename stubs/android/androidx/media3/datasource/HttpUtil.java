/*
 * Stand-in for media3 (androidx.media3.datasource.HttpUtil; not served by any reachable registry):
 * reads the document size from a Content-Range header value.
 */
package androidx.media3.datasource;

import androidx.media3.common.C;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HttpUtil {
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (?:\\d+-\\d+|\\*)/(\\d+)");

    private HttpUtil() {}

    /** "bytes 0-99/5000" and "bytes *\/5000" give 5000; null or any other form gives C.LENGTH_UNSET. */
    public static long getDocumentSize(String contentRangeHeader) {
        if (contentRangeHeader == null) return C.LENGTH_UNSET;
        Matcher matcher = CONTENT_RANGE.matcher(contentRangeHeader.trim());
        return matcher.matches() ? Long.parseLong(matcher.group(1)) : C.LENGTH_UNSET;
    }
}
