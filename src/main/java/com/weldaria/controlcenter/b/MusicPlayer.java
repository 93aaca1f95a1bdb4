/*
 * Wraps one MediaPlayer to play a list of SongInfo entries by index, with wrap-around next and
 * previous, pause, resume and seeking. The playlist must be set before any play call, since every
 * play path reads it. Each track change resets the MediaPlayer and prepares the new path
 * synchronously before starting. The state field records the last action: -1 before any play, 0
 * playing, 1 paused, 2 released.
 */
package com.weldaria.controlcenter.b;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

public class MusicPlayer {
    private MediaPlayer player;
    private int state = -1;
    private ArrayList<SongInfo> playlist;
    private int index = 0;
    /**
     * Resume point in milliseconds, written by pause and seekTo and read by resume.
     */
    private int position;
    private Context context;
    private String logTag = "MyPlayer_0";

    public int getState() {
        return state;
    }

    public void seekTo(int position) {
        player.seekTo(position);
        // Storing the position makes a later resume start from the seek target rather than the
        // last pause point. The seek completes later, so the target is stored, not the position.
        this.position = position;
    }

    public MusicPlayer(Context context) {
        player = new MediaPlayer();
        this.context = context;
    }

    public void setPlaylist(ArrayList<SongInfo> playlist) {
        this.playlist = playlist;
    }

    public int getDuration() {
        return player.getDuration();
    }

    public void playIndex(int i) {
        // An index at or past the playlist size leaves the current track and playback unchanged.
        if (i < playlist.size()) {
            index = i;
            playCurrent();
        }
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public int getCurrentIndex() {
        return index;
    }


    public void playCurrent() {
        // reset returns the MediaPlayer to idle so setDataSource can be called again on a player
        // that already had a track.
        player.reset();
        Toast.makeText(context, index+"", Toast.LENGTH_SHORT);
        try {
            player.setDataSource(context, Uri.parse(playlist.get(index).getPath()));
            // prepare blocks until the file is ready; if it or setDataSource throws IOException,
            // state keeps its previous value and nothing starts.
            player.prepare();
            state = 0;
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void playNext() {
        // Wraps forward: in a 5-song list, index 4 goes to 0.
        if (index == playlist.size() - 1) {
            index = 0;
        } else {
            index = index + 1;
        }
        playCurrent();
    }

    public void playPrevious() {
        // Wraps backward: in a 5-song list, index 0 goes to 4.
        if (index == 0) {
            index = playlist.size() - 1;
        } else {
            index = index - 1;
        }
        playCurrent();
    }

    public void release() {
        // The MediaPlayer is created only in the constructor, so after this call the object cannot
        // play again.
        state = 2;
        player.release();
    }

    public void pause() {
        if (player.isPlaying()) {
            // The position is read before pausing so resume can seek back to it.
            position = player.getCurrentPosition();
            player.pause();
            state = 1;
        }
    }

    public void resume() {
        if (!player.isPlaying()) {
            // For example, paused at 42000 ms, playback continues from 42000 ms, or from a seekTo
            // target set while paused.
            player.seekTo(position);
            player.start();
            state = 0;
        }
    }
}
