/*
 * Serves stored publications read-only through content URIs of the form
 * authority/id/publication.ext. uri builds such a URI from a repository record, and record parses
 * one back, looking the id up in PublicationRepository and requiring the last segment to match
 * that record's format. openFile, getType and query each resolve the record first and report any
 * failure as missing, while insert, delete and update are refused.
 */
package mg.rivo.mesvisites;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class PublicationProvider extends ContentProvider {
	static final String AUTHORITY = "mg.rivo.mesvisites.publications";

	/**
	 * The extension is the lowercased format, so a record with format "EPUB" gives
	 * "publication.epub".
	 */
	static Uri uri(JSONObject record) throws Exception {
		return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
			.authority(AUTHORITY)
			.appendPath(record.getString("id"))
			.appendPath("publication." + record.getString("format")
				.toLowerCase(Locale.ROOT)).build();
	}

	/**
	 * Any query, fragment, other authority or segment count other than two is reported as a
	 * missing file.
	 */
	private JSONObject record(Uri uri) throws Exception {
		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
			|| !AUTHORITY.equals(uri.getAuthority())
			|| uri.getQuery() != null || uri.getFragment() != null)
			throw new FileNotFoundException();
		List<String> segments = uri.getPathSegments();
		if (segments.size() != 2)
			throw new FileNotFoundException();
		JSONObject record = new PublicationRepository(getContext())
			.find(segments.get(0));
		if (record == null || !segments.get(1).equals(
			"publication." + record.getString("format").toLowerCase(Locale.ROOT)))
			throw new FileNotFoundException();
		return record;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
		throws FileNotFoundException {
		// Only plain "r" is accepted; "rw", "w" and "rt" are refused.
		if (!"r".equals(mode))
			throw new FileNotFoundException("Read only");
		try {
			JSONObject item = record(uri);
			return ParcelFileDescriptor.open(new PublicationRepository(
					getContext()).file(item.getString("id")),
				ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (Exception error) {
			throw new FileNotFoundException("Document unavailable");
		}
	}

	@Override
	public String getType(Uri uri) {
		try {
			// JWPUB and any other format fall back to application/octet-stream; an unresolvable
			// URI yields null.
			String format = record(uri).getString("format");
			if ("PDF".equals(format))
				return "application/pdf";
			if ("EPUB".equals(format))
				return "application/epub+zip";
			return "application/octet-stream";
		} catch (Exception error) {
			return null;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
		String[] selectionArgs, String sort) {
		try {
			JSONObject item = record(uri);
			// Without a projection, only display name and size are returned.
			String[] columns = projection == null ? new String[] {
				OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
			} : projection;
			MatrixCursor cursor = new MatrixCursor(columns, 1);
			Object[] row = new Object[columns.length];
			for (int index = 0; index < columns.length; index++)
				if (OpenableColumns.DISPLAY_NAME.equals(columns[index]))
					row[index] = item.getString("title")
						.replace('/', '_').replace('\\', '_') + "."
						+ item.getString("format")
							.toLowerCase(Locale.ROOT);
				else if (OpenableColumns.SIZE.equals(columns[index]))
					row[index] = item.getLong("bytes");
			cursor.addRow(row);
			return cursor;
		} catch (Exception error) {
			// Returns null for any URI that does not resolve to a record.
			return null;
		}
	}

	@Override

	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override

	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override

	public int update(Uri uri, ContentValues values, String selection,
		String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean onCreate() {
		// No setup is needed, since each call builds its own PublicationRepository.
		return true;
	}
}
