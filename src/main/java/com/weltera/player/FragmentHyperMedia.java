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

/**
 * Shows what the backend knows about the song or artist playing: songfacts, artist info or the
 * discography, as MainActivity asks with "hypermediaData" (action, artist, title).
 */
public class FragmentHyperMedia extends Fragment {
    private GlobalAppClass appConfig;
    private Util util;
    private LinearLayout hypermediaList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = ((GlobalAppClass) getActivity().getApplicationContext());
        util = new Util(getContext());
        ContextCompat.registerReceiver(getActivity(), hypermediaReceiver, new IntentFilter("hypermediaData"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hypermediaList = view.findViewById(R.id.list);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(hypermediaReceiver);
    }

    BroadcastReceiver hypermediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Map<String, String> params = new HashMap<>();
            params.put("action", intent.getStringExtra("action"));
            params.put("artist", intent.getStringExtra("artist"));
            params.put("title", intent.getStringExtra("title"));
            String text = util.request("GET", appConfig.urls.api + "/hypermedia", params);
            hypermediaList.removeAllViews();
            util.addListRow(hypermediaList, intent.getStringExtra("action").equals("songfacts") ? intent.getStringExtra("title") : intent.getStringExtra("artist"),
                    text != null ? text : getString(R.string.sorry_error), null);
        }
    };
}
