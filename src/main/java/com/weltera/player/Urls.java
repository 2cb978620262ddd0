package com.weltera.player;

import java.net.URL;

/**
 * The station's addresses, from its config. Unset addresses stay null, but backgroundImage is
 * "" when there is none.
 */
public class Urls {
    /** The station backend's address for votes, alerts, artist links, login and blackouts. */
    public String api;
    public String adRequest;
    public String adRenderUrl;
    public String albumArtDefault;
    /**
     * Holds "" rather than null when unset, unlike every other address here.
     */
    public String backgroundImage = "";
    public String blackoutBed;
    /**
     * A malformed configAuto address makes the whole config load fail.
     */
    public URL configAuto;
    public String currentRss;
    public String newsRss;
    public String sportsRss;
    public String entertainmentRss;
    public String facebook;
    public String twitter;
    public String youtube;
    public String liveStream;
    public String logo;
    public String podcastRss;
    public String shoutout;
    public String status;
}
