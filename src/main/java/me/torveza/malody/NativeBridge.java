/*
 * Declares static native methods through which Java passes data to the game engine, such as chosen
 * paths, messages, links, device name and audio format; the bodies are in native code.
 */
package me.torveza.malody;

public class NativeBridge {
    /**
     * java call cocos
     */
    public static native void nativeSelectDirectory(int tag, String path);
    public static native void nativeShowBottomMsg(String msg);
    public static native void nativeLogin(String user, String pass);
    public static native void nativeHandleSchema(String schema);
    public static native void nativeCancelLogin();
    public static native void nativeSetAPKPath(String path);
    public static native void nativeSetDevice(String devicename);
    /**
     * Takes the output sample rate and the frames per buffer read in initMalody.
     */
    public static native void nativeSetAudioFormat(int sr, int bufSize);
}
