/*
 * Stand-in for a page of Android's PDF renderer (see ShadowPdfRenderer): its size comes from the
 * page's MediaBox, and rendering paints the page plain white.
 */
package mg.rivo.mesvisites;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfPage {
    private int index;
    private int[] size;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.index = index;
        size = ((ShadowPdfRenderer) Shadow.extract(renderer)).sizes.get(index);
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    @Implementation
    protected int getWidth() {
        return size[0];
    }

    @Implementation
    protected int getHeight() {
        return size[1];
    }

    @Implementation
    protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {
        destination.eraseColor(Color.WHITE);
    }

    /**
     * Closing does nothing here, so a second close passes, where Android's page throws
     * IllegalStateException.
     */
    @Implementation
    protected void close() {
    }

    @Implementation
    protected void finalize() {
    }
}
