/*
 * Classifies an uploaded file as PDF, EPUB or JWPUB and returns its format and a display title;
 * for EPUB it also builds the chapter reading order. inspect checks the first bytes. ZIP files
 * then go either to inspectEpub or to the JWPUB manifest check. Every archive first passes
 * validateZip, every entry read goes through entry and readLimited with a byte cap, and every XML
 * part goes through xml. All rejections raise the same IOException from invalid, so a caller
 * cannot tell which check failed.
 */
package mg.rivo.mesvisites;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

final class PublicationBook {
    /**
     * Cap on the file's on-disk length, checked by both inspect and inspectEpub before any ZIP is
     * opened.
     */
    static final long MAX_BYTES=192L*1024*1024;
    /**
     * Caps the sum of declared uncompressed sizes over all non-directory entries, and also any
     * single entry's declared size.
     */
    static final long MAX_EXPANDED_BYTES=512L*1024*1024;
    /**
     * Declared-size cap for each spine chapter; the chapter bytes themselves are not read here.
     */
    static final int MAX_ENTRY_BYTES=16*1024*1024;
    static final int MAX_ENTRIES=25_000;

    private PublicationBook(){}

    /**
     * Result of inspect: format is "PDF", "EPUB" or "JWPUB", and title is already cleaned, falling
     * back to the original file name.
     */
    static final class Info {
        final String format,title;
        Info(String format,String title){this.format=format;this.title=title;}
    }

    /**
     * Parsed EPUB with its chapters in spine order, exposed only through an unmodifiable view.
     */
    static final class Epub {
        final String title;
        final List<Chapter> chapters;
        Epub(String title,List<Chapter>chapters){this.title=title;this.chapters=Collections.unmodifiableList(chapters);}    
    }

    /**
     * href is the archive path of a spine document and may keep a "#fragment" from the manifest.
     */
    static final class Chapter {
        final String href,title;
        Chapter(String href,String title){this.href=href;this.title=title;}
    }

    /**
     * Every rejection shares this exception and its user-facing message.
     */
    static IOException invalid(){return new IOException("Choisissez un fichier PDF, EPUB ou JWPUB valide.");}

    /**
     * Throws as soon as more than limit bytes have been delivered; exactly limit bytes is
     * accepted. Because it counts the bytes actually read, the cap holds even when a ZIP entry's
     * declared size is wrong.
     */
    static byte[] readLimited(InputStream in,int limit)throws IOException{
        if(in==null)throw invalid();
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        byte[] part=new byte[8192];
        int total=0,read;
        while((read=in.read(part))!=-1){
            total+=read;
            if(total>limit)throw invalid();
            out.write(part,0,read);
        }
        return out.toByteArray();
    }

    /**
     * NUL and runs of control characters become spaces, whitespace is collapsed and trimmed, and
     * at most 500 characters are kept, so "  A\tB\n\nC " becomes "A B C".
     */
    static String cleanTitle(String value){
        if(value==null)return"";
        value=value.replace('\0',' ').replaceAll("[\\p{Cntrl}]+"," ").replaceAll("\\s+"," ").trim();
        return value.substring(0,Math.min(500,value.length()));
    }

    /**
     * Splitting with limit -1 keeps empty segments, so "a//b", a trailing "/", and "." or ".."
     * segments are all rejected. Absolute names, backslashes, NUL and colons are refused before
     * the split.
     */
    static String safeEntry(String name)throws IOException{
        if(name==null||name.isEmpty()||name.length()>2048||name.startsWith("/")||name.indexOf('\\')>=0||name.indexOf('\0')>=0||name.indexOf(':')>=0)throw invalid();
        for(String part:name.split("/",-1))if(part.equals("..")||part.equals(".")||part.isEmpty())throw invalid();
        return name;
    }

    /**
     * Resolves an href against the path of the file that contains it and returns the entry name
     * plus any fragment. For example, base "OEBPS/content.opf" with href "../Text/ch1.xhtml#s2"
     * gives "Text/ch1.xhtml#s2". A ".." that normalization cannot remove stays in the path, and
     * safeEntry then rejects it.
     */
    static String resolve(String base,String href)throws Exception{
        if(href==null||href.indexOf('\\')>=0||href.length()>2048)throw invalid();
        URI uri=new URI(href);
        if(uri.isAbsolute()||uri.getRawAuthority()!=null||uri.getRawQuery()!=null)throw invalid();
        // The base path is placed under a fixed https host so that resolve and normalize work on
        // an ordinary hierarchical URI; the next check confirms that resolution kept that host.
        URI resolved=new URI("https","publication.local","/"+base,null).resolve(uri).normalize();
        if(!"publication.local".equals(resolved.getHost()))throw invalid();
        String path=resolved.getPath();
        if(path==null||!path.startsWith("/"))throw invalid();
        // The leading "/" is dropped to get the entry name. The raw fragment is kept so that
        // resolved hrefs can be compared with each other; pathOnly strips it before an entry is
        // opened.
        return safeEntry(path.substring(1))+(resolved.getRawFragment()==null?"":"#"+resolved.getRawFragment());
    }

