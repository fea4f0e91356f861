/*
 * Tests AppActivity.CheckUpdate against a local UpdateServer. An equal version is reported up to
 * date. A newer version makes the app fetch the APK into data/malody/temp.apk, and an unsigned
 * download, a nonzero code, a non-JSON body or no server at all each end in the failure message.
 * Each check shows a spinner dialog while it runs. The tests poll the main looper until the
 * spinner has closed and the expected native message is recorded.
 */
package me.torveza.malody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import malodycpp.ShadowNativeBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Compared literally against the recorded native calls.
     */
    private static final String FAILED = "nativeShowBottomMsg(Failed to check new version)";
    private File temp;

    @Before
    public void setUp() {
        // The download target, which the tests check is gone after each check.
        temp = new File(Launch.device(true, 1L << 30), "data/malody/temp.apk");
        Launch.start(null);
        ShadowNativeBridge.CALLS.clear();
    }

    /**
     * Builds a config answer with code 0 and the given version. Here "1.0" is answered as up to
     * date and "2.0" leads to a download.
     */
    private static String config(String version) {
        return "{\"code\":0,\"data\":{\"version\":\"" + version + "\"}}";
    }

    /** Runs one check and waits for its end. */
    private void check(String message) throws InterruptedException {
        AppActivity.CheckUpdate();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        awaitEnd(message);
    }

    /** Waits, bounded, for the check's message and for its spinner to go. */
    private static void awaitEnd(String message) throws InterruptedException {
        Dialog spinner = ShadowDialog.getLatestDialog();
        // Polls every 10 ms for up to 10 seconds, idling the main looper each time so results
        // posted to it run. On timeout it fails and lists the calls recorded so far.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!spinner.isShowing() && ShadowNativeBridge.CALLS.contains(message)) {
                return;
            }
        }
        fail("no " + message + " in " + ShadowNativeBridge.CALLS);
    }

    @Test
    public void sameVersionIsUpToDate() throws Exception {
        try (UpdateServer server = new UpdateServer(config("1.0"), temp)) {
            check("nativeShowBottomMsg(up-to-data)");
            // When no update is needed, only the config path is requested.
            assertEquals(Collections.singletonList("/cgi/config"), server.paths);
        }
        assertFalse(temp.exists());
    }

    @Test
    public void downloadWithoutSignersIsDeleted() throws Exception {
        // the app's own package from aapt: this package, but signed by no one
        try (UpdateServer server = new UpdateServer(config("2.0"), new File("target/malody.ap_"))) {
            check(FAILED);
            // The APK is fetched and then found to have no signers, so failure is reported and the
            // file is deleted.
            assertTrue(server.paths.contains("/file/malody.apk"));
        }
        assertFalse(temp.exists());
    }

    @Test
    public void badAnswersFail() throws Exception {
        // With no server running, the config request fails outright.
        check(FAILED);
        // A nonzero code and a non-JSON body each fail after the config request alone.
        for (String config : new String[]{"{\"code\":1,\"data\":{\"version\":\"2.0\"}}", "<html>busy</html>"}) {
            ShadowNativeBridge.CALLS.clear();
            try (UpdateServer server = new UpdateServer(config, temp)) {
                check(FAILED);
                assertEquals(Collections.singletonList("/cgi/config"), server.paths);
            }
        }
    }

    @Test
    public void oneCheckAtATime() throws Exception {
        // Listens on the http.proxyPort port, accepting connections without answering, so the
        // first check is still running when the second call arrives.
        try (ServerSocket proxy = new ServerSocket(Integer.getInteger("http.proxyPort"), 50,
                InetAddress.getLoopbackAddress())) {
            proxy.setSoTimeout(10000);
            AppActivity.CheckUpdate();
            AppActivity.CheckUpdate();
            // The second call, made while a check is running, shows no second dialog.
            assertEquals(1, ShadowDialog.getShownDialogs().size());
            while (true) {
                // the crash reporter's uploads reach this port too
                try (Socket request = proxy.accept()) {
                    String line = new BufferedReader(new InputStreamReader(request.getInputStream())).readLine();
                    // Other requests are skipped until the config request arrives, and by then the
                    // spinner must still be showing.
                    if (line != null && line.startsWith("GET " + AppActivity.CGI_CONFIG)) {
                        assertTrue(ShadowDialog.getLatestDialog().isShowing());
                        break;
                    }
                }
            }
        }
        // Closing the socket without an answer makes the check fail. A single failure message
        // shows that only one check ran.
        awaitEnd(FAILED);
        assertEquals(Collections.singletonList(FAILED), ShadowNativeBridge.CALLS);
    }
}
