/*
 * Holds reader appearance preferences from a private SharedPreferences file, clamps them to
 * allowed values, and exposes them as JSON for the reader page.
 */
package mg.rivo.mesvisites;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

final class ReaderSettings {
    String theme;
    String fontFamily;
    int fontScale;
    int margin;
    double lineHeight;

    ReaderSettings(Context context, boolean dark, int defaultFontScale) {
        SharedPreferences settings = context.getSharedPreferences("epub_reader_preferences", Context.MODE_PRIVATE);
        theme = settings.getString("theme", dark ? "night" : "day");
        fontFamily = settings.getString("fontFamily", "serif");
        fontScale = settings.getInt("fontScale", defaultFontScale);
        margin = settings.getInt("margin", 18);
        lineHeight = settings.getFloat("lineHeight", 1.60f);
        // Stored values may be out of range, so they are clamped right after loading.
        normalize();
    }

    /**
     * Copies fields as they are without normalizing, so later changes to the copy do not affect
     * the original.
     */
    ReaderSettings(ReaderSettings other) {
        theme = other.theme;
        fontFamily = other.fontFamily;
        fontScale = other.fontScale;
        margin = other.margin;
        lineHeight = other.lineHeight;
    }

    /**
     * Unknown themes fall back to day and fonts to serif. fontScale is kept in 70..220, so 250
     * becomes 220. NaN or infinite line heights are reset first, because Math.max/min would pass
     * NaN through.
     */
    private void normalize() {
        if (!"night".equals(theme) && !"sepia".equals(theme)) theme = "day";
        if (!"sans".equals(fontFamily)) fontFamily = "serif";
        fontScale = Math.max(70, Math.min(220, fontScale));
        margin = Math.max(8, Math.min(40, margin));
        if (Double.isNaN(lineHeight) || Double.isInfinite(lineHeight)) lineHeight = 1.60;
        lineHeight = Math.max(1.25, Math.min(2.10, lineHeight));
    }

    void save(Context context) {
        // Fields can be set directly, so they are clamped again before saving. apply() writes
        // asynchronously.
        normalize();
        context.getSharedPreferences("epub_reader_preferences", Context.MODE_PRIVATE).edit()
                .putString("theme", theme).putString("fontFamily", fontFamily)
                .putInt("fontScale", fontScale).putInt("margin", margin)
                .putFloat("lineHeight", (float) lineHeight).apply();
    }

    JSONObject appearance() throws JSONException {
        // Clamping here too keeps the JSON within range even after direct field edits.
        normalize();
        return new JSONObject().put("theme", theme).put("fontFamily", fontFamily)
                .put("fontScale", fontScale).put("lineHeight", lineHeight).put("margin", margin);
    }

    JSONObject config(String path, String css) throws JSONException {
        return appearance().put("path", path).put("css", css);
    }
}
