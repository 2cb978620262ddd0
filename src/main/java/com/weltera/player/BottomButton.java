package com.weltera.player;

/**
 * A button of the bar under the player: its icon, the tag that MainActivity acts on, and its
 * description for accessibility.
 */
public class BottomButton {
    /**
     * A drawable resource id; tag is matched by MainActivity.
     */
    public int drawableRes;
    public String tag;
    public String contentDescription;

    public BottomButton(int drawableRes, String tag, String contentDescription) {
        this.drawableRes = drawableRes;
        this.tag = tag;
        this.contentDescription = contentDescription;
    }
}
