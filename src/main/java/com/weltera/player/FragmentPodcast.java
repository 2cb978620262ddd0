package com.weltera.player;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Lists the station's podcasts: each channel, its shows and their files. A tap on a file plays it
 * through MainActivity.playFile("channel_show_file").
 */
public class FragmentPodcast extends Fragment {
    private GlobalAppClass appConfig;
    private LinearLayout podcastList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = ((GlobalAppClass) getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_podcast, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        podcastList = view.findViewById(R.id.podcast_list);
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
            addRow(channel.title, 22, Typeface.BOLD, null);
            for (int s = 0; s < channel.channelShows.size(); s++) {
                PodcastChannel.PodcastShow show = channel.channelShows.get(s);
                addRow(show.title, 18, Typeface.BOLD, null);
                for (int f = 0; f < show.showFiles.size(); f++) {
                    addRow(show.showFiles.get(f).title, 16, Typeface.NORMAL, c + "_" + s + "_" + f);
                }
            }
        }
    }

    private void addRow(String text, int textSize, int style, String fileTuple) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setTextSize(textSize);
        row.setTypeface(null, style);
        row.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        row.setPadding(fileTuple == null ? 0 : 32, 16, 0, 16);
        if (fileTuple != null) {
            row.setTag(fileTuple);
            row.setOnClickListener(v -> ((MainActivity) getActivity()).playFile(fileTuple));
        }
        podcastList.addView(row);
    }
}
