/*
 * Stand-in for the old RSS parser library (com.prof.rssparser), which no registry here serves.
 * It fetches an RSS 2.0 feed on a background thread, parses its items (title, link, description,
 * the enclosure as audio, an image from media:content, media:thumbnail, itunes:image or an
 * image enclosure) and calls back on the main thread.
 */
package com.prof.rssparser;

import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Parser {
    private OnTaskCompleted callback;

    public static class Builder {
        public Parser build() {
            return new Parser();
        }
    }

    public void onFinish(OnTaskCompleted onComplete) {
        this.callback = onComplete;
    }

    public void execute(String url) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                Channel channel = parse(url);
                mainHandler.post(() -> callback.onTaskCompleted(channel));
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e));
            }
        }).start();
    }

    private static Channel parse(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            Document doc = factory.newDocumentBuilder().parse(in);
            Element channelElement = (Element) doc.getElementsByTagName("channel").item(0);
            if (channelElement == null) {
                throw new IllegalArgumentException("Not an RSS 2.0 feed: " + url);
            }
            List<Article> articles = new ArrayList<>();
            NodeList items = channelElement.getElementsByTagName("item");
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                Article article = new Article();
                article.title = text(item, "title");
                article.link = text(item, "link");
                article.description = text(item, "description");
                Element enclosure = first(item, "enclosure");
                if (enclosure != null) {
                    if (enclosure.getAttribute("type").startsWith("image")) {
                        article.image = enclosure.getAttribute("url");
                    } else {
                        article.audio = enclosure.getAttribute("url");
                    }
                }
                for (String tag : new String[]{"media:content", "media:thumbnail", "itunes:image"}) {
                    Element image = first(item, tag);
                    if (article.image == null && image != null) {
                        article.image = image.hasAttribute("url") ? image.getAttribute("url") : image.getAttribute("href");
                    }
                }
                articles.add(article);
            }
            return new Channel(text(channelElement, "title"), articles);
        } finally {
            connection.disconnect();
        }
    }

    private static Element first(Element parent, String tag) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(tag)) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element parent, String tag) {
        Element e = first(parent, tag);
        return e == null ? null : e.getTextContent().trim();
    }
}
