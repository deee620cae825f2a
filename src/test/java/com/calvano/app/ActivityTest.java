/*
 * Drives the launched MainActivity through host-side events under Robolectric and checks what
 * reaches the WebView or the system. It covers the first page load and the bridge registered for
 * it, shared text and the new-note shortcut, the app's own request serving, and link routing. It
 * also covers the image chooser, fullscreen views, back handling, pause and resume, and font
 * picking. Each test starts from the activity and note folder the harness sets up before it. It
 * acts on the page's side either through the bridge object or through the WebView's shadow. It
 * then reads the recorded URL, scripts, started activities or files.
 */
package com.calvano.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** The jobs the host starts: launch, shares, shortcut, serving, links, chooser, fullscreen, back. */
public class ActivityTest extends AppHarness {

    @Test
    public void launchLoadsThePageAndRegistersTheBridge() throws Exception {
        // The page is loaded from the app.example origin that the WebView client intercepts, so
        // fetching the same URL through get must return the packaged HTML.
        assertEquals("https://app.example/index.html", shadowOf(activity.web).getLastLoadedUrl());
        // The object registered under the name Android is the same instance the harness holds as
        // android, so page calls and test calls reach one bridge.
        assertSame(android, shadowOf(activity.web).getJavascriptInterface("Android"));
        WebResourceResponse page = get("https://app.example/index.html");
        assertEquals("text/html", page.getMimeType());
        assertTrue(body(page).contains("<title>글결</title>"));
    }

    @Test
    public void textSharedAtLaunchIsTakenOnceWithItsSubjectInFront() {
        // At launch, the subject is put in front of the shared text with a blank line between
        // them, so text "see this" with subject "Title" becomes "Title\n\nsee this".
        launch(send("see this", "Title"));
        assertEquals("Title\n\nsee this", android.takeShared());
        // The shared text is handed out only once. Later calls return the marker __NONE__, which
        // differs from the empty string a blank-note request gives.
        assertEquals("__NONE__", android.takeShared());
    }

    @Test
    public void textSharedLaterNudgesThePageAndKeepsATextThatHoldsItsSubject() throws Exception {
        // A share that arrives while the activity runs comes in as a new intent, and the page is
        // told of it with an onShared script.
        controller.newIntent(send("Title: see this", "Title"));
        script("window.app && app.onShared && app.onShared()");
        // The text already contains its subject, so it is returned unchanged instead of as
        // "Title\n\nTitle: see this".
        assertEquals("Title: see this", android.takeShared());
    }

