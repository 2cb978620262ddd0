package com.weltera.player;

/**
 * A song the listener wants to be told about when it plays again.
 */
public class SongAlertItem {
    public String title;
    public String artist;

    /**
     * When removed, an alert is matched by exact title and artist.
     */
    public SongAlertItem(String title, String artist) {
        this.title = title;
        this.artist = artist;
    }
}
