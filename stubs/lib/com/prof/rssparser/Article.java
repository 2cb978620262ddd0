/* Stand-in for the RSS parser library's item (com.prof.rssparser), which no registry here serves. */
package com.prof.rssparser;

public class Article {
    String title;
    String link;
    String description;
    String image;
    String audio;

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getAudio() {
        return audio;
    }
}
