/*
 * Bound service that forwards each playback call to one MusicPlayer and hands itself to clients
 * through a LocalBinder. The player is created in onBind, not onCreate, so no playback method may
 * be called before the first bind. Unbinding releases the player, and onDestroy releases it again.
 */
package com.weldaria.controlcenter.myservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.weldaria.controlcenter.b.MusicPlayer;
import com.weldaria.controlcenter.b.SongInfo;

import java.util.ArrayList;

public class MusicService_0 extends Service {
    private String logTag = "MusicService_0";
    private MusicPlayer player;
    private IBinder binder;

    public int getState() {
        return player.getState();
    }

    public void seekTo(int position){
        player.seekTo(position);
    }

    public void setPlaylist(ArrayList<SongInfo> playlist) {
        player.setPlaylist(playlist);
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public void playIndex(int index) {
        player.playIndex(index);
    }

    public int getDuration() {
        return player.getDuration();
    }

    public int getCurrentIndex() {
        return player.getCurrentIndex();
    }

    public void playNext() {
        player.playNext();
    }

    public void playPrevious() {
        player.playPrevious();
    }

    public void play() {
        player.playCurrent();
    }

    public void pause() {
        player.pause();
    }

    public void resume() {
        player.resume();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system normally calls onBind once per distinct intent and reuses the returned binder
        // for later binds with that intent.
        player = new MusicPlayer(this);
        binder = new LocalBinder(this);
        return binder;
    }

    @Override
    public void onCreate() {
        Log.e(logTag, "Đã gọi onCreate()");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        player.release();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // super.onUnbind returns false, so onRebind is not called for later binds.
        player.release();
        return super.onUnbind(intent);
    }
}
