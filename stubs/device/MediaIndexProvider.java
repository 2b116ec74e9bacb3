/*
 * Stand-in for the device's media index (authority "media"), which Robolectric lacks. It answers
 * MediaStore queries on the images, audio and video tables with one row for each such file present
 * under external storage, read anew at each call into an in-memory SQLite table; deleting rows
 * deletes their files, as the system's index does.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Arrays;

public class MediaIndexProvider extends ContentProvider {
    private static final String[] TYPES = {"", "images", "audio", "video"};
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT, date_added INTEGER, _data TEXT,"
                + " _size INTEGER, mime_type TEXT, media_type INTEGER, width INTEGER, height INTEGER, artist TEXT, duration INTEGER)");
        return true;
    }

    private void scan(File dir) {
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                scan(file);
                continue;
            }
            String name = file.getName();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
            int mediaType = mimeType == null ? 0 : Arrays.asList(TYPES).indexOf(mimeType.substring(0, mimeType.indexOf('/')).replace("image", "images"));
            if (mediaType <= 0) {
                continue;
            }
            ContentValues row = new ContentValues();
            row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            row.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
            row.put(MediaStore.MediaColumns.DATA, file.getPath());
            row.put(MediaStore.MediaColumns.SIZE, file.length());
            row.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType);
            // Only images get width and height; artist and duration stay null, and videos get no
            // size, whereas the system's index fills these from metadata.
            if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), bounds);
                if (bounds.outWidth > 0) {
                    row.put(MediaStore.MediaColumns.WIDTH, bounds.outWidth);
                    row.put(MediaStore.MediaColumns.HEIGHT, bounds.outHeight);
                }
            }
            // Ids restart at 1 after each rescan empties the table, so an id from one call may
            // name another file at the next, unlike the system's stable ids.
            db.insert("files", null, row);
        }
    }

    /** Reads the files anew. */
    private void rescan() {
        db.delete("files", null, null);
        scan(Environment.getExternalStorageDirectory());
    }

    /** The selection narrowed to the table the URI names. */
    private static String where(String selection) {
        return "media_type=?" + (selection == null ? "" : " AND (" + selection + ")");
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        // Only the table segment is read, so an item URI such as images/media/5 returns the whole
        // table, not the one row the system gives.
        args[0] = String.valueOf(Arrays.asList(TYPES).indexOf(uri.getPathSegments().get(1)));
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        rescan();
        return db.query("files", projection, where(selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        rescan();
        String[] args = whereArgs(uri, selectionArgs);
        try (Cursor cursor = db.query("files", new String[]{MediaStore.MediaColumns.DATA}, where(selection), args, null, null, null)) {
            while (cursor.moveToNext()) {
                new File(cursor.getString(0)).delete();
            }
        }
        return db.delete("files", where(selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
