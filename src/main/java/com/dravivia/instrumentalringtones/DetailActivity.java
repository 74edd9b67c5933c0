/*
 * Opens a detail screen for one tone, found in the application's catalogue by the index passed in
 * the intent, and shows its name and file name.
 */
package com.dravivia.instrumentalringtones;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the tone whose id comes in the extra {@code item_id}.
 */
public class DetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        // A missing extra falls back to 0, the first tone, and an id outside the catalogue makes
        // ArrayList.get throw.
        Item item = MyApplication.getInstance().tones.get(getIntent().getIntExtra("item_id", 0));
        ((TextView) findViewById(R.id.tvTitle)).setText(item.getName());
        ((TextView) findViewById(R.id.tvDescription)).setText(item.getFilename());
    }
}