    static String pathOnly(String ref){
        int index=ref.indexOf('#');
        return index<0?ref:ref.substring(0,index);
    }

    /**
     * Checks every entry once before any content is read: each name must pass safeEntry, and
     * duplicate raw names are refused.
     */
    static void validateZip(ZipFile zip)throws Exception{
        Set<String> names=new HashSet<String>();
        Enumeration<? extends ZipEntry> entries=zip.entries();
        long total=0;
        int count=0;
        while(entries.hasMoreElements()){
            ZipEntry entry=entries.nextElement();
            if(++count>MAX_ENTRIES)throw invalid();
            String name=entry.getName();
            // A directory name ending in "/" would leave an empty last segment and fail safeEntry,
            // so that one trailing slash is dropped for the check only.
            if(entry.isDirectory()&&name.endsWith("/"))name=name.substring(0,name.length()-1);
            safeEntry(name);
            if(!names.add(entry.getName()))throw invalid();
            if(!entry.isDirectory()){
                long size=entry.getSize();
                // getSize returns -1 when the size is unknown, so entries without a declared size
                // are refused as well as oversized ones.
                if(size<0||size>MAX_EXPANDED_BYTES)throw invalid();
                total+=size;
                if(total>MAX_EXPANDED_BYTES)throw invalid();
            }
        }
    }

    /**
     * Refuses missing entries, directories and entries whose declared size exceeds limit;
     * readLimited then enforces the same limit on the bytes actually inflated.
     */
    static byte[] entry(ZipFile zip,String name,int limit)throws Exception{
        ZipEntry entry=zip.getEntry(safeEntry(name));
        if(entry==null||entry.isDirectory()||entry.getSize()>limit)throw invalid();
        InputStream in=zip.getInputStream(entry);
        try{return readLimited(in,limit);}finally{if(in!=null)in.close();}
    }

