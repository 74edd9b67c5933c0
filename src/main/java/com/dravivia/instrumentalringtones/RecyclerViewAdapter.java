package com.dravivia.instrumentalringtones;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.NativeExpressAdView;

import java.io.File;
import java.util.List;

/**
 * Adapter that mixes tone rows and ad banners in one list and drives a single MediaPlayer shared
 * by all tone rows, so only one tone plays at a time.
 */
class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    //TODO refactor audioplayer controls from here to something like CustomMediaPlayer or Heleper class
    private static final int ITEM_VIEW_TYPE = 0; // an Item

    private static final int NATIVE_EXPRESS_AD_VIEW_TYPE = 1; // a Native Express ad banner.

    private final Context mContext;

    private final List<Object> mRecyclerViewItems;

    private MediaPlayer mediaPlayer;
    private int originalVolume = 3;
    private Boolean shouldUseMaxVolume = false;
    private ProgressBar currProgressBar = null;
    /**
     * Static, so the last clicked item is shared by every instance of this adapter.
     */
    private static Item prevToneItemClicked;

    /**
     * A Handler created without a Looper uses the Looper of the thread that builds the adapter,
     * and UpdateTime runs there.
     */
    private Handler handler = new Handler();
    private int curTime;
    private int maxTime;


    public RecyclerViewAdapter(Context context, List<Object> recyclerViewItems) {
        mContext = context;
        mRecyclerViewItems = recyclerViewItems;
    }

    /**
     * The {@link ItemViewHolder} class represents a Title, Description, Playbutton and progress bar in the {@link RecyclerView}
     * Both the the title and description are {@link TextView} widgets and the playButton is ImageButton
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageButton playButton;
        private TextView title;
        private TextView description;
        private ProgressBar progressBar;
        private Button selectRingToneButton;

        /**
         * @param view The {@link View} that you inflated in
         *             {@link RecyclerViewAdapter#onCreateViewHolder(ViewGroup, int)}
         *             The recycler view should already contain the template for Item elements.
         *             The {@link #ItemViewHolder} for an element is just bookkeeper. It makes this
         *             process quick.
         */
        ItemViewHolder(View view) {
            super(view);
            playButton = view.findViewById(R.id.playButton);
            title = view.findViewById(R.id.tvTitle);
            description = view.findViewById(R.id.tvDescription);
            progressBar = view.findViewById(R.id.playProgressBar);
            selectRingToneButton = view.findViewById(R.id.selectRingtoneButton);
        }
    }

    /**
     * {@link NativeExpressAdViewHolder} represents The Native Ad banners placed in the recyclerView items
     */
    public class NativeExpressAdViewHolder extends RecyclerView.ViewHolder {

        NativeExpressAdViewHolder(View view) {
            super(view);
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Logic that determines what type of view to return
        switch (viewType) {
            case ITEM_VIEW_TYPE:
                // Returns an Item View Holder
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_view_item, parent, false);
                return new ItemViewHolder(view);

            case NATIVE_EXPRESS_AD_VIEW_TYPE:
            // Any unknown view type is inflated as an ad container.
            default:
                // Otherwise returns a Native Ad Express View Holder
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.native_express_ad_container, parent, false);
                return new NativeExpressAdViewHolder(view);
        }
    }

    @Override
    public int getItemCount() {
        return mRecyclerViewItems.size();
    }

    /**
     * This often determines which {@link RecyclerView.ViewHolder} the onCreateViewHolder(ViewGroup, int) returns
     * <p>
     * @return ITEM_VIEW_TYPE or NATIVE_EXPRESS_AD_VIEW_TYPE enumeration
     */
    @Override
    public int getItemViewType(int position) {
        // Positions 0, 8, 16 and so on are ad slots and all others are tone rows, so the list must
        // hold a NativeExpressAdView at every multiple of 8 and an Item everywhere else, or the
        // casts in onBindViewHolder fail.
        return (position % 8 == 0) ? NATIVE_EXPRESS_AD_VIEW_TYPE : ITEM_VIEW_TYPE;
    }

    /**
     *
     * @param positionInList the current index of the view being presented
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int positionInList) {
        //TODO make sure to send add events if an add is displayed
        // type refers to the ViewHolder class that was created from {@link RecyclerViewAdapter#onCreateViewHolder(ViewGroup, int)}
        int type = getItemViewType(positionInList);

        if(type != ITEM_VIEW_TYPE) {
            NativeExpressAdViewHolder nativeExpressHolder = (NativeExpressAdViewHolder) holder;
            // Only valid while the list entry at an ad position is a NativeExpressAdView; see
            // getItemViewType.
            NativeExpressAdView adView = (NativeExpressAdView) mRecyclerViewItems.get(positionInList);
            ViewGroup adCardView = (ViewGroup) nativeExpressHolder.itemView;

            // Detach the ad view from any previous parent before attaching it to this holder's container
            if (adCardView.getChildCount() > 0) {
                // A recycled container can still hold the ad from its previous position.
                adCardView.removeAllViews();
            }
            // A View can have only one parent and addView throws if it already has one, so the ad
            // is detached from the container it was last bound into.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            adCardView.addView(adView);

        } else {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            Item curToneItem = (Item) mRecyclerViewItems.get(positionInList);
            // update the item with its current position in the list
            curToneItem.positionInList = positionInList;

            // Binding a row starts its download, so rows start downloading as they scroll into
            // view.
            if (!curToneItem.isFileDownloaded()) {
                curToneItem.download();
            }

            itemViewHolder.title.setText(curToneItem.getName());
            itemViewHolder.description.setText(curToneItem.getFilename());

            /*
            * When a holder's layout is changed that holder makes itself invisible. But
            * this change seems to propagate to other holder's layouts. This if else block is
            * a way to deal with this problem
            */
            // the current item in view refers to the variable curToneItem
            if (curToneItem.progressBarVisibility == View.VISIBLE) {
                // update the current progress bar reference
                this.currProgressBar = itemViewHolder.progressBar;
            } else {
                // This elements progressbar view visibility is set to View.GONE and progress is set 0
                curToneItem.resetStatus();
            }

            itemViewHolder.progressBar.setVisibility(curToneItem.progressBarVisibility);

            // The tag carries the Item so buttonClicked can read it back from the clicked view.
            itemViewHolder.playButton.setTag(curToneItem);
            itemViewHolder.playButton.setImageResource(curToneItem.buttonImageDrawable);
            itemViewHolder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buttonClicked(view);
                }
            });

            if (MainActivity.amICalledFromExternalApps) {
                itemViewHolder.selectRingToneButton.setVisibility(View.VISIBLE);
                itemViewHolder.selectRingToneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // curToneItem is captured per bind, so the listener acts on the item shown
                        // when the row was last bound.
                        if (!curToneItem.isFileDownloaded()) {
                            Toast.makeText(MyApplication.getInstance(), " Downloading...\n Please Select Another", Toast.LENGTH_SHORT).show();

                        } else {
                            // Check that all required permissions have been granted before saving file
                            if (!MyApplication.getInstance().hasAllRequiredPermissions(MainActivity.getInstance())) {
                                Toast.makeText(MyApplication.getInstance(), "Permissions Error...\n Please grant all required permissions", Toast.LENGTH_SHORT).show();

                            } else {
                                File filePath = curToneItem.getFilePath();
                                ContentValues content = new ContentValues();
                                content.put(MediaStore.MediaColumns.DATA, filePath.getAbsolutePath());
                                content.put(MediaStore.MediaColumns.TITLE, curToneItem.getName());
                                content.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                                // Size in bytes of the downloaded file.
                                content.put(MediaStore.MediaColumns.SIZE, filePath.length());
                                content.put(MediaStore.Audio.Media.ARTIST, MyApplication.getInstance().getString(R.string.app_name));
                                content.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                                content.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                                content.put(MediaStore.Audio.Media.IS_ALARM, true);
                                content.put(MediaStore.Audio.Media.IS_MUSIC, false);

                                //Insert it into the database
                                Uri path = MediaStore.Audio.Media.getContentUriForPath(filePath.getAbsolutePath());
                                Uri uri = MyApplication
                                        .getInstance()
                                        .getContentResolver()
                                        .insert(path, content);

                                // set result for activity
                                Intent uriIntent = new Intent();
                                uriIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri);
                                // The caller reads the picked ringtone URI from the extra.
                                MainActivity.activityCalledFromExternalApps.setResult(Activity.RESULT_OK, uriIntent);
                                // Cleared before finishing so later binds take the branch that
                                // opens the detail screen.
                                MainActivity.amICalledFromExternalApps = false;
                                MainActivity.activityCalledFromExternalApps.finish();
                            }
                        }
                    }
                });
            } else {
                itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // When an interstitial is shown it consumes the click and the detail
                        // screen is not opened.
                        if(MainActivity.getInstance().showInterstitialIfNecessary()) {
                            return;
                        }
                        Intent intent = new Intent(MainActivity.getInstance(), DetailActivity.class);
                        intent.putExtra("item_id", curToneItem.getId());
                        MainActivity.getInstance().startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Called from the {@link View.OnClickListener} attached to each play button
     * <p>
     * When the playbutton is clicked two states are possible:
     * 1. The current pressed button is of the same element in the list => gets toggled (pause or play)
     * 2. The current pressed button is different => restart playing.  Like the first, if the element playing
     * is of a different element in the list i.e (playing the latest pressed item). The earlier one are
     * reset to their initial view state. (no pause button, no progressbar....)
     *
     * @param view The view being clicked which may contain a playbutton
     */
    private void buttonClicked(View view) {
        // Starts as true so the first click ever is handled like a click on the same item.
        boolean isSameItem = true;
        Item clickedItem = (Item) view.getTag();

        if (!clickedItem.isFileDownloaded()) {
            Toast.makeText(MyApplication.getInstance(), "Downloading Please Wait...", Toast.LENGTH_SHORT).show();
            return;
        }

        // The first click only records the item; later clicks are compared with equals against the
        // previous one.
        if (prevToneItemClicked == null) {
            prevToneItemClicked = clickedItem;
        } else if (!clickedItem.equals(prevToneItemClicked)) {
            isSameItem = false;
        }

        // if there is no Mediaplayer object create one from the current item
        if (mediaPlayer == null) {
            createMediaPlayerForItem(clickedItem);
        } else {
            if (isSameItem) {
                if (mediaPlayer.isPlaying()) {
                    // media player is playing and the pressed view button is from the same element in view,
                    // then pause media player
                    pauseMediaplayerForItem(clickedItem);

                } else {
                    // play again
                    restartMediaplayerForItem(clickedItem);
                }
            } else {
                // media player is playing and the playButton being clicked is from a different element from the prev.
                // Then pause the prev. element stop and create a new mediaPlayer for the this

                if (mediaPlayer.isPlaying() && prevToneItemClicked != null) {
                    // Marks the previous row as paused before its player is released by
                    // createMediaPlayerForItem.
                    pauseMediaplayerForItem(prevToneItemClicked);
                }

                // creates a new media player for the current item clicked
                createMediaPlayerForItem(clickedItem);
            }
        }


        if (prevToneItemClicked == null) {
            prevToneItemClicked = clickedItem;
            isSameItem = true;
        }

        // Here prevToneItemClicked should always store the previous item clicked
        if (isSameItem) {
            // Only the current item needs to be updated to show progressBar.
            updateItemAtPosition(clickedItem.positionInList);

        } else {
            // update prev element from list to show its original presentation
            prevToneItemClicked.resetStatus();
            // The previous row is rebound before the new one so its bar and pause icon are
            // cleared.
            updateItemAtPosition(prevToneItemClicked.positionInList);

            // set the current clicked item to show the progress bar and the pause button
            updateItemAtPosition(clickedItem.positionInList);
            // From here on prevToneItemClicked is the item now playing, which UpdateTime resets
            // when playback stops.
            prevToneItemClicked = clickedItem;
        }

        // TODO fix progress issue when a new item has been pressed_current or stopped_prev issue it works properly only when the same item is pressed
        updateProgressOfCurrentProgressBar();
    }


    /**
     * Notify any registered observers that the item at <code>position</code> has changed.
     *
     * @param position Position of the item that has changed
     */
    public void updateItemAtPosition(int position) {
        notifyItemChanged(position);
    }


    /**
     * Pausing keeps the player's position, but the next click on the same item goes through
     * restartMediaplayerForItem, which seeks to 0, so a paused tone restarts from the beginning.
     */
    private void pauseMediaplayerForItem(Item pausingItem) {
        mediaPlayer.pause();
        pausingItem.progress = 0;
        pausingItem.progressBarVisibility = View.GONE;
        pausingItem.buttonImageDrawable = R.drawable.play;
    }

    private void restartMediaplayerForItem(Item itemToRestart) {
        mediaPlayer.seekTo(0);
        mediaPlayer.start();
        itemToRestart.progress = 0;
        itemToRestart.progressBarVisibility = View.VISIBLE;
        itemToRestart.buttonImageDrawable = R.drawable.pause;

    }

    // Create a new media player every time a new item is clicked
    private void createMediaPlayerForItem(Item toneItem) {
        // Releasing first keeps at most one MediaPlayer alive and restores the alarm volume if it
        // was raised.
        releaseMediaPlayer();
        String filename= toneItem.getFilename();
        File filePath = MyApplication.getInstance().cacheDir;
        File fileAddress =  new File(filePath + "/" + filename);

        // By default the tone plays through MediaPlayer.create; otherwise it plays on the alarm
        // stream at full volume.
        if(!shouldUseMaxVolume) {
            /*
            A convenience method to create a MediaPlayer for a given Uri.
            On success, prepare() will already have been called and must not be called again.
            When done with the MediaPlayer, you should call release(), to free the resources.
            If not released, too many MediaPlayer instances may result in an exception.
             */
            mediaPlayer = MediaPlayer.create(MyApplication.getInstance(), Uri.parse(fileAddress.toString()));
        } else {
            // Getting & setting audio manager to maximize volume
            AudioManager audioManager = (AudioManager) MyApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            // Saved so releaseMediaPlayer can put the alarm volume back; 3 is used if nothing was
            // saved yet.
            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume, 0);

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);

            //TODO perhaps add to the catch part of the prepare call something that informs the user something went wrong
            try   {
                mediaPlayer.setDataSource(MyApplication.getInstance(), Uri.parse(fileAddress.toString()));
                mediaPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
                releaseMediaPlayer();
            }
        }

        // A file that can't be played leaves no player and the row idle.
        if (mediaPlayer == null) {
            return;
        }

        // Every new player starts from 0 and the row switches to the pause icon with a visible
        // bar.
        mediaPlayer.seekTo(0);
        mediaPlayer.start();
        toneItem.progress = 0;
        toneItem.progressBarVisibility = View.VISIBLE;
        toneItem.buttonImageDrawable = R.drawable.pause;
    }

    public void releaseMediaPlayer() {
        if(shouldUseMaxVolume) {
            // reset volume
            AudioManager audioManager = (AudioManager) MyApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
            // Runs only in max-volume mode and restores the value saved when the player was
            // created.
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalVolume, 0);
        }

        if(mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * A {@link Runnable} that calculates the elapsed time of the audio file played to allow the progress bar to display it
     * While the mediaplayer is not null and is playing {@link MediaPlayer#getCurrentPosition()} the view is updated
     * to give the right progress to the view every 100 miliseconds
     */
    Runnable UpdateTime = new Runnable() {
        public void run() {
            if(mediaPlayer != null && mediaPlayer.isPlaying())   {
                maxTime =  mediaPlayer.getDuration();
                curTime =  mediaPlayer.getCurrentPosition();

                // Float division keeps the ratio from truncating to 0; for example 15000 ms of a
                // 30000 ms tone with a max of 100 gives 50.
                int progress = (int)((curTime / (float)maxTime) * currProgressBar.getMax());
                currProgressBar.setProgress(progress);
                // Reschedules itself every 100 ms only while playing; once playback stops or
                // pauses, the else branch runs and the loop ends.
                handler.postDelayed(this, 100);
            } else {
                // Returns the last clicked row to its idle look (no progress bar, play icon) and
                // rebinds it.
                prevToneItemClicked.resetStatus();
                notifyItemChanged(prevToneItemClicked.positionInList);
            }
        }
    };

    /**
     * Recalculates the progress point on each run  {@link RecyclerViewAdapter#UpdateTime}.
     * This method is necessary since it forces each reference of a progressbar to update everytime
     * a new element on the list is "play/pause."
     */
    public void updateProgressOfCurrentProgressBar() {
        if (currProgressBar != null && mediaPlayer != null) {
            // A max of 100 makes the progress a percentage of the duration.
            currProgressBar.setMax(100);

            maxTime = mediaPlayer.getDuration();
            curTime = mediaPlayer.getCurrentPosition();

            int progress = (int) ((curTime / (float) maxTime) * currProgressBar.getMax());
            currProgressBar.setProgress(progress);

            // Starts the UpdateTime loop; each play or pause click posts it again.
            handler.post(UpdateTime);
        }
    }

}
