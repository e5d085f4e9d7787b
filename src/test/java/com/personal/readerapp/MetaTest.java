package com.personal.readerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetaTest {

    @Test public void looksUpBookInfoOnTheAllowedHosts() throws Exception {
        // The stand-in for Open Library and Google Books, on a free port (stubs/bookinfo).
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "stubs/bookinfo/BookInfoServer.java", "0", "target/bookinfo").redirectErrorStream(true).start();
        try (BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
            String port = log.readLine().replace("listening on ", "");
            Page page = new Page();
            JSONObject ol = page.ok("Meta", "get", "url", "https://openlibrary.org:" + port + "/isbn/9780141439587.json",
                "contact", "reader@example.org");
            assertEquals(200, ol.getInt("status"));
            assertEquals("Emma", new JSONObject(ol.getString("body")).getString("title"));
            assertTrue(log.readLine().endsWith("(ebook reader; book info lookup; reader@example.org)"));
            JSONObject gb = page.ok("Meta", "get", "url", "https://www.googleapis.com:" + port + "/books/v1/volumes?q=isbn:9780141439587");
            assertEquals("Emma", new JSONObject(gb.getString("body")).getJSONArray("items").getJSONObject(0)
                .getJSONObject("volumeInfo").getString("title"));
            JSONObject missing = page.ok("Meta", "get", "url", "https://openlibrary.org:" + port + "/isbn/9780000000000.json");
            assertEquals(404, missing.getInt("status"));
            assertEquals("{\"error\":\"not found\"}", missing.getString("body"));
            assertEquals("only https addresses are allowed", page.fail("Meta", "get", "url", "http://openlibrary.org/isbn/1.json"));
            assertEquals("this address is not allowed", page.fail("Meta", "get", "url", "https://example.org:" + port + "/isbn/1.json"));
        } finally {
            server.destroy();
        }
    }
}
