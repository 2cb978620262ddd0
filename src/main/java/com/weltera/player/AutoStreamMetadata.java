/*
 * Plain mutable holder for one stream's current track: title, artist, album, art URL, duration and
 * elapsed time.
 */
package com.weltera.player;

public class AutoStreamMetadata {
    public String title;
    public String artist;
    public String album;
    public String artUrl;
    public long duration;
    public long elapsed;
}
