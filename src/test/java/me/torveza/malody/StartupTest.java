/*
 * Checks AppActivity's start-up under Robolectric. It covers the storage permission request and
 * both answers, where the storage folder is placed and saved, the 50 MB free-space minimum,
 * copying of the engine library, default charts and skin, the launcher shortcut, what the engine
 * is told and how intent links reach it. setUp clears the native call record and mounts external
 * storage with 1 GiB free and the permission granted. Tests that depend on state kept between
 * launches, such as the saved folder or the .version file, start the activity again within the
 * same test.
 */
package me.torveza.malody;

import static me.torveza.malody.Launch.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import malodycpp.ShadowNativeBridge;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * Provides a folder outside external storage for the saved-path test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File external;

    @Before
    public void setUp() {
        ShadowNativeBridge.CALLS.clear();
        external = Launch.device(true, 1L << 30);
    }

    /**
     * The folder the app stored under "base_path" in the "malody" preferences, or null when none
     * was written.
     */
    private String savedPath() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("malody", Context.MODE_PRIVATE).getString("base_path", null);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void permissionGate() {
        // With the permission denied, start-up asks for it and creates nothing until an answer
        // arrives.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppActivity refused = start(null).get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(refused).getLastRequestedPermission().requestedPermissions[0]);
        // A denial, delivered with request code 0x03, finishes the activity without creating the
        // data folder or calling the engine.
        refused.onRequestPermissionsResult(0x03, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());
        assertFalse(new File(external, "data").exists());
        assertTrue(ShadowNativeBridge.CALLS.isEmpty());

        AppActivity granted = start(null).get();
        // The grant is put in place before the result is delivered, so the permission state
        // matches the answer. Start-up then goes on to copy libskin.so.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        granted.onRequestPermissionsResult(0x03, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(granted.isFinishing());
        assertTrue(new File(external, "data/malody/libskin.so").exists());
    }

    @Test
    public void storageFolderUnderData() {
        start(null);
        // With no saved path and no file named data, the folder is data/malody. Each of beatmap,
        // skin and cache, and the base folder itself (the "" entry), gets a .nomedia file.
        File base = new File(external, "data/malody");
        assertEquals(base.getAbsolutePath(), savedPath());
        for (String dir : new String[]{"beatmap/", "skin/", "cache/", ""}) {
            assertTrue(dir, new File(base, dir + ".nomedia").isFile());
        }
    }

    @Test
    public void storageFolderBesideDataFile() throws Exception {
        // A plain file named data stands where data/malody would go, so the folder is placed at
        // malody under the storage root instead.
        new File(external, "data").createNewFile();
        start(null);
        assertEquals(new File(external, "malody").getAbsolutePath(), savedPath());
        assertTrue(new File(external, "malody/.nomedia").isFile());
    }

    @Test
    public void savedStorageFolderReused() throws Exception {
        // A saved path outside external storage is used as it is: the engine's writable path
        // points there, libskin.so is copied there, and no data folder is made.
        String saved = temp.newFolder("saved").getAbsolutePath();
        RuntimeEnvironment.getApplication().getSharedPreferences("malody", Context.MODE_PRIVATE)
                .edit().putString("base_path", saved).apply();
        start(null);
        assertEquals(saved, Cocos2dxHelper.getCocos2dxWritablePath());
        assertTrue(new File(saved, "libskin.so").isFile());
        assertFalse(new File(external, "data").exists());
    }

    @Test
    public void lowDiskSpaceFinishes() {
        // 50L << 20 is 52,428,800 bytes, or 12,800 blocks of 4096. One block less leaves 12,799
        // blocks, under the minimum, so start-up shows the toast, finishes and saves no path.
        Launch.device(true, (50L << 20) - 4096);
        AppActivity activity = start(null).get();
        assertEquals("Insufficient Disk Space, Less than 50Mb", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(savedPath());
    }

    @Test
    public void engineLibraryCopiedWhenVersionChanges() throws Exception {
        start(null);
        File base = new File(external, "data/malody");
        File lib = new File(base, "libskin.so");
        // The first copy's contents are kept to compare with a later copy. After the first launch,
        // .version holds "1".
        String asset = read(lib);
        assertEquals("1", read(new File(base, ".version")));

        // A changed library with an unchanged .version is left alone on the next start.
        Files.write(lib.toPath(), "changed".getBytes());
        start(null);
        assertEquals("changed", read(lib));

        // A different .version makes the next start copy the asset again and write "1" back.
        Files.write(new File(base, ".version").toPath(), "0".getBytes());
        start(null);
        assertEquals(asset, read(lib));
        assertEquals("1", read(new File(base, ".version")));
    }

    @Test
    public void shortcutRequestedOnce() {
        start(null);
        // Robolectric's ShortcutManager keeps the pinned shortcut that start-up requested, so it
        // can be read back.
        ShortcutManager manager = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
        ShortcutInfo shortcut = manager.getPinnedShortcuts().get(0);
        assertEquals("Malody", shortcut.getShortLabel());
        assertEquals(AppActivity.class.getName(), shortcut.getIntent().getComponent().getClassName());
        // A second start adds no shortcut and leaves the first object in place.
        start(null);
        assertEquals(1, manager.getPinnedShortcuts().size());
        assertSame(shortcut, manager.getPinnedShortcuts().get(0));
    }

    @Test
    public void defaultChartsAndSkinCopiedOnce() {
        start(null);
        // The first start copies four default charts beside a .nomedia file, and one skin.
        File beatmap = new File(external, "data/malody/beatmap");
        String[] charts = beatmap.list();
        Arrays.sort(charts);
        assertEquals(Arrays.asList(".nomedia", "_song_4448.mcz", "_song_4900.mcz", "_song_9106.mcz", "_song_978.mcz"),
                Arrays.asList(charts));
        File skin = new File(external, "data/malody/skin/LoveLive.msz");
        assertTrue(skin.isFile());

        // After these files are deleted, another start does not bring them back, so the copy is
        // made once rather than whenever a file is missing.
        new File(beatmap, "_song_978.mcz").delete();
        skin.delete();
        start(null);
        assertFalse(new File(beatmap, "_song_978.mcz").exists());
        assertFalse(skin.exists());
    }

    @Test
    public void engineGetsDeviceAndGameView() {
        // The engine is told the device model, its writable path is the storage folder, and the GL
        // surface view is the first child of the content frame.
        AppActivity activity = start(null).get();
        assertTrue(ShadowNativeBridge.CALLS.contains("nativeSetDevice(" + Build.MODEL + ")"));
        assertEquals(new File(external, "data/malody").getAbsolutePath(), Cocos2dxHelper.getCocos2dxWritablePath());
        ViewGroup content = activity.findViewById(android.R.id.content);
        FrameLayout frame = (FrameLayout) content.getChildAt(0);
        assertTrue(frame.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
    }

    @Test
    public void linksReachTheEngine() {
        // A link given at start reaches nativeHandleSchema only after 3000 ms: it is absent at
        // 2900 and present at 3000.
        ActivityController<AppActivity> controller = start("malody://chart/42");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(ShadowNativeBridge.CALLS.contains("nativeHandleSchema(malody://chart/42)"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(ShadowNativeBridge.CALLS.contains("nativeHandleSchema(malody://chart/42)"));

        ShadowNativeBridge.CALLS.clear();
        // A file opened while running is passed on as its bare path after 500 ms: nothing at 400,
        // the call at 500.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File("/sdcard/song.mcz"))));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(ShadowNativeBridge.CALLS.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Collections.singletonList("nativeHandleSchema(/sdcard/song.mcz)"), ShadowNativeBridge.CALLS);

        ShadowNativeBridge.CALLS.clear();
        // A mailto link is ignored, and nothing reaches the engine within a second.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:someone")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowNativeBridge.CALLS.isEmpty());
    }

    @Test
    public void resumeHidesBarsAndTakesAudioFocus() {
        // Pausing gives up audio focus with the activity as listener. Resuming asks for focus
        // again and hides the navigation and status bars in sticky immersive mode.
        ActivityController<AppActivity> controller = start(null).pause();
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        assertEquals(controller.get(), shadowOf(audio).getLastAbandonedAudioFocusListener());
        View decor = controller.get().getWindow().getDecorView();
        decor.setSystemUiVisibility(0);
        controller.resume();
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Only these three flags are compared; others may be set as well.
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
        assertEquals(controller.get(), shadowOf(audio).getLastAudioFocusRequest().listener);
    }
}
