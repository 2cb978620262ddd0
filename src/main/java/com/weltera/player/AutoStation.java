/*
 * Holds one station's id, callsign, display details, status URL and stream list. Title and image
 * URL can be changed after construction, while the other fields are set only by the
 * package-private constructor.
 */
package com.weltera.player;

import java.util.ArrayList;

public class AutoStation {
    private int stationId;
    private String stationCallsign;
    private String stationTitle;
    private String stationImageUrl;
    private String stationStatusUrl;
    private ArrayList<AutoStream> stationStreams;

    AutoStation(int id, String callsign, String title, String imageUrl, String statusUrl, ArrayList<AutoStream> streams) {
        this.stationId = id;
        this.stationCallsign = callsign;
        this.stationTitle = title;
        this.stationImageUrl = imageUrl;
        this.stationStatusUrl = statusUrl;
        this.stationStreams = streams;
    }

    public String getStationCallsign() {
        return this.stationCallsign;
    }

    public String getStationTitle() {
        return this.stationTitle;
    }

    public void setStationTitle(String title) {
        this.stationTitle = title;
    }

    public String getStationImageUrl() {
        return this.stationImageUrl;
    }

    public void setStationImageUrl(String url) {
        this.stationImageUrl = url;
    }

    public String getStationStatusUrl() {
        return  this.stationStatusUrl;
    }

    /**
     * Returns the stored list itself, so changes made by a caller show up in this station and for
     * anyone else holding the list.
     */
    public ArrayList<AutoStream> getStationStreams() {
        return this.stationStreams;
    }
}
