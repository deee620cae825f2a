package com.calvano.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lifecycle events, back presses and shared intents are forwarded to the page as JavaScript calls,
 * and the page decides what they mean.
 */
public class MainActivity extends Activity {

    /**
     * Requests under this origin are answered by serve(). Main-frame navigations that stay under
     * it remain in the WebView, and any other main-frame navigation is handed to openExternal.
     */
    static final String HOST = "https://app.example/";
    /**
     * Folder directly under the root. hidden() keeps it out of tree() and all(), and backup skips
     * only the top-level one.
     */
    static final String TRASH = "_휴지통";
    /**
     * Folder under the root that receives images from saveImage. hidden() keeps it out of the
     * tree.
     */
    static final String ATTACH = "_첨부";
    /**
     * Created under the root by tree() unless the "solo" preference is on.
     */
    static final String PHONE_DIR = "0.폰메모";
    /**
     * JSON file inside the trash that maps each stored name to its original relative path and
     * deletion time. Its leading dot keeps it out of trashList and out of purge-all.
     */
    static final String TRASH_INDEX = ".휴지통목록.json";
    /**
     * Settings file at the root, read and replaced whole by getShared and setShared.
     */
    static final String SHARED = ".md-note.json";

    WebView web;
    SharedPreferences prefs;
    /**
     * Non-null exactly while a fullscreen custom view from the page is attached to the decor view.
     * fullCb is the callback that must be told when that view goes away.
     */
    View fullView;
    WebChromeClient.CustomViewCallback fullCb;

    /**
     * A null value means nothing is pending. An empty string is the request for a new blank note.
     * takeShared hands the value out once and then clears it.
     */
    String pendingShare = null;
    /**
     * Keys are File.getPath() strings. Values are "utf-8", "utf-8-sig" or "MS949". A path with no
     * entry is written as plain UTF-8.
     */
    final Map<String, String> encs = new HashMap<>();              // 텍스트 인코딩 기억: 로드/저장 때 보존
    /**
     * Keys are root-relative paths, so setRoot clears this map. Element 0 is the fingerprint
     * "lastModified:length" and element 1 is the text.
     */
    final Map<String, String[]> cache = new HashMap<>();           // 텍스트 캐시: [mtime지문, 내용]

    /**
     * handleIntent runs before loadUrl, so text shared at launch is already stored when the page
     * first asks for it.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // This private preference file holds "root", "solo" and the page's "ui" JSON.
        prefs = getSharedPreferences("calvano", MODE_PRIVATE);

        Window w = getWindow();
        w.setStatusBarColor(Color.parseColor("#fdfcf9"));
        w.setNavigationBarColor(Color.parseColor("#fdfcf9"));
        // setBars applies the same flag value when dark is true.
        w.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#fdfcf9"));
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Pages never read local files directly; every local byte comes through serve().
        s.setAllowFileAccess(false);
        s.setTextZoom(100);
        s.setSupportZoom(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        // Automatic darkening is switched off by API level: algorithmic darkening on 33 and above,
        // force-dark on 29 to 32. Page colours are then applied only through setBars.
        if (Build.VERSION.SDK_INT >= 33) s.setAlgorithmicDarkeningAllowed(false);
        else if (Build.VERSION.SDK_INT >= 29) s.setForceDark(WebSettings.FORCE_DARK_OFF);
        if (Build.VERSION.SDK_INT >= 29) web.setForceDarkAllowed(false);

        // Methods marked @JavascriptInterface become callable as Android.name(...) from page
        // script. They run on a WebView background thread, which is why UI work inside them is
        // posted with runOnUiThread.
        web.addJavascriptInterface(new Bridge(), "Android");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                // serve() returns null for URLs outside HOST, which lets the WebView load those
                // normally.
                return serve(req.getUrl());
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Subframe navigations are never redirected outside the app. Those off HOST are
                // cancelled, since every frame in this WebView can call the bridge.
                if (!req.isForMainFrame()) return !u.toString().startsWith(HOST);
                if (u.toString().startsWith(HOST)) return false;
                // Returning true after handing the URL to another app cancels the load in the
                // WebView.
                openExternal(u.toString());
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // A chooser callback still waiting from an earlier request is answered with null
                // first, so each callback gets exactly one answer.
                if (fileCb != null) fileCb.onReceiveValue(null);
                fileCb = cb;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                // Only images are offered, whatever accept types the page asked for.
                i.setType("image/*");
                // Returning true promises an answer through onActivityResult. If no picker can
                // start, fileCb is cleared and false tells the WebView nothing is pending.
                try { startActivityForResult(Intent.createChooser(i, "그림 고르기"), REQ_FILE); return true; }
                catch (Exception e) { fileCb = null; return false; }
            }
            @Override public void onShowCustomView(View view, CustomViewCallback cb) {
                // A second fullscreen request while one is showing is refused at once.
                if (fullView != null) { cb.onCustomViewHidden(); return; }
                fullView = view; fullCb = cb;
                ((FrameLayout) getWindow().getDecorView()).addView(view,
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT));
                view.setBackgroundColor(Color.BLACK);
            }
            @Override public void onHideCustomView() {
                // Nothing to remove when no custom view is attached, so repeated hide calls are
                // harmless.
                if (fullView == null) return;
                ((FrameLayout) getWindow().getDecorView()).removeView(fullView);
                fullView = null;
                if (fullCb != null) fullCb.onCustomViewHidden();
                fullCb = null;
            }
        });

        setContentView(web);
        // Only the intent that launched the activity is read here; later intents arrive through
        // onNewIntent.
        handleIntent(getIntent());
        web.loadUrl(HOST + "index.html");
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        handleIntent(i);
        // The page is nudged to fetch the new share. The guard expression does nothing if the page
        // has not defined app yet.
        js("window.app && app.onShared && app.onShared()");
    }

    /**
     * ACTION_SEND with text stores the text, prefixed by the subject and a blank line unless the
     * text already contains the subject. For example, subject "Title" with text "see this" gives
     * "Title\n\nsee this", while text "Title: see this" is stored unchanged. A send without text
     * leaves pendingShare as it was.
     */
    synchronized void handleIntent(Intent i) {
        if (i == null) return;
        if (Intent.ACTION_SEND.equals(i.getAction())) {
            String text = i.getStringExtra(Intent.EXTRA_TEXT);
            String subject = i.getStringExtra(Intent.EXTRA_SUBJECT);
            if (text != null) {
                String body = "";
                if (subject != null && !text.contains(subject)) body += subject + "\n\n";
                body += text;
                pendingShare = body;
            }
        } else if ("com.calvano.app.NEW".equals(i.getAction())) {
            pendingShare = "";
        }
    }

    /**
     * Set by onShowFileChooser and cleared once onActivityResult delivers a result.
     */
    ValueCallback<Uri[]> fileCb;
    static final int REQ_FILE = 7;
    static final int REQ_FONT = 8;

