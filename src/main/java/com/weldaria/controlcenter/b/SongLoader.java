/*
 * Queries the device's external audio MediaStore off the main thread, builds a SongInfo for each
 * track of at least ten seconds, and hands the list to a listener on the main thread.
 * doInBackground calls loadInBackground, which runs loadSongs to fill the songs field;
 * onPostExecute then goes through deliverResult to the listener. Embedded cover art is read from
 * each file as it is added, so loading time grows with the number of tracks.
 */
package com.weldaria.controlcenter.b;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;

import java.util.ArrayList;

public class SongLoader extends AsyncTask {

    /**
     * Filled by loadSongs on the worker thread and passed to the listener as this same list object
     * once execution ends.
     */
    private ArrayList<SongInfo> songs = new ArrayList<SongInfo>();
    private OnSongsLoadedListener listener;
    private Context context;

    public SongLoader(Context context, OnSongsLoadedListener listener) {
        super();
        this.context = context;
        this.listener = listener;
    }

    /**
     * Always returns null; the result travels through the songs field, not the return value.
     */
    protected String loadInBackground(String... params) {
        loadSongs();
        return null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void loadSongs() {

        // The order matters: the column lookups below fetch names by these array positions 0 to 5.
        String[] projection = new String[]{MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM_ID

        };
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                null,
                null
        );
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop below
        // runs zero times.
        cursor.moveToFirst();
        // Clearing first means a second call replaces the list instead of appending to it.
        songs.clear();
        int pathColumn = cursor.getColumnIndex(projection[0]);
        int displayNameColumn = cursor.getColumnIndex(projection[1]);
        int durationColumn = cursor.getColumnIndex(projection[2]);
        int artistColumn = cursor.getColumnIndex(projection[3]);
        int titleColumn = cursor.getColumnIndex(projection[4]);
        int albumIdColumn = cursor.getColumnIndex(projection[5]);
        while (!cursor.isAfterLast()) {
            // Skip tracks shorter than 10 seconds
            if (cursor.getInt(durationColumn) < 10000) {
                // The cursor must advance before continue, or the loop would read the same row
                // forever.
                cursor.moveToNext();
                continue;
            }
            // Duration is stored as the column's string form, e.g. a 215000 ms track gives
            // "215000", while the album id is read as an int.
            songs.add(new SongInfo(
                    cursor.getString(titleColumn),
                    cursor.getString(pathColumn),
                    cursor.getString(durationColumn),
                    cursor.getString(artistColumn),
                    cursor.getString(displayNameColumn),
                    cursor.getInt(albumIdColumn),
                    loadAlbumArt(cursor.getString(pathColumn))
            ));
            cursor.moveToNext();
        }
        cursor.close();
    }


    /**
     * Calls super.onPostExecute; with a null listener the loaded songs are not delivered anywhere.
     */
    protected void deliverResult(String str) {
        super.onPostExecute(str);
        if (listener != null) {
            listener.onSongsLoaded(songs);
        }
    }

    /**
     * Returns null when the file has no embedded picture or the retriever throws, e.g. on an
     * unreadable path; the exception is swallowed so one bad file does not stop the scan.
     */
    public byte[] loadAlbumArt(String path) {
        byte[] artwork = null;
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(path);
            byte[] albumArt = mmr.getEmbeddedPicture();
            mmr.release();
            artwork = albumArt;
        } catch (Exception ignored) {
        }
        return artwork;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadInBackground();
    }

    @Override
    protected void onPostExecute(Object o) {
        // The cast succeeds because doInBackground returns null here.
        deliverResult((String) o);
    }


}
