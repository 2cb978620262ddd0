package com.weltera.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The songs the station played last, newest first, from the backend. It refreshes whenever the
 * player reports a new song.
 */
public class FragmentSongHistory extends Fragment {
    private GlobalAppClass appConfig;
    private Util util;
    private LinearLayout historyList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = ((GlobalAppClass) getActivity().getApplicationContext());
        util = new Util(getContext());
        ContextCompat.registerReceiver(getActivity(), songChangedReceiver, new IntentFilter("updateMetadata"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        historyList = view.findViewById(R.id.list);
        showHistory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(songChangedReceiver);
    }

    private void showHistory() {
        Map<String, String> params = new HashMap<>();
        params.put("callSign", appConfig.callSign);
        params.put("count", "10");
        String history = appConfig.urls.api == null ? null : util.request("GET", appConfig.urls.api + "/history", params);
        if (history == null) {
            return;
        }
        historyList.removeAllViews();
        try {
            JSONArray songs = new JSONArray(history);
            for (int i = 0; i < songs.length(); i++) {
                JSONObject song = songs.getJSONObject(i);
                util.addListRow(historyList, song.getString("title"), song.getString("artist"),
                        appConfig.enableAlbumArt ? song.getString("cover") : null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    BroadcastReceiver songChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (historyList != null) {
                showHistory();
            }
        }
    };
}