    @Test
    public void theNewNoteShortcutAsksForABlankNote() throws Exception {
        // The action is read from the shortcuts XML resource, taking the android:action of the
        // first intent element, so the launch uses exactly what the shortcut declares.
        XmlResourceParser xml = activity.getResources().getXml(
                activity.getResources().getIdentifier("shortcuts", "xml", activity.getPackageName()));
        String action = null;
        while (action == null && xml.next() != XmlResourceParser.END_DOCUMENT)
            if ("intent".equals(xml.getName()))
                action = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "action");
        launch(new Intent(action).setClassName(activity, MainActivity.class.getName()));
        // A blank-note request is answered by takeShared with the empty string, not with __NONE__.
        assertEquals("", android.takeShared());
    }

    @Test
    public void serveAnswersNotesFontsAndAssetsAndNothingElse() throws Exception {
        Files.writeString(file("a.md").toPath(), "# 안녕");
        // Paths under /vault/ are read from the note folder, so root/a.md comes back with its
        // UTF-8 text.
        assertEquals("# 안녕", body(get("https://app.example/vault/a.md")));
        File fonts = new File(activity.getFilesDir(), "fonts");
        fonts.mkdirs();
        // Fonts are served from the fonts folder in the app's private files, and their MIME type
        // follows the .woff2 extension.
        Files.write(new File(fonts, "Nanum.woff2").toPath(), new byte[]{1, 2});
        assertEquals("font/woff2", get("https://app.example/fonts/Nanum.woff2").getMimeType());
        assertEquals("no-cache", get("https://app.example/index.html").getResponseHeaders().get("Cache-Control"));
        // On the app's own host, a missing asset or note gets a 404 response. Another host gets
        // null, so the WebView loads that URL by itself.
        assertEquals(404, get("https://app.example/missing.js").getStatusCode());
        assertEquals(404, get("https://app.example/vault/b.md").getStatusCode());
        assertNull(get("https://example.com/x.js"));
    }

    @Test
    public void linksOffTheAppGoOutButSubframesAndTheAppStay() {
        var client = shadowOf(activity.web).getWebViewClient();
        // A main-frame link to another host is overridden and started as an activity, with the URL
        // as its data.
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://news.example/a", true)));
        assertEquals("https://news.example/a", shadowOf(activity).getNextStartedActivity().getDataString());
        // A foreign subframe is cancelled, not handed out: it would reach the bridge.
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://news.example/b", false)));
        // Pages on the app's own host stay in the WebView, whether they load in a subframe or in
        // the main frame.
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request("https://app.example/y.html", false)));
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request("https://app.example/x.html", true)));
        // Only the first link started an activity, so the cancelled subframe was not opened
        // anywhere.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The page can also send a link out itself through openUrl, which starts an ACTION_VIEW
        // intent.
        android.openUrl("https://news.example/c");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://news.example/c", view.getDataString());
    }

    @Test
    public void theImageChooserHandsBackOneSeveralOrNoImages() {
        WebChromeClient chrome = shadowOf(activity.web).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        // Each value the chooser callback delivers is appended here, one entry per round, in
        // order.
        ValueCallback<Uri[]> cb = answers::add;
        Uri a = Uri.parse("content://picked/a.png"), b = Uri.parse("content://picked/b.png");
        // A multi-select result arrives as ClipData with one item per image, here a and b.
        ClipData two = ClipData.newRawUri("", a);
        two.addItem(new ClipData.Item(b));
        Intent several = new Intent();
        several.setClipData(two);
        // There are three rounds: a single image as the result's data, two images as ClipData, and
        // null, which is sent back as a cancellation.
        Intent[] results = {new Intent().setData(a), several, null};
        for (Intent result : results) {
            // Returning true tells the WebView that the app has taken the file input and will
            // answer cb itself.
            assertTrue(chrome.onShowFileChooser(activity.web, cb, null));
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            Intent inner = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_GET_CONTENT, inner.getAction());
            assertEquals("image/*", inner.getType());
            shadowOf(activity).receiveResult(started.intent,
                    result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        }
        assertArrayEquals(new Uri[]{a}, answers.get(0));
        assertArrayEquals(new Uri[]{a, b}, answers.get(1));
        // A cancelled pick still answers the callback, with null rather than an empty array.
        assertNull(answers.get(2));
    }

    @Test
    public void fullscreenShowsOverThePageAndBackClosesItFirst() {
        WebChromeClient chrome = shadowOf(activity.web).getWebChromeClient();
        // The custom view is laid over the page by being added to the window's decor view.
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        View video = new View(activity);
        // A one-element array lets the lambdas count how many times the hide callback runs.
        int[] hidden = {0};
        chrome.onShowCustomView(video, () -> hidden[0]++);
        assertSame(decor, video.getParent());
        chrome.onHideCustomView();
        assertNull(video.getParent());
        // Hiding removes the view from the decor and calls the callback passed with it exactly
        // once.
        assertEquals(1, hidden[0]);
        chrome.onShowCustomView(video, () -> hidden[0]++);
        // Back with a fullscreen view up closes that view first and leaves the activity open.
        activity.onBackPressed();
        assertNull(video.getParent());
        assertEquals(2, hidden[0]);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backAsksThePageAndFinishesUnlessItAnswersTrue() {
        activity.onBackPressed();
        // Back first asks the page by script. When the window has no app object, the expression
        // yields false.
        assertEquals("window.app ? app.back() : false", shadowOf(activity.web).getLastEvaluatedJavascript());
        // The answer arrives as the JSON text of the result, and only "true" means the page
        // handled back itself.
        shadowOf(activity.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // Any other answer, here the text null, lets the activity finish.
        shadowOf(activity.web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseAndResumeTellThePage() throws Exception {
        controller.pause();
        // Pausing posts an onPause call to the page, and script runs the looper until it arrives.
        script("window.app && app.onPause && app.onPause()");
        controller.resume();
        // ScriptLog keeps every script since launch, so resume is checked against the latest
        // entry.
        assertEquals("window.app && app.onResume && app.onResume()",
                ScriptLog.scripts.get(ScriptLog.scripts.size() - 1));
    }

    @Test
    public void aPickedFontIsCopiedAndANonFontRefused() throws Exception {
        // Two files are offered in turn: a .ttf with a few bytes, and a .pdf that is not a font.
        File ttf = tmp.newFile("Gowun.ttf"), doc = tmp.newFile("letter.pdf");
        Files.write(ttf.toPath(), new byte[]{0, 1, 0, 0});
        // Each pickFont opens an OPEN_DOCUMENT picker, which is answered with a content URI from
        // the PickedFiles provider the harness registers.
        for (File picked : new File[]{ttf, doc}) {
            android.pickFont();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                    new Intent().setData(PickedFiles.uri(picked)));
        }
        // The accepted font is reported by name with a null error. The refused file is reported
        // with a null name and a message.
        script("app.onFont(\"Gowun.ttf\", null)");
        script("app.onFont(null, \"글꼴 파일(.ttf, .otf)만 넣을 수 있어요\")");
        // The font is copied byte for byte into the fonts folder of the app's private files.
        assertArrayEquals(new byte[]{0, 1, 0, 0},
                Files.readAllBytes(new File(activity.getFilesDir(), "fonts/Gowun.ttf").toPath()));
        assertEquals("[\"Gowun.ttf\"]", android.fonts());
        File outside = new File(activity.getFilesDir(), "keep.ttf");
        outside.createNewFile();
        // A name that climbs out of the fonts folder deletes nothing, so keep.ttf one level up
        // survives.
        android.deleteFont("../keep.ttf");
        assertTrue(outside.exists());
        // A plain name removes the copy, and the list comes back as an empty JSON array.
        android.deleteFont("Gowun.ttf");
        assertEquals("[]", android.fonts());
    }
}
