/*
 * Writes a multipart/form-data POST body straight to the connection's output stream as parts are
 * added, each opened by a boundary line. The constructor opens the connection and its output
 * stream. addFormField and addFilePart may then run in any order, and finish must come last, once,
 * to write the closing boundary and read the answer.
 */
package com.weltera.player;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.UUID;

/**
 * Sends form fields and files as one multipart/form-data POST.
 */
public class MultipartUtility {
    private static final String LINE_FEED = "\r\n";
    /**
     * A new random boundary for each instance; by the multipart format it must not appear inside
     * any part's content.
     */
    private final String boundary = "----" + UUID.randomUUID();
    private final String charset;
    private final HttpURLConnection connection;
    private final OutputStream outputStream;

    public MultipartUtility(String requestUrl, String charset) throws IOException {
        this.charset = charset;
        connection = (HttpURLConnection) new URL(requestUrl).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Getting the output stream here fixes the request headers, so everything above must be
        // set before it.
        outputStream = connection.getOutputStream();
    }

    public void addFormField(String name, String value) throws IOException {
        // Each part is the boundary line, its headers, a blank line, then the value and a line
        // end; a null value is sent as an empty part.
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED
                + "Content-Type: text/plain; charset=" + charset + LINE_FEED + LINE_FEED
                + (value == null ? "" : value) + LINE_FEED);
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + uploadFile.getName() + "\"" + LINE_FEED
                + "Content-Type: application/octet-stream" + LINE_FEED + LINE_FEED);
        // Reads the whole file into memory and writes its bytes unchanged.
        outputStream.write(Files.readAllBytes(uploadFile.toPath()));
        write(LINE_FEED);
    }

    /**
     * Ends the request and returns the server's answer; throws IOException unless it answers 200.
     */
    public String finish() throws IOException {
        // The closing boundary ends with two extra dashes, which tells the server no parts follow.
        write("--" + boundary + "--" + LINE_FEED);
        outputStream.close();
        int status = connection.getResponseCode();
        // Any status other than 200 disconnects and throws, so callers get either the body or an
        // exception.
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Server returned status " + status);
        }
        try {
            return Util.readAll(connection.getInputStream(), charset);
        } finally {
            connection.disconnect();
        }
    }

    private void write(String text) throws IOException {
        outputStream.write(text.getBytes(charset));
    }
}
