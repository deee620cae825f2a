package com.calvano.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Launches MainActivity as the launcher does and reaches the bridge it registered as "Android",
 * the way the page does, on a note folder made in a temporary directory.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public abstract class AppHarness {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    MainActivity.Bridge android;
    File root;

    @Before
    public void launchWithNoteFolder() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        root = tmp.newFolder("Notes");
        android.setRoot(root.getPath());
    }

    void launch(Intent intent) {
        controller = start(intent);
        activity = controller.get();
        android = (MainActivity.Bridge) shadowOf(activity.web).getJavascriptInterface("Android");
    }

    /**
     * Launches MainActivity on a host that, like a phone, has a primary shared storage and hands
     * picked files out through a document provider.
     */
    static ActivityController<MainActivity> start(Intent intent) {
        ScriptLog.scripts.clear();
        ShadowEnvironment.addExternalDir("emulated");
        Robolectric.setupContentProvider(PickedFiles.class, "picked");
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The intent a sharing app sends. */
    static Intent send(String text, String subject) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, subject);
    }

    /** Runs the main looper until done holds (15 s at most), for what worker threads post to it. */
    static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(100);
        }
        return false;
    }

    /** Runs the main looper until a script starting with prefix reaches the WebView. */
    String script(String prefix) throws Exception {
        if (idleUntil(() -> find(prefix) != null)) return find(prefix);
        throw new AssertionError("no script " + prefix + " in " + ScriptLog.scripts);
    }

    static String find(String prefix) {
        synchronized (ScriptLog.scripts) {
            for (String s : ScriptLog.scripts) if (s.startsWith(prefix)) return s;
        }
        return null;
    }

    /** The arguments of the page call fn(...) in a script, as JSON values. */
    static JSONArray args(String script, String fn) throws Exception {
        int from = script.indexOf(fn + "(") + fn.length() + 1;
        return new JSONArray("[" + script.substring(from, script.lastIndexOf(')')) + "]");
    }

    /** A request as the WebView hands it to its client. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    WebResourceResponse get(String url) {
        return shadowOf(activity.web).getWebViewClient().shouldInterceptRequest(activity.web, request(url, true));
    }

    static String body(WebResourceResponse r) throws Exception {
        return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    static JSONObject ok(String answer) throws Exception {
        JSONObject o = new JSONObject(answer);
        assertTrue(answer, o.optBoolean("ok"));
        return o;
    }

    File file(String rel) { return new File(root, rel); }
}
