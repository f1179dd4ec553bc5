/*
 * Recognises action URLs of the reader's own scheme and pulls a lowercase UUID out of them. It
 * also searches a JSON array of saved annotations, each an object with `path`, `id`, `start`,
 * `end` and `quote`. Every lookup first checks the array size, the relative path and the id or
 * offsets, and returns an empty result when any check fails. Matching annotations come back as
 * fresh copies, parsed again from their JSON text.
 */
package mg.rivo.mesvisites;

import org.json.JSONArray;
import org.json.JSONObject;

/** Parses annotation action URLs and validates saved annotations. */
final class ReaderAnnotationActions {
    /**
     * Only `isActionUrl` checks this prefix, and it ignores case. `annotationId` requires `BASE`
     * exactly, in lowercase.
     */
    private static final String SCHEME = "ministry-reader:";
    private static final String BASE = "ministry-reader://annotation/";
    /**
     * Used with `String.matches`, so the whole string must fit: lowercase hex only, in 8-4-4-4-12
     * groups. Uppercase UUIDs are rejected.
     */
    private static final String UUID = "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}";
    /**
     * Upper bound for a stored offset. Values above it, or below zero, make `offset` return -1.
     */
    private static final int MAX_TEXT = ReaderAnnotations.MAX_TEXT;

    private ReaderAnnotationActions() {}

    static boolean isActionUrl(String url) {
        return url != null && url.regionMatches(true, 0, SCHEME, 0, SCHEME.length());
    }

    /**
     * Accepts only the form `BASE` + action + "/" + id, where both segments are UUID-shaped.
     * Anything after the id, such as a trailing slash or a query, makes the id check fail and the
     * method return null.
     */
    static String annotationId(String url, String action) {
        if (url == null || action == null || !action.matches(UUID)) return null;
        String prefix = BASE + action + "/";
        if (!url.startsWith(prefix)) return null;
        String id = url.substring(prefix.length());
        return id.matches(UUID) ? id : null;
    }

    /**
     * Returns a copy of the first entry whose `path` and `id` equal the arguments. A non-string
     * `path` or `id` in the JSON never equals them. Arrays with more than 2,000 entries are
     * refused outright.
     */
    static JSONObject find(JSONArray values, String path, String id) {
        if (values == null || values.length() > ReaderAnnotations.MAX_ITEMS || !validPath(path)
                || id == null || !id.matches(UUID)) return null;
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.optJSONObject(i);
            if (value != null && path.equals(value.opt("path")) && id.equals(value.opt("id"))) {
                try {
                    return new JSONObject(value.toString());
                } catch (Exception ignored) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Accepts only integer boxed types, so a fractional JSON number such as 3.0 stored as a
     * `Double` yields -1. The -1 makes `quote` reject the annotation.
     */
    private static int offset(JSONObject value, String name) {
        Object number = value == null ? null : value.opt(name);
        if (!(number instanceof Integer || number instanceof Long || number instanceof Short
                || number instanceof Byte)) return -1;
        long parsed = ((Number) number).longValue();
        return parsed < 0 || parsed > MAX_TEXT ? -1 : (int) parsed;
    }

    /** Rejects unpaired surrogates and NUL characters. */
    private static boolean wellFormed(String value) {
        for (int i = 0; i < value.length(); i++) {
            char unit = value.charAt(i);
            if (Character.isHighSurrogate(unit)) {
                if (++i >= value.length() || !Character.isLowSurrogate(value.charAt(i))) return false;
            } else if (Character.isLowSurrogate(unit) || unit == 0) return false;
        }
        return true;
    }

    /**
     * Requires a relative path with no backslash, fragment, query, control characters or DEL.
     * Splitting with limit -1 keeps empty trailing parts, so "a/", "a//b" and "./a" all fail.
     */
    private static boolean validPath(String path) {
        if (path == null || path.isEmpty() || path.length() > 2_048 || path.startsWith("/")
                || path.indexOf('\\') >= 0 || path.indexOf('#') >= 0 || path.indexOf('?') >= 0) return false;
        if (!wellFormed(path)) return false;
        for (int i = 0; i < path.length(); i++) if (path.charAt(i) < 0x20 || path.charAt(i) == 0x7f) return false;
        for (String part : path.split("/", -1)) if (part.isEmpty() || ".".equals(part) || "..".equals(part)) {
            return false;
        }
        return true;
    }

    private static String quote(JSONObject value, int start, int end) {
        Object object = value == null ? null : value.opt("quote");
        // The span must be positive and at most 12,000 characters. Failed offsets (-1) fail here
        // too, because `start` is below zero or `end` is not above `start`.
        if (!(object instanceof String) || start < 0 || end <= start || end - start > ReaderAnnotations.MAX_QUOTE) return null;
        String quote = (String) object;
        // The quote length must equal the span. For example, start 5 and end 9 accept "word" but
        // reject "words". A blank quote is also rejected.
        return quote.length() == end - start && !quote.trim().isEmpty() && wellFormed(quote) ? quote : null;
    }

    /** Returns copies of the valid annotations on the same path whose overlapping text matches the target. */
    static JSONArray intersecting(JSONArray values, String path, JSONObject target) {
        JSONArray result = new JSONArray();
        if (values == null || values.length() > ReaderAnnotations.MAX_ITEMS || !validPath(path)) return result;
        // An invalid target makes `quote` return null, so the method returns an empty array.
        int targetStart = offset(target, "start");
        int targetEnd = offset(target, "end");
        String targetQuote = quote(target, targetStart, targetEnd);
        if (targetQuote == null) return result;
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.optJSONObject(i);
            if (value == null || !path.equals(value.opt("path"))) continue;
            Object id = value.opt("id");
            if (!(id instanceof String) || !((String) id).matches(UUID)) continue;
            int start = offset(value, "start");
            int end = offset(value, "end");
            String quote = quote(value, start, end);
            if (quote == null) continue;
            // Overlap of the two ranges. With target 10..20 and saved 15..30, `from` is 15 and
            // `to` is 20. The check then compares target characters 5..10 with saved characters
            // 0..5. Ranges that only touch, where `to` equals `from`, are skipped.
            int from = Math.max(targetStart, start);
            int to = Math.min(targetEnd, end);
            if (to <= from || !targetQuote.substring(from - targetStart, to - targetStart)
                    .equals(quote.substring(from - start, to - start))) continue;
            try {
                result.put(new JSONObject(value.toString()));
            } catch (Exception ignored) {
                // One malformed saved annotation must not invalidate all valid marks.
            }
        }
        return result;
    }
}
