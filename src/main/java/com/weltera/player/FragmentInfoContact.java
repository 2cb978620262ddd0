/*
 * Fills a list page with the station's slogan, info and logo, then its brand text, then a row for
 * each social link the station has.
 */
package com.weltera.player;

/**
 * The station's info and brand text, and its links, which open in the browser.
 */
public class FragmentInfoContact extends FragmentListPage {

    @Override
    protected void showList() {
        list.removeAllViews();
        util.addListRow(list, appConfig.stationSlogan, appConfig.stationInfo, appConfig.urls.logo);
        util.addListRow(list, appConfig.brandText, null, null);
        addLink(R.string.facebook, appConfig.urls.facebook);
        addLink(R.string.twitter, appConfig.urls.twitter);
        addLink(R.string.youtube, appConfig.urls.youtube);
    }

    private void addLink(int labelRes, String url) {
        // A link the station lacks is left out rather than shown as an empty row.
        if (url != null) {
            util.addListRow(list, getString(labelRes), url, null).setOnClickListener(v -> ((MainActivity) getActivity()).openBrowserIntent(url));
        }
    }
}
