package com.dravivia.instrumentalringtones;

import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * One tone of the catalogue, with the play state that its row in the list shows.
 */
public class Item {
    /** Index of this item in the adapter's list, set when its row is bound. */
    public int positionInList;
    /** Playback progress shown by the row's progress bar. */
    public int progress = 0;
    /** Visibility of the row's progress bar. */
    public int progressBarVisibility = View.GONE;
    /** Drawable of the row's play button. */
    public int buttonImageDrawable = R.drawable.play;

    private final int mId;
    private final String mName;
    private final String mFilename;
    private boolean mDownloading = false;

    /**
     * @param id       the tone's index in the catalogue
     * @param name     the tone's name
     * @param filename the tone's file name on the tone server and in the cache dir
     */
    public Item(int id, String name, String filename) {
        mId = id;
        mName = name;
        mFilename = filename;
    }

    /** @return the tone's index in the catalogue, the extra {@code item_id} of its detail */
    public int getId() {
        return mId;
    }

    /** @return the tone's name */
    public String getName() {
        return mName;
    }

    /** @return the tone's file name */
    public String getFilename() {
        return mFilename;
    }

    /**
     * @return the tone's file in the application's cache dir
     */
    public File getFilePath() {
        return new File(MyApplication.getInstance().cacheDir, mFilename);
    }

    /**
     * @return true once the whole file has been downloaded
     */
    public boolean isFileDownloaded() {
        return getFilePath().exists();
    }

    /**
     * Fetches the tone from the tone server on a background thread, unless it is already being
     * fetched. The file is written under another name and renamed once complete, so a partial
     * file never counts as downloaded; a failed fetch leaves the tone not downloaded.
     */
    public synchronized void download() {
        if (mDownloading) {
            return;
        }
        mDownloading = true;
        final File target = getFilePath();
        final String address = MyApplication.getInstance().toneServerAddress + mFilename;
        new Thread(new Runnable() {
            @Override
            public void run() {
                File part = new File(target.getPath() + ".part");
                try (InputStream in = new URL(address).openStream()) {
                    Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception e) {
                    e.printStackTrace();
                    part.delete();
                } finally {
                    synchronized (Item.this) {
                        mDownloading = false;
                    }
                }
            }
        }).start();
    }

    /**
     * Puts the row back to its idle look: no progress, progress bar gone, play icon.
     */
    public void resetStatus() {
        progress = 0;
        progressBarVisibility = View.GONE;
        buttonImageDrawable = R.drawable.play;
    }
}
