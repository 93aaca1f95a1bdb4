/*
 * Holds a track's values, set once in the constructor. Only the path is read back, which MusicTest
 * uses to see which tracks the loader kept.
 */
package com.weldaria.controlcenter.b;

/**
 * One song of the device library, as SongLoader reads it.
 */
public class SongInfo {
    private String title;
    private String path;
    private String duration;
    private String artist;
    private String displayName;
    private int albumId;
    private byte[] albumArt;

    /**
     * duration is kept as text as the loader supplies it, for example "60000".
     */
    public SongInfo(String title, String path, String duration, String artist, String displayName,
                    int albumId, byte[] albumArt) {
        this.title = title;
        this.path = path;
        this.duration = duration;
        this.artist = artist;
        this.displayName = displayName;
        this.albumId = albumId;
        this.albumArt = albumArt;
    }

    public String getPath() {
        return path;
    }
}
