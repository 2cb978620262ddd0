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

import java.util.ArrayList;

/**
 * The songs this device asked to be told about, each with a button that removes it. Refreshes
 * when MainActivity adds one ("songAlertAdded").
 */
public class FragmentSongAlerts extends Fragment {
    private GlobalAppClass appConfig;
    private Util util;
    private LinearLayout alertList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = ((GlobalAppClass) getActivity().getApplicationContext());
        util = new Util(getContext());
        ContextCompat.registerReceiver(getActivity(), alertAddedReceiver, new IntentFilter("songAlertAdded"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        alertList = view.findViewById(R.id.list);
        showAlerts();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(alertAddedReceiver);
    }

    private void showAlerts() {
        alertList.removeAllViews();
        for (SongAlertItem alert : new ArrayList<>(appConfig.currentSongAlerts)) {
            View row = util.addListRow(alertList, alert.title, alert.artist, null);
            View remove = row.findViewById(R.id.row_action);
            remove.setVisibility(View.VISIBLE);
            remove.setOnClickListener(v -> {
                if (util.removeSongAlert(appConfig.deviceUuid, alert.title, alert.artist)) {
                    showAlerts();
                }
            });
        }
    }

    BroadcastReceiver alertAddedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (alertList != null) {
                showAlerts();
            }
        }
    };
}
