/*
 * Calls AppActivity's static entry points under Robolectric and checks what they visibly do: the
 * file and folder picker dialog and the native calls it makes, the in-app web page, opening files
 * in other apps, screen size, immersive mode, the crash reporter's user id and rotation lock.
 * Before each test the external storage is mounted with 1 GiB free and holds a songs/pack folder
 * and ten empty files. The native call record is cleared after start-up, so only a test's own
 * calls are seen. The list helpers idle the main looper first, so pending main-thread work has run
 * before rows are read.
 */
package me.torveza.malody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import malodycpp.ShadowNativeBridge;

import me.torveza.malody.widget.SelectDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {

    /**
     * The extensions mix upper and lower case, which shows that the type filters ignore case.
     * "noext" has no extension at all.
     */
    private static final String[] FILES = {"a.PNG", "b.jpg", "c.mp3", "d.OGG", "e.wav", "f.mcz", "g.ZIP",
            "h.osz", "i.msz", "noext"};
    private File external;
    private AppActivity activity;

    @Before
    public void setUp() throws Exception {
        // 1L << 30 is 1 GiB free, well above the 50 MB start-up minimum checked in StartupTest.
        external = Launch.device(true, 1L << 30);
        // mkdirs also creates songs. The data folder at the root comes from start-up.
        new File(external, "songs/pack").mkdirs();
        for (String name : FILES) {
            new File(external, name).createNewFile();
        }
        activity = Launch.start(null).get();
        // Clears the calls made during start-up, such as nativeSetDevice, so assertions see only
        // the test's calls.
        ShadowNativeBridge.CALLS.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so the dialog has filled its rows before the ListView is looked up.
     */
    private static ListView list(SelectDialog dialog) {
        idle();
        return dialog.findViewById(R.id.menu_list);
    }

    /**
     * Labels the rows in order. A null item is the parent entry and is shown as "..".
     */
    private static List<String> rows(SelectDialog dialog) {
        ListView list = list(dialog);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            File file = (File) list.getItemAtPosition(i);
            names.add(file == null ? ".." : file.getName());
        }
        return names;
    }

    /**
     * The row must be present, because its index picks both the child view and the clicked
     * position.
     */
    private static void tap(SelectDialog dialog, String row) {
        ListView list = list(dialog);
        int position = rows(dialog).indexOf(row);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /**
     * Checks the row's radio button directly rather than clicking the row.
     */
    private static void checkRow(SelectDialog dialog, String row) {
        ListView list = list(dialog);
        ((RadioButton) list.getChildAt(rows(dialog).indexOf(row)).findViewById(R.id.menu_check)).setChecked(true);
    }

    /**
     * The header text holds the absolute path of the folder being listed.
     */
    private static String path(SelectDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.menu_path)).getText().toString();
    }

    @Test
    public void selectDirectory() {
        // 7 is the request id, which comes back as the first argument of nativeSelectDirectory.
        AppActivity.SelectDirectory(7);
        SelectDialog dialog = (SelectDialog) ShadowDialog.getLatestDialog();
        // Only folders are listed, with ".." first; the ten plain files at the root are left out.
        assertEquals(Arrays.asList("..", "data", "songs"), rows(dialog));
        assertEquals(external.getAbsolutePath(), path(dialog));
        tap(dialog, "songs");
        assertEquals(Arrays.asList("..", "pack"), rows(dialog));
        assertEquals(external + "/songs", path(dialog));
        tap(dialog, "..");
        assertEquals(external.getAbsolutePath(), path(dialog));
        tap(dialog, "songs");
        // Select sends the folder being shown to the engine and closes the dialog.
        dialog.findViewById(R.id.menu_select).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Collections.singletonList("nativeSelectDirectory(7, " + external + "/songs)"),
                ShadowNativeBridge.CALLS);

        ShadowNativeBridge.CALLS.clear();
        AppActivity.SelectDirectory(7);
        // Cancel reports null for the same request id.
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_cancel).performClick();
        assertEquals(Collections.singletonList("nativeSelectDirectory(7, null)"), ShadowNativeBridge.CALLS);
    }

    @Test
    public void selectFileFiltersByType() {
        // The index is the filter type: 0 lists every file, 1 PNG and JPG, 2 MP3, OGG and WAV, 3
        // MCZ, ZIP and OSZ, 4 MSZ only. Matching ignores letter case, and "noext" appears only
        // under 0.
        String[][] files = {FILES, {"a.PNG", "b.jpg"}, {"c.mp3", "d.OGG", "e.wav"}, {"f.mcz", "g.ZIP", "h.osz"}, {"i.msz"}};
        for (int type = 0; type < files.length; type++) {
            // Here the request id and the type are the same number. Folders come first, then the
            // matching files.
            AppActivity.SelectFile(type, type);
            List<String> expected = new ArrayList<String>(Arrays.asList("..", "data", "songs"));
            expected.addAll(Arrays.asList(files[type]));
            assertEquals(expected, rows((SelectDialog) ShadowDialog.getLatestDialog()));
        }
    }

    @Test
    public void selectFileHandsCheckedFile() throws Exception {
        // The first argument, 3, is the request id and the second, 1, the image filter. Select
        // with nothing checked closes the dialog and makes no native call.
        AppActivity.SelectFile(3, 1);
        SelectDialog dialog = (SelectDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.menu_select).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(ShadowNativeBridge.CALLS.isEmpty());

        AppActivity.SelectFile(3, 1);
        dialog = (SelectDialog) ShadowDialog.getLatestDialog();
        checkRow(dialog, "b.jpg");
        dialog.findViewById(R.id.menu_select).performClick();
        // The checked file's full path is sent through nativeSelectDirectory with request id 3.
        assertEquals(Collections.singletonList("nativeSelectDirectory(3, " + external + "/b.jpg)"),
                ShadowNativeBridge.CALLS);

        // A checked row reused for another folder's file is not checked any more.
        ShadowNativeBridge.CALLS.clear();
        // The songs folder then lists .., pack, x.png, y.png and z.png, so z.png sits at index 4,
        // where b.jpg was checked at the root.
        for (String name : new String[]{"x.png", "y.png", "z.png"}) {
            new File(external, "songs/" + name).createNewFile();
        }
        AppActivity.SelectFile(3, 1);
        dialog = (SelectDialog) ShadowDialog.getLatestDialog();
        checkRow(dialog, "b.jpg");
        tap(dialog, "songs");
        idle();
        dialog.findViewById(R.id.menu_select).performClick();
        // After moving to another folder, Select finds nothing checked and sends nothing.
        assertTrue(ShadowNativeBridge.CALLS.isEmpty());
    }

    @Test
    public void webPage() {
        // openUrl adds a page above the game view in the activity's frame, as child 1.
        AppActivity.openUrl("https://example.com/a");
        FrameLayout frame = (FrameLayout) activity.<FrameLayout>findViewById(android.R.id.content).getChildAt(0);
        View page = frame.getChildAt(1);
        WebView web = page.findViewById(R.id.webView);
        assertEquals("https://example.com/a", shadowOf(web).getLastLoadedUrl());
        assertEquals("Webview/Malody/Android/1.0", web.getSettings().getUserAgentString());
        // the slide is one parent height: halfway it stands half a parent below
        Animation slide = page.getAnimation();
        // The view and its parent are sized 320 by 470 and the animation is sampled at 500 ms.
        // values[5] is the matrix's y translation and is expected at 235 within 1, half of 470.
        slide.initialize(320, 470, 320, 470);
        slide.setStartTime(0);
        Transformation t = new Transformation();
        slide.getTransformation(500, t);
        float[] values = new float[9];
        t.getMatrix().getValues(values);
        assertEquals(235f, values[5], 1f);

        AppActivity.openUrl("https://example.com/b");
        // A second openUrl reuses the page and its WebView instead of stacking another.
        assertSame(web, frame.getChildAt(1).findViewById(R.id.webView));
        shadowOf(web).pushEntryToHistory("https://example.com/a");
        shadowOf(web).pushEntryToHistory("https://example.com/b");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back with history in the WebView goes back one page and consumes the key.
        assertTrue(activity.dispatchKeyEvent(back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // The next Back closes the page. After 1100 ms its slide-out has ended and the page is no
        // longer in the frame.
        assertTrue(activity.dispatchKeyEvent(back));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNull(page.getParent());

        AppActivity.openUrl("https://example.com/c");
        // Tapping the textView closes the page the same way.
        page.findViewById(R.id.textView).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNull(page.getParent());
        // With no page open, a press and release of Back reaches the activity and finishes it.
        activity.dispatchKeyEvent(back);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openOther() throws Exception {
        File file = new File(external, "c.mp3");
        // An existing file is opened with ACTION_VIEW, a file URI, the generic binary MIME type
        // and FLAG_ACTIVITY_NEW_TASK.
        AppActivity.openOther(file.getAbsolutePath());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(file), intent.getData());
        assertEquals("application/octet-stream", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A path with no file behind it starts nothing.
        AppActivity.openOther(external + "/missing.mp3");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // checkActivities(true) makes startActivity fail when no activity resolves the intent; the
        // app answers this with a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AppActivity.openOther(file.getAbsolutePath());
        assertEquals("No app can handle the file", ShadowToast.getTextOfLatestToast());
    }

    /**
     * xhdpi scales dp by 2, turning 400 by 640 dp into 800 by 1280 pixels, so the expected
     * diagonal is about 4.72 inches.
     */
    @Test
    @Config(qualifiers = "w400dp-h640dp-xhdpi")
    public void screenSize() {
        // 800 x 1280 pixels at 320 dpi: 2.5 by 4 inches
        assertEquals(Math.sqrt(2.5 * 2.5 + 4 * 4), AppActivity.getScreenSize(), 0.01);
    }

    @Test
    public void hideUI() {
        View decor = activity.getWindow().getDecorView();
        // Starting from 0 means the assertion sees exactly the six flags hideUI sets, the three
        // layout flags included.
        decor.setSystemUiVisibility(0);
        AppActivity.hideUI();
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        assertEquals(flags, decor.getSystemUiVisibility());
    }

    @Test
    public void setUserId() {
        // The numeric id reaches the crash reporter as its decimal string.
        AppActivity.SetUserId(42);
        assertEquals("42", CrashReport.getUserId());
    }

    @Test
    public void rotation() {
        // Locking asks for SCREEN_ORIENTATION_LOCKED, and unlocking returns to UNSPECIFIED.
        AppActivity.LockRotation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
        AppActivity.UnlockRotation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }
}
