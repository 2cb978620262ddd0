package com.weltera.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

/**
 * Lists the station's podcasts: each show of each channel, with its files. A tap on a file plays
 * it through MainActivity.playFile("channel_show_file").
 */
public class FragmentPodcast extends Fragment {
    private GlobalAppClass appConfig;
    private Util util;
    private LinearLayout podcastList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = ((GlobalAppClass) getActivity().getApplicationContext());
        util = new Util(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        podcastList = view.findViewById(R.id.list);
        showPodcasts();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // a feed read after the list was made shows when the page is opened again
        if (!hidden && podcastList != null) {
            showPodcasts();
        }
    }

    private void showPodcasts() {
        podcastList.removeAllViews();
        for (int c = 0; c < appConfig.podcasts.size(); c++) {
            PodcastChannel channel = appConfig.podcasts.get(c);
            for (int s = 0; s < channel.channelShows.size(); s++) {
                PodcastChannel.PodcastShow show = channel.channelShows.get(s);
                util.addListRow(podcastList, show.title, channel.title, show.image != null ? show.image : channel.image);
                for (int f = 0; f < show.showFiles.size(); f++) {
                    String fileTuple = c + "_" + s + "_" + f;
                    View row = util.addListRow(podcastList, show.showFiles.get(f).title, null, null);
                    row.setPadding(util.dpToPx(getContext(), 24), row.getPaddingTop(), 0, row.getPaddingBottom());
                    row.setTag(fileTuple);
                    row.setOnClickListener(v -> ((MainActivity) getActivity()).playFile(fileTuple));
                }
            }
        }
    }
}
