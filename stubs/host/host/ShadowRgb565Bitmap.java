// Host stand-in: Robolectric's legacy Bitmap shadow, not Android's code, with copyPixelsToBuffer
// for RGB_565 bitmaps, which Robolectric leaves out: each pixel is written as Android writes it,
// a 5-6-5 short in native byte order.
package host;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLegacyBitmap;

@Implements(Bitmap.class)
public class ShadowRgb565Bitmap extends ShadowLegacyBitmap
{
    @RealObject private Bitmap realBitmap;

    @Override
    @Implementation
    protected void copyPixelsToBuffer(Buffer dst)
    {
        if (realBitmap.getConfig() != Bitmap.Config.RGB_565 || !(dst instanceof ByteBuffer))
        {
            super.copyPixelsToBuffer(dst);
            return;
        }
        ByteBuffer bytes = ((ByteBuffer) dst).order(ByteOrder.nativeOrder());
        int width = realBitmap.getWidth();
        int[] row = new int[width];
        for (int y = 0; y < realBitmap.getHeight(); y++)
        {
            realBitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int color : row)
            {
                bytes.putShort((short) ((Color.red(color) >> 3) << 11 | (Color.green(color) >> 2) << 5 | Color.blue(color) >> 3));
            }
        }
    }
}
