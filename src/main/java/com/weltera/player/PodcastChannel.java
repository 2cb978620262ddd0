/*
 * Holds a three-level tree of podcast channels, their shows and each show's playable files, filled
 * by Util in config order.
 */
package com.weltera.player;

import java.util.ArrayList;

/**
 * A podcast channel: its shows, each with its files. A file is addressed as
 * "channel_show_file" by index (MainActivity.playFile).
 */
public class PodcastChannel {
    public String title;
    public String image;
    /**
     * Starts empty; a show's index in this list is the middle number of a file's address.
     */
    public ArrayList<PodcastShow> channelShows = new ArrayList<>();

    public PodcastChannel(String title, String image) {
        this.title = title;
        this.image = image;
    }

    public static class PodcastShow {
        public String title;
        public String image;
        public ArrayList<PodcastFile> showFiles = new ArrayList<>();

        public PodcastShow(String title, String image) {
            this.title = title;
            this.image = image;
        }
    }

    public static class PodcastFile {
        public String title;
        /**
         * The address the file plays from: the config's url, or an RSS item's audio link.
         */
        public String streamUrl;

        public PodcastFile(String title, String streamUrl) {
            this.title = title;
            this.streamUrl = streamUrl;
        }
    }
}
