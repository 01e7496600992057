/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HexFormat;

public final class Util {
    private Util() {
    }

    public static String fixEmpty(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    public static String fixEmptyAndTrim(String s) {
        return s == null ? null : fixEmpty(s.trim());
    }

    /** The number at the start of {@code s}, or {@code defaultValue} when there is none. */
    public static Number tryParseNumber(String s, Number defaultValue) {
        if (fixEmptyAndTrim(s) == null) {
            return defaultValue;
        }
        try {
            return NumberFormat.getNumberInstance().parse(s.trim());
        } catch (ParseException e) {
            return defaultValue;
        }
    }

    /** Hex MD5 of the stream's bytes. */
    public static String getDigestOf(InputStream source) throws IOException {
        try (source) {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(source.readAllBytes()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Percent-encodes a URL path segment. */
    public static String rawEncode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
