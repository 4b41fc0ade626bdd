// Replacement for androidx.core's FileProvider: not AndroidX's code. getUriForFile gives a content
// URI of the given authority for a file ("content://<authority>/root/<absolute path>"); as the
// provider that the manifest declares, it opens such a URI for reading.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class FileProvider extends ContentProvider
{
    private static final String ROOT = "root";

    public static Uri getUriForFile(Context context, String authority, File file)
    {
        return new Uri.Builder().scheme("content").authority(authority)
                .path(ROOT + file.getAbsolutePath()).build();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        String path = uri.getPath();
        if (path == null || !path.startsWith("/" + ROOT + "/"))
        {
            throw new FileNotFoundException("Not a file of this provider: " + uri);
        }
        return ParcelFileDescriptor.open(new File(path.substring(ROOT.length() + 1)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("read only");
    }
}
