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

/**
 * A page of rows (fragment_list, rows from Util.addListRow). The page fills its list when its view
 * is made and, if it names a broadcast, again on each such broadcast.
 */
public abstract class FragmentListPage extends Fragment {
    protected GlobalAppClass appConfig;
    protected Util util;
    protected LinearLayout list;
    private BroadcastReceiver refreshReceiver;

    /** The broadcast that refreshes the page, or null. */
    protected String refreshAction() {
        return null;
    }

    /** Fills the list. */
    protected abstract void showList();

    /** What the refresh broadcast does: fill the list again. */
    protected void onRefresh(Intent intent) {
        showList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = ((GlobalAppClass) getActivity().getApplicationContext());
        util = new Util(getContext());
        if (refreshAction() != null) {
            refreshReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast before the view exists is dropped; the page fills when its view
                    // is made.
                    if (list != null) {
                        onRefresh(intent);
                    }
                }
            };
            // Registered on the activity, not exported, so only this app's broadcasts refresh it;
            // unregistered in onDestroy.
            ContextCompat.registerReceiver(getActivity(), refreshReceiver, new IntentFilter(refreshAction()), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list = view.findViewById(R.id.list);
        showList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (refreshReceiver != null) {
            getActivity().unregisterReceiver(refreshReceiver);
        }
    }
}
