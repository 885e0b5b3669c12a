/*
 * Checks IcyStreamMeta.getTitle against a local HTTP server started on a free port and stopped
 * after each test.
 */
package com.zaldevel.radio_jan;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.zaldevel.radio_jan.utils.IcyStreamMeta;

import org.junit.After;
import org.junit.Test;

import java.net.URL;

public class IcyStreamMetaTest {
    private HttpServer server;

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void readsTitleWithApostropheAndNonAsciiLetter() throws Exception {
        // An apostrophe stays in the title because getTitle ends it at the first "';", and
        // accented letters survive its UTF-8 decoding.
        server = TestServers.start(0, TestServers.icy(() -> "Café d'Été"));
        assertEquals("Café d'Été", new IcyStreamMeta(new URL(TestServers.url(server, "/radio"))).getTitle());
    }

    @Test
    public void streamWithoutMetaIntHasEmptyTitle() throws Exception {
        // A plain answer carries no icy-metaint header, so getTitle returns "" without reading the
        // body.
        server = TestServers.start(0, TestServers.answer(200, "audio without metadata"));
        assertEquals("", new IcyStreamMeta(new URL(TestServers.url(server, "/radio"))).getTitle());
    }
}
