/*
 * Stand-in for the phone's media store, the provider of the "media" authority: not part of the app.
 * It answers queries of the audio, image and video tables, or of one row of them, from the SD card
 * stand-in, with the columns the app asks for.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Answers every query from the card's files alone, unlike Android's media store: the selection,
 * its arguments and the sort order are ignored, so rows always come in path order, and insert,
 * update and delete throw instead of writing.
 */
public class MediaStoreProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The card's files of a table: audio, images or video, in path order. */
    public static List<File> files(String table) throws IOException {
        List<File> files = new ArrayList<File>();
        collect(SdCard.mount(), table, files);
        Collections.sort(files);
        return files;
    }

    private static void collect(File dir, String table, List<File> files) {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                collect(f, table, files);
            } else {
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        f.getName().substring(f.getName().lastIndexOf('.') + 1).toLowerCase());
                if (mime != null && mime.startsWith(table.equals("images") ? "image" : table)) {
                    files.add(f);
                }
            }
        }
    }

    /** A row's content URI: content://media/external/TABLE/media/ID, the ID counting from 1. */
    public static Uri uri(String table, File file) throws IOException {
        return ContentUris.withAppendedId(Uri.parse("content://media/external/" + table + "/media"),
                files(table).indexOf(file) + 1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        List<File> files;
        try {
            files = files(path.get(1));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int i = 0; i < files.size(); i++) {
            if (path.size() > 3 && Long.parseLong(path.get(3)) != i + 1) {
                continue;
            }
            File f = files.get(i);
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                switch (projection[c]) {
                case MediaStore.MediaColumns._ID:
                    row[c] = i + 1;
                    break;
                case MediaStore.MediaColumns.DATA:
                    row[c] = f.getPath();
                    break;
                case MediaStore.MediaColumns.DISPLAY_NAME:
                    row[c] = f.getName();
                    break;
                case MediaStore.MediaColumns.TITLE:
                    row[c] = f.getName().replaceFirst("\\.[^.]*$", "");
                    break;
                // Every row reports IS_MUSIC as 1, where the real store sets it per file.
                case MediaStore.Audio.AudioColumns.IS_MUSIC:
                    row[c] = 1;
                    break;
                default:
                    row[c] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, where Android's media store names the cursor type of its
        // tables.
        return null;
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
