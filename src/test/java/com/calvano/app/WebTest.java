/*
 * Tests the jobs that reach web servers by calling a method on the harness's android object. Each
 * test then picks the logged script by its opening text and reads that callback's arguments as a
 * JSON array, with the guard on the page function included in the match.
 */
package com.calvano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The jobs that call web servers, answered by the stand-in of stubs/web. */
public class WebTest extends AppHarness {

    @Test
    public void checkUpdateHandsTheServedVersionToThePage() throws Exception {
        android.checkUpdate();
        // The only argument is an object whose version field holds the served version.
        JSONObject info = args(script("window.onUpdInfo && onUpdInfo("), "onUpdInfo").getJSONObject(0);
        assertEquals("1.1", info.getString("version"));
    }

    @Test
    public void ytInfoGivesTitleAndAuthorOrTheHttpError() throws Exception {
        android.ytInfo("not an id");
        android.ytInfo("Kx1tCbu0s2M");
        android.ytInfo("Zq7-Lm3_p9X");
        // The id is argument 0 and the info object is argument 1, holding t for the title and a
        // for the author.
        JSONArray known = args(script("window.ytInfo && ytInfo(\"Kx1tCbu0s2M\""), "ytInfo");
        assertEquals("비 오는 날의 피아노", known.getJSONObject(1).getString("t"));
        assertEquals("조용한 방", known.getJSONObject(1).getString("a"));
        JSONArray unknown = args(script("window.ytInfo && ytInfo(\"Zq7-Lm3_p9X\""), "ytInfo");
        assertEquals(404, unknown.getJSONObject(1).getInt("err"));
        // A malformed id leaves no script that mentions it.
        assertFalse(ScriptLog.scripts.toString().contains("not an id"));
    }

    /**
     * The URL goes through JSONObject.quote so the prefix matches the quoted string in the
     * callback.
     */
    JSONArray linkInfo(String url) throws Exception {
        android.linkInfo(url);
        return args(script("window.onLinkInfo && onLinkInfo(" + JSONObject.quote(url)), "onLinkInfo");
    }

    @Test
    public void linkInfoFollowsRedirectsAndGivesTheHeadOnly() throws Exception {
        // Argument 1 is the URL after redirects, and argument 2 is the fetched head markup.
        JSONArray info = linkInfo("http://news.example/go");
        assertEquals("http://news.example/story.html", info.getString(1));
        assertTrue(info.getString(2).contains("<meta property=\"og:title\" content=\"봄꽃이 피었어요\">"));
        assertFalse(info.getString(2).contains("본문"));
    }

    @Test
    public void linkInfoDecodesByCharsetAndRefusesWhatItMustNotRead() throws Exception {
        assertTrue(linkInfo("https://news.example/old.html").getString(2).contains("<title>옛 인코딩 페이지</title>"));
        // A non-HTML response gives an empty head.
        assertEquals("", linkInfo("https://news.example/notes.txt").getString(2));
        // For a loopback address the head stays empty, but the URL comes back unchanged.
        JSONArray local = linkInfo("http://127.0.0.1/");
        assertEquals("", local.getString(2));
        assertEquals("http://127.0.0.1/", local.getString(1));
    }
}
