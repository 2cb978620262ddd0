package com.weltera.player;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the station's demographic questions one at a time; a tap on an answer moves on. The
 * answers then go to the backend and the start sequence goes on
 * (MainActivity.returnFromDemographics, which keeps this device from being asked again).
 */
public class FragmentDemographics extends FragmentListPage {
    private final Map<String, String> answers = new HashMap<>();

    @Override
    protected void showList() {
        list.removeAllViews();
        // answers holds one entry per question id, so its size reaching the question count means
        // all are answered; an empty question list posts at once.
        if (answers.size() == appConfig.demographicQuestions.size()) {
            // callSign and deviceId go in only after the count check, so they never count as
            // answers.
            answers.put("callSign", appConfig.callSign);
            answers.put("deviceId", appConfig.deviceUuid);
            util.request("POST", appConfig.urls.api + "/demographics", answers);
            ((MainActivity) getActivity()).returnFromDemographics();
            return;
        }
        // The next unanswered question is the one at index answers.size().
        ListenerPoll question = appConfig.demographicQuestions.get(answers.size());
        // The question row has no click; only answer rows move on.
        util.addListRow(list, question.question, null, null);
        for (String answer : question.answers) {
            util.addListRow(list, answer, null, null).setOnClickListener(v -> {
                answers.put(question.id, answer);
                showList();
            });
        }
    }
}
