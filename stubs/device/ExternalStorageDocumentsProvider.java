/*
 * Stand-in for the device's external-storage documents provider (authority
 * com.android.externalstorage.documents), which Robolectric lacks. Document ids are "primary:"
 * followed by a path under external storage, and every call works on the real files there. Like
 * the system's provider it leaves grants to the caller, and a tree URI reaches only documents
 * inside its tree.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class ExternalStorageDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};

    @Override
    public boolean onCreate() {
        return true;
    }

    private static File toFile(String documentId) {
        return new File(Environment.getExternalStorageDirectory(), documentId.substring(documentId.indexOf(':') + 1));
    }

    private static String toDocumentId(File file) {
        String root = Environment.getExternalStorageDirectory().getPath();
        return "primary:" + file.getPath().substring(Math.min(root.length() + 1, file.getPath().length()));
    }

    /** The document a URI names; a tree URI's document must lie inside its tree. */
    private static String documentId(Uri uri) {
        if (!DocumentsContract.isTreeUri(uri)) {
            return DocumentsContract.getDocumentId(uri);
        }
        String tree = DocumentsContract.getTreeDocumentId(uri);
        String id = uri.getPathSegments().size() >= 4 ? DocumentsContract.getDocumentId(uri) : tree;
        if (!id.equals(tree) && !id.startsWith(tree + "/")) {
            throw new SecurityException("Document " + id + " is not a descendant of " + tree);
        }
        return id;
    }

    private static String mimeType(File file) {
        if (file.isDirectory()) {
            return Document.MIME_TYPE_DIR;
        }
        String name = file.getName();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        return type == null ? "application/octet-stream" : type;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        File file = toFile(documentId(uri));
        List<String> segments = uri.getPathSegments();
        File[] files = "children".equals(segments.get(segments.size() - 1)) ? file.listFiles()
                : file.exists() ? new File[]{file} : new File[0];
        for (File each : files == null ? new File[0] : files) {
            // Every document gets these same three flags, even if the file cannot be written; the
            // system's provider sets write and create flags from writability and also offers
            // rename and move.
            int flags = Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_WRITE
                    | (each.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0);
            cursor.newRow()
                    .add(Document.COLUMN_DOCUMENT_ID, toDocumentId(each))
                    .add(Document.COLUMN_DISPLAY_NAME, each.getName())
                    .add(Document.COLUMN_MIME_TYPE, mimeType(each))
                    .add(Document.COLUMN_LAST_MODIFIED, each.lastModified())
                    .add(Document.COLUMN_SIZE, each.length())
                    .add(Document.COLUMN_FLAGS, flags);
        }
        return cursor;
    }

    /** Creates and deletes documents, the two calls that DocumentsContract sends. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        File file = toFile(documentId(uri));
        Bundle out = new Bundle();
        if ("android:createDocument".equals(method)) {
            String mimeType = extras.getString(Document.COLUMN_MIME_TYPE);
            String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (!Document.MIME_TYPE_DIR.equals(mimeType) && extension != null && !name.contains(".")) {
                name += "." + extension;
            }
            File created = new File(file, name);
            try {
                // A name already taken fails here with IllegalStateException, whereas the system's
                // provider picks a unique name by appending a number, as in "a (1).txt".
                if (!(Document.MIME_TYPE_DIR.equals(mimeType) ? created.mkdir() : created.createNewFile())) {
                    throw new IllegalStateException("Failed to create " + created);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            String id = toDocumentId(created);
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.isTreeUri(uri)
                    ? DocumentsContract.buildDocumentUriUsingTree(uri, id) : DocumentsContract.buildDocumentUri(AUTHORITY, id));
        } else if ("android:deleteDocument".equals(method)) {
            if (!file.delete()) {
                throw new IllegalStateException("Failed to delete " + file);
            }
        } else {
            // Only create and delete are answered here; rename, copy, move and remove, which the
            // system's provider also handles through this call, throw
            // UnsupportedOperationException.
            throw new UnsupportedOperationException(method);
        }
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(toFile(documentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return mimeType(toFile(documentId(uri)));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
