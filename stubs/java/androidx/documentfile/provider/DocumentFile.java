// Replacement for androidx.documentfile's DocumentFile: not AndroidX's code. A document of a tree
// that a DocumentsProvider serves, read and written through DocumentsContract and the
// ContentResolver.
package androidx.documentfile.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.util.ArrayList;
import java.util.List;

public class DocumentFile
{
    private final Context context;
    private final Uri uri;

    private DocumentFile(Context context, Uri uri)
    {
        this.context = context;
        this.uri = uri;
    }

    /**
     * For a tree URI, the tree's root document; for a document URI under a tree, that document.
     */
    public static DocumentFile fromTreeUri(Context context, Uri treeUri)
    {
        List<String> segments = treeUri.getPathSegments();
        String documentId = segments.size() >= 4 && "document".equals(segments.get(2))
                ? DocumentsContract.getDocumentId(treeUri)
                : DocumentsContract.getTreeDocumentId(treeUri);
        return new DocumentFile(context, DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId));
    }

    public Uri getUri()
    {
        return uri;
    }

    public String getName()
    {
        return queryString(Document.COLUMN_DISPLAY_NAME);
    }

    /** The MIME type of a file; null for a folder or a missing document. */
    public String getType()
    {
        String mimeType = queryString(Document.COLUMN_MIME_TYPE);
        return Document.MIME_TYPE_DIR.equals(mimeType) ? null : mimeType;
    }

    public boolean exists()
    {
        return queryString(Document.COLUMN_DOCUMENT_ID) != null;
    }

    public boolean isDirectory()
    {
        return Document.MIME_TYPE_DIR.equals(queryString(Document.COLUMN_MIME_TYPE));
    }

    public boolean isFile()
    {
        String mimeType = queryString(Document.COLUMN_MIME_TYPE);
        return mimeType != null && !mimeType.isEmpty() && !Document.MIME_TYPE_DIR.equals(mimeType);
    }

    public DocumentFile[] listFiles()
    {
        List<DocumentFile> children = new ArrayList<>();
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
        try (Cursor cursor = context.getContentResolver().query(childrenUri, new String[] { Document.COLUMN_DOCUMENT_ID }, null, null, null))
        {
            while (cursor != null && cursor.moveToNext())
            {
                children.add(new DocumentFile(context, DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0))));
            }
        }
        catch (Exception e)
        {
            // a folder that cannot be listed has no children
        }
        return children.toArray(new DocumentFile[0]);
    }

    /** Null when the provider cannot create the document. */
    public DocumentFile createFile(String mimeType, String displayName)
    {
        try
        {
            ContentResolver resolver = context.getContentResolver();
            Uri created = DocumentsContract.createDocument(resolver, uri, mimeType, displayName);
            return created == null ? null : new DocumentFile(context, created);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private String queryString(String column)
    {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] { column }, null, null, null))
        {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
