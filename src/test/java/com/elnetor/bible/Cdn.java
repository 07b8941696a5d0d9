/*
 * Routes every http and https URL opened in this JVM to an in-memory connection. install sets the
 * process-wide handler factory once and resets up to false. While up is false, connect throws
 * UnknownHostException, so code under test sees an unreachable host. While up is true, every
 * response body is the Base64-decoded bytes of WidgetTest.PNG.
 */
package com.elnetor.bible;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.util.Base64;

/**
 * Plays the content server for every http(s) URL of this JVM, as there is no network here: while
 * up it answers each URL with a small PNG, otherwise the host cannot be found.
 */
final class Cdn extends URLStreamHandler {
    static boolean up;
    private static boolean installed;

    static synchronized void install() {
        if (!installed) {
            // URL.setURLStreamHandlerFactory can be set only once per JVM, hence installed.
            // Returning null leaves non-http protocols on their default handlers, and startsWith
            // covers both http and https.
            URL.setURLStreamHandlerFactory(protocol -> protocol.startsWith("http") ? new Cdn() : null);
            installed = true;
        }
        // Every install leaves the server down; a test must set up to true itself.
        up = false;
    }

    @Override
    protected URLConnection openConnection(URL url) {
        return new HttpURLConnection(url) {
            @Override
            public void connect() throws IOException {
                // The exception message is the URL's host, as a real lookup failure would report.
                if (!up) throw new UnknownHostException(url.getHost());
            }

            @Override
            public InputStream getInputStream() throws IOException {
                connect();
                // connect runs first so reads fail too while the server is down. Each call returns
                // a fresh stream, so the body can be read more than once.
                return new ByteArrayInputStream(Base64.getDecoder().decode(WidgetTest.PNG));
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }
        };
    }
}