    /**
     * Strict UTF-8 decoding makes malformed bytes fail with a decoding exception instead of being
     * silently replaced.
     */
    static Document xml(byte[]bytes)throws Exception{
        CharsetDecoder strictUtf8=StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT);
        String text=strictUtf8.decode(ByteBuffer.wrap(bytes)).toString();
        if(text.startsWith("\uFEFF"))text=text.substring(1);
        String upper=text.toUpperCase(Locale.ROOT);
        // Refuses any NUL, any entity declaration, and any DOCTYPE with an internal subset,
        // meaning a "[" that appears after "<!DOCTYPE" before the next ">".
        if(text.indexOf('\0')>=0||upper.contains("<!ENTITY")||upper.matches("(?s).*<!DOCTYPE[^>]*\\[.*"))throw invalid();
        // A simple DOCTYPE without a subset is removed, so the parser never sees a DTD; if a
        // second DOCTYPE remains, the text is refused.
        String stripped=text.replaceFirst("(?s)<!DOCTYPE[^>\\[]*>","");
        if(stripped.toUpperCase(Locale.ROOT).contains("<!DOCTYPE"))throw invalid();
        DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder=factory.newDocumentBuilder();
        // Any external entity lookup, and any recoverable or fatal parse error, ends the parse
        // with an exception.
        builder.setEntityResolver(new EntityResolver(){
            public InputSource resolveEntity(String publicId,String systemId)throws SAXException{
                throw new SAXException("External XML entities are disabled");
            }});
        builder.setErrorHandler(new DefaultHandler(){
            public void error(SAXParseException e)throws SAXException{throw e;}
            public void fatalError(SAXParseException e)throws SAXException{throw e;}});
        try{
            Document document=builder.parse(new InputSource(new StringReader(stripped)));
            // Reject documents with too many nodes or too deep nesting.
            ArrayDeque<Node> pending=new ArrayDeque<Node>();
            ArrayDeque<Integer> depths=new ArrayDeque<Integer>();
            pending.add(document);
            depths.add(0);
            int nodes=0;
            // Depth-first walk using two parallel stacks for nodes and their depths, with the
            // document at depth 0. It fails on the 100001st node or on any node deeper than 128.
            while(!pending.isEmpty()){
                Node current=pending.removeLast();
                int depth=depths.removeLast();
                if(++nodes>100_000||depth>128)throw invalid();
                for(Node child=current.getFirstChild();child!=null;child=child.getNextSibling()){
                    pending.add(child);
                    depths.add(depth+1);
                }
            }
            return document;
        }catch(StackOverflowError e){
            throw invalid();
        }
    }

    /**
     * Returns "" when no element with this local name exists in any namespace.
     */
    static String firstText(Document document,String local){
        NodeList nodes=document.getElementsByTagNameNS("*",local);
        return nodes.getLength()==0?"":cleanTitle(nodes.item(0).getTextContent());
    }

    /**
     * Validates the archive, the mimetype, any encryption declaration and the single container
     * rootfile, then reads the package manifest and spine. Chapter labels come from the NCX and
     * navigation documents, keyed by both the full href and its fragment-free path.
     */
    static Epub inspectEpub(File source)throws Exception{
        if(!source.isFile()||source.length()<20||source.length()>MAX_BYTES)throw invalid();
        ZipFile zip=new ZipFile(source);
        try{
            validateZip(zip);
            String mimetype=new String(entry(zip,"mimetype",200),StandardCharsets.US_ASCII).trim();
            if(!"application/epub+zip".equals(mimetype))throw invalid();
            ZipEntry encryptionEntry=zip.getEntry("META-INF/encryption.xml");
            // An encryption declaration must list at least one method, and every method must use
            // one of the two accepted algorithm identifiers.
            if(encryptionEntry!=null){
                Document encryption=xml(entry(zip,"META-INF/encryption.xml",256*1024));
                NodeList methods=encryption.getElementsByTagNameNS("*","EncryptionMethod");
                if(methods.getLength()==0)throw invalid();
                for(int i=0;i<methods.getLength();i++){
                    String algorithm=((Element)methods.item(i)).getAttribute("Algorithm");
                    if(!"http://www.idpf.org/2008/embedding".equals(algorithm)
                        &&!"http://ns.adobe.com/pdf/enc#RC".equals(algorithm))throw invalid();
                }
            }
            Document container=xml(entry(zip,"META-INF/container.xml",256*1024));
            NodeList roots=container.getElementsByTagNameNS("*","rootfile");
            if(roots.getLength()!=1)throw invalid();
            // full-path is taken as a path from the archive root, not relative to the container
            // file.
            String opf=safeEntry(((Element)roots.item(0)).getAttribute("full-path"));
            Document package_=xml(entry(zip,opf,4*1024*1024));
            Map<String,String> items=new LinkedHashMap<String,String>();
            Map<String,String> mediaTypes=new HashMap<String,String>();
            String ncx="",nav="";
            NodeList manifest=package_.getElementsByTagNameNS("*","item");
            // Maps each manifest id to its href resolved against the package path. An empty or
            // repeated id rejects the book; if several items qualify as NCX or navigation
            // document, the last one wins.
            for(int i=0;i<manifest.getLength();i++){
                Element item=(Element)manifest.item(i);
                String id=item.getAttribute("id");
                String href=resolve(opf,item.getAttribute("href"));
                if(id.isEmpty()||items.containsKey(id))throw invalid();
                items.put(id,href);
                mediaTypes.put(id,item.getAttribute("media-type"));
                if("application/x-dtbncx+xml".equals(item.getAttribute("media-type")))ncx=href;
                if(Arrays.asList(item.getAttribute("properties").split("\\s+")).contains("nav"))nav=href;
            }
            Map<String,String> titles=new HashMap<String,String>();
            // NCX labels are read first, and a src that fails to resolve aborts the whole
            // inspection.
            if(!ncx.isEmpty()){
                Document toc=xml(entry(zip,pathOnly(ncx),4*1024*1024));
                NodeList points=toc.getElementsByTagNameNS("*","navPoint");
                for(int i=0;i<points.getLength();i++){
                    Element point=(Element)points.item(i);
                    NodeList contents=point.getElementsByTagNameNS("*","content");
                    NodeList texts=point.getElementsByTagNameNS("*","text");
                    if(contents.getLength()>0&&texts.getLength()>0){
                        String href=resolve(pathOnly(ncx),((Element)contents.item(0)).getAttribute("src"));
                        String label=cleanTitle(texts.item(0).getTextContent());
                        titles.put(href,label);
                        // The fragment-free key keeps the first label seen, so a file takes the
                        // title of its first entry rather than that of a later anchor inside it.
                        if(!titles.containsKey(pathOnly(href)))titles.put(pathOnly(href),label);
                    }
                }
            }
            // Navigation labels overwrite NCX labels for the same full href. Links that fail to
            // resolve are skipped, and empty labels are ignored.
            if(!nav.isEmpty()){
                Document navigation=xml(entry(zip,pathOnly(nav),4*1024*1024));
                NodeList links=navigation.getElementsByTagNameNS("*","a");
                for(int i=0;i<links.getLength();i++){
                    Element link=(Element)links.item(i);
                    try{
                        String href=resolve(pathOnly(nav),link.getAttribute("href"));
                        String label=cleanTitle(link.getTextContent());
                        if(!label.isEmpty()){titles.put(href,label);if(!titles.containsKey(pathOnly(href)))titles.put(pathOnly(href),label);}
                    }catch(Exception ignored){}
                }
            }
            List<Chapter>chapters=new ArrayList<Chapter>();
            NodeList spine=package_.getElementsByTagNameNS("*","itemref");
            if(spine.getLength()>5000)throw invalid();
            for(int i=0;i<spine.getLength();i++){
                Element item=(Element)spine.item(i);
                String idref=item.getAttribute("idref");
                String href=items.get(idref),media=mediaTypes.get(idref);
                // Each spine idref must name a manifest item with an XHTML or HTML media type
                // whose entry exists and whose declared size is within MAX_ENTRY_BYTES.
                if(href==null||!("application/xhtml+xml".equals(media)||"text/html".equals(media)))throw invalid();
                ZipEntry chapter=zip.getEntry(pathOnly(href));
                if(chapter==null||chapter.isDirectory()||chapter.getSize()>MAX_ENTRY_BYTES)throw invalid();
                String label=titles.get(href);
                if(label==null)label=titles.get(pathOnly(href));
                // When neither the exact href nor its path has a label, the file name without its
                // last extension is used, so "Text/ch01.xhtml" becomes "ch01".
                if(label==null||label.isEmpty())label=pathOnly(href).substring(pathOnly(href).lastIndexOf('/')+1).replaceFirst("\\.[^.]+$","");
                chapters.add(new Chapter(href,cleanTitle(label)));
            }
            if(chapters.isEmpty())throw invalid();
            // The title is the first title element of the package document and may be "".
            return new Epub(firstText(package_,"title"),chapters);
        }finally{
            zip.close();
        }
    }

    /**
     * "%PDF-" means PDF; "PK" means a ZIP, which is treated as EPUB when it has a mimetype entry
     * and as JWPUB otherwise.
     */
    static Info inspect(File file,String originalName)throws Exception{
        if(!file.isFile()||file.length()<8||file.length()>MAX_BYTES)throw invalid();
        byte[] head=new byte[5];
        // A single read must return all five bytes; a short read rejects the file even when the
        // file is longer.
        FileInputStream input=new FileInputStream(file);try{if(input.read(head)!=5)throw invalid();}finally{input.close();}
        // Drops a case-insensitive .pdf, .epub or .jwpub suffix, so "Notes.EPUB" gives "Notes"; a
        // null name gives "Document".
        String fallback=cleanTitle(originalName==null?"Document":originalName.replaceFirst("(?i)\\.(pdf|epub|jwpub)$",""));
        if(Arrays.equals(head,"%PDF-".getBytes(StandardCharsets.US_ASCII)))return new Info("PDF",fallback);
        if(head[0]!='P'||head[1]!='K')throw invalid();
        ZipFile zip=new ZipFile(file);
        try{
            if(zip.getEntry("mimetype")!=null){
                // inspectEpub opens the file with its own ZipFile and runs its own validation; the
                // outer archive is closed in the finally block.
                Epub epub=inspectEpub(file);
                return new Info("EPUB",epub.title.isEmpty()?fallback:epub.title);
            }
            validateZip(zip);
            ZipEntry manifest=zip.getEntry("manifest.json");
            ZipEntry contents=zip.getEntry("contents");
            // The contents entry must exist, be a file and have a declared size of at least one
            // byte, but its bytes are not read.
            if(manifest==null||contents==null||contents.isDirectory()||contents.getSize()<1)throw invalid();
            // Invalid JSON makes the JSONObject constructor throw its own exception rather than
            // invalid().
            JSONObject json=new JSONObject(new String(entry(zip,"manifest.json",512*1024),StandardCharsets.UTF_8));
            JSONObject publication=json.optJSONObject("publication");
            String title=publication==null?"":cleanTitle(publication.optString("title",""));
            // The publication object is required, and the manifest name may be at most 1000
            // characters; an empty publication title falls back to the file name.
            if(publication==null||json.optString("name","").length()>1000)throw invalid();
            return new Info("JWPUB",title.isEmpty()?fallback:title);
        }finally{
            zip.close();
        }
    }
}
