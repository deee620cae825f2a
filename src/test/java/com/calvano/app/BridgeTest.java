/*
 * Calls the bridge the page uses, directly on the MainActivity.Bridge instance, and checks its
 * JSON answers and the files it leaves in the temporary note folder the harness sets as root.
 * Answers are checked with ok, which requires an ok flag, or with refused, which requires only an
 * error key. The write, bytes and text helpers work on paths relative to that root. This lets each
 * test lay out notes, trash and attachment folders, then compare them after a call. A few tests
 * also check effects on the host: the settings screen, started intents, the clipboard, haptics,
 * window colours and a backup zip.
 */
package com.calvano.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The jobs the page calls through Android.*, and the rules they rest on. */
public class BridgeTest extends AppHarness {
    /**
     * A legacy Korean charset, used to write a note that the bridge must read and then save back
     * in that same encoding.
     */
    static final Charset MS949 = Charset.forName("MS949");

    void write(String rel, String text) throws Exception { write(rel, text.getBytes(StandardCharsets.UTF_8)); }

    void write(String rel, byte[] bytes) throws Exception {
        // Parent folders are made first, so nested paths such as 일기/오늘.md can be written in one
        // call.
        file(rel).getParentFile().mkdirs();
        Files.write(file(rel).toPath(), bytes);
    }

    byte[] bytes(String rel) throws Exception { return Files.readAllBytes(file(rel).toPath()); }

    String text(String rel) throws Exception { return new String(bytes(rel), StandardCharsets.UTF_8); }

    /**
     * A refusal is any answer that has an error key; the message itself is not checked.
     */
    static void refused(String answer) throws Exception { assertTrue(answer, new JSONObject(answer).has("error")); }

