/*
 * Fetches the last ten songs for the station from the backend's history address and rebuilds the
 * list with one row per song. A song's cover is added only when album art is on.
 */
package com.weltera.player;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The songs the station played last, newest first, from the backend. It refreshes whenever the
 * player reports a new song.
 */
public class FragmentSongHistory extends FragmentListPage {

    @Override
    protected String refreshAction() {
        return "updateMetadata";
    }

    @Override
    protected void showList() {
        Map<String, String> params = new HashMap<>();
        params.put("callSign", appConfig.callSign);
        params.put("count", "10");
        String history = appConfig.urls.api == null ? null : util.request("GET", appConfig.urls.api + "/history", params);
        // With no api address or no answer, the rows already shown stay, since the list is cleared
        // only after this check.
        if (history == null) {
            return;
        }
        list.removeAllViews();
        try {
            JSONArray songs = new JSONArray(history);
            for (int i = 0; i < songs.length(); i++) {
                JSONObject song = songs.getJSONObject(i);
                util.addListRow(list, song.getString("title"), song.getString("artist"), appConfig.enableAlbumArt ? song.getString("cover") : null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
