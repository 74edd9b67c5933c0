package com.dravivia.instrumentalringtones;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The application: holds the tone catalogue, the cache dir the tones are downloaded to and the
 * tone server's address.
 */
public class MyApplication extends Application {
    /** Permissions that saving a tone as a ringtone needs. */
    public static final String[] REQUIRED_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static MyApplication sInstance;

    /** Where the tones are downloaded to and played from. */
    public File cacheDir;
    /** The tone server's address; a tone's file name is appended to it. */
    public String toneServerAddress;
    /** The tone catalogue, in order; an Item's id is its index here. */
    public final List<Item> tones = new ArrayList<>();

    /** @return the running application */
    public static MyApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        cacheDir = getCacheDir();
        toneServerAddress = getString(R.string.tone_server_address);
        String[] names = getResources().getStringArray(R.array.tone_names);
        String[] filenames = getResources().getStringArray(R.array.tone_filenames);
        for (int i = 0; i < names.length; i++) {
            tones.add(new Item(i, names[i], filenames[i]));
        }
    }

    /**
     * @return true when every permission in {@link #REQUIRED_PERMISSIONS} is granted to the activity
     */
    public boolean hasAllRequiredPermissions(Activity activity) {
        for (String permission : REQUIRED_PERMISSIONS) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
