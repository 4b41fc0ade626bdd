// Host stand-in for the platform's pdfium PDF renderer: a Robolectric shadow of
// android.graphics.pdf.PdfRenderer and its Page, not Android's code. Under Robolectric the platform
// renderer cannot open a document; this one hands on to Apache PDFBox.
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
public class ShadowPdfRenderer
{
    @RealObject private PdfRenderer realRenderer;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException
    {
        try (FileInputStream in = new FileInputStream(input.getFileDescriptor()))
        {
            document = Loader.loadPDF(in.readAllBytes());
        }
        input.close();
    }

    @Implementation
    protected int getPageCount()
    {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index)
    {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException
    {
        document.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage
    {
        private PDDocument document;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index)
        {
            this.document = ((ShadowPdfRenderer) Shadow.extract(renderer)).document;
            this.index = index;
        }

        private PDRectangle box()
        {
            return document.getPage(index).getMediaBox();
        }

        @Implementation
        protected int getWidth()
        {
            return Math.round(box().getWidth());
        }

        @Implementation
        protected int getHeight()
        {
            return Math.round(box().getHeight());
        }

        /**
         * With no clip and no transform, as the app calls it: the page fills the whole bitmap. As
         * the platform does, only the page's content is drawn over what the bitmap holds.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException
        {
            int width = destination.getWidth();
            int height = destination.getHeight();
            BufferedImage content = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = content.createGraphics();
            // PDFBox clears the page area with the background colour first: a transparent one
            graphics.setBackground(new Color(0, 0, 0, 0));
            graphics.scale(width / box().getWidth(), height / box().getHeight());
            new PDFRenderer(document).renderPageToGraphics(index, graphics);
            graphics.dispose();

            int[] pixels = new int[width * height];
            destination.getPixels(pixels, 0, width, 0, 0, width, height);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, width, height, pixels, 0, width);
            graphics = image.createGraphics();
            graphics.drawImage(content, 0, 0, null);
            graphics.dispose();
            image.getRGB(0, 0, width, height, pixels, 0, width);
            destination.setPixels(pixels, 0, width, 0, 0, width, height);
        }

        @Implementation
        protected void close()
        {
        }
    }
}
