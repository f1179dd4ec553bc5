/*
 * Stores the app's whole data set as one JSON text in a single file under the app's files
 * directory, written through AtomicFile so that a failed write leaves the previous content in
 * place. read and write are synchronized on the class, so they never interleave within the
 * process. write rejects oversized or wrongly shaped text before touching the disk, and reads go
 * through readLimited, which applies the same 8 MiB cap while streaming.
 */
package mg.rivo.mesvisites;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class DataStore {
    /**
     * Limit in UTF-8 bytes, not characters, for both saved and loaded text: 8 × 1024 × 1024 =
     * 8,388,608 bytes.
     */
    static final int MAX_BYTES = 8 * 1024 * 1024;

    private DataStore() {
    }

    private static AtomicFile file(Context context) {
        return new AtomicFile(new File(context.getFilesDir(), "mes-visites.json"));
    }

    static synchronized String read(Context context) throws IOException {
        AtomicFile file = file(context);
        File legacyBackup = new File(file.getBaseFile().getPath() + ".bak");
        // The ".bak" file is checked too, so a leftover backup still reaches openRead, which can
        // restore the base file from it; with neither file present the result is "", not an error.
        if (!file.getBaseFile().exists() && !legacyBackup.exists()) return "";
        try (FileInputStream input = file.openRead()) {
            return readLimited(input);
        }
    }

    /**
     * Checks run in order: null, byte size, JSON parsing (a JSONException, hence throws
     * Exception), then the required keys: schema exactly 1, app "MesVisites", contacts and
     * appointments arrays, and a settings object. The file is opened only after all of them pass,
     * so rejected input never replaces saved data.
     */
    static synchronized void write(Context context, String value) throws Exception {
        if (value == null) throw new IOException("Sauvegarde vide.");
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_BYTES) throw new IOException("La sauvegarde dépasse 8 Mo.");
        JSONObject data = new JSONObject(value);
        if (data.optInt("schema", -1) != 1 || !"MesVisites".equals(data.optString("app"))
                || data.optJSONArray("contacts") == null || data.optJSONArray("appointments") == null
                || data.optJSONObject("settings") == null) {
            throw new IOException("Le format de la sauvegarde est incorrect.");
        }

        AtomicFile file = file(context);
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(bytes);
            file.finishWrite(output);
        } catch (Exception exception) {
            if (output != null) file.failWrite(output);
            throw exception;
        }
    }

    static String readLimited(InputStream source) throws IOException {
        if (source == null) throw new IOException("Le fichier ne peut pas être ouvert.");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = source.read(buffer)) != -1) {
            // The check runs before each append, so reading stops as soon as the limit would be
            // passed. For example, 8,388,000 buffered bytes plus an 8,192-byte chunk gives
            // 8,396,192, which throws. A file of exactly MAX_BYTES is accepted.
            if (output.size() + read > MAX_BYTES) throw new IOException("Le fichier dépasse 8 Mo.");
            output.write(buffer, 0, read);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
}
