package com.weltera.player;

/**
 * One of the stations a listener can switch to.
 */
public class Station {
    public String callSign;
    public String authToken;
    public String title;
    public String logo;

    /**
     * When the config leaves them out, authToken and logo are null and title is "".
     */
    public Station(String callSign, String authToken, String title, String logo) {
        this.callSign = callSign;
        this.authToken = authToken;
        this.title = title;
        this.logo = logo;
    }
}
