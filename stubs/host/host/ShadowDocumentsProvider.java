// Host stand-in: a Robolectric shadow of android.provider.DocumentsProvider, not Android's code.
// On a device the ContentResolver queries a DocumentsProvider through its Bundle form; Robolectric's
// resolver calls the old five-argument form, which DocumentsProvider refuses. This hands it on.
package host;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider
{
    @RealObject private DocumentsProvider realProvider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return realProvider.query(uri, projection, (Bundle) null, null);
    }
}
