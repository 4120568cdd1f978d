/*
 * Starts the system package installer for a downloaded APK file by sending an ACTION_VIEW intent
 * with the APK MIME type. Any exception while building or sending the intent is logged and not
 * passed to the caller.
 */
package com.meta.game.tools.d8r;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;

public class ApkUtil {
    public static void installApk(Context context, String apkFilePath) {
        try {
            Intent apkInstallIntent = new Intent(Intent.ACTION_VIEW);

            File apkFile = new File(apkFilePath);
            Uri apkUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);
                apkInstallIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                apkUri = Uri.fromFile(apkFile);
            }

            apkInstallIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // NEW_TASK is needed because the context passed in may not be an Activity, as with the
            // application context ApkHttpDownloader passes.
            apkInstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(apkInstallIntent);
        } catch (Exception e) {
            Log.e("ApkUtil", "Cannot start the install of " + apkFilePath, e);
        }
    }
}
