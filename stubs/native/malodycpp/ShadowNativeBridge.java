/*
 * Stand-in for the game's native library (libmalodycpp) behind NativeBridge: a Robolectric shadow
 * of the natives the Java side calls. Each call is printed with its arguments and kept in order.
 */
package malodycpp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.torveza.malody.NativeBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeBridge.class)
public class ShadowNativeBridge {

    public static final List<String> CALLS = new CopyOnWriteArrayList<String>();

    private static void record(String call) {
        System.out.println("engine <- " + call);
        CALLS.add(call);
    }

    @Implementation
    protected static void nativeHandleSchema(String schema) {
        record("nativeHandleSchema(" + schema + ")");
    }

    @Implementation
    protected static void nativeSelectDirectory(int tag, String path) {
        record("nativeSelectDirectory(" + tag + ", " + path + ")");
    }

    @Implementation
    protected static void nativeShowBottomMsg(String msg) {
        record("nativeShowBottomMsg(" + msg + ")");
    }

    @Implementation
    protected static void nativeSetDevice(String devicename) {
        record("nativeSetDevice(" + devicename + ")");
    }

    @Implementation
    protected static void nativeSetAudioFormat(int sr, int bufSize) {
        record("nativeSetAudioFormat(" + sr + ", " + bufSize + ")");
    }
}
