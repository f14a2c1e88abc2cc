package com.MelreTo.gimmedeal;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;

public class NotificationFileProvider extends FileProvider {

    /**
     * Builds the path under the data directory from the db_url string plus the file name.
     * getUriForFile throws when the path is outside the provider's configured roots.
     */
    public Uri getNotificationDbUri(Context ctx){
        //Obtain the data directory (used to store all the files of Android apps)
        File baseDir = Environment.getDataDirectory();

        //Obtain the string to the specific file
        String notificationDbPath = ctx.getString(R.string.db_url) + "sent_notification.db";

        //Combine base directory + path
        File notificationDbFile = new File(baseDir, notificationDbPath);

        //Generate a content:// URI
        return toUri(ctx, notificationDbFile);
    }

    /**
     * The authority comes from R.string.authorities and must match the provider declared in the
     * manifest.
     */
    public Uri toUri(Context ctx, File file){
        //Generate a content:// URI
        return getUriForFile(ctx, ctx.getString(R.string.authorities), file);
    }
}
