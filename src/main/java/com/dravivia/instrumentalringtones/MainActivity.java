package com.dravivia.instrumentalringtones;

import android.app.Activity;
import android.media.RingtoneManager;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the tones with an ad banner at every eighth position. Started by another
 * app with {@link RingtoneManager#ACTION_RINGTONE_PICKER}, it hands a selected tone back.
 */
public class MainActivity extends Activity {
    /** True while this activity was started to pick a ringtone for another app. */
    public static boolean amICalledFromExternalApps = false;
    /** The activity that returns the picked ringtone. */
    public static Activity activityCalledFromExternalApps;

    private static MainActivity sInstance;

    private RecyclerViewAdapter mAdapter;
    private InterstitialAd mInterstitialAd;

    /** @return the last created MainActivity */
    public static MainActivity getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        amICalledFromExternalApps = RingtoneManager.ACTION_RINGTONE_PICKER.equals(getIntent().getAction());
        activityCalledFromExternalApps = this;
        setContentView(R.layout.activity_main);
        mInterstitialAd = new InterstitialAd(this);

        // Ads at positions 0, 8, 16 ... and the tones in between, as the adapter expects.
        List<Item> tones = MyApplication.getInstance().tones;
        List<Object> recyclerViewItems = new ArrayList<>();
        for (int tone = 0; tone < tones.size(); ) {
            if (recyclerViewItems.size() % 8 == 0) {
                recyclerViewItems.add(new NativeExpressAdView(this));
            } else {
                recyclerViewItems.add(tones.get(tone++));
            }
        }

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new RecyclerViewAdapter(this, recyclerViewItems);
        recyclerView.setAdapter(mAdapter);

        if (!MyApplication.getInstance().hasAllRequiredPermissions(this)) {
            requestPermissions(MyApplication.REQUIRED_PERMISSIONS, 0);
        }
    }

    /**
     * Shows the interstitial ad when one is loaded.
     *
     * @return true if the ad was shown
     */
    public boolean showInterstitialIfNecessary() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            return true;
        }
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mAdapter.releaseMediaPlayer();
    }
}
