package com.meta.game.tools.mix.env;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.meta.game.tools.mix.host.HostAppInspector;

/**
 * Reads the environment name ("test", "pre", ...) that the host app declares in its application
 * meta-data.
 */
public final class EnvironmentResolver {
    public static final String META_DATA_ENVIRONMENT = "meta_environment";

    private EnvironmentResolver() {
    }

    /**
     * @return the host's environment name, or null with no host or no declared name
     */
    public static String readEnvironment(Context context) {
        String host = HostAppInspector.findHostPackage(context);
        if (host == null) {
            return null;
        }
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(host, PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(META_DATA_ENVIRONMENT);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
