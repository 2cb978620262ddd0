package com.weltera.player;

import java.util.ArrayList;

/**
 * A poll the station asks its listeners: its question and the answers to choose from.
 */
public class ListenerPoll {
    public String id;
    public String title;
    public String question;
    public ArrayList<String> answers;

    /**
     * Util.questions builds these both for polls and for demographic questions. The answers keep
     * the order of the config's array.
     */
    public ListenerPoll(String id, String title, String question, ArrayList<String> answers) {
        this.id = id;
        this.title = title;
        this.question = question;
        this.answers = answers;
    }
}
