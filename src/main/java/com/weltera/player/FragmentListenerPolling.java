/*
 * Shows the poll selected in appConfig.currentPoll and posts a vote when an answer is tapped. The
 * backend's reply, a JSON object of vote counts keyed by answer text, redraws the same poll with
 * counts. A failed request or an unreadable reply shows an error alert instead.
 */
package com.weltera.player;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The poll picked from the menu (appConfig.currentPoll): its question and answers. A tap votes;
 * the totals then show beside the answers. "listenerPollChanged" loads the poll picked.
 */
public class FragmentListenerPolling extends FragmentListPage {

    @Override
    protected String refreshAction() {
        return "listenerPollChanged";
    }

    @Override
    protected void showList() {
        showPoll(null);
    }

    private void showPoll(JSONObject totals) {
        ListenerPoll poll = appConfig.listenerPolls.get(appConfig.currentPoll);
        list.removeAllViews();
        util.addListRow(list, poll.question, null, null);
        for (String answer : poll.answers) {
            // An answer missing from the totals counts as 0 through optInt and takes the plural
            // form for zero.
            String count = totals == null ? null : getResources().getQuantityString(R.plurals.votes, totals.optInt(answer), totals.optInt(answer));
            util.addListRow(list, answer, count, null).setOnClickListener(v -> vote(poll, answer));
        }
    }

    private void vote(ListenerPoll poll, String answer) {
        Map<String, String> params = new HashMap<>();
        params.put("callSign", appConfig.callSign);
        params.put("pollId", poll.id);
        params.put("deviceId", appConfig.deviceUuid);
        params.put("answer", answer);
        // The vote carries the device id along with the call sign, poll id and answer text.
        String totals = util.request("POST", appConfig.urls.api + "/poll/vote", params);
        try {
            if (totals != null) {
                showPoll(new JSONObject(totals));
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached when the request returns null or the reply is not valid JSON.
        util.showAlert(getActivity(), getString(R.string.sorry), getString(R.string.sorry_error));
    }
}
