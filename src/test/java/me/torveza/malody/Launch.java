package me.torveza.malody;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start: runs AppActivity under Robolectric as a device would, with the link or file path
 * given by -Dlink, and prints what the engine received, the storage folder and whether the
 * activity is finishing. mvn -q test -Dtest=Launch [-Dlink=malody://chart/42]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * Plays the device: external storage mounted with the given free bytes, and the storage
     * permission granted or not. Returns the external storage folder.
     */
    static File device(boolean granted, long freeBytes) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication())
                    .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File external = Environment.getExternalStorageDirectory();
        long blocks = freeBytes / 4096;
        ShadowStatFs.registerStats(external, (int) blocks, (int) blocks, (int) blocks);
        return external;
    }

    private static Intent intent(String link) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (link != null && !link.isEmpty()) {
            intent.setData(Uri.parse(link));
        }
        return intent;
    }

    /** Starts AppActivity through its whole start-up, with the link as the intent's data. */
    static ActivityController<AppActivity> start(String link) {
        return Robolectric.buildActivity(AppActivity.class, intent(link)).setup();
    }

    @Test
    public void start() throws Exception {
        File external = device(true, 1L << 30);
        AppActivity activity = start(System.getProperty("link")).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        System.out.println("storage folder (" + external + "):");
        try (Stream<Path> files = Files.walk(external.toPath())) {
            files.skip(1).forEach(f -> System.out.println("  " + external.toPath().relativize(f)));
        }
        System.out.println("finishing: " + activity.isFinishing());
    }
}
