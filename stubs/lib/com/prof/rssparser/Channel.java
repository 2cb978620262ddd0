/* Stand-in for the RSS parser library's feed (com.prof.rssparser), which no registry here serves. */
package com.prof.rssparser;

import java.util.ArrayList;
import java.util.List;

public class Channel {
    private final String title;
    private final List<Article> articles;

    Channel(String title, List<Article> articles) {
        this.title = title;
        this.articles = articles;
    }

    public String getTitle() {
        return title;
    }

    public List<Article> getArticles() {
        return new ArrayList<>(articles);
    }
}
