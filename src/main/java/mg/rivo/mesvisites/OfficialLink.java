/*
 * Recognizes links to the jw.org and wol.jw.org sites and extracts what the app needs from them.
 * safeWebUrl acts as the gate: it rejects anything but a plain http(s) URL on those hosts and
 * returns it as https. Both bible and video pass their input through it first, then read the query
 * through query. bible combines three optional sources of a Bible location (a bible query code, a
 * v-prefixed fragment code and a chapter path) and requires them to agree. Every parser signals
 * rejection by returning null or false, never by throwing.
 */
package mg.rivo.mesvisites;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OfficialLink {
    /**
     * Result of bible: book is the one-based index into SLUGS, verse is zero when the link names
     * only a chapter, and sourceUrl is the normalized https link.
     */
    static final class BibleReference {
        final int book; final int chapter; final int verse; final String language; final String sourceUrl;
        BibleReference(int book, int chapter, int verse, String language, String sourceUrl) {
            this.book=book; this.chapter=chapter; this.verse=verse; this.language=language; this.sourceUrl=sourceUrl;
        }
    }

    /**
     * Verse code BBCCCVVV, optionally followed by a hyphen, an optional v and a second code
     * marking a range end.
     */
    private static final Pattern CODE=Pattern.compile("([0-9]{8})(?:-v?([0-9]{8}))?");
    /**
     * Chapter pages on the main site: group 1 is the language, group 2 the book slug, group 3 the
     * chapter.
     */
    private static final Pattern WEB_CHAPTER=Pattern.compile("^/(fr|en|mg)/(?:bibliothèque/bible/[^/]+/livres|library/bible/[^/]+/books|zavatra-misy/baiboly/[^/]+/boky)/([^/]+)/([0-9]{1,3})/?$");
    /**
     * Chapter pages on the online library, where group 2 is the numeric book and group 3 the
     * chapter.
     */
    private static final Pattern WOL_CHAPTER=Pattern.compile("^/(fr|en|mg)/wol/b/r[^/]+/lp-[^/]+/[^/]+/([0-9]{1,2})/([0-9]{1,3})/?$");
    // Book slugs in French, English and Malagasy, indexed by book number minus one.
    private static final String[] SLUGS={
        "genèse|genesis|genesisy","exode|exodus|eksodosy","lévitique|leviticus|levitikosy","nombres|numbers|nomery",
        "deutéronome|deuteronomy|deoteronomia","josué|joshua|josoa","juges|judges|mpitsara","ruth|ruth|rota",
        "1-samuel|1-samuel|1-samoela","2-samuel|2-samuel|2-samoela","1-rois|1-kings|1-mpanjaka","2-rois|2-kings|2-mpanjaka",
        "1-chroniques|1-chronicles|1-tantara","2-chroniques|2-chronicles|2-tantara","esdras|ezra|ezra","néhémie|nehemiah|nehemia",
        "esther|esther|estera","job|job|joba","psaumes|psalms|salamo","proverbes|proverbs|ohabolana","ecclésiaste|ecclesiastes|mpitoriteny",
        "chant-de-salomon|song-of-solomon|tononkiran’i-solomona","isaïe|isaiah|isaia","jérémie|jeremiah|jeremia",
        "lamentations|lamentations|fitomaniana","ézéchiel|ezekiel|ezekiela","daniel|daniel|daniela","osée|hosea|hosea",
        "joël|joel|joela","amos|amos|amosa","abdias|obadiah|obadia","jonas|jonah|jona","michée|micah|mika","nahum|nahum|nahoma",
        "habacuc|habakkuk|habakoka","sophonie|zephaniah|zefania","aggée|haggai|hagay","zacharie|zechariah|zakaria","malachie|malachi|malakia",
        "matthieu|matthew|matio","marc|mark|marka","luc|luke|lioka","jean|john|jaona","actes|acts|asan’ny-apostoly","romains|romans|romanina",
        "1-corinthiens|1-corinthians|1-korintianina","2-corinthiens|2-corinthians|2-korintianina","galates|galatians|galatianina",
        "éphésiens|ephesians|efesianina","philippiens|philippians|filipianina","colossiens|colossians|kolosianina",
        "1-thessaloniciens|1-thessalonians|1-tesalonianina","2-thessaloniciens|2-thessalonians|2-tesalonianina","1-timothée|1-timothy|1-timoty",
        "2-timothée|2-timothy|2-timoty","tite|titus|titosy","philémon|philemon|filemona","hébreux|hebrews|hebreo","jacques|james|jakoba",
        "1-pierre|1-peter|1-petera","2-pierre|2-peter|2-petera","1-jean|1-john|1-jaona","2-jean|2-john|2-jaona","3-jean|3-john|3-jaona",
        "jude|jude|joda","révélation|revelation|apokalypsy"
    };

    private OfficialLink() {}

    // Accepts only clean http(s) links to the official hosts and returns them normalized to https.
    static String safeWebUrl(String value) {
        try {
            // The length bounds and the raw character scan run before URI parsing, so spaces,
            // control characters and backslashes are refused outright.
            if (value==null || value.length()<10 || value.length()>4096) return null;
            for (int i=0;i<value.length();i++) if (value.charAt(i)<=0x20 || value.charAt(i)==0x7F || value.charAt(i)=='\\') return null;
            URI uri=new URI(value);
            String scheme=uri.getScheme(), host=uri.getHost();
            if (host==null || scheme==null || !("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) || uri.getUserInfo()!=null) return null;
            host=host.toLowerCase(Locale.ROOT);
            if (!"www.jw.org".equals(host) && !"jw.org".equals(host) && !"wol.jw.org".equals(host)) return null;
            // An explicit port passes only when it is the default for the scheme.
            if (uri.getPort()!=-1 && uri.getPort()!=("https".equalsIgnoreCase(scheme)?443:80)) return null;
            String path=uri.getPath(); if (path==null) path="/";
            // Dot segments are refused rather than normalized.
            for (String part : path.split("/")) if ("..".equals(part) || ".".equals(part)) return null;
            // The decoded components are scanned again, since percent escapes can reintroduce
            // control characters or backslashes.
            for (String part : new String[]{path, uri.getQuery(), uri.getFragment()}) if (part!=null) for (int i=0;i<part.length();i++) if (part.charAt(i)<0x20 || part.charAt(i)==0x7F || part.charAt(i)=='\\') return null;
            String safe=uri.toASCIIString();
            if ("http".equalsIgnoreCase(scheme)) safe="https"+safe.substring(scheme.length());
            if (uri.getPort()==80) safe=safe.replaceFirst("(?i)^https://([^/]+):80(?=/|$)","https://$1");
            return safe;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Splits the raw query on ampersands and decodes each side, so a key with no equals sign maps
     * to an empty string. A repeated key throws, which callers turn into rejection, so a query
     * cannot carry two competing values.
     */
    private static Map<String,String> query(URI uri) throws Exception {
        Map<String,String> result=new HashMap<>();
        String raw=uri.getRawQuery(); if (raw==null || raw.isEmpty()) return result;
        for (String pair : raw.split("&")) {
            int separator=pair.indexOf('=');
            String key=URLDecoder.decode(separator<0?pair:pair.substring(0,separator),"UTF-8");
            String value=URLDecoder.decode(separator<0?"":pair.substring(separator+1),"UTF-8");
            if (result.put(key,value)!=null) throw new IllegalArgumentException();
        }
        return result;
    }

    // Parses a BBCCCVVV verse code, optionally followed by a range end, into {book, chapter, verse}.
    private static int[] code(String value) {
        if (value==null) return null;
        Matcher m=CODE.matcher(value); if (!m.matches()) return null;
        try {
            // For 43003016 the book is 43, the chapter 3 and the verse 16. The result of
            // BiblePublication.reference is unused; only an exception from it, caught below,
            // rejects the book and chapter.
            int b=Integer.parseInt(m.group(1)), chapter=b/1000%1000, verse=b%1000;
            BiblePublication.reference(b/1000000,chapter);
            if (verse<1 || verse>176) return null;
            if (m.group(2)!=null) {
                int end=Integer.parseInt(m.group(2));
                BiblePublication.reference(end/1000000,end/1000%1000);
                // A range end must not precede the start, and its verse must also lie in 1 to 176;
                // only the start is returned.
                if (end<b || end%1000<1 || end%1000>176) return null;
            }
            return new int[]{b/1000000,chapter,verse};
        } catch (Exception e) { return null; }
    }

    static BibleReference bible(String value, String defaultLanguage) {
        value=safeWebUrl(value);
        if (value==null) return null;
        try {
            URI uri=new URI(value);
            Map<String,String> q=query(uri);
            String[] segments=uri.getPath().split("/");
            // The first path segment gives the language when it is fr, en or mg; otherwise
            // defaultLanguage is used.
            String language=segments.length>1 && ("fr".equals(segments[1])||"en".equals(segments[1])||"mg".equals(segments[1]))?segments[1]:defaultLanguage;
            // wtlocale takes precedence over appLanguage, and any value other than F, E or MG
            // rejects the whole link.
            String locale=q.get("wtlocale"); if (locale==null) locale=q.get("appLanguage");
            if (locale!=null) {
                if ("F".equals(locale)) language="fr"; else if ("E".equals(locale)) language="en"; else if ("MG".equals(locale)) language="mg"; else return null;
            }
            // Only an exception from this call matters, as its result is unused.
            BiblePublication.language(language);
            int[] bible=null;
            if (q.containsKey("bible")) { bible=code(q.get("bible")); if (bible==null) return null; }
            String fragment=uri.getFragment();
            if (fragment!=null && fragment.startsWith("v")) {
                int[] fragmentCode=code(fragment.substring(1));
                if (fragmentCode==null) return null;
                // When both the query and the fragment carry a code, they must name the same
                // verse.
                if (bible!=null && (bible[0]!=fragmentCode[0] || bible[1]!=fragmentCode[1] || bible[2]!=fragmentCode[2])) return null;
                bible=fragmentCode;
            }
            int book=0,chapter=0;
            // getPath returns the decoded path, so accented segments that toASCIIString
            // percent-encoded still match the literal patterns.
            Matcher wt=WEB_CHAPTER.matcher(uri.getPath());
            Matcher wol=WOL_CHAPTER.matcher(uri.getPath());
            if (wt.matches()) {
                String wanted=wt.group(2).toLowerCase(Locale.ROOT);
                // Only the wanted side is lower-cased, since the slugs already are; a slug from
                // any of the three languages is accepted whatever the link's language.
                for (int i=0;i<SLUGS.length;i++) for (String slug : SLUGS[i].split("\\|")) if (slug.equals(wanted)) book=i+1;
                if (book==0) return null;
                chapter=Integer.parseInt(wt.group(3));
            } else if (wol.matches()) {
                book=Integer.parseInt(wol.group(2)); chapter=Integer.parseInt(wol.group(3));
            }
            if (book!=0) {
                BiblePublication.reference(book,chapter);
                // A code naming a different book or chapter than the path rejects the link; a bare
                // chapter path yields verse 0.
                if (bible!=null && (bible[0]!=book || bible[1]!=chapter)) return null;
                if (bible==null) bible=new int[]{book,chapter,0};
            }
            if (bible==null) return null;
            if (book==0 && !"/finder".equals(uri.getPath()) && !"/open".equals(uri.getPath())) return null;
            return new BibleReference(bible[0],bible[1],bible[2],language,value);
        } catch (Exception e) {
            return null;
        }
    }

    static boolean video(String value) {
        value=safeWebUrl(value); if (value==null) return false;
        try {
            Map<String,String> q=query(new URI(value));
            // lank takes precedence over item; the ID must be 1 to 160 letters, digits,
            // underscores or hyphens followed by _VIDEO.
            String id=q.get("lank"); if (id==null) id=q.get("item");
            return id!=null && id.matches("[A-Za-z0-9_-]{1,160}_VIDEO");
        } catch (Exception e) {
            return false;
        }
    }
}
