/*
 * Tests MusicService_0 through the binder a client would get, on top of Robolectric's MediaPlayer
 * shadow. It also tests SongLoader against a content provider registered under the MediaStore
 * authority. bindWithSongs registers media info for each path, binds and hands over the playlist,
 * and the tests then read state, index and position after each call. The loader test checks the
 * filtering of short tracks and delivery on the main thread.
 */
package com.weldaria.controlcenter.myservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.weldaria.controlcenter.b.OnSongsLoadedListener;
import com.weldaria.controlcenter.b.SongInfo;
import com.weldaria.controlcenter.b.SongLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The bound music service over its player, and the song loader that reads the media library.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MusicService_0 bindWithSongs(ServiceController<MusicService_0> controller, int count) {
        ArrayList<SongInfo> playlist = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String path = "/sdcard/Music/song" + i + ".mp3";
            // Registered before the playlist is set, because the shadow player can't prepare a
            // data source it has no info for. The arguments are 60000 ms of length and no
            // preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(path)),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
            playlist.add(new SongInfo("Song " + i, path, "60000", "Artist", "song" + i + ".mp3", 1, null));
        }
        // The binder's service must be the same instance the controller created, so calls reach
        // the live service.
        MusicService_0 service = ((LocalBinder) controller.get().onBind(new Intent())).getService();
        assertSame(controller.get(), service);
        service.setPlaylist(playlist);
        return service;
    }

    @Test
    public void boundServicePlaysPausesResumesSeeksAndReleases() {
        ServiceController<MusicService_0> controller = Robolectric.buildService(MusicService_0.class).create();
        MusicService_0 service = bindWithSongs(controller, 3);
        service.play();
        assertEquals(0, service.getState());
        assertEquals(0, service.getCurrentIndex());

        // Five seconds of playback move the position. The position read after pause must survive
        // five more idle seconds and the resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        service.pause();
        assertEquals(1, service.getState());
        int position = service.getCurrentPosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        service.resume();
        assertEquals(0, service.getState());
        assertEquals(position, service.getCurrentPosition());

        // Seeking while paused and then resuming must land exactly on 20000 ms, inside the 60000
        // ms track.
        service.pause();
        service.seekTo(20000);
        service.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20000, service.getCurrentPosition());

        // 3 is past the end of the indices 0 to 2, and the service ends on index 0. The in-range
        // index 1 is taken as given.
        service.playIndex(3);
        assertEquals(0, service.getCurrentIndex());
        service.playIndex(1);
        assertEquals(1, service.getCurrentIndex());

        // The test expects unbinding alone, with no stop call, to move the service to state 2.
        controller.get().onUnbind(new Intent());
        assertEquals(2, service.getState());
    }

    @Test
    public void nextAndPreviousWrapAtBothEnds() {
        MusicService_0 service = bindWithSongs(Robolectric.buildService(MusicService_0.class).create(), 3);
        service.play();
        // Previous from index 0 wraps to 2, the last of three songs, and next from 2 wraps back to
        // 0.
        service.playPrevious();
        assertEquals(2, service.getCurrentIndex());
        service.playNext();
        assertEquals(0, service.getCurrentIndex());
        service.playNext();
        assertEquals(1, service.getCurrentIndex());
    }

    /** The media library: one row a track, in the order of the columns that SongLoader asks for. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // MatrixCursor matches values to columns by position, so these rows must follow any
            // change in the order of SongLoader's projection.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Durations are 185000, 4000 and 10000 ms. The 4-second track falls below ten seconds,
            // and 10000 sits exactly on the bound that is kept.
            cursor.addRow(new Object[]{"/sdcard/Music/long.mp3", "long.mp3", 185000, "Artist", "Long", 1});
            cursor.addRow(new Object[]{"/sdcard/Music/ring.mp3", "ring.mp3", 4000, "Artist", "Ring", 2});
            cursor.addRow(new Object[]{"/sdcard/Music/ten.mp3", "ten.mp3", 10000, "Artist", "Ten", 3});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded successfully.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void loaderHandsTheSongsOfTenSecondsOrMoreToTheListenerOnTheMainThread() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        List<ArrayList<SongInfo>> delivered = new ArrayList<>();
        // If the callback ran off the main thread, the assertion would stop it before the add, and
        // the size check below would fail.
        OnSongsLoadedListener listener = songs -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            delivered.add(songs);
        };
        SongLoader loader = new SongLoader(app, listener);
        // execute runs the work in the background and get waits for it. Idling the main looper
        // then delivers the result posted there.
        loader.execute();
        loader.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, delivered.size());
        List<String> paths = new ArrayList<>();
        for (SongInfo song : delivered.get(0)) {
            paths.add(song.getPath());
        }
        // long.mp3 and ten.mp3 remain in provider order, and ring.mp3 at 4000 ms is left out.
        assertEquals(List.of("/sdcard/Music/long.mp3", "/sdcard/Music/ten.mp3"), paths);

        // A direct loadSongs call afterwards must leave the list already delivered at two songs.
        loader.loadSongs();
        assertEquals(2, delivered.get(0).size());
    }
}
