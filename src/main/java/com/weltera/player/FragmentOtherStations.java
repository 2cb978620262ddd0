package com.weltera.player;

import android.content.Context;
import android.view.View;

/**
 * The stations the listener can switch to. A tap keeps the station as the favourite, which the
 * app starts with next time, and switches the player to it.
 */
public class FragmentOtherStations extends FragmentListPage {

    @Override
    protected void showList() {
        list.removeAllViews();
        for (int i = 0; i < appConfig.stations.size(); i++) {
            Station station = appConfig.stations.get(i);
            View row = util.addListRow(list, station.title, station.callSign, station.logo);
            // A final copy of i for the click listener.
            int stationIndex = i;
            row.setOnClickListener(v -> {
                getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                        .putInt("favorite_station", stationIndex)
                        .putString("favorite_station_callsign", station.callSign)
                        .putString("favorite_station_authtoken", station.authToken)
                        .commit();
                ((MainActivity) getActivity()).selectNewStation(stationIndex);
            });
        }
    }
}
