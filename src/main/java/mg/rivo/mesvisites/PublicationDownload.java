/*
 * Validates a publication request, fetches a JSON catalog of media links, picks one file whose URL
 * fits a strict host and path pattern, and streams it to disk over HTTPS with redirect, size and
 * time limits. request gates every entry point, and resolver turns the checked values into the
 * catalog URL. download pulls that catalog into memory through transfer, hands it to select, then
 * calls transfer again for the chosen file. A DownloadControl is checked between steps so a
 * cancellation wins over other failures, and a partly written output file is deleted on any error.
 */
package mg.rivo.mesvisites;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class PublicationDownload {
	private PublicationDownload() {
	}

	/**
	 * Any language other than "mg" or "en" falls back to "F", so an unrecognised tag still yields
	 * a code.
	 */
	static String code(String language) {
		if ("mg".equals(language))
			return "MG";
		if ("en".equals(language))
			return "E";
		return "F";
	}

	/**
	 * Only these keys take a monthly issue; every other allowed key must come with an empty issue.
	 */
	static boolean periodical(String pub) {
		return Arrays.asList("mwb", "w", "mwbr").contains(pub);
	}

	static void request(String pub, String lang, String issue)
		throws IOException {
		PublicationRepository.language(lang);
		// A null issue is refused for every key, so later code can call issue.isEmpty() and
		// issue.equals without null checks.
		if (!Arrays.asList("lff", "cl", "lfb", "nwt", "nwtsty", "mwb", "w", "mwbr")
			.contains(pub) || issue == null)
			throw denied();

		if (periodical(pub)) {
			// Accepts a year 2000 to 2099 followed by month 01 to 12: "202403" passes, while
			// "202413" and "2024-03" fail.
			if (!issue.matches("20[0-9]{2}(0[1-9]|1[0-2])"))

				throw new IOException(
					"Choisissez un mois d’édition valide.");
		} else if (!issue.isEmpty())
			throw denied();
	}

	static String resolver(String pub, String lang, String issue)
		throws IOException {
		// Validation runs first, so pub and issue are limited to the listed keys and a six-digit
		// month before being concatenated into the query unencoded.
		request(pub, lang, issue);
		String code = code(lang);
		return "https://b.jw-cdn.org/apis/pub-media/GETPUBMEDIALINKS?"
			+ "alllangs=0&fileformat=PDF,EPUB,JWPUB&langwritten="
			+ code
			+ "&output=json&pub="
			+ pub
			+ "&txtCMSLang="
			+ code

			+ (issue.isEmpty() ? "" : "&issue=" + issue);

	}

	/**
	 * With expectedFile null only the catalog endpoint on its fixed host passes; otherwise the
	 * host must be cfp plus digits on the same domain, with no query and a path ending in /o/
	 * followed by exactly expectedFile. Returns the parsed URI or throws denied().
	 */
	static URI approved(String url, String expectedFile)
		throws Exception {
		// Backslashes and strings over 2048 characters are refused before URI parsing.
		if (url == null || url.length() > 2048 || url.indexOf('\\') >= 0)
			throw denied();
		URI u = new URI(url);
		// getPort() is -1 when no port is written, so only the default port or an explicit 443
		// passes.
		if (!"https".equals(u.getScheme()) || u.getHost() == null
			|| u.getUserInfo() != null || u.getFragment() != null
			|| u.getPort() != -1 && u.getPort() != 443)
			throw denied();
		if (expectedFile == null) {
			if (!"b.jw-cdn.org".equals(u.getHost())
				|| !"/apis/pub-media/GETPUBMEDIALINKS".equals(u.getRawPath()))
				throw denied();
		} else if (!u.getHost().matches("cfp[0-9]+\\.jw-cdn\\.org")
			|| u.getRawQuery() != null || u.getRawPath() == null
			|| !u.getRawPath().matches("/a/[A-Za-z0-9_-]+/[0-9]+/o/"
				+ Pattern.quote(expectedFile)))
			throw denied();
		return u;
	}

	static Selection select(JSONObject root, String pub, String lang,
		String issue) throws Exception {

		return select(root, pub, lang, issue, null);
	}

	static Selection select(JSONObject root, String pub, String lang,
		String issue, String preferredFormat) throws Exception {
		request(pub, lang, issue);
		if (preferredFormat != null && !Arrays.asList("PDF", "EPUB", "JWPUB")
			.contains(preferredFormat))
			throw denied();

		// The catalog must echo the requested pub and issue; for a book a missing "issue" defaults
		// to "" and matches the empty issue.
		if (!pub.equals(root.optString("pub", ""))
			|| !issue.equals(root.optString("issue", "")))
			throw denied();

		JSONObject files = root.optJSONObject("files");
		// Versions are keyed by the language code, for example "E" for "en".
		JSONObject versions = files == null ? null : files.optJSONObject(
			code(lang));
		if (versions == null)
			throw unavailable();

		// An explicit format is tried alone; otherwise nwtsty wants JWPUB only, and everything
		// else tries EPUB before PDF.
		String[] preference = preferredFormat != null ? new String[] {
			preferredFormat
		} : ("nwtsty".equals(pub) ? new String[] {
			"JWPUB"
		} : new String[] {
			"EPUB", "PDF"
		});

		for (String format : preference) {
			// For pub "w", lang "en", issue "202403" and EPUB this gives "w_E_202403.epub"; for
			// book "lff" in "mg" as PDF it gives "lff_MG.pdf".
			String expected = pub + "_" + code(lang)
				+ (issue.isEmpty() ? "" : "_" + issue) + "."
				+ format.toLowerCase(Locale.ROOT);
			JSONArray entries = versions.optJSONArray(format);
			if (entries == null)
				continue;

			Selection selected = null;
			for (int index = 0; index < entries.length(); index++) {
				JSONObject entry = entries.optJSONObject(index);
				JSONObject file = entry == null ? null
					: entry.optJSONObject("file");
				if (file == null)
					continue;

				String url = file.optString("url", "");
				// Entries whose URL fails approval are skipped rather than failing the whole
				// selection.
				try {
					approved(url, expected);
				} catch (Exception ignored) {
					continue;
				}

				// 192 MiB
				if (entry.optLong("filesize", 0) > PublicationBook.MAX_BYTES)
					throw new IOException(
						"Le document dépasse la limite de 192 Mo.");
				// The title is pubName, or the key when absent, plus the formatted date, with a
				// few entities decoded and tags removed before cleanTitle.
				String name = root.optString("pubName", pub);
				String date = root.optString("formattedDate", "");
				if (!date.isEmpty())
					name += " — " + date;
				name = name.replace("&nbsp;", " ").replace("&#160;", " ")
					.replace("&amp;", "&").replaceAll("<[^>]*>", "");
				name = PublicationBook.cleanTitle(name);
				// More than one approved file for the same format is ambiguous
				if (selected != null)
					throw denied();

				selected = new Selection(pub, lang, issue, format, url, name, expected);
			}
			// A format is returned only after all its entries are scanned, so a second approved
			// entry later in the array still throws.
			if (selected != null)
				return selected;
		}
		// Reached when no format in the preference list had an approved entry.
		throw unavailable();
	}

	static Selection download(String pub, String lang, String issue, File output)
		throws Exception {

		return download(pub, lang, issue, null, output);
	}

	static Selection download(String pub, String lang, String issue,
		String preferredFormat, File output) throws Exception {

		// With no caller-supplied control, a fresh one is made here and finished whatever the
		// outcome.
		DownloadControl control = new DownloadControl(null);
		try {
			return download(pub, lang, issue, preferredFormat, output,
				control);
		} finally {
			control.finish();
		}
	}

	static Selection download(String pub, String lang, String issue,
		String preferredFormat, File output, DownloadControl control)
		throws Exception {
		if (control == null)
			throw new IllegalArgumentException("download_control_required");
		control.check();
		request(pub, lang, issue);
		if (preferredFormat != null && !Arrays.asList("PDF", "EPUB", "JWPUB")
			.contains(preferredFormat))
			throw denied();
		control.phase("resolving");
		String resolver = resolver(pub, lang, issue);
		ByteArrayOutputStream catalog = new ByteArrayOutputStream();
		// The catalog is capped at 1 MiB and buffered in memory; expectedFile null with resolver
		// as catalogUrl makes transfer accept only that exact URL.
		transfer(resolver, null, 1048576, catalog, resolver, control);
		Selection selected = select(new JSONObject(new String(
				catalog.toByteArray(), StandardCharsets.UTF_8)), pub, lang,
			issue, preferredFormat);
		control.check();
		// Set once the stream opens, so the cleanup below deletes only a file this call has opened
		// and truncated.
		boolean created = false;
		try {
			try {
				try (FileOutputStream stream = new FileOutputStream(output)) {
					created = true;
					transfer(selected.address, selected.filename,
						PublicationBook.MAX_BYTES, stream, null, control);
				}
				control.phase("verifying");
				control.check();
				return selected;
			} catch (Exception error) {
				// A cancellation takes precedence over the original failure
				control.check();
				throw error;
			}
		} catch (Throwable error) {
			if (created)
				output.delete();
			throw error;
		}
	}

	private static void transfer(String initial, String expectedFile,
		long maximum, OutputStream output, String catalogUrl,
		DownloadControl control) throws Exception {
		// 600 s, measured once and shared by every hop and the whole copy.
		long deadline = System.nanoTime() + 600_000_000_000L;
		String current = initial;
		// Up to four requests: the first plus three redirects; a redirect answered on the last
		// pass is refused.
		for (int redirects = 0; redirects <= 3; redirects++) {
			control.check();
			URI source = approved(current, expectedFile);
			// Any redirected catalog URL differs from catalogUrl, so catalog redirects fail here
			// on the next pass.
			if (expectedFile == null && !current.equals(catalogUrl))
				throw denied();
			HttpsURLConnection connection = (HttpsURLConnection) source
				.toURL().openConnection();
			try {
				control.attach(connection);
				// Redirects are handled by hand so each Location is approved before it is
				// requested.
				connection.setInstanceFollowRedirects(false);
				connection.setConnectTimeout(15_000);
				connection.setReadTimeout(25_000);
				connection.setUseCaches(false);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Accept",
					expectedFile == null ? "application/json"
						: "application/octet-stream");
				// Identity encoding keeps the byte count comparable with Content-Length.
				connection.setRequestProperty("Accept-Encoding", "identity");
				connection.setRequestProperty("User-Agent",
					"MonMinistere/1.23 (personal offline publications)");
				int status = connection.getResponseCode();
				control.check();
				if (status == HttpsURLConnection.HTTP_MOVED_PERM
					|| status == HttpsURLConnection.HTTP_MOVED_TEMP
					|| status == HttpsURLConnection.HTTP_SEE_OTHER
					|| status == 307 || status == 308) {
					String location = connection
						.getHeaderField("Location");
					if (location == null || redirects == 3)
						throw denied();
					// A relative Location is resolved against the current URI, then checked at
					// once.
					current = source.resolve(location).toString();
					approved(current, expectedFile);

				} else if (status == HttpsURLConnection.HTTP_NOT_FOUND) {
					throw unavailable();
				} else if (status != HttpsURLConnection.HTTP_OK)
					throw new IOException(
						"Téléchargement impossible. Vérifiez Internet ou importez le fichier officiel.");
				else {
					// -1 when the server sends no length; then only the maximum and the final
					// minimum apply.
					long declared = connection.getContentLengthLong();
					if (declared > maximum)
						throw new IOException(
							"Le document dépasse la limite de 192 Mo.");
					// Progress is reported only for the file download, never for the catalog.
					if (expectedFile != null)
						control.start(declared);
					long copied = 0;
					try (InputStream input = connection.getInputStream()) {
						byte[] buffer = new byte[32 * 1024];
						int read;
						while (true) {
							control.check();
							// Checks on both sides of the blocking read so a cancellation during a
							// slow read is noticed before writing.
							read = input.read(buffer);
							control.check();
							if (read == -1)
								break;
							copied += read;
							if (copied > maximum)
								throw new IOException(
									"Le document dépasse la limite de 192 Mo.");
							// Receiving more bytes than declared is treated as an invalid
							// document.
							if (declared >= 0 && copied > declared)
								throw PublicationBook.invalid();
							if (System.nanoTime() > deadline)
								throw new IOException(
									"Le téléchargement a pris trop de temps. Réessayez avec une meilleure connexion.");
							output.write(buffer, 0, read);
							if (expectedFile != null)
								control.progress(copied);
						}
					}
					control.check();
					// Bodies under 8 bytes, or shorter than the declared length, are rejected.
					if (copied < 8 || declared >= 0 && copied != declared)
						throw PublicationBook.invalid();
					return;
				}
			} catch (Exception error) {
				// A cancellation takes precedence over the original failure
				control.check();
				throw error;
			} finally {
				// Runs on every outcome, so the control never keeps a reference to a closed
				// connection.
				control.detach(connection);
				connection.disconnect();
			}
		}
		throw denied();
	}

	private static IOException unavailable() {
		return new IOException(
			"Cette publication n’est pas disponible dans ce format, cette langue ou cette édition. Choisissez une autre édition ou importez le fichier officiel.");
	}

	private static IOException denied() {
		return new IOException(
			"L’adresse officielle du document n’a pas pu être vérifiée.");
	}

	/**
	 * Result of select: address is the approved URL and filename the expected file name.
	 */
	static final class Selection {
		final String key;
		final String language;
		final String issue;
		final String format;
		final String address;
		final String title;
		final String filename;
		final String category;
		final String sourceUrl;

		Selection(String key, String language, String issue, String format,
			String address, String title, String filename) {
			this.key = key;
			this.language = language;
			this.issue = issue;
			this.format = format;
			this.address = address;
			this.title = title;
			this.filename = filename;
			// Periodicals go to "meetings", keys starting with "nwt" (nwt, nwtsty) to "bible", all
			// others to "study".
			category = periodical(key) ? "meetings"
				: key.startsWith("nwt") ? "bible" : "study";

			// Share link uses the same language code and issue suffix as the catalog query.
			sourceUrl = "https://www.jw.org/finder?wtlocale="
				+ code(language) + "&pub=" + key
				+ (issue.isEmpty() ? "" : "&issue=" + issue) + "&srcid=share";
		}
	}
}
