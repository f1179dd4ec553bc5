/*
 * Stand-in for Android's PDF renderer, which has no native part under Robolectric (its
 * constructor fails there with NoSuchMethodError). Registered for every test and the start in
 * robolectric.properties. It reads the page count and each page's MediaBox from the PDF itself;
 * the pages it draws are plain white: it is not a PDF renderer. ShadowPdfPage is its page.
 */
package mg.rivo.mesvisites;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private static final Pattern OBJECT = Pattern.compile("(?s)\\d+\\s+\\d+\\s+obj(.*?)endobj");
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s*\\]");

    @RealObject
    private PdfRenderer real;
    private ParcelFileDescriptor input;
    /** Width and height in points of each page, in document order. */
    final List<int[]> sizes = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream stream = new FileInputStream(input.getFileDescriptor());
        byte[] buffer = new byte[8192];
        for (int count = stream.read(buffer); count != -1; count = stream.read(buffer)) bytes.write(buffer, 0, count);
        String text = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) throw new IOException("file not in PDF format or corrupted");
        Matcher object = OBJECT.matcher(text);
        while (object.find()) {
            String body = object.group(1);
            if (!PAGE.matcher(body).find()) continue;
            Matcher box = MEDIA_BOX.matcher(body);
            // A page without a MediaBox of its own inherits the document's first one, else Letter.
            if (!box.find() && !(box = MEDIA_BOX.matcher(text)).find()) {
                sizes.add(new int[]{612, 792});
                continue;
            }
            sizes.add(new int[]{Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
                    Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)))});
        }
    }

    @Implementation
    protected int getPageCount() {
        return sizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= sizes.size()) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        try {
            input.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }

    @Implementation
    protected void finalize() {
    }
}
