/*
 * Runs MainActivity interactively. main hands the optional text and subject to a JUnit run, and
 * run launches the activity, then reads commands from standard input one line at a time. Lines
 * that start with Android. are dispatched to the bridge by reflection; all other lines are host
 * events, split into words and switched on the first word. After each line, report runs the main
 * looper, prints the new scripts and started activities, notes a finish, and records the latest
 * picker. seen and forResult are the state that report shares with the commands.
 */
package com.calvano.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: launches MainActivity under Robolectric as the launcher does (or, given a text and a
 * subject, with the ACTION_SEND a sharing app sends) and plays the page's side from standard input,
 * a line at a time, until its end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class Console {
    /**
     * Printed for any first word the host switch does not know.
     */
    static final String HELP = "Android.name(args) | wait | back | pause | resume | intent send TEXT [SUBJECT]"
            + " | intent new | get URL | go URL | choose | pick FILE... | fullscreen | hide";

    public static void main(String[] args) {
        // JUnitCore creates the test instance itself, so the arguments reach run as system
        // properties, and a missing one becomes the empty string.
        System.setProperty("console.text", args.length > 0 ? args[0] : "");
        System.setProperty("console.subject", args.length > 1 ? args[1] : "");
        // The exit status is 0 only when run succeeds; any failures print their stack traces
        // first.
        Result r = new JUnitCore().run(Console.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * The last activity started for a result, kept by report until pick answers it.
     */
    ShadowActivity.IntentForResult forResult;
    /**
     * The number of ScriptLog entries already printed; report and wait both compare against it.
     */
    int seen;

    @Test
    public void run() throws Exception {
        String text = System.getProperty("console.text"), subject = System.getProperty("console.subject");
        // With no text, the launch is the launcher's. Otherwise it is a share, and an empty
        // subject is passed as null.
        controller = AppHarness.start(text.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : AppHarness.send(text, subject.isEmpty() ? null : subject));
        activity = controller.get();
        // The first report prints what the launch itself ran and started.
        System.out.println("loaded " + shadowOf(activity.web).getLastLoadedUrl());
        report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            try {
                // The 8 characters of Android. are cut off, leaving name(args) for call; any other
                // line is split into words for host.
                if (line.startsWith("Android.")) call(line.substring(8));
                else host(words(line));
            } catch (Exception e) {
                // A failing command is printed and reading goes on, and report still runs for that
                // line.
                System.out.println("error: " + e);
            }
            report();
        }
    }

    /** Android.name(args): the page calling the bridge, args as JSON values. */
    void call(String call) throws Exception {
        String name = call.substring(0, call.indexOf('(')).trim();
        // Everything between the first ( and the last ) is parsed as a JSON array, so
        // Android.save("a.md", "x", "") gives three strings.
        JSONArray a = new JSONArray("[" + call.substring(call.indexOf('(') + 1, call.lastIndexOf(')')) + "]");
        Object bridge = shadowOf(activity.web).getJavascriptInterface("Android");
        // A method is matched by name, by the JavascriptInterface annotation and by argument
        // count, and the first match is called.
        for (Method m : bridge.getClass().getMethods()) {
            if (!m.getName().equals(name) || !m.isAnnotationPresent(JavascriptInterface.class)
                    || m.getParameterCount() != a.length()) continue;
            Object[] values = new Object[a.length()];
            for (int i = 0; i < values.length; i++)
                values[i] = m.getParameterTypes()[i] == boolean.class ? a.getBoolean(i)
                        : a.isNull(i) ? null : String.valueOf(a.get(i));
            Object out = m.invoke(bridge, values);
            // Methods that return void print nothing.
            if (m.getReturnType() != void.class) System.out.println("= " + out);
            return;
        }
        System.out.println("no Android." + name + " with " + a.length() + " arguments");
    }

    /** The host's events, a word each. */
    void host(List<String> w) throws Exception {
        WebView web = activity.web;
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        switch (w.get(0)) {
            case "wait":
                // Runs the looper for up to 15 s until a script beyond those already printed
                // arrives; report then prints it.
                AppHarness.idleUntil(() -> ScriptLog.scripts.size() > seen);
                break;
            case "back":
                activity.onBackPressed();
                // The WebView here runs no script, so window.app is missing and the page answers false.
                if (ScriptLog.scripts.size() > seen) shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
                break;
            case "pause": controller.pause(); break;
            case "resume": controller.resume(); break;
            case "intent":
                // intent new sends a bare com.calvano.app.NEW intent. For anything else, the third
                // word is the shared text and the fourth, if present, is the subject.
                controller.newIntent(w.get(1).equals("new") ? new Intent("com.calvano.app.NEW")
                        : AppHarness.send(w.get(2), w.size() > 3 ? w.get(3) : null));
                break;
            case "get":
                WebResourceResponse r = shadowOf(web).getWebViewClient()
                        .shouldInterceptRequest(web, AppHarness.request(w.get(1), true));
                // A null answer means the client leaves the URL to the WebView.
                if (r == null) System.out.println("not the app's: the WebView loads it itself");
                // A response made without a status goes out as 200.
                else System.out.println((r.getStatusCode() == 0 ? 200 : r.getStatusCode()) + " " + r.getMimeType() + " " + r.getResponseHeaders()
                        + "\n" + (r.getMimeType().startsWith("text/") ? AppHarness.body(r)
                        : r.getData().readAllBytes().length + " bytes"));
                break;
            case "go":
                // Asks the client as for a main-frame link; true means the link was handed out.
                boolean out = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, AppHarness.request(w.get(1), true));
                System.out.println(out ? "handed out" : "kept in the WebView");
                break;
            case "choose":
                // The callback prints the URIs it gets, and a cancelled pick prints null.
                chrome.onShowFileChooser(web, uris -> System.out.println("file input got " + Arrays.toString(uris)), null);
                break;
            case "pick":
                // pick needs a picker that report has recorded.
                if (forResult == null) { System.out.println("no picker is open"); break; }
                List<String> files = w.subList(1, w.size());
                Intent data = new Intent();
                for (String f : files) {
                    Uri u = PickedFiles.uri(new File(f).getAbsoluteFile());
                    // One file goes in as the result's data and several go in as ClipData, the two
                    // shapes the chooser accepts.
                    if (files.size() == 1) data.setData(u);
                    else if (data.getClipData() == null) data.setClipData(ClipData.newRawUri("", u));
                    else data.getClipData().addItem(new ClipData.Item(u));
                }
                // With no files named, the picker is cancelled instead.
                shadowOf(activity).receiveResult(forResult.intent,
                        w.size() > 1 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
                // Cleared so the same picker is not answered twice.
                forResult = null;
                break;
            case "fullscreen":
                // The hide callback prints when the view is closed, whether by hide or by back.
                chrome.onShowCustomView(new View(activity), () -> System.out.println("fullscreen view hidden"));
                break;
            case "hide": chrome.onHideCustomView(); break;
            default: System.out.println(HELP);
        }
    }

    /** Runs the main looper and prints the new scripts, started activities and a finish. */
    void report() {
        // The looper runs first, so work posted by the last command reaches the log before
        // printing.
        shadowOf(Looper.getMainLooper()).idle();
        while (seen < ScriptLog.scripts.size()) System.out.println("js: " + ScriptLog.scripts.get(seen++));
        // Every queued started activity is printed and removed from the queue.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; )
            System.out.println("started: " + describe(i));
        // Pickers are drained as well, and only the last one is kept for pick.
        for (ShadowActivity.IntentForResult f; (f = shadowOf(activity).getNextStartedActivityForResult()) != null; )
            forResult = f;
        if (activity.isFinishing()) System.out.println("finished");
    }

    static String describe(Intent i) {
        // Builds a JSON description from the action, data, type and each extra. A nested intent,
        // as in a chooser, is described the same way, and arrays are listed element by element.
        JSONObject o = new JSONObject();
        try {
            o.put("action", i.getAction()).put("data", i.getDataString()).put("type", i.getType());
            Bundle b = i.getExtras();
            if (b != null) for (String k : b.keySet()) {
                Object v = b.get(k);
                o.put(k, v instanceof Intent ? describe((Intent) v)
                        : v instanceof Object[] ? Arrays.toString((Object[]) v) : String.valueOf(v));
            }
        } catch (Exception ignored) {}
        // JSONObject escapes slashes, so they are put back to make URLs read plainly.
        return o.toString().replace("\\/", "/");
    }

    /** Words split at spaces; "double quoted" ones may hold spaces and backslash escapes (\n, \"). */
    static List<String> words(String line) throws Exception {
        StreamTokenizer t = new StreamTokenizer(new StringReader(line));
        // resetSyntax drops number parsing, so words such as 3 or -1 keep their text in sval
        // instead of becoming numbers.
        t.resetSyntax();
        // Every printable character up to 255 is a word character, and everything up to the space
        // separates words.
        t.wordChars(33, 255);
        t.whitespaceChars(0, ' ');
        // Double quotes delimit a word that may hold spaces, and the tokenizer resolves backslash
        // escapes inside it.
        t.quoteChar('"');
        List<String> out = new ArrayList<>();
        while (t.nextToken() != StreamTokenizer.TT_EOF) out.add(t.sval);
        return out;
    }
}
