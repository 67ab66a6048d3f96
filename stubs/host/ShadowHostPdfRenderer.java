// Stand-in for android.graphics.pdf.PdfRenderer, whose pdfium a phone provides and Robolectric
// does not: page count, page size in points, rendering into a Bitmap and close, all handed to
// Apache PDFBox. Compiled for the tests and the start only.
package host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowHostPdfRenderer {
    @RealObject private PdfRenderer real;
    PDDocument document;

    /**
     * This stub reads the whole file into PDFBox but never closes the descriptor, whereas
     * Android's PdfRenderer closes it when the renderer is closed.
     */
    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        FileInputStream stream = new FileInputStream(input.getFileDescriptor());
        document = Loader.loadPDF(stream.readAllBytes());
    }

    @Implementation
    protected int getPageCount() { return document.getNumberOfPages(); }

    /**
     * Only the index is checked, unlike Android, which also throws IllegalStateException when the
     * renderer is closed or another page is still open.
     */
    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= document.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        try {
            document.close();
        } catch (IOException ignored) {
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowHostPage {
        private ShadowHostPdfRenderer owner;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.owner = Shadow.extract(renderer);
            this.index = index;
        }

        private PDRectangle box() { return owner.document.getPage(index).getCropBox(); }

        @Implementation
        protected int getIndex() { return index; }

        @Implementation
        protected int getWidth() { return Math.round(box().getWidth()); }

        @Implementation
        protected int getHeight() { return Math.round(box().getHeight()); }

        /**
         * The clip, transform and mode are ignored, and the crop box is always stretched over the
         * whole bitmap. Android also applies the clip and transform and rejects an unknown mode.
         */
        @Implementation
        protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) {
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, width, height, pixels, 0, width);
            // PDFBox clears the page to the background colour before it draws, so it draws on a clear
            // layer that then goes over the bitmap's pixels, as a phone's renderer draws over them.
            BufferedImage page = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = page.createGraphics();
            try {
                graphics.setBackground(new Color(0, true));
                graphics.scale(width / box().getWidth(), height / box().getHeight());
                new PDFRenderer(owner.document).renderPageToGraphics(index, graphics);
            } catch (IOException error) {
                throw new IllegalStateException(error);
            } finally {
                graphics.dispose();
            }
            Graphics2D bitmapGraphics = image.createGraphics();
            bitmapGraphics.drawImage(page, 0, 0, null);
            bitmapGraphics.dispose();
            image.getRGB(0, 0, width, height, pixels, 0, width);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        }

        /**
         * The empty body frees nothing, and a second close does not throw as it does on Android.
         */
        @Implementation
        protected void close() { }
    }
}
