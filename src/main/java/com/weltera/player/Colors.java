package com.weltera.player;

/**
 * The station's colour scheme, each colour a hex string without the leading '#'.
 */
public class Colors {
    public String main;
    public String transport;
    public String uiText;
    public String text;
    public String background;
    public String titleBar;
    public String menu;
    /**
     * 0 is transparent, 255 (the default) fully opaque.
     */
    public int menuAlpha = 255;
}
