package com.weltera.player;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows what the backend knows about the song or artist playing: songfacts, artist info or the
 * discography, as MainActivity asks with "hypermediaData" (action, artist, title).
 */
public class FragmentHyperMedia extends FragmentListPage {

    @Override
    protected String refreshAction() {
        return "hypermediaData";
    }

    @Override
    protected void showList() {
    }

    @Override
    protected void onRefresh(Intent intent) {
        Map<String, String> params = new HashMap<>();
        params.put("action", intent.getStringExtra("action"));
        params.put("artist", intent.getStringExtra("artist"));
        params.put("title", intent.getStringExtra("title"));
        String text = util.request("GET", appConfig.urls.api + "/hypermedia", params);
        list.removeAllViews();
        // Songfacts are headed by the title, artist info and discography by the artist; a null
        // reply shows the error text.
        util.addListRow(list, intent.getStringExtra("action").equals("songfacts") ? intent.getStringExtra("title") : intent.getStringExtra("artist"),
                text != null ? text : getString(R.string.sorry_error), null);
    }
}
