package com.meta.game.tools.mix.host;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Finds the installed host app that the game runs in.
 */
public final class HostAppInspector {
    private static final String[] HOST_PACKAGES = {"com.meta.host", "com.meta.host.lite"};

    private static volatile String hostPackage;

    private HostAppInspector() {
    }

    /**
     * @return the first installed package of the host list, or null; remembered for hasHostApp
     */
    public static String findHostPackage(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String found = null;
        for (String packageName : HOST_PACKAGES) {
            try {
                packageManager.getPackageInfo(packageName, 0);
                found = packageName;
                break;
            } catch (PackageManager.NameNotFoundException ignored) {
                // not installed, try the next one
            }
        }
        hostPackage = found;
        return found;
    }

    public static boolean hasHostApp() {
        return hostPackage != null;
    }
}
