package com.weltera.player;

import android.view.View;

/**
 * Lists the station's podcasts: each show of each channel, with its files. A tap on a file plays
 * it through MainActivity.playFile("channel_show_file").
 */
public class FragmentPodcast extends FragmentListPage {

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // a feed read after the list was made shows when the page is opened again
        if (!hidden && list != null) {
            showList();
        }
    }

    @Override
    protected void showList() {
        list.removeAllViews();
        for (int c = 0; c < appConfig.podcasts.size(); c++) {
            PodcastChannel channel = appConfig.podcasts.get(c);
            for (int s = 0; s < channel.channelShows.size(); s++) {
                PodcastChannel.PodcastShow show = channel.channelShows.get(s);
                // A show row has no click; its image falls back to the channel's.
                util.addListRow(list, show.title, channel.title, show.image != null ? show.image : channel.image);
                for (int f = 0; f < show.showFiles.size(); f++) {
                    // "channel_show_file" indexes, e.g. "1_0_3", which
                    // AudioPlayerService.mediaPlay splits on '_' to find the file.
                    String fileTuple = c + "_" + s + "_" + f;
                    View row = util.addListRow(list, show.showFiles.get(f).title, null, null);
                    // Files are indented 24 dp under their show.
                    row.setPadding(util.dpToPx(getContext(), 24), row.getPaddingTop(), 0, row.getPaddingBottom());
                    row.setTag(fileTuple);
                    row.setOnClickListener(v -> ((MainActivity) getActivity()).playFile(fileTuple));
                }
            }
        }
    }
}
