package com.weltera.player;

import android.view.View;

import java.util.ArrayList;

/**
 * The songs this device asked to be told about, each with a button that removes it. Refreshes
 * when MainActivity adds one ("songAlertAdded").
 */
public class FragmentSongAlerts extends FragmentListPage {

    @Override
    protected String refreshAction() {
        return "songAlertAdded";
    }

    @Override
    protected void showList() {
        list.removeAllViews();
        for (SongAlertItem alert : new ArrayList<>(appConfig.currentSongAlerts)) {
            View remove = util.addListRow(list, alert.title, alert.artist, null).findViewById(R.id.row_action);
            remove.setVisibility(View.VISIBLE);
            remove.setOnClickListener(v -> {
                // Rows are redrawn only when the backend confirmed the removal; otherwise the row
                // stays.
                if (util.removeSongAlert(appConfig.deviceUuid, alert.title, alert.artist)) {
                    // Rebuilds every row from the alerts as they are now.
                    showList();
                }
            });
        }
    }
}