    @Test
    public void storagePermissionIsAskedInTheSettingsAndThenHeld() {
        // With the all-files-access op in MODE_ERRORED, hasPermission reports false.
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        assertFalse(android.hasPermission());
        // Asking shows no dialog. It opens the system screen for all-files access, addressed to
        // the app's own package.
        android.requestPermission();
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.getAction());
        assertEquals("package:com.calvano.app", asked.getDataString());
        // Setting the op to MODE_ALLOWED plays the user granting access, and the next
        // hasPermission reflects it.
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        assertTrue(android.hasPermission());
    }

    /** What the user answers in the settings screen. */
    void allFilesAccess(int mode) {
        // Sets the MANAGE_EXTERNAL_STORAGE app-op for this process's uid and package, as the
        // user's choice in that screen would.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), activity.getPackageName(), mode);
    }

    @Test
    public void theNoteFolderIsChosenFromTheStorageButNotItsTop() throws Exception {
        String home = android.storageHome();
        // The storage home is the primary external storage directory, which the harness provides
        // by adding the emulated dir.
        assertEquals(Environment.getExternalStorageDirectory().getPath(), home);
        // The top of the storage and a folder that does not exist are both refused as note roots.
        refused(android.setRoot(home));
        refused(android.setRoot(home + "/missing"));
        // mkdirAbs takes an absolute parent and a name, and returns the new folder's absolute path
        // in p.
        String made = ok(android.mkdirAbs(home, "메모")).getString("p");
        Files.writeString(new File(made, "a.md").toPath(), "a");
        // listDirs describes each child folder by its name n, its path p and its count of notes,
        // here 1 for a.md.
        JSONObject listed = ok(android.listDirs(home));
        JSONObject dir = listed.getJSONArray("dirs").getJSONObject(0);
        assertEquals("메모", dir.getString("n"));
        assertEquals(1, dir.getInt("notes"));
        ok(android.setRoot(dir.getString("p")));
        // getRoot returns a canonical path, so the expected value is made canonical as well.
        assertEquals(new File(made).getCanonicalPath(), android.getRoot());
    }

    @Test
    public void treeNestsFoldersAndNotesAndCountsTheTrash() throws Exception {
        write("일기/오늘.md", "맑음");
        write("일기/사진.png", "x");
        // Files in the top-level _휴지통 folder are counted under trash instead of appearing in the
        // tree.
        write("_휴지통/old.md", "x");
        JSONObject tree = ok(android.tree());
        assertEquals(1, tree.getInt("trash"));
        // With the default setting, building the tree also creates the 0.폰메모 folder in the root.
        assertTrue(file("0.폰메모").isDirectory());
        JSONObject diary = null;
        JSONArray top = tree.getJSONArray("tree");
        for (int i = 0; i < top.length(); i++)
            if (top.getJSONObject(i).getString("n").equals("일기")) diary = top.getJSONObject(i);
        // The png beside the note is left out, so the folder holds only 오늘.md, listed by its path
        // from the root.
        JSONArray kids = diary.getJSONArray("c");
        assertEquals(1, kids.length());
        assertEquals("일기/오늘.md", kids.getJSONObject(0).getString("p"));
    }

    @Test
    public void treeSignatureFollowsChangesAndSoloAndColoursAreKept() throws Exception {
        // Solo mode is set before the first tree call, so that call creates no 0.폰메모 folder.
        android.setSolo(true);
        write("a.md", "1");
        // Folder colours come from this CSS snippet, where a data-path selector maps a folder path
        // to its colour.
        write(".obsidian/snippets/md-note.css", ".nav-folder-title[data-path=\"일기\"] { color: #aa3300; }");
        JSONObject before = ok(android.tree());
        assertFalse(file("0.폰메모").exists());
        assertFalse(android.phoneDirExists());
        assertEquals("#aa3300", before.getJSONObject("colors").getString("일기"));
        // The signature stays the same while nothing on disk changes, and rewriting a.md with
        // other content changes it.
        assertEquals(before.getString("sig"), ok(android.tree()).getString("sig"));
        write("a.md", "22");
        assertNotEquals(before.getString("sig"), ok(android.tree()).getString("sig"));
        // Turning solo off makes the next tree call create the phone folder.
        android.setSolo(false);
        ok(android.tree());
        assertTrue(android.phoneDirExists());
    }

    @Test
    public void settingsAreKeptInTheNoteFolderAsJsonOnly() throws Exception {
        // With no settings file, getShared returns the empty object {} as its content.
        assertEquals("{}", ok(android.getShared()).getString("content"));
        ok(android.setShared("{\"sort\":\"time\"}"));
        assertEquals("{\"sort\":\"time\"}", ok(android.getShared()).getString("content"));
        // Text that is not JSON is refused, and the stored file keeps the last valid settings.
        refused(android.setShared("sort=time"));
        // Settings are stored exactly as sent, in .md-note.json at the root of the note folder.
        assertEquals("{\"sort\":\"time\"}", text(".md-note.json"));
    }

    @Test
    public void readAndSaveANote() throws Exception {
        write("a.md", "처음");
        // read returns the text and the file's mtime. Passing that mtime back to save marks the
        // save as based on the current file.
        JSONObject note = ok(android.read("a.md"));
        assertEquals("처음", note.getString("content"));
        JSONObject saved = ok(android.save("a.md", "고침", note.getString("mtime")));
        assertEquals("고침", text("a.md"));
        // The mtime that save returns equals the one a fresh read gives, so the page can chain
        // saves without rereading.
        assertEquals(saved.getString("mtime"), ok(android.read("a.md")).getString("mtime"));
    }

    @Test
    public void encodingsAreKeptAndMs949GivesWayToUtf8() throws Exception {
        // The file starts with these leading bytes: read drops them and save writes them back.
        byte[] bom = {(byte) 0xef, (byte) 0xbb, (byte) 0xbf};
        write("bom.md", concat(bom, "가".getBytes(StandardCharsets.UTF_8)));
        // This second file is written in MS949 rather than in UTF-8.
        write("win.txt", "한글".getBytes(MS949));
        assertEquals("가", ok(android.read("bom.md")).getString("content"));
        assertEquals("한글", ok(android.read("win.txt")).getString("content"));
        // An empty mtime is passed here, and the byte checks below show the file itself is
        // rewritten.
        ok(android.save("bom.md", "가나", ""));
        ok(android.save("win.txt", "한글 메모", ""));
        // Each file keeps its encoding: bom.md keeps its leading bytes and win.txt stays in MS949.
        assertArrayEquals(concat(bom, "가나".getBytes(StandardCharsets.UTF_8)), bytes("bom.md"));
        assertArrayEquals("한글 메모".getBytes(MS949), bytes("win.txt"));
        // An emoji cannot be written in MS949, so this save switches win.txt to UTF-8, which text
        // reads back.
        ok(android.save("win.txt", "한글 😀", ""));
        assertEquals("한글 😀", text("win.txt"));
    }

    /**
     * Joins two byte arrays, a then b, into a new array of their total length.
     */
    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    @Test
    public void nothingOutsideTheNoteFolderIsReadWrittenOrServed() throws Exception {
        // Notes2 begins with the root's name Notes, so its path string starts with the root's path
        // even though the folder lies outside it.
        File sibling = tmp.newFolder("Notes2");
        Files.writeString(new File(sibling, "x.md").toPath(), "secret");
        // A copy also sits in the temporary folder one level above the root.
        Files.writeString(new File(tmp.getRoot(), "x.md").toPath(), "secret");
        // A path that climbs out through .. and a path that steps into the sibling are both
        // refused, for reading and for writing.
        refused(android.read("a/../../x.md"));
        refused(android.read("../Notes2/x.md"));
        refused(android.save("a/../../x.md", "over", ""));
        refused(android.save("../Notes2/x.md", "over", ""));
        // The /vault/ route answers 404 for the same paths instead of serving them.
        assertEquals(404, get("https://app.example/vault/a/../../x.md").getStatusCode());
        assertEquals(404, get("https://app.example/vault/../Notes2/x.md").getStatusCode());
        // The sibling's file is unchanged after the refused saves.
        assertEquals("secret", Files.readString(new File(sibling, "x.md").toPath()));
    }

    @Test
    public void aStaleSaveGoesToAConflictCopy() throws Exception {
        write("a.md", "theirs");
        // The mtime given does not match the file on disk, so the save is treated as stale.
        JSONObject saved = ok(android.save("a.md", "mine", "1:1"));
        assertTrue(saved.getBoolean("conflict"));
        // The page's text goes to a new file named after the note, with 충돌 and more text in
        // parentheses, and the answer names that file in copy.
        assertTrue(saved.getString("copy"), saved.getString("copy").startsWith("a (충돌 "));
        assertEquals("mine", text(saved.getString("copy")));
        // The file on disk is left as it was.
        assertEquals("theirs", text("a.md"));
    }

    @Test
    public void allGivesEveryVisibleNoteAndFollowsChanges() throws Exception {
        write("a.md", "사과");
        write("d/b.txt", "배");
        write("_휴지통/c.md", "감");
        // all maps each note's path from the root to an object whose t holds its text. The trash
        // note is left out, which leaves two entries.
        JSONObject all = new JSONObject(android.all());
        assertEquals(2, all.length());
        // .txt files count as notes, as .md files do.
        assertEquals("배", all.getJSONObject("d/b.txt").getString("t"));
        write("a.md", "사과나무");
        // A later call reads the changed file, so the answer follows edits on disk.
        assertEquals("사과나무", new JSONObject(android.all()).getJSONObject("a.md").getString("t"));
    }

    @Test
    public void createRenameAndMove() throws Exception {
        write("d/x.md", "");
        // With an empty name, create uses 새 노트 and the .md extension, and writes the given
        // content.
        assertEquals("d/새 노트.md", ok(android.create("d", "", "file", "hi")).getString("p"));
        assertEquals("hi", text("d/새 노트.md"));
        // A dir is made with no content, here at the root as e.
        assertEquals("e", ok(android.create("", "e", "dir", null)).getString("p"));
        // rename takes a name without an extension and keeps the old one, so x.md becomes y.md in
        // the same folder.
        assertEquals("d/y.md", ok(android.rename("d/x.md", "y")).getString("p"));
        assertEquals("e/y.md", ok(android.move("d/y.md", "e")).getString("p"));
        // Moving a folder carries its contents with it, so d and its new note end up as e/d.
        assertEquals("e/d", ok(android.move("d", "e")).getString("p"));
        // A folder cannot be moved into its own subfolder.
        refused(android.move("e", "e/d"));
        assertTrue(file("e/d/새 노트.md").isFile());
    }

    @Test
    public void namesAreNumberedCleanedAndChecked() throws Exception {
        assertEquals("note.md", ok(android.create("", "note", "file", "")).getString("p"));
        // A name already taken gets a number, starting at (2).
        assertEquals("note (2).md", ok(android.create("", "note", "file", "")).getString("p"));
        // A slash in a name is replaced by a full-width slash, so the name stays one path segment
        // instead of making a folder.
        assertEquals("a／b.md", ok(android.create("", "a/b", "file", "")).getString("p"));
        // Names that start with a dot are refused.
        refused(android.create("", ".hidden", "file", ""));
        write("c.txt", "");
        // The .txt extension is kept on rename, so c2 becomes c2.txt.
        assertEquals("c2.txt", ok(android.rename("c.txt", "c2")).getString("p"));
        // Renaming onto an existing note, here note.md, is refused.
        refused(android.rename("c2.txt", "note.md"));
    }

    @Test
    public void trashRestoreAndPurge() throws Exception {
        write("d/a.md", "a");
        write("b.md", "b");
        ok(android.trash("d/a.md"));
        ok(android.trash("b.md"));
        // Both trashed notes are listed, including the one from folder d.
        JSONArray items = ok(android.trashList()).getJSONArray("items");
        assertEquals(2, items.length());
        // The old folder is removed before restoring. restore makes d again and puts a.md back at
        // d/a.md.
        MainActivity.rmrf(file("d"));
        assertEquals("d/a.md", ok(android.restore("a.md")).getString("p"));
        assertEquals("a", text("d/a.md"));
        // A file dropped straight into the trash folder has no recorded origin, so it is restored
        // to the root.
        write("_휴지통/loose.md", "l");
        assertEquals("loose.md", ok(android.restore("loose.md")).getString("p"));
        ok(android.trash("d/a.md"));
        // purge with a trashed name deletes only that item, while the empty name empties the whole
        // trash.
        ok(android.purge("a.md"));
        assertEquals(1, ok(android.trashList()).getJSONArray("items").length());
        ok(android.purge(""));
        assertEquals(0, ok(android.trashList()).getJSONArray("items").length());
        // The trash's own list file stays in the trash folder after purging.
        assertTrue(file("_휴지통/.휴지통목록.json").isFile());
    }

    /**
     * Image data reaches saveImage as base64 text, as the page sends it.
     */
    static String base64(byte[] b) { return Base64.getEncoder().encodeToString(b); }

    @Test
    public void imagesGoToTheAttachmentFolderWithALinkFromTheNote() throws Exception {
        write("a/b.md", "");
        // The arguments are the note's path, the original file name and the data.
        JSONObject img = ok(android.saveImage("a/b.md", "Screen Shot (1).PNG", base64(new byte[]{1, 2, 3, 4})));
        // The link is relative to the note's folder a, hence ../, and points into _첨부. The file
        // name has a six-digit, dash, six-digit prefix, spaces and brackets become dashes, and the
        // extension is lower-cased: Screen Shot (1).PNG ends as Screen-Shot-1.png.
        assertTrue(img.getString("link"), img.getString("link").matches("\\.\\./_첨부/\\d{6}-\\d{6}-Screen-Shot-1\\.png"));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, bytes(img.getString("p")));
        // attachments lists names inside _첨부, so that prefix is added before comparing with p.
        JSONArray listed = ok(android.attachments()).getJSONArray("items");
        assertEquals(img.getString("p"), "_첨부/" + listed.getString(0));
    }

    @Test
    public void imageTypeComesFromTheHintOrTheBytesAndGenericNamesBecome그림() throws Exception {
        // Two short byte heads, labelled png and jpg, saved under names that give no type.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'}, jpg = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 0};
        // Generic names such as image and blob become 그림, and the extension is taken from the
        // bytes.
        assertTrue(ok(android.saveImage("", "image", base64(png))).getString("link").endsWith("-그림.png"));
        assertTrue(ok(android.saveImage("", "blob", base64(jpg))).getString("link").endsWith("-그림.jpg"));
        // An extension in the name wins over the bytes, so png bytes named 사진.gif are saved as
        // .gif.
        assertTrue(ok(android.saveImage("", "사진.gif", base64(png))).getString("link").endsWith("-사진.gif"));
        // Plain text under a name with no image extension is refused.
        refused(android.saveImage("", "memo", base64("hello".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void clipboardCopiesAndPastes() {
        android.copy("복사한 글");
        ClipboardManager cb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // copy puts the text as the first item of the primary clip, and paste reads it back.
        assertEquals("복사한 글", cb.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("복사한 글", android.paste());
    }

    @Test
    public void hapticTapsThroughTheWebView() {
        android.haptic();
        // The tap is performed on the WebView, as KEYBOARD_TAP.
        assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, shadowOf(activity.web).lastHapticFeedbackPerformed());
    }

    @Test
    public void onlyThePlayerPageOpensInATab() {
        // The same player path on another host is ignored and starts nothing.
        android.openTab("https://news.example/play.html#x");
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        android.openTab("https://player.example/play.html#v=1");
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://player.example/play.html#v=1", tab.getDataString());
        // The accepted URL, fragment included, is started with the custom-tabs session extra.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
    }

    @Test
    public void shareSendsTextThroughTheChooser() {
        android.share("제목", "본문");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The send intent is wrapped in a chooser under EXTRA_INTENT, with the title as its
        // subject and the body as its text.
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("제목", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("본문", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void uiPreferencesStayOnThePhone() {
        // With nothing stored yet, getPrefs returns {}.
        assertEquals("{}", android.getPrefs());
        android.setPrefs("{\"dark\":true}");
        // A fresh launch builds a new activity and bridge, and the stored preferences come back
        // through it.
        launch(new Intent(Intent.ACTION_MAIN));
        assertEquals("{\"dark\":true}", android.getPrefs());
    }

    @Test
    public void barsTakeThePageColour() {
        // The colour string becomes an opaque ARGB value, used for both the status bar and the
        // WebView background.
        android.setBars("#202124", false);
        assertEquals(0xff202124, activity.getWindow().getStatusBarColor());
        assertEquals(0xff202124, shadowOf(activity.web).getBackgroundColor());
        // With the second argument false, the decor view gets no system UI visibility flags.
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility());
    }

    @Test
    public void backupZipsTheNotesButNotTheTopTrash() throws Exception {
        write("a.md", "a");
        write("d/b.md", "b");
        // Only the trash folder at the top is skipped; a trash folder inside a subfolder is backed
        // up.
        write("d/_휴지통/c.md", "c");
        write("_첨부/p.png", "p");
        write("_휴지통/gone.md", "g");
        // The backup reports later through an onBackup script, whose first argument is the JSON
        // answer.
        android.backup();
        String answer = args(script("window.onBackup && onBackup("), "onBackup").getString(0);
        JSONObject done = ok(answer);
        // n is 3, matching the three notes; the image is zipped too but is not in that count.
        assertEquals(3, done.getInt("n"));
        // path is relative to storage and starts with Download/, so that prefix is cut before
        // joining it to the Downloads folder.
        File zip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                done.getString("path").substring("Download/".length()));
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
        }
        // The entries are sorted, so their order inside the zip does not affect the check.
        names.sort(null);
        assertEquals(List.of("_첨부/p.png", "a.md", "d/_휴지통/c.md", "d/b.md"), names);
    }

    @Test
    public void exitFinishesAndVersionIsTheManifests() {
        // The version comes from the manifest.
        assertEquals("1.0", android.version());
        android.exit();
        assertTrue(activity.isFinishing());
    }
}
