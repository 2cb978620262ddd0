package com.weltera.player;

import com.prof.rssparser.Article;
import com.prof.rssparser.Channel;
import com.prof.rssparser.OnTaskCompleted;
import com.prof.rssparser.Parser;

/**
 * The articles of the feed at urls.currentRss (news, sports or entertainment). A tap opens the
 * article in the browser; a feed that can't be read shows the sorry message.
 */
public class FragmentRssReader extends FragmentListPage {

    @Override
    protected void showList() {
        Parser parser = new Parser.Builder().build();
        parser.onFinish(new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(Channel channel) {
                // The parser answers later, possibly after the page's list is gone; the articles
                // are then dropped.
                if (list == null) {
                    return;
                }
                list.removeAllViews();
                for (Article article : channel.getArticles()) {
                    util.addListRow(list, article.getTitle(), article.getDescription(), article.getImage())
                            .setOnClickListener(v -> ((MainActivity) getActivity()).openBrowserIntent(article.getLink()));
                }
            }

            @Override
            public void onError(Exception e) {
                // The error can arrive after the fragment has left its activity; with no activity
                // there is nothing to show the alert in.
                if (getActivity() != null) {
                    util.showAlert(getActivity(), getString(R.string.sorry), getString(R.string.sorry_error));
                }
            }
        });
        parser.execute(appConfig.urls.currentRss);
    }
}
