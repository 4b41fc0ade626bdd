// Host stand-in for Android's wallpaper service: a Robolectric shadow of
// android.app.WallpaperManager, not Android's code. Robolectric's own shadow of it refers to a
// class that SDK 35 lacks and cannot load; this one keeps the wallpapers' bytes, as the service
// keeps their files.
package host;

import android.app.WallpaperManager;
import android.graphics.Rect;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(WallpaperManager.class)
public class ShadowWallpaperManager
{
    private static final Map<Integer, byte[]> wallpapers = new HashMap<>();

    @Resetter
    public static void reset()
    {
        wallpapers.clear();
    }

    @Implementation
    protected int setStream(InputStream bitmapData, Rect visibleCropHint, boolean allowBackup, int which) throws IOException
    {
        byte[] bytes = bitmapData.readAllBytes();
        for (int flag : new int[] { WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK })
        {
            if ((which & flag) != 0)
            {
                wallpapers.put(flag, bytes);
            }
        }
        return bytes.length;
    }

    /** Null while no wallpaper of that kind was set. */
    @Implementation
    protected ParcelFileDescriptor getWallpaperFile(int which) throws IOException
    {
        byte[] bytes = wallpapers.get(which);
        if (bytes == null)
        {
            return null;
        }
        File file = File.createTempFile("wallpaper", ".png");
        file.deleteOnExit();
        Files.write(file.toPath(), bytes);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
