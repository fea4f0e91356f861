/*
 * Stand-in for the cocos2d-x engine's helper: it keeps the writable path the engine is given.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {

    private static String sWritablePath;

    public static void setCocos2dxWritablePath(String path) {
        sWritablePath = path;
    }

    public static String getCocos2dxWritablePath() {
        return sWritablePath;
    }
}
