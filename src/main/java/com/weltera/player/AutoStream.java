package com.weltera.player;

/**
 * One playable stream of an Android Auto station; the first of a station is its live stream.
 */
public class AutoStream {
    public int streamId;
    public String streamTitle;
    public String streamImageUrl;
    public long streamDuration;
    public String streamUrl;

    /**
     * Package-private: only code in com.weltera.player builds these.
     */
    AutoStream(int id, String title, String imageUrl, long duration, String url) {
        this.streamId = id;
        this.streamTitle = title;
        this.streamImageUrl = imageUrl;
        this.streamDuration = duration;
        this.streamUrl = url;
    }
}
