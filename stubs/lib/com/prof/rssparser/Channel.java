/* Stand-in for the RSS parser library's feed (com.prof.rssparser), which no registry here serves. */
package com.prof.rssparser;

import java.util.ArrayList;
import java.util.List;

public class Channel {
    private final List<Article> articles;

    Channel(List<Article> articles) {
        this.articles = articles;
    }

    public List<Article> getArticles() {
        return new ArrayList<>(articles);
    }
}
