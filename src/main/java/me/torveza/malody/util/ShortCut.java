/*
 * Asks the home-screen launcher for a shortcut that starts AppActivity with ACTION_MAIN, labelled
 * with the app name and using the icon drawable. On Android 8.0 and later it uses the pin-shortcut
 * API; on older versions it sends the launcher's install-shortcut broadcast.
 */
package me.torveza.malody.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import me.torveza.malody.AppActivity;
import me.torveza.malody.R;

public class ShortCut {

    /**
     * Asks the launcher for a home-screen shortcut that starts AppActivity.
     */
    public static void addShortCut(Context context) {
        String name = context.getString(R.string.app_name);
        Intent launch = new Intent(context, AppActivity.class).setAction(Intent.ACTION_MAIN);
        // On O and later the request is made only when a ShortcutManager exists and the launcher
        // supports pinning. Otherwise nothing happens, and no broadcast is sent as a fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager manager = context.getSystemService(ShortcutManager.class);
            if (manager != null && manager.isRequestPinShortcutSupported()) {
                // The fixed id "malody" names the shortcut. The null second argument asks for no
                // callback when pinning succeeds.
                manager.requestPinShortcut(new ShortcutInfo.Builder(context, "malody")
                        .setShortLabel(name)
                        .setIcon(Icon.createWithResource(context, R.drawable.icon))
                        .setIntent(launch)
                        .build(), null);
            }
        } else {
            Intent add = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            add.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
            add.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(context, R.drawable.icon));
            add.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
            // Setting "duplicate" to false asks launchers that read this extra not to add a second
            // copy.
            add.putExtra("duplicate", false);
            context.sendBroadcast(add);
        }
    }
}