    /**
     * REQ_FONT copies the picked font into app storage on a worker thread. REQ_FILE delivers the
     * picked image URIs to the page's file input.
     */
    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        if (req == REQ_FONT) {
            if (res == RESULT_OK && data != null && data.getData() != null) {
                final Uri uri = data.getData();
                // Copying from a content provider can be slow, so it runs off the UI thread and
                // reports to the page through js().
                new Thread(() -> {
                    try {
                        // Fallback file name when the provider gives no display name.
                        String name = "글꼴.ttf";
                        try (android.database.Cursor c = getContentResolver().query(uri, null, null, null, null)) {
                            if (c != null && c.moveToFirst()) {
                                int idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                                if (idx >= 0 && c.getString(idx) != null) name = c.getString(idx);
                            }
                        }
                        String ln = name.toLowerCase(java.util.Locale.ROOT);
                        // The check uses the lowercased display name. On failure the message of
                        // the thrown exception becomes the error argument of app.onFont.
                        if (!(ln.endsWith(".ttf") || ln.endsWith(".otf") || ln.endsWith(".woff") || ln.endsWith(".woff2")))
                            throw new Exception("글꼴 파일(.ttf, .otf)만 넣을 수 있어요");
                        // Characters not allowed in file names become underscores, so the name
                        // stays a single path segment; "a/b.ttf" becomes "a_b.ttf". An existing
                        // font with the same name is overwritten.
                        name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
                        File dir = new File(getFilesDir(), "fonts");
                        dir.mkdirs();
                        File dst = new File(dir, name);
                        try (InputStream in = getContentResolver().openInputStream(uri);
                             FileOutputStream out = new FileOutputStream(dst)) {
                            byte[] buf = new byte[65536]; int n;
                            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                        }
                        // JSONObject.quote turns the name into a valid JavaScript string literal.
                        js("app.onFont(" + JSONObject.quote(name) + ", null)");
                    } catch (Exception e) {
                        js("app.onFont(null, " + JSONObject.quote(e.getMessage() == null ? "글꼴을 넣지 못했어요" : e.getMessage()) + ")");
                    }
                }).start();
            }
            return;
        }
        // A multi-select result arrives as ClipData, a single pick as getData(). Cancel or a
        // missing result leaves out null.
        if (req == REQ_FILE && fileCb != null) {
            Uri[] out = null;
            if (res == RESULT_OK && data != null) {
                if (data.getClipData() != null) {
                    ClipData cd = data.getClipData();
                    out = new Uri[cd.getItemCount()];
                    for (int i = 0; i < out.length; i++) out[i] = cd.getItemAt(i).getUri();
                } else if (data.getData() != null) out = new Uri[]{data.getData()};
            }
            // Passing null tells the WebView the pick was cancelled, so its file input is
            // released.
            fileCb.onReceiveValue(out);
            fileCb = null;
        }
    }

    /**
     * The page's optional onResume and onPause hooks are called on every foreground change.
     */
    @Override protected void onResume() { super.onResume(); js("window.app && app.onResume && app.onResume()"); }
    @Override protected void onPause() { super.onPause(); js("window.app && app.onPause && app.onPause()"); }

    /**
     * Back first closes a fullscreen view. Otherwise the page's app.back() decides, and the
     * activity finishes unless the page answers true.
     */
    @Override
    public void onBackPressed() {
        // Same teardown as onHideCustomView, including telling the WebView the view is hidden.
        if (fullView != null) {
            ((FrameLayout) getWindow().getDecorView()).removeView(fullView);
            fullView = null;
            if (fullCb != null) fullCb.onCustomViewHidden();
            fullCb = null;
            return;
        }
        web.evaluateJavascript("window.app ? app.back() : false", val -> {
            // evaluateJavascript gives the result JSON-encoded, so boolean true arrives as the
            // string "true". A missing app yields "false" and the activity finishes.
            if (!"true".equals(val)) finish();
        });
    }

    /**
     * Callable from any thread: the evaluation is posted to the UI thread and its result is
     * ignored.
     */
    void js(final String s) { runOnUiThread(() -> web.evaluateJavascript(s, null)); }

    void openExternal(String url) {
        // If no app can handle the URL, the error is dropped and nothing happens.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) {}
    }

    // ── 가상 주소 서빙: 노트 폴더, 글꼴, assets ──

    WebResourceResponse serve(Uri u) {
        // There are three routes: /vault/ reads from the note folder through full(), /fonts/ reads
        // imported fonts, and anything else is an asset. Any exception, such as no root, a path
        // outside the root or a missing asset, ends in an empty 404.
        if (!u.toString().startsWith(HOST)) return null;
        String path = u.getPath(); if (path == null) path = "/";
        try {
            if (path.startsWith("/vault/")) {
                // substring(7) strips "/vault/", and full() rejects paths that resolve outside the
                // root.
                File f = full(path.substring(7));
                if (f == null || !f.isFile())
                    return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null,
                            new ByteArrayInputStream(new byte[0]));
                return new WebResourceResponse(mime(f.getName()), null, new FileInputStream(f));
            }
            if (path.startsWith("/fonts/")) {
                // Only the last path segment is kept, so "/fonts/a/../x.ttf" looks for "x.ttf"
                // directly in the fonts folder.
                File f = new File(new File(getFilesDir(), "fonts"), new File(path.substring(7)).getName());
                if (!f.isFile()) return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null,
                        new ByteArrayInputStream(new byte[0]));
                String ln = f.getName().toLowerCase(Locale.ROOT);
                // The font MIME type comes from the extension, and any other name is served as
                // font/ttf.
                String fm = ln.endsWith(".otf") ? "font/otf" : ln.endsWith(".woff2") ? "font/woff2" : ln.endsWith(".woff") ? "font/woff" : "font/ttf";
                return new WebResourceResponse(fm, null, new FileInputStream(f));
            }
            String rel = path.substring(1);
            // A bare "/" serves index.html.
            if (rel.isEmpty()) rel = "index.html";
            InputStream in = getAssets().open(rel);
            WebResourceResponse r = new WebResourceResponse(mime(rel), "utf-8", in);
            HashMap<String, String> h = new HashMap<>();
            // Asset responses carry a no-cache header.
            h.put("Cache-Control", "no-cache");
            r.setResponseHeaders(h);
            return r;
        } catch (Exception e) {
            return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null,
                    new ByteArrayInputStream(new byte[0]));
        }
    }

    /**
     * The lookup is case-insensitive. Note files such as .md match nothing here and are served as
     * application/octet-stream.
     */
    static String mime(String n) {
        String l = n.toLowerCase(Locale.ROOT);
        if (l.endsWith(".html")) return "text/html";
        if (l.endsWith(".js")) return "application/javascript";
        if (l.endsWith(".css")) return "text/css";
        if (l.endsWith(".svg")) return "image/svg+xml";
        if (l.endsWith(".png")) return "image/png";
        if (l.endsWith(".jpg") || l.endsWith(".jpeg")) return "image/jpeg";
        if (l.endsWith(".gif")) return "image/gif";
        if (l.endsWith(".webp")) return "image/webp";
        if (l.endsWith(".bmp")) return "image/bmp";
        if (l.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    // ── 알맹이 경로 ──

    String rootPath() { return prefs.getString("root", null); }
    /**
     * Returns null both when no root was ever set and when the saved path is no longer a
     * directory.
     */
    File root() { String r = rootPath(); if (r == null) return null; File f = new File(r); return f.isDirectory() ? f : null; }

    // full('') = 알맹이 그 자체(루트). null을 돌려주지 않는다.
    File full(String rel) throws Exception {
        // Leading slashes are stripped, the path is made canonical, and it must equal the root or
        // start with the root plus a separator. With root /s/Notes, "a/../../x" resolves to /s/x
        // and throws. /s/Notes2 is also refused, because the check requires the separator after
        // the root.
        File r = root(); if (r == null) throw new Exception("노트 폴더가 정해지지 않았어요");
        if (rel == null) rel = "";
        while (rel.startsWith("/")) rel = rel.substring(1);
        File f = new File(r, rel).getCanonicalFile();
        String rc = r.getCanonicalPath();
        if (!f.getPath().equals(rc) && !f.getPath().startsWith(rc + File.separator))
            throw new Exception("노트 폴더 밖이에요");
        return f;
    }

    /**
     * Assumes f lies under the root. It returns the canonical text after the root and its
     * separator, so /s/Notes/a/b.md gives "a/b.md".
     */
    String relOf(File f) throws Exception {
        String rc = root().getCanonicalPath(), fc = f.getCanonicalPath();
        if (fc.equals(rc)) return "";
        return fc.substring(rc.length() + 1);
    }

    /**
     * Case-insensitive, so "A.MD" counts as a note.
     */
    static boolean isNote(String n) {
        String l = n.toLowerCase(Locale.ROOT);
        return l.endsWith(".md") || l.endsWith(".markdown") || l.endsWith(".txt");
    }
    static boolean hidden(String n) {
        // The tree, all() and collect() skip dotfiles, the attachment and trash folders, temp
        // files from writeBytes, and names ending in "~".
        return n.startsWith(".") || n.equals(ATTACH) || n.equals(TRASH) || n.endsWith(".calvano-tmp") || n.endsWith("~");
    }

    /**
     * Slashes become full-width look-alikes, so the name cannot add path segments, and control
     * characters are removed. A leading dot is refused because such a name would be hidden. For
     * example, " a/b " becomes "a／b". Names longer than 180 chars are cut.
     */
    static String cleanName(String n) throws Exception {
        if (n == null) n = "";
        n = n.trim().replace("/", "／").replace("\\", "＼").replaceAll("[\\x00-\\x1f]", "");
        if (n.isEmpty() || n.equals(".") || n.equals("..") || n.startsWith(".")) throw new Exception("쓸 수 없는 이름이에요");
        if (n.length() > 180) n = n.substring(0, 180);
        return n;
    }

    /**
     * Appends " (n)" before the extension, starting at 2: if "note.md" exists the result is "note
     * (2).md", then "note (3).md". Folders get the suffix after the whole name. A file whose only
     * dot is its first char keeps the whole name as the stem.
     */
    static File unique(File dst) {
        if (!dst.exists()) return dst;
        String name = dst.getName(), stem = name, ext = "";
        if (!dst.isDirectory()) {
            int i = name.lastIndexOf('.');
            if (i > 0) { stem = name.substring(0, i); ext = name.substring(i); }
        }
        for (int n = 2; ; n++) {
            File c = new File(dst.getParentFile(), stem + " (" + n + ")" + ext);
            if (!c.exists()) return c;
        }
    }

    /**
     * Second resolution in the default time zone. saveImage reads it again on each collision
     * retry, and save uses it for conflict copies.
     */
    static String stamp() {
        return new java.text.SimpleDateFormat("yyMMdd-HHmmss", Locale.ROOT).format(new java.util.Date());
    }

    // ── 읽기/쓰기 ──

    static byte[] readBytes(File f) throws Exception {
        // Reads the whole file into memory.
        try (FileInputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
            return o.toByteArray();
        }
    }

    // 한글 Windows가 쓴 메모를 MS949/CP949로 몰래 바꾸지 않는다. 읽은 방식을 기억해 같은 방식으로 돌려쓴다.
    String readText(File f) throws Exception {
        // Tries a leading BOM first, then strict UTF-8, then strict MS949, then lenient UTF-8. The
        // first one that succeeds is recorded in encs under the absolute path. Pure ASCII always
        // passes the UTF-8 step and is recorded as "utf-8".
        byte[] d = readBytes(f);
        String key = f.getPath();
        // The three BOM bytes are dropped from the text. They are remembered as "utf-8-sig" so
        // writeText puts them back.
        if (d.length >= 3 && (d[0] & 0xff) == 0xef && (d[1] & 0xff) == 0xbb && (d[2] & 0xff) == 0xbf) {
            encs.put(key, "utf-8-sig");
            return new String(d, 3, d.length - 3, StandardCharsets.UTF_8);
        }
        try {
            String t = StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(d)).toString();
            encs.put(key, "utf-8");
            return t;
        } catch (CharacterCodingException e) {
            try {
                String t = Charset.forName("MS949").newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(d)).toString();
                encs.put(key, "MS949");
                return t;
            } catch (Exception e2) {
                // Lenient decoding replaces bad bytes. Recording "utf-8" means the next save
                // writes those replacements as UTF-8.
                encs.put(key, "utf-8");
                return new String(d, StandardCharsets.UTF_8);
            }
        }
    }

    // 쓰기: 임시 파일에 쓰고 바꿔치기. 중간에 끊겨도 원본은 멀쩡하다.
    static void writeBytes(File dst, byte[] data) throws Exception {
        // The temp name starts with a dot and ends in ".calvano-tmp", so hidden() keeps it out of
        // listings. The data is synced to disk before the rename.
        File dir = dst.getParentFile();
        if (!dir.exists() && !dir.mkdirs()) throw new Exception("폴더를 만들 수 없어요");
        File tmp = new File(dir, "." + dst.getName() + ".calvano-tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data); out.getFD().sync();
        }
        // If the first rename fails, the target is deleted and the rename retried. If that also
        // fails, an exception is thrown; the temp file is removed only while the target is still
        // there, so the new text is never lost along with the old.
        if (!tmp.renameTo(dst)) {
            dst.delete();
            if (!tmp.renameTo(dst)) { if (dst.exists()) tmp.delete(); throw new Exception("저장하지 못했어요"); }
        }
    }

    void writeText(File dst, String text) throws Exception {
        // Uses the encoding readText recorded for this exact path; paths never read are written as
        // UTF-8.
        String enc = encs.containsKey(dst.getPath()) ? encs.get(dst.getPath()) : "utf-8";
        byte[] out;
        if ("MS949".equals(enc)) {
            Charset cs = Charset.forName("MS949");
            // MS949 is kept only when every character fits. Otherwise the text is saved as UTF-8
            // and encs is updated, so a note that gains a character outside MS949 switches to
            // UTF-8 for good.
            if (cs.newEncoder().canEncode(text)) out = text.getBytes(cs);
            else { out = text.getBytes(StandardCharsets.UTF_8); encs.put(dst.getPath(), "utf-8"); }
        } else {
            out = text.getBytes(StandardCharsets.UTF_8);
            // "utf-8-sig" re-adds the three BOM bytes in front of the encoded text.
            if ("utf-8-sig".equals(enc)) {
                byte[] w = new byte[out.length + 3];
                w[0] = (byte) 0xef; w[1] = (byte) 0xbb; w[2] = (byte) 0xbf;
                System.arraycopy(out, 0, w, 3, out.length); out = w;
            }
        }
        writeBytes(dst, out);
    }

    /**
     * Tries a plain rename first. Otherwise a folder is rebuilt by moving each child, and a file
     * is copied with writeBytes and then deleted. The folder's own delete succeeds only once it is
     * empty, so a child that could not be moved makes the call return false. mkdirs fails when dst
     * already exists; callers pass a name from unique().
     */
    static boolean moveFile(File src, File dst) throws Exception {
        if (src.renameTo(dst)) return true;
        if (src.isDirectory()) {  // 다른 파일시스템이면 복사 후 지운다
            if (!dst.mkdirs()) return false;
            File[] kids = src.listFiles();
            if (kids != null) for (File k : kids) moveFile(k, new File(dst, k.getName()));
            return src.delete();
        }
        writeBytes(dst, readBytes(src));
        return src.delete();
    }

    /**
     * Depth-first delete; failures on single entries are ignored.
     */
    static void rmrf(File f) {
        if (f.isDirectory()) { File[] kids = f.listFiles(); if (kids != null) for (File k : kids) rmrf(k); }
        f.delete();
    }

    /**
     * A missing or unparsable index yields an empty object, so restore falls back to the stored
     * name.
     */
    JSONObject trashIndex() {
        try {
            File p = new File(full(TRASH), TRASH_INDEX);
            return new JSONObject(new String(readBytes(p), StandardCharsets.UTF_8));
        } catch (Exception e) { return new JSONObject(); }
    }
    void saveTrashIndex(JSONObject o) throws Exception {
        // toString(1) indents by one space, and the write goes through writeBytes' temp-and-rename
        // path.
        writeBytes(new File(full(TRASH), TRASH_INDEX), o.toString(1).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * ok adds "ok":true to the given object. err uses the message, or the exception's toString
     * when there is none; if even that fails it returns a fixed error object.
     */
    static String ok(JSONObject o) { try { o.put("ok", true); } catch (Exception ignored) {} return o.toString(); }
    static String err(Exception e) {
        try { return new JSONObject().put("error", e.getMessage() == null ? e.toString() : e.getMessage()).toString(); }
        catch (Exception x) { return "{\"error\":\"문제\"}"; }
    }

    // ── 자바스크립트가 부르는 창구 ──

    class Bridge {

        // 권한: Android 11+는 '모든 파일 접근'(All files access)
        @JavascriptInterface
        public boolean hasPermission() {
            // From API 30 the check is all-files access; below it is the legacy write-storage
            // permission.
            if (Build.VERSION.SDK_INT >= 30) return Environment.isExternalStorageManager();
            return checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }

        @JavascriptInterface
        public void requestPermission() {
            // From API 30 the app-specific all-files settings screen is opened. If that screen
            // cannot start, the general all-files list is opened instead. Older versions get the
            // runtime permission dialog.
            runOnUiThread(() -> {
                try {
                    if (Build.VERSION.SDK_INT >= 30) {
                        Intent i = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivity(i);
                    } else {
                        requestPermissions(new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                android.Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
                    }
                } catch (Exception e) {
                    startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                }
            });
        }

        @JavascriptInterface
        public String getRoot() { return MainActivity.this.rootPath() == null ? "" : MainActivity.this.rootPath(); }

        @JavascriptInterface
        public String storageHome() { return Environment.getExternalStorageDirectory().getPath(); }

        @JavascriptInterface
        public String setRoot(String path) {
            try {
                File f = new File(path).getCanonicalFile();
                if (!f.isDirectory()) throw new Exception("폴더가 없어요");
                if (f.getPath().equals(Environment.getExternalStorageDirectory().getCanonicalPath()))
                    throw new Exception("저장소 맨 위 말고, 노트만 담긴 폴더를 골라 주세요");
                MainActivity.this.prefs.edit().putString("root", f.getPath()).apply();
                MainActivity.this.cache.clear();
                return ok(new JSONObject().put("root", f.getPath()));
            } catch (Exception e) { return err(e); }
        }

        // 폴더 고르기 화면용: 한 단계씩 폴더를 따라가며 고른다
        @JavascriptInterface
        public String listDirs(String abs) {
            // Works on absolute paths and is not limited to the root. Children are sorted
            // case-insensitively, dot folders are skipped, and "notes" counts only note files
            // directly inside each child. "parent" is empty at the filesystem top.
            try {
                File d = new File(abs);
                if (!d.isDirectory()) throw new Exception("폴더가 없어요");
                JSONArray dirs = new JSONArray();
                File[] kids = d.listFiles();
                if (kids != null) {
                    java.util.Arrays.sort(kids, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
                    for (File k : kids) {
                        if (!k.isDirectory() || k.getName().startsWith(".")) continue;
                        int notes = 0; File[] sub = k.listFiles();
                        if (sub != null) for (File s : sub) if (s.isFile() && isNote(s.getName())) notes++;
                        dirs.put(new JSONObject().put("n", k.getName()).put("p", k.getPath()).put("notes", notes));
                    }
                }
                return ok(new JSONObject().put("dirs", dirs).put("p", d.getPath())
                        .put("parent", d.getParent() == null ? "" : d.getParent()));
            } catch (Exception e) { return err(e); }
        }

        @JavascriptInterface
        public String mkdirAbs(String parentAbs, String name) {
            try {
                name = cleanName(name);
                File f = new File(parentAbs, name);
                if (!f.mkdirs()) throw new Exception("폴더를 만들 수 없어요");
                return ok(new JSONObject().put("p", f.getPath()));
            } catch (Exception e) { return err(e); }
        }

        // 파일 나무: 전체를 돌려 준다
        @JavascriptInterface
        public String tree() {
            // Builds the nested tree and a signature. Each visible folder adds its path, each note
            // adds "path|mtime|size", and the count of non-dot trash entries is added too. The
            // list is sorted so listing order does not matter, hashed with SHA-1, and the first 8
            // bytes become 16 hex chars. Any visible rename, edit, add or delete, or a change in
            // trash count, gives a new sig.
            try {
                File r = MainActivity.this.root();
                if (r == null) throw new Exception("노트 폴더가 정해지지 않았어요");
                File ph = new File(r, PHONE_DIR);
                // The phone folder is created here on each call while it is missing and "solo" is
                // off.
                if (!ph.exists() && !MainActivity.this.prefs.getBoolean("solo", false)) ph.mkdirs();
                java.util.List<String> sig = new java.util.ArrayList<>();
                JSONArray nodes = walk(r, "", sig);
                File tr = new File(r, TRASH); int trn = 0;
                File[] tk = tr.listFiles();
                if (tk != null) for (File x : tk) if (!x.getName().startsWith(".")) trn++;
                sig.add("trash:" + trn);
                java.util.Collections.sort(sig);
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                byte[] h = md.digest(String.join("\n", sig).getBytes(StandardCharsets.UTF_8));
                StringBuilder hx = new StringBuilder();
                for (int i = 0; i < 8; i++) hx.append(String.format("%02x", h[i]));
                return ok(new JSONObject().put("tree", nodes).put("trash", trn)
                        .put("sig", hx.toString()).put("colors", folderColors()));
            } catch (Exception e) { return err(e); }
        }

        /**
         * Keeps listFiles order without sorting. A folder node has t "d" and its children in "c";
         * a note node has t "f" and its size in "s". Files that are not notes are left out, but
         * empty folders still appear. Signature entries are added to sig as a side effect.
         */
        JSONArray walk(File dir, String rel, java.util.List<String> sig) throws Exception {
            JSONArray arr = new JSONArray();
            File[] kids = dir.listFiles();
            if (kids == null) return arr;
            for (File k : kids) {
                String name = k.getName();
                if (hidden(name)) continue;
                String p = rel.isEmpty() ? name : rel + "/" + name;
                if (k.isDirectory()) {
                    JSONObject n = new JSONObject().put("t", "d").put("n", name).put("p", p)
                            .put("m", k.lastModified()).put("c", walk(k, p, sig));
                    arr.put(n);
                    sig.add(p);
                } else if (isNote(name)) {
                    arr.put(new JSONObject().put("t", "f").put("n", name).put("p", p)
                            .put("m", k.lastModified()).put("s", k.length()));
                    sig.add(p + "|" + k.lastModified() + "|" + k.length());
                }
            }
            return arr;
        }

        // 폴더 빛: md-note.css 스니펫의 폴더 색 규칙을 읽어 맵으로 돌려 준다
        JSONObject folderColors() {
            // The pattern matches rules of the form .nav-folder-title[data-path="X"] { color:
            // #rrggbb with color as the first declaration and six hex digits only, and it
            // unescapes \" and \\ in the path. For example, data-path="Work" with color #aa3300
            // gives "Work" → "#aa3300". A missing file or any error returns what was collected so
            // far.
            JSONObject o = new JSONObject();
            try {
                File css = new File(root(), ".obsidian/snippets/md-note.css");
                if (!css.isFile()) return o;
                String t = new String(readBytes(css), StandardCharsets.UTF_8);
                java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                        "\\.nav-folder-title\\[data-path=\"((?:[^\"\\\\]|\\\\.)*)\"\\]\\s*"
                        + "\\{\\s*color:\\s*(#[0-9a-fA-F]{6})").matcher(t);
                while (m.find()) o.put(m.group(1).replace("\\\"", "\"").replace("\\\\", "\\"), m.group(2));
            } catch (Exception ignored) {}
            return o;
        }

        // 설정도 노트 폴더 안의 파일에 둔다
        @JavascriptInterface
        public String getShared() {
            // Returns the file's raw text unparsed, with its "lastModified:length" fingerprint. A
            // missing file gives "{}" and an empty mtime.
            try {
                File r = MainActivity.this.root();
                if (r == null) throw new Exception("노트 폴더가 정해지지 않았어요");
                File f = new File(r, SHARED);
                if (!f.isFile()) return ok(new JSONObject().put("content", "{}").put("mtime", ""));
                return ok(new JSONObject()
                        .put("content", new String(readBytes(f), StandardCharsets.UTF_8))
                        .put("mtime", f.lastModified() + ":" + f.length()));
            } catch (Exception e) { return err(e); }
        }

        @JavascriptInterface
        public String setShared(String json) {
            try {
                new JSONObject(json);  // 모양만 확인
                File r = MainActivity.this.root();
                if (r == null) throw new Exception("노트 폴더가 정해지지 않았어요");
                File dst = new File(r, SHARED);
                // The temp name ends in ".calvano-tmp", and SHARED starts with a dot, so hidden()
                // hides the temp file.
                File tmp = new File(r, SHARED + ".calvano-tmp");
                try (FileOutputStream out = new FileOutputStream(tmp)) {
                    out.write(json.getBytes(StandardCharsets.UTF_8)); out.getFD().sync();
                }
                if (!tmp.renameTo(dst)) { dst.delete();
                    if (!tmp.renameTo(dst)) throw new Exception("설정 파일을 저장하지 못했어요");
                }
                return ok(new JSONObject().put("mtime", dst.lastModified() + ":" + dst.length()));
            } catch (Exception e) { return err(e); }
        }

        @JavascriptInterface
        public String read(String rel) {
            try {
                File f = MainActivity.this.full(rel);
                if (!f.isFile()) throw new Exception("파일이 없어요");
                return ok(new JSONObject().put("p", MainActivity.this.relOf(f))
                        .put("content", MainActivity.this.readText(f))
                        .put("mtime", f.lastModified() + ":" + f.length()));
            } catch (Exception e) { return err(e); }
        }

        // 모든 노트의 내용을 돌려 준다(바뀌지 않은 파일은 캐시에서)
        @JavascriptInterface
        public String all() {
            // Collects every visible note and reuses cached text when the fingerprint still
            // matches. Files over 3,000,000 bytes are cached and returned with empty text. The
            // result maps each relative path to {m, t} without an ok key.
            try {
                JSONObject out = new JSONObject();
                java.util.List<File> files = new java.util.ArrayList<>();
                collect(MainActivity.this.root(), files);
                Map<String, String[]> nc = new HashMap<>();
                for (File f : files) {
                    String rel = MainActivity.this.relOf(f);
                    String mt = f.lastModified() + ":" + f.length();
                    String[] ce = MainActivity.this.cache.get(rel);
                    if (ce == null || !ce[0].equals(mt))
                        ce = new String[]{ mt, f.length() > 3_000_000 ? "" : MainActivity.this.readText(f) };
                    nc.put(rel, ce);
                    out.put(rel, new JSONObject().put("m", mt).put("t", ce[1]));
                }
                MainActivity.this.cache.clear();  // 지워진 파일 건은 밖으로 새지 않게
                MainActivity.this.cache.putAll(nc);
                return out.toString();
            } catch (Exception e) { return err(e); }
        }

        /**
         * Depth-first, skipping hidden names and files that are not notes; no sorting.
         */
        void collect(File dir, java.util.List<File> acc) {
            File[] kids = dir.listFiles();
            if (kids == null) return;
            for (File k : kids) {
                if (hidden(k.getName())) continue;
                if (k.isDirectory()) collect(k, acc);
                else if (isNote(k.getName())) acc.add(k);
            }
        }

        @JavascriptInterface
        public String save(String rel, String content, String baseMtime) {
            try {
                File f = MainActivity.this.full(rel);
                if (!isNote(f.getName())) throw new Exception("노트 파일이 아니에요");
                if (f.exists() && baseMtime != null && !baseMtime.isEmpty()) {
                    String mt = f.lastModified() + ":" + f.length();
                    if (!mt.equals(baseMtime)) {
                        String nm = f.getName();
                        int i = nm.lastIndexOf('.');
                        String stem = nm.substring(0, i), ext = nm.substring(i);
                        File copy = unique(new File(f.getParentFile(), stem + " (충돌 " + stamp() + ")" + ext));
                        MainActivity.this.writeText(copy, content);
                        return ok(new JSONObject().put("conflict", true).put("copy", MainActivity.this.relOf(copy)));
                    }
                }
                MainActivity.this.writeText(f, content);
                // The new fingerprint is read after writing, ready for the next save's baseMtime.
                return ok(new JSONObject().put("mtime", f.lastModified() + ":" + f.length()));
            } catch (Exception e) { return err(e); }
        }

        @JavascriptInterface
        public String create(String parentRel, String name, String kind, String content) {
            try {
                File parent = MainActivity.this.full(parentRel);
                if (!parent.isDirectory()) parent = parent.getParentFile();
                File dst;
                if ("dir".equals(kind)) {
                    dst = unique(new File(parent, cleanName(name.isEmpty() ? "새 폴더" : name)));
                    if (!dst.mkdirs()) throw new Exception("폴더를 만들 수 없어요");
                    return ok(new JSONObject().put("p", MainActivity.this.relOf(dst)));
                }
                name = cleanName(name.isEmpty() ? "새 노트" : name);
                if (!isNote(name)) name += ".md";
                dst = unique(new File(parent, name));
                MainActivity.this.writeText(dst, content == null ? "" : content);
                return ok(new JSONObject().put("p", MainActivity.this.relOf(dst)));
            } catch (Exception e) { return err(e); }
        }

        @JavascriptInterface
        public String rename(String rel, String newName) {
            try {
                File f = MainActivity.this.full(rel);
                if (f.equals(MainActivity.this.root().getCanonicalFile()))
                    throw new Exception("노트 폴더 이름은 여기서 못 바꿔요");
                newName = cleanName(newName);
                if (f.isFile() && !isNote(newName)) {
                    String nm = f.getName();
                    newName += nm.substring(nm.lastIndexOf('.'));
                }
                File dst = new File(f.getParentFile(), newName);
                if (dst.getPath().equals(f.getPath())) return ok(new JSONObject().put("p", rel));
                if (dst.exists() && !dst.getPath().equalsIgnoreCase(f.getPath()))
                    throw new Exception("같은 이름이 이미 있어요");
                if (!f.renameTo(dst)) throw new Exception("이름을 바꾸지 못했어요");
                return ok(new JSONObject().put("p", MainActivity.this.relOf(dst)));
            } catch (Exception e) { return err(e); }
        }

        @JavascriptInterface
        public String move(String src, String dstDirRel) {
            try {
                File s = MainActivity.this.full(src);
                File dstDir = MainActivity.this.full(dstDirRel);
                if (!dstDir.isDirectory()) throw new Exception("폴더로만 옮길 수 있어요");
                if (s.equals(dstDir) || dstDir.getPath().startsWith(s.getPath() + File.separator))
                    throw new Exception("자기 안으로는 옮길 수 없어요");
                if (s.getParentFile().equals(dstDir)) return ok(new JSONObject().put("p", src));
                File d = unique(new File(dstDir, s.getName()));
                if (!moveFile(s, d)) throw new Exception("옮기지 못했어요");
                return ok(new JSONObject().put("p", MainActivity.this.relOf(d)));
            } catch (Exception e) { return err(e); }
        }

        @JavascriptInterface
        public String trash(String rel) {
            try {
                File f = MainActivity.this.full(rel);
                if (f.equals(MainActivity.this.root().getCanonicalFile()))
                    throw new Exception("노트 폴더 자체는 지울 수 없어요");
                File tdir = MainActivity.this.full(TRASH);
                tdir.mkdirs();
                File d = unique(new File(tdir, f.getName()));
                if (!moveFile(f, d)) throw new Exception("휴지통으로 옮기지 못했어요");
                JSONObject idx = trashIndex();
                idx.put(d.getName(), new JSONObject().put("orig", rel)
                        .put("time", System.currentTimeMillis() / 1000.0));
                saveTrashIndex(idx);
                return ok(new JSONObject());
            } catch (Exception e) { return err(e); }
        }

        @JavascriptInterface
        public String trashList() {
            try {
                JSONArray items = new JSONArray();
                File[] kids = MainActivity.this.full(TRASH).listFiles();
                JSONObject idx = trashIndex();
                if (kids != null) for (File k : kids) {
                    if (k.getName().startsWith(".")) continue;
                    JSONObject meta = idx.optJSONObject(k.getName());
                    items.put(new JSONObject().put("name", k.getName())
                            .put("orig", meta != null ? meta.optString("orig", k.getName()) : k.getName())
                            .put("time", meta != null ? meta.optDouble("time", k.lastModified() / 1000.0) : k.lastModified() / 1000.0)
                            .put("dir", k.isDirectory()));
                }
                return ok(new JSONObject().put("items", items));
            } catch (Exception e) { return err(e); }
        }

        @JavascriptInterface
        public String restore(String name) {
            try {
                File src = new File(MainActivity.this.full(TRASH), MainActivity.cleanName(name));
                if (!src.exists()) throw new Exception("휴지통에 없어요");
                JSONObject idx = trashIndex();
                JSONObject meta = idx.optJSONObject(name);
                String origRel = meta != null ? meta.optString("orig", name) : name;
                File dst; try { dst = MainActivity.this.full(origRel); } catch (Exception e) { dst = new File(root(), name); }
                dst.getParentFile().mkdirs();
                dst = unique(dst);
                if (!moveFile(src, dst)) throw new Exception("되살리지 못했어요");
                idx.remove(name); saveTrashIndex(idx);
                return ok(new JSONObject().put("p", MainActivity.this.relOf(dst)));
            } catch (Exception e) { return err(e); }
        }

        @JavascriptInterface
        public String purge(String name) {
            try {
                JSONObject idx = trashIndex();
                File tdir = MainActivity.this.full(TRASH);
                java.util.List<String> names = new java.util.ArrayList<>();
                if (name != null && !name.isEmpty()) names.add(MainActivity.cleanName(name));
                else {
                    File[] kids = tdir.listFiles();
                    if (kids != null) for (File k : kids) if (!k.getName().startsWith(".")) names.add(k.getName());
                }
                for (String n : names) { rmrf(new File(tdir, n)); idx.remove(n); }
                saveTrashIndex(idx);
                return ok(new JSONObject());
            } catch (Exception e) { return err(e); }
        }

        // 붙여넣은 그림: 첨부 폴더에 타임스탬프 이름으로 쌓고, 이 노트에서 닿는 상대 링크를 돌려 준다
        @JavascriptInterface
        public String saveImage(String noteRel, String hint, String base64) {
            // Image type is chosen from the hint's extension, or from the first byte when that
            // extension is unknown. The stem is cleaned and prefixed with a stamp, and the link is
            // made relative to the note's folder. For example, hint "Screen Shot (1).PNG" gives
            // ext ".png" and stem "Screen-Shot-1", stored as "<stamp>-Screen-Shot-1.png" in the
            // attachment folder. Linked from note "a/b.md", it becomes
            // "../_첨부/<stamp>-Screen-Shot-1.png".
            try {
                byte[] data = android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
                // The extension is lowercased, and ".jpeg" is folded to ".jpg".
                String ext = hint.lastIndexOf('.') >= 0 ? hint.substring(hint.lastIndexOf('.')).toLowerCase(Locale.ROOT) : "";
                if (ext.equals(".jpeg")) ext = ".jpg";
                if (!java.util.Arrays.asList(".png", ".jpg", ".gif", ".webp", ".bmp", ".svg").contains(ext)) {
                    // First byte 0x89 gives .png, 0xff gives .jpg, 'G' gives .gif and 'R' gives
                    // .webp. Anything else is refused.
                    if (data.length > 3 && (data[0] & 0xff) == 0x89) ext = ".png";
                    else if (data.length > 3 && (data[0] & 0xff) == 0xff) ext = ".jpg";
                    else if (data.length > 3 && data[0] == 'G') ext = ".gif";
                    else if (data.length > 3 && data[0] == 'R') ext = ".webp";
                    else throw new Exception("그림 파일만 넣을 수 있어요");
                }
                String stem = hint.lastIndexOf('.') > 0
                        ? hint.substring(0, hint.lastIndexOf('.')) : hint;
                // Runs of whitespace, brackets and URL-special characters become one "-", and
                // leading or trailing dashes and dots are trimmed.
                stem = stem.replaceAll("[\\s()\\[\\]<>#%?&'\"`]+", "-").replaceAll("^[-.]+|[-.]+$", "");
                if (stem.length() > 60) stem = stem.substring(0, 60);
                String lowerStem = stem.toLowerCase(Locale.ROOT);
                // Empty, numeric-only or generic names (image…, img, blob) are replaced by a fixed
                // default stem.
                if (stem.isEmpty() || lowerStem.equals("image") || lowerStem.equals("img") || lowerStem.equals("blob")
                        || lowerStem.startsWith("image") || stem.matches("\\d+")) stem = "그림";
                File attach = MainActivity.this.full(ATTACH); attach.mkdirs();
                File dst = new File(attach, stamp() + "-" + stem + ext);
                // On a name clash "-2", "-3" and so on are appended, with the stamp taken again
                // each try.
                for (int i = 2; dst.exists(); i++) dst = new File(attach, stamp() + "-" + stem + "-" + i + ext);
                writeBytes(dst, data);
                // A note path gives its folder, and no note gives the root. The relative path is
                // then built with forward slashes.
                File noteDir = (noteRel != null && !noteRel.isEmpty())
                        ? MainActivity.this.full(noteRel).getParentFile() : MainActivity.this.root();
                String link = noteDir.getCanonicalFile().toPath()
                        .relativize(dst.getCanonicalFile().toPath()).toString().replace(File.separatorChar, '/');
                return ok(new JSONObject().put("link", link).put("p", MainActivity.this.relOf(dst)));
            } catch (Exception e) { return err(e); }
        }

        // 첨부 폴더 안 파일 이름
        @JavascriptInterface
        public String attachments() {
            // Lists plain file names in the attachment folder, unsorted, without subfolders.
            try {
                JSONArray arr = new JSONArray();
                File[] kids = MainActivity.this.full(ATTACH).listFiles();
                if (kids != null) for (File k : kids) if (k.isFile()) arr.put(k.getName());
                return ok(new JSONObject().put("items", arr));
            } catch (Exception e) { return err(e); }
        }

        @JavascriptInterface
        public void copy(String text) {
            runOnUiThread(() -> {
                ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("글결", text);
                // 안드13+: 민감하지 않은 내용으로 표시한다
                if (Build.VERSION.SDK_INT >= 33) {
                    android.os.PersistableBundle pb = new android.os.PersistableBundle();
                    pb.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, false);
                    clip.getDescription().setExtras(pb);
                }
                cb.setPrimaryClip(clip);
            });
        }

        // 시스템 붙여넣기: UI 스레드에서 클립보드를 읽어 돌려 준다(최대 1.5초 기다림)
        @JavascriptInterface
        public String paste() {
            // The bridge thread waits on lock, unless done is already set, while the UI thread
            // reads the first clip item, converts it to text, sets done and notifies. A
            // one-element array lets the lambda hand back the text. The result is "" for an empty
            // clipboard, a read error, or a read not finished within the wait.
            final String[] out = {""};
            final boolean[] done = {false};
            final Object lock = new Object();
            runOnUiThread(() -> {
                try {
                    ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = cb.getPrimaryClip();
                    if (clip != null && clip.getItemCount() > 0) {
                        CharSequence cs = clip.getItemAt(0).coerceToText(MainActivity.this);
                        out[0] = cs == null ? "" : cs.toString();
                    }
                } catch (Exception ignored) {}
                synchronized (lock) { done[0] = true; lock.notify(); }
            });
            synchronized (lock) {
                try { if (!done[0]) lock.wait(1500); } catch (InterruptedException ignored) {}
            }
            return out[0];
        }

        // 짧은 떨림
        @JavascriptInterface
        public void haptic() {
            // KEYBOARD_TAP feedback through the WebView, posted to the UI thread.
            runOnUiThread(() -> web.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP));
        }

        /**
         * Same external open as main-frame navigations off HOST, posted to the UI thread.
         */
        @JavascriptInterface
        public void openUrl(String url) { runOnUiThread(() -> openExternal(url)); }

        // 재생 페이지를 크롬 커스텀 탭으로 연다. 크롬이 없으면 다른 브라우저로.
        @JavascriptInterface
        public void openTab(String url) {
            // Only URLs with the fixed player page prefix are opened. A null SESSION binder in the
            // extras asks the browser for a custom tab without a session. The first attempt
            // targets one browser package, then any handler, and both failures are ignored.
            if (url == null || !url.startsWith("https://player.example/play.html#")) return;
            runOnUiThread(() -> {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                Bundle b = new Bundle();
                // 세션 없이 커스텀 탭으로 열리게 한다
                b.putBinder("android.support.customtabs.extra.SESSION", null);
                i.putExtras(b);
                i.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", Color.parseColor("#fdfcf9"));
                i.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 2); // SHARE_STATE_OFF
                try { i.setPackage("com.android.chrome"); startActivity(i); }
                catch (Exception e) { i.setPackage(null); try { startActivity(i); } catch (Exception e2) {} }
            });
        }

        // 새 버전이 있는지 — 서버의 version.json을 읽어 자바스크립트로 돌려 준다.
        // 오프라인·서버 장애면 조용히 무시("null").
        @JavascriptInterface
        public void checkUpdate() {
            // Fetches the version JSON with 6-second timeouts and caches off. Reading stops once
            // 16384 bytes are buffered, so at most 16384 plus one 4096-byte chunk is kept. The
            // body is parsed and re-serialised so only valid JSON is placed into the callback; any
            // failure leaves the JavaScript literal null.
            new Thread(() -> {
                String result = "null";
                try {
                    java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                            new java.net.URL("https://player.example/version.json").openConnection();
                    c.setConnectTimeout(6000); c.setReadTimeout(6000); c.setUseCaches(false);
                    if (c.getResponseCode() == 200) {
                        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
                        try (java.io.InputStream in = c.getInputStream()) {
                            byte[] tmp = new byte[4096]; int n;
                            while ((n = in.read(tmp)) > 0) { if (buf.size() >= 16384) break; buf.write(tmp, 0, n); }
                        }
                        result = new JSONObject(buf.toString("UTF-8")).toString();
                    }
                } catch (Exception ignored) {}
                MainActivity.this.js("window.onUpdInfo && onUpdInfo(" + result + ")");
            }).start();
        }

        // 유튜브 영상의 제목과 올린 이를 oEmbed로 묻는다.
        // 실패하면 "null", HTTP 오류면 {"err":코드}.
        @JavascriptInterface
        public void ytInfo(String id) {
            // Only 11-character ids from the letter, digit, "_" and "-" set are looked up; others
            // are ignored with no callback. The watch URL is sent pre-encoded as the url
            // parameter. A 200 reply becomes {t: title, a: author_name}, at most 64 KB plus one
            // chunk of body is read, and the id is passed back quoted next to the result.
            if (id == null || !id.matches("[A-Za-z0-9_-]{11}")) return;
            new Thread(() -> {
                String result = "null";
                try {
                    // watch 주소로 묻는다
                    java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                            new java.net.URL("https://www.youtube.com/oembed?format=json&url="
                                + "https%3A%2F%2Fwww.youtube.com%2Fwatch%3Fv%3D" + id).openConnection();
                    c.setConnectTimeout(6000); c.setReadTimeout(6000);
                    if (c.getResponseCode() == 200) {
                        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
                        try (java.io.InputStream in = c.getInputStream()) {
                            byte[] tmp = new byte[8192]; int n;
                            while ((n = in.read(tmp)) > 0) { if (buf.size() >= 65536) break; buf.write(tmp, 0, n); }
                        }
                        JSONObject j = new JSONObject(buf.toString("UTF-8"));
                        result = new JSONObject()
                            .put("t", j.optString("title")).put("a", j.optString("author_name")).toString();
                    } else result = "{\"err\":" + c.getResponseCode() + "}";
                } catch (Exception ignored) {}
                MainActivity.this.js("window.ytInfo && ytInfo(" + JSONObject.quote(id) + "," + result + ")");
            }).start();
        }

        // 링크 미리보기: 페이지 줄기만 읽어(<head>까지) 돌려준다 — 카드에 쓸 제목·설명·그림.
        @JavascriptInterface
        public void linkInfo(String url) {
            // Accepts only http or https URLs without whitespace. Redirects are followed by hand
            // for up to 5 hops, and each host is resolved and checked before connecting. A
            // redirect to another scheme, a non-200 reply or a content type without "html" ends
            // with empty html. After 5 redirects html stays "" and the final URL stays the
            // original.
            if (url == null || !url.matches("(?i)https?://\\S+")) return;
            new Thread(() -> {
                String html = "", finalUrl = url;
                try {
                    java.net.URL cur = new java.net.URL(url);
                    for (int hop = 0; hop < 5; hop++) {
                        // 따라가는 매 칸마다 목적지가 사설/루프백 주소면 거절한다
                        for (java.net.InetAddress ia : java.net.InetAddress.getAllByName(cur.getHost()))
                            if (ia.isLoopbackAddress() || ia.isSiteLocalAddress() || ia.isLinkLocalAddress()
                                || ia.isAnyLocalAddress() || ia.isMulticastAddress()) throw new Exception("local");
                        java.net.HttpURLConnection c = (java.net.HttpURLConnection) cur.openConnection();
                        c.setInstanceFollowRedirects(false);
                        c.setConnectTimeout(7000); c.setReadTimeout(7000);
                        c.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; Geulgyeol/1.0 link preview)");
                        c.setRequestProperty("Accept", "text/html,application/xhtml+xml");
                        c.setRequestProperty("Accept-Language", "ko,en;q=0.8");
                        int code = c.getResponseCode();
                        // Relative Location values are resolved against the current URL before the
                        // next hop.
                        if (code >= 300 && code < 400 && c.getHeaderField("Location") != null) {
                            cur = new java.net.URL(cur, c.getHeaderField("Location"));
                            if (!cur.getProtocol().matches("https?")) throw new Exception("proto");
                            c.disconnect(); continue;
                        }
                        if (code != 200) break;
                        String ct = c.getContentType() == null ? "text/html" : c.getContentType();
                        if (!ct.toLowerCase().contains("html")) break;  // 이미지 직링 등은 카드 불필요
                        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
                        try (java.io.InputStream in = c.getInputStream()) {
                            byte[] tmp = new byte[8192]; int n;
                            // Body reading stops once about 600,000 bytes are buffered.
                            while ((n = in.read(tmp)) > 0) { if (buf.size() >= 600000) break; buf.write(tmp, 0, n); }
                        }
                        byte[] raw = buf.toByteArray();
                        // 인코딩: 헤더 charset → meta charset → UTF-8
                        String cs = null;
                        java.util.regex.Matcher cm = java.util.regex.Pattern
                            .compile("(?i)charset=[\"']?([\\w-]+)").matcher(ct);
                        if (cm.find()) cs = cm.group(1);
                        if (cs == null) {
                            // ISO-8859-1 maps each byte to one char, so a meta charset tag in the
                            // first 4000 bytes is found whatever the page encoding is.
                            String head = new String(raw, 0, Math.min(raw.length, 4000), "ISO-8859-1");
                            cm = java.util.regex.Pattern.compile("(?i)<meta[^>]+charset=[\"']?([\\w-]+)").matcher(head);
                            if (cm.find()) cs = cm.group(1);
                        }
                        // An unknown charset name throws, and UTF-8 is used instead.
                        try { html = new String(raw, cs == null ? "UTF-8" : cs); }
                        catch (Exception e) { html = new String(raw, "UTF-8"); }
                        // </head> 뒤(본문)는 잘라 낸다
                        int i = html.toLowerCase().indexOf("</head>");
                        // Text from </head> on is dropped. Without that tag the text is capped at
                        // 200,000 chars.
                        if (i > 0) html = html.substring(0, i);
                        else if (html.length() > 200000) html = html.substring(0, 200000);
                        finalUrl = cur.toString();
                        break;
                    }
                } catch (Exception ignored) {}
                // The callback gets the requested URL, the final URL after redirects and the head
                // HTML, each as a quoted string.
                MainActivity.this.js("window.onLinkInfo && onLinkInfo("
                    + JSONObject.quote(url) + "," + JSONObject.quote(finalUrl) + "," + JSONObject.quote(html) + ")");
            }).start();
        }

        // 다른 앱으로 보내기
        @JavascriptInterface
        public void share(String subject, String text) {
            // Sends plain text with a subject through the system chooser, posted to the UI thread.
            runOnUiThread(() -> {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_SUBJECT, subject);
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(i, "보내기"));
            });
        }

        // 공유로 받은 글을 한 번만 건네준다. 없으면 "__NONE__".
        @JavascriptInterface
        public String takeShared() {
            // The "__NONE__" sentinel keeps "nothing pending" apart from "", which handleIntent
            // stores for a new-note request.
            synchronized (MainActivity.this) {
                String s = MainActivity.this.pendingShare;
                MainActivity.this.pendingShare = null;
                return s == null ? "__NONE__" : s;
            }
        }

        @JavascriptInterface
        public String getPrefs() { return MainActivity.this.prefs.getString("ui", "{}"); }

        @JavascriptInterface
        public void setPrefs(String json) { MainActivity.this.prefs.edit().putString("ui", json).apply(); }

        // ── 화면 빛 ──
        @JavascriptInterface
        public void setBars(String bg, boolean dark) {
            // An unparsable colour string is swallowed, leaving the bars unchanged. dark=true
            // applies the same flag value as onCreate.
            runOnUiThread(() -> {
                try {
                    int c = Color.parseColor(bg);
                    MainActivity.this.getWindow().setStatusBarColor(c);
                    MainActivity.this.getWindow().setNavigationBarColor(c);
                    MainActivity.this.web.setBackgroundColor(c);
                    MainActivity.this.getWindow().getDecorView().setSystemUiVisibility(dark
                            ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0);
                } catch (Exception ignored) {}
            });
        }

        @JavascriptInterface
        public void pickFont() {
            runOnUiThread(() -> {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                    "font/ttf", "font/otf", "font/woff", "font/woff2",
                    "application/x-font-ttf", "application/x-font-otf",
                    "application/vnd.ms-opentype", "application/octet-stream", "*/*"});
                try { startActivityForResult(i, REQ_FONT); } catch (Exception e) {}
            });
        }

        @JavascriptInterface
        public String fonts() {
            JSONArray out = new JSONArray();
            File[] files = new File(getFilesDir(), "fonts").listFiles();
            if (files != null) {
                java.util.Arrays.sort(files);
                for (File f : files) out.put(f.getName());
            }
            return out.toString();
        }

        @JavascriptInterface
        public void deleteFont(String name) {
            // getName keeps only the last segment, so only a file directly in the fonts folder can
            // be deleted. The delete result is ignored.
            File d = new File(getFilesDir(), "fonts"); new File(d, new File(name).getName()).delete();
        }

        // 켜면 노트 폴더 안에 '0.폰메모' 폴더를 만들지 않는다
        @JavascriptInterface
        public void setSolo(boolean on) {
            // commit writes synchronously. The flag only stops tree() from creating the phone
            // folder; an existing one is left.
            MainActivity.this.prefs.edit().putBoolean("solo", on).commit();
        }
        // 이 노트 폴더에 0.폰메모가 이미 있나
        @JavascriptInterface
        public boolean phoneDirExists() {
            File r = MainActivity.this.root();
            return r != null && new File(r, PHONE_DIR).isDirectory();
        }

        // 백업: 노트 폴더를 zip 한 덩어리로 '다운로드'에 모은다. 맨 위 휴지통은 뺀다.
        // 끝나면 onBackup(결과) 콜백으로 알린다.
        @JavascriptInterface
        public void backup() {
            // The zip name has minute resolution, so a second backup in the same minute overwrites
            // the first. The result JSON is passed to onBackup as a quoted string, not an object.
            // A null error message becomes the text "null".
            new Thread(() -> {
                String res;
                try {
                    File r = MainActivity.this.root();
                    if (r == null) throw new Exception("노트 폴더가 정해지지 않았어요");
                    File dlDir = android.os.Environment.getExternalStoragePublicDirectory(
                            android.os.Environment.DIRECTORY_DOWNLOADS);
                    dlDir.mkdirs();
                    String name = "글결_백업_" + new java.text.SimpleDateFormat(
                            "yyMMdd-HHmm", Locale.ROOT).format(new java.util.Date()) + ".zip";
                    File out = new File(dlDir, name);
                    int[] n = {0};
                    try (java.util.zip.ZipOutputStream zo =
                            new java.util.zip.ZipOutputStream(new FileOutputStream(out))) {
                        zipDir(zo, r, "", n);
                    }
                    res = new JSONObject().put("ok", true).put("path", "Download/" + out.getName()).put("n", n[0]).toString();
                } catch (Exception e) {
                    try { res = new JSONObject().put("error", String.valueOf(e.getMessage())).toString(); }
                    catch (Exception x) { res = "{}"; }
                }
                MainActivity.this.js("window.onBackup && onBackup(" + JSONObject.quote(res) + ")");
            }).start();
        }
        // 폴더째 재귀로 zip에 담는다. 맨 위 휴지통 제외. n[0]=넣은 노트 개수.
        void zipDir(java.util.zip.ZipOutputStream zo, File d, String rel, int[] n) throws Exception {
            // Entry names are "/"-joined paths relative to the root. Only the top-level trash is
            // skipped; dotfiles, settings and attachments are included, while empty folders get no
            // entry. n[0] counts only note files.
            File[] kids = d.listFiles();
            if (kids == null) return;
            for (File k : kids) {
                String nm = k.getName();
                String r2 = rel.isEmpty() ? nm : rel + "/" + nm;
                if (rel.isEmpty() && nm.equals(TRASH)) continue;
                if (k.isDirectory()) { zipDir(zo, k, r2, n); continue; }
                zo.putNextEntry(new java.util.zip.ZipEntry(r2));
                try (java.io.InputStream in = new FileInputStream(k)) {
                    byte[] buf = new byte[16384]; int l;
                    while ((l = in.read(buf)) > 0) zo.write(buf, 0, l);
                }
                zo.closeEntry();
                if (isNote(nm)) n[0]++;
            }
        }

        @JavascriptInterface
        public void exit() { runOnUiThread(MainActivity.this::finish); }

        // 앱 버전 이름
        @JavascriptInterface
        public String version() {
            // An empty string is returned when the package lookup fails.
            try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
            catch (Exception e) { return ""; }
        }
    }
}
