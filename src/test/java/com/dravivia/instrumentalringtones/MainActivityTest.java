/*
 * Runs the app under Robolectric through real activity lifecycles and checks the list layout, tone
 * downloads, playback, the detail screen and the ringtone picker flow. Before every case, the tone
 * server address is pointed at a local port whose socket has already been closed, so downloads
 * started while binding rows fail instead of reaching the network. The helpers start an activity
 * and drain the main looper. They also fetch a bound row by adapter position. A third helper fakes
 * a downloaded tone by writing a small file into the cache dir and registering it with the media
 * player shadow.
 */
package com.dravivia.instrumentalringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.NativeExpressAdView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

/**
 * What the app does, each case started as Android starts the app: MyApplication, then MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MyApplication mApp;
    private List<Item> mTones;

    @Before
    public void pointAtClosedPort() throws Exception {
        // Works only because the application's onCreate has already set the singleton and filled
        // the catalogue before this method runs.
        mApp = MyApplication.getInstance();
        mTones = mApp.tones;
        // Port 0 asks for any free port, and try-with-resources closes the socket again, so
        // nothing opened by this test is listening at that address.
        try (ServerSocket socket = new ServerSocket(0)) {
            mApp.toneServerAddress = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    /**
     * setup() takes the activity through create, start and resume, and idling the main looper then
     * runs whatever was posted, so the list has been laid out when the test reads it.
     */
    private static ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position that is not laid out, which would
     * throw here; callers ask only for positions 1 to 3.
     */
    private static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Three bytes are enough for isFileDownloaded, which only checks that the file exists. The
     * MediaInfo, with a duration of 1000 ms and no preparation delay, lets the media player shadow
     * play that path.
     */
    private void downloaded(Item tone) throws Exception {
        File file = tone.getFilePath();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, Uri.parse(file.getPath())),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void listHasAdsAtMultiplesOfEightAndTonesElsewhere() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // With ads at 0, 8, 16 and so on, each ad is followed by up to seven tones, so two ads
        // means 8 to 14 tones. For example, 10 tones give ad, 7 tones, ad, 3 tones, which is 12
        // items.
        assertEquals(mTones.size() + 2, adapter.getItemCount());
        int tone = 0;
        for (int position = 0; position < adapter.getItemCount(); position++) {
            // Building holders directly covers positions below the visible area too, and the view
            // type picks an ad holder or a tone holder.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
            adapter.bindViewHolder(holder, position);
            if (position == 0 || position == 8) {
                assertTrue(((ViewGroup) holder.itemView).getChildAt(0) instanceof NativeExpressAdView);
            } else {
                assertEquals(mTones.get(tone).getName(), text(holder.itemView, R.id.tvTitle));
                // tone advances only on tone rows, so position 9 maps to tone 7: positions 1 to 7
                // hold tones 0 to 6, and 8 is an ad.
                assertEquals(mTones.get(tone++).getFilename(), text(holder.itemView, R.id.tvDescription));
            }
        }
        // Also checks a row the RecyclerView itself laid out, not just a holder built by hand.
        assertEquals(mTones.get(0).getName(), text(row(activity, 1), R.id.tvTitle));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void boundRowDownloadsItsToneAndRetriesAfterAFailure() throws Exception {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();
        Item tone = mTones.get(0);
        // Gives the download started at bind time time to fail against the closed port. A failed
        // download deletes its partial file and clears the in-progress flag, so a later bind can
        // retry.
        Thread.sleep(300);
        assertFalse(tone.isFileDownloaded());

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each reply's body is the request path, so the final assertion proves which URL was
        // fetched.
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            mApp.toneServerAddress = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            RecyclerView list = activity.findViewById(R.id.recyclerView);
            // Up to 100 rounds of 50 ms, about five seconds. Each round rebinds the rows so a
            // fresh download can start.
            for (int i = 0; i < 100 && !tone.isFileDownloaded(); i++) {
                list.getAdapter().notifyDataSetChanged();
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        } finally {
            // Stopping in finally frees the server even if the loop throws.
            server.stop(0);
        }
        // The body "/" plus the file name shows that the address was the server plus the file
        // name, and that the partial file was renamed into place.
        assertArrayEquals(("/" + tone.getFilename()).getBytes(), Files.readAllBytes(tone.getFilePath().toPath()));
    }

    @Test
    public void playButtonPlaysPausesRestartsAndSwitchesTones() throws Exception {
        downloaded(mTones.get(0));
        downloaded(mTones.get(1));
        ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        Object adapter = ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter();

        // Position 3 holds tone 2, which has no cached file, so no player is created.
        click(activity, 3);
        assertEquals("Downloading Please Wait...", ShadowToast.getTextOfLatestToast());
        assertNull(ReflectionHelpers.getField(adapter, "mediaPlayer"));

        click(activity, 1);
        // Reads the adapter's private player field by reflection.
        MediaPlayer first = ReflectionHelpers.getField(adapter, "mediaPlayer");
        assertTrue(first.isPlaying());
        assertRow(activity, 1, R.drawable.pause, View.VISIBLE);
        // The same player object pauses and then resumes, so a repeat click toggles it instead of
        // restarting it.
        click(activity, 1);
        assertFalse(first.isPlaying());
        assertRow(activity, 1, R.drawable.play, View.GONE);
        click(activity, 1);
        assertTrue(first.isPlaying());
        assertRow(activity, 1, R.drawable.pause, View.VISIBLE);

        // Position 2 holds tone 1. Switching tones creates a new player and puts the previous row
        // back to idle.
        click(activity, 2);
        MediaPlayer second = ReflectionHelpers.getField(adapter, "mediaPlayer");
        assertNotEquals(first, second);
        assertTrue(second.isPlaying());
        assertRow(activity, 1, R.drawable.play, View.GONE);
        assertRow(activity, 2, R.drawable.pause, View.VISIBLE);

        // A cached file that the player can't read plays nothing and leaves its row idle.
        Files.write(mTones.get(2).getFilePath().toPath(), new byte[] {1, 2, 3});
        click(activity, 3);
        assertNull(ReflectionHelpers.getField(adapter, "mediaPlayer"));
        assertRow(activity, 3, R.drawable.play, View.GONE);

        // Stopping the activity releases the adapter's player through onStop.
        controller.pause().stop();
        assertNull(ReflectionHelpers.getField(adapter, "mediaPlayer"));
    }

    /**
     * Idling after the click applies any UI updates the click posted.
     */
    private static void click(Activity activity, int position) {
        row(activity, position).findViewById(R.id.playButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertRow(Activity activity, int position, int drawable, int barVisibility) {
        View row = row(activity, position);
        ImageButton button = row.findViewById(R.id.playButton);
        // Drawables can't be compared directly, so the shadow's source resource id is compared.
        assertEquals(drawable, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals(barVisibility, row.findViewById(R.id.playProgressBar).getVisibility());
    }

    @Test
    public void tappingARowOpensItsDetail() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();
        // Position 2 is tone 1 because position 0 is an ad, so the expected extra is 1.
        row(activity, 2).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("item_id", -1));

        // Starts the detail screen from the recorded intent, because the shadow only records
        // started activities and does not launch them.
        Activity detail = Robolectric.buildActivity(DetailActivity.class, started).setup().get();
        assertEquals(mTones.get(1).getName(), text(detail.getWindow().getDecorView(), R.id.tvTitle));
    }

    @Test
    public void pickerHandsBackASelectedDownloadedTone() throws Exception {
        Intent pick = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        downloaded(mTones.get(0));

        // Robolectric denies permissions until they are granted, so onCreate asks for them and
        // selecting a tone only shows a toast.
        MainActivity refused = start(pick).get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(refused).getLastRequestedPermission().requestedPermissions[0]);
        row(refused, 1).findViewById(R.id.selectRingtoneButton).performClick();
        assertEquals("Permissions Error...\n Please grant all required permissions", ShadowToast.getTextOfLatestToast());
        assertFalse(refused.isFinishing());

        // The grant goes on the application, so the second activity started after it passes the
        // permission check.
        shadowOf(mApp).grantPermissions(MyApplication.REQUIRED_PERMISSIONS);
        MainActivity activity = start(pick).get();
        // Only tone 0 was faked as downloaded, so tone 1 at position 2 is still downloading, yet
        // its select button is shown.
        View notDownloaded = row(activity, 2).findViewById(R.id.selectRingtoneButton);
        assertEquals(View.VISIBLE, notDownloaded.getVisibility());
        notDownloaded.performClick();
        assertEquals(" Downloading...\n Please Select Another", ShadowToast.getTextOfLatestToast());

        // Selecting the downloaded tone 0 finishes the picker with RESULT_OK and the picked URI.
        row(activity, 1).findViewById(R.id.selectRingtoneButton).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNotNull(shadowOf(activity).getResultIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));
    }
}
