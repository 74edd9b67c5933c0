package com.dravivia.instrumentalringtones;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, as Android would, against the tone server that the
 * string resource names, and prints what the list shows. Not a test: run it with
 * {@code mvn test -Dtest=AppLauncher}, as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            int position = list.getChildAdapterPosition(row);
            if (list.getAdapter().getItemViewType(position) != 0) {
                System.out.println(position + ": ad slot");
                continue;
            }
            Item tone = (Item) row.findViewById(R.id.playButton).getTag();
            for (int wait = 0; wait < 100 && !tone.isFileDownloaded(); wait++) {
                Thread.sleep(50);
            }
            System.out.println(position + ": " + ((TextView) row.findViewById(R.id.tvTitle)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.tvDescription)).getText()
                    + (tone.isFileDownloaded() ? " | downloaded" : " | not downloaded"));
        }
    }
}
