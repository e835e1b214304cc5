/*
 * Shows the contents of one point of interest one at a time, with previous, next and finish
 * buttons and a popup list for jumping straight to an item. Text, image, panorama, audio and video
 * items each have their own container, and changeThumb fills the one for the current item.
 * prepWindow first parses every item's metadata into lists that share its index. Audio goes
 * through a bound AudioPlayerService; local broadcasts from the audio side move the seek bar and
 * switch the play and pause icons. When isOnline is 0, files are read from the tour's folder on
 * storage by the last segment of their URL. The @State fields survive recreation through Bridge
 * and the Icepick injector.
 */
package com.minenix.balado.activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.minenix.balado.R;
import com.minenix.balado.database.BaladoDatabaseManager;
import com.minenix.balado.fragments.DialogFragmentAlertOneButton;
import com.minenix.balado.models.Content;
import com.minenix.balado.models.Poi;
import com.minenix.balado.services.AudioPlayerService;
import com.minenix.balado.utilities.AbstractDownloadImageTask;
import com.minenix.balado.utilities.ContentUriProvider;
import com.minenix.balado.utilities.Language;
import com.minenix.balado.utilities.LanguageUtils;
import com.minenix.balado.utilities.ProgressRequestListener;
import com.minenix.balado.utilities.Utils;
import com.livefront.bridge.Bridge;

import icepick.State;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * bindService in onStart passes the separate audioServiceConnection field, not this activity, so
 * that field's callbacks are the ones that receive the service.
 */
public class NavigationContentActivity extends BaseActivity implements PopupMenu.OnMenuItemClickListener, SeekBar.OnSeekBarChangeListener, ServiceConnection {

    private static final String TAG = NavigationContentActivity.class.getName();
    //actions
    public static final String UPDATE_AUDIO_POSITION = "update_seek_position";
    public static final String UPDATE_AUDIO_DURATION = "update_audio_duration";
    public static final String ON_AUDIO_PAUSE = "on_pause";
    public static final String ON_AUDIO_READY = "on_ready";
    public static final String ON_AUDIO_START = "on_start";
    public static final String ON_AUDIO_STOP = "on_stop";
    public static final String AUDIO_EXTRA_FILE = "file";
    public static final String AUDIO_EXTRA_POSITION = "position";
    public static final String AUDIO_EXTRA_DURATION = "duration";
    /**
     * Request code for every viewer this activity starts. onActivityResult uses it to clear the
     * cached file behind the returned URI.
     */
    private static final int REQUEST_ZOOMVIEW_CLOSED = 99;

    /**
     * Folder of a downloaded tour, ending in "/". It is set only when isOnline is 0 and storage is
     * available, and stays null otherwise. Offline loads append a file name taken from the last
     * segment of a URL to it.
     */
    private String PATH;

    @BindView(R.id.text_content_name) TextView contentNameView;
    @BindView(R.id.layout_audio_content_container) LinearLayout audioContentContainerLayout;
    @BindView(R.id.layout_audio_player_info_container) LinearLayout audioPlayerInfoContainerLayout;
    @BindView(R.id.layout_video_content_container) LinearLayout videoContentContainerLayout;
    @BindView(R.id.text_video_duration) TextView videoDurationView;
    @BindView(R.id.text_video_size) TextView videoSizeView;
    @BindView(R.id.layout_image_content_container) LinearLayout imageContentContainerLayout;
    @BindView(R.id.layout_text_content_container) LinearLayout textContentContainerLayout;
    @BindView(R.id.image_audio_thumb) ImageView audioThumbView;
    @BindView(R.id.image_video_thumb) ImageView videoThumbView;
    @BindView(R.id.image_image_thumb) ImageView imageThumbView;
    @BindView(R.id.progress_audio_thumb) ProgressBar audioThumbProgress;
    @BindView(R.id.progress_video_thumb) ProgressBar videoThumbProgress;
    @BindView(R.id.progress_image_thumb) ProgressBar imageThumbProgress;
    @BindView(R.id.progress_pano_load) ProgressBar panoLoadProgress;
    @BindView(R.id.text_image_description) TextView imageDescriptionView;
    @BindView(R.id.text_content_description) TextView textDescriptionView;
    @BindView(R.id.text_content_audio_source) TextView txtContentAudioSource;
    @BindView(R.id.text_content_video_source) TextView txtContentVideoSource;
    @BindView(R.id.text_audio_player_total_duration) TextView audioPlayerTotalDurationView;
    @BindView(R.id.button_nav_360) ImageButton nav360Button;
    @BindView(R.id.text_audio_player_current_duration) TextView audioPlayerCurrentDurationView;
    @BindView(R.id.seek_bar_audio_player) SeekBar audioPlayerSeekBar;
    @BindView(R.id.button_audio_player_play) ImageButton audioPlayerPlayButton;
    @BindView(R.id.progress_audio_player) ProgressBar audioPlayerProgress;
    @BindView(R.id.button_360_image) ImageView image360Play;
    @BindView(R.id.button_nav_show) Button navShowButton;
    @BindView(R.id.button_video_player_play) ImageButton videoPlayerPlayButton;
    @BindView(R.id.button_nav_previous) Button navPreviousButton;
    @BindView(R.id.button_nav_next) Button navNextButton;
    @BindView(R.id.button_nav_finish) Button navFinishButton;

    /**
     * 1 loads thumbnails, images and media from their URLs, and 0 loads them from PATH. On a fresh
     * launch it comes from the "isOnline" extra, which defaults to 1.
     */
    @State protected int isOnline = 0;
    @State protected String idCircuit;
    /**
     * Index into poi.getContents() of the item shown now. The previous and next buttons, prec,
     * suiv and the popup list change it, and each of them then calls changeThumb.
     */
    @State protected int contentPosition = 0;
    @State protected Poi poi;
    /**
     * filePaths and fileThumbs hold one entry per content item in the same order as
     * poi.getContents(). Text items and items whose metadata cannot be parsed get null, so that
     * contentPosition can index both lists directly.
     */
    private ArrayList<String> filePaths;
    private ArrayList<String> fileThumbs;
    /**
     * Holds a panorama URL only for items whose metadata has a "panorama" key, keyed by item
     * index. get returns null for any other index.
     */
    private SparseArray<String> panoPaths;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected. The receiver,
     * showData, the seek bar callback and updateNavShowButton call it without checking for null.
     */
    private AudioPlayerService mAudioService;
    private Intent audioPlayerServiceIntent;
    /**
     * URL or local path of the current audio item, as handed to prepareAudio. Broadcasts naming a
     * different file are ignored by comparing against it.
     */
    private String mAudioFileName;
    /**
     * State to keep track whether we should start audio player on ready
     */
    private boolean startOnReady = false;
    private LocalBroadcastManager localBroadcastManager;
    @State protected boolean isBroadcastActionSenderRegistered;

    /**
     * Runs on the main thread for the actions registered in onCreate. It updates the audio
     * controls only for broadcasts about mAudioFileName.
     */
    private final BroadcastReceiver audioBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // switch on a null String would throw, so an intent without an action is logged and
            // dropped.
            if (intent.getAction() == null) {
                Utils.error(TAG, "intent.getAction() is null");
                return;
            }
            final String action = intent.getAction();
            switch (action) {
                case UPDATE_AUDIO_POSITION: {
                    String file = intent.getStringExtra(AUDIO_EXTRA_FILE);
                    // If the extra is missing, -1 is passed on unchanged to the seek bar and the
                    // timer text.
                    int position = intent.getIntExtra(AUDIO_EXTRA_POSITION, -1);
                    if (mAudioFileName != null && mAudioFileName.equals(file)) {
                        updateAudioPosition(position);
                    }
                    break;
                }
                case UPDATE_AUDIO_DURATION: {
                    String file = intent.getStringExtra(AUDIO_EXTRA_FILE);
                    int duration = intent.getIntExtra(AUDIO_EXTRA_DURATION, -1);
                    if (mAudioFileName != null && mAudioFileName.equals(file)) {
                        updateAudioDuration(duration);
                    }
                    break;
                }
                // ON_AUDIO_STOP runs on into the pause/start case, so a stop first resets the seek
                // bar and the timer and then refreshes the play buttons.
                case ON_AUDIO_STOP:
                    resetAudioControls();
                case ON_AUDIO_PAUSE:
                    /* fall through */
                case ON_AUDIO_START:
                    updatePlayButtonState();
                    break;
                // If the user pressed play before the service was ready, showData set
                // startOnReady, and playback starts here unless this file is already playing. The
                // flag is cleared either way, so one press starts playback at most once.
                case ON_AUDIO_READY:
                    navShowButton.setEnabled(true);
                    if (mAudioFileName != null) {
                        if (startOnReady && !mAudioService.isAudioPlaying(mAudioFileName)) {
                            mAudioService.startAudioPlayer();
                        }
                    }
                    startOnReady = false;
                    break;
            }
        }
    };

    @Override
    protected void onHomeButtonClicked() {
        mAudioService.pauseAudioPlayer(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Bridge stores the @State fields, through the Icepick injector, outside the Bundle.
        // onCreate reads them back with Bridge.restoreInstanceState.
        Bridge.saveInstanceState(this, outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The activity binds on each onStart and unbinds in onStop. The connection callback then
        // renders the current item, because audio items need the service.
        bindService(audioPlayerServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // DownloadPanoImageTask shows this spinner before it opens the panorama viewer, so it is
        // hidden again when the user comes back.
        panoLoadProgress.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate, so the receiver never outlives the activity.
        localBroadcastManager.unregisterReceiver(audioBroadcastReceiver);
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // action_list opens the popup list of items, and the toolbar home button closes the
            // activity.
            case R.id.action_list:
                showPoiListPopupMenu();
                return true;
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a one-based position over the item count. For example, position 2 with five items
     * gives "3/5". If the list is null the title is left unchanged.
     */
    private void updateToolbarTitle(int position) {
        if (poi.getContents() == null) {
            return;
        }
        setToolbarTitle(String.format("%s/%s", position+1, poi.getContents().size()));
    }

    private void showPoiListPopupMenu() {
        View menuItemView = findViewById(R.id.action_list);
        PopupMenu popup = new PopupMenu(this, menuItemView);
        // Each item gets order i+1 and the same item id 0, so onMenuItemClick gets the index back
        // as order-1. For example, the third item has order 3 and maps to contentPosition 2.
        for (int i = 0; i < poi.getContents().size(); i++) {
            popup.getMenu().add(0, 0, i+1,
                    poi.getContents().get(i).getName() + " (" + poi.getContents().get(i).getType() + ")");
        }
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    private void updateAudioDuration(int duration) {
        // The seek bar's maximum is the duration in milliseconds, so position broadcasts, which
        // are also in milliseconds, map straight onto progress.
        audioPlayerSeekBar.setMax(duration);
        audioPlayerTotalDurationView.setText("" + Utils.milliSecondsToTimer(duration));
    }

    private void updateAudioPosition(int position) {
        audioPlayerSeekBar.setProgress(position);
        audioPlayerCurrentDurationView.setText("" + Utils.milliSecondsToTimer(position));
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before a content view is set, so this must come before
        // prepWindow.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // On a fresh launch the fields come from the intent extras, with isOnline defaulting to 1
        // and position to 0. After recreation they are restored instead.
        if (savedInstanceState == null) {
            isOnline = getIntent().getIntExtra("isOnline", 1);
            idCircuit = getIntent().getStringExtra("circuit_id");
            poi = getIntent().getParcelableExtra("poi");
            contentPosition = getIntent().getIntExtra("position", 0);
        } else {
            Bridge.restoreInstanceState(this, savedInstanceState);
        }

        // prepWindow reads poi and contentPosition, so it has to run after they are set above.
        prepWindow();

        // Offline mode needs PATH. If storage is missing, the dialog is shown, PATH stays null and
        // the dialog is flagged to close the activity.
        if (isOnline == 0) {
            if (Utils.isSdAvailable()) {
                this.PATH = Utils.getMyToursFolder(this) + idCircuit + "/";
            } else {
                showSdUnavailableDialog();
            }
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UPDATE_AUDIO_POSITION);
        intentFilter.addAction(UPDATE_AUDIO_DURATION);
        intentFilter.addAction(ON_AUDIO_PAUSE);
        intentFilter.addAction(ON_AUDIO_READY);
        intentFilter.addAction(ON_AUDIO_START);
        intentFilter.addAction(ON_AUDIO_STOP);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(audioBroadcastReceiver, intentFilter);

        audioPlayerServiceIntent = new Intent(this, AudioPlayerService.class);
        // Starting the service as well as binding it keeps it running across the unbind in onStop,
        // until the service is stopped.
        startService(audioPlayerServiceIntent);
    }

    /**
     * Receives the bound service. Rendering waits until this callback because audio items call
     * prepareAudio and read readiness from the service.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // Bound to the audio service, cast the IBinder and get the service instance
            AudioPlayerService.LocalBinder binder = (AudioPlayerService.LocalBinder) service;
            // The cast assumes the binder comes from AudioPlayerService's LocalBinder, as it does
            // for the intent bound in onStart.
            mAudioService = binder.getService();

            // The first render after onStart happens here. prepWindow renders only if the service
            // was already connected.
            changeThumb();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mAudioService = null;
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        // The service may never have connected, for example if the activity stops quickly, so
        // detachUI is called only when it exists. Unbinding still happens in every case.
        if (mAudioService != null) {
            mAudioService.detachUI();
        }
        unbindService(audioServiceConnection);
    }

    /**
     * Sets up the bottom show button for the current item. If the service reports mAudioFileName
     * through isAudioPlaying(name), the button shows pause or play depending on the no-argument
     * isAudioPlaying(). Otherwise the type decides the look. The type strings are "audio",
     * "video", "img", "panorama" and "text"; any other string, such as "txt", leaves the button as
     * it was.
     */
    private void updateNavShowButton(String type) {
        // The 360 button is hidden first, so only the panorama branch makes it visible.
        nav360Button.setVisibility(View.GONE);

        if (mAudioService.isAudioPlaying(mAudioFileName)) {
            navShowButton.setVisibility(View.VISIBLE);
            navShowButton.setEnabled(true);
            if (mAudioService.isAudioPlaying()) {
                navShowButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.pause), null, null);
                navShowButton.setText(R.string.nav_pause);
            } else {
                navShowButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.show), null, null);
                navShowButton.setText(R.string.nav_play);
            }
        } else if ("audio".equals(type)) {
            navShowButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.show), null, null);
            navShowButton.setText(R.string.nav_play);
            navShowButton.setVisibility(View.VISIBLE);
            // The audio button stays disabled until the service is ready. The ON_AUDIO_READY
            // broadcast enables it.
            navShowButton.setEnabled(mAudioService.isReady());
        } else if ("video".equals(type)) {
            navShowButton.setVisibility(View.VISIBLE);
            navShowButton.setEnabled(true);
            navShowButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.show), null, null);
            navShowButton.setText(R.string.nav_play);
        } else if ("img".equals(type)) {
            navShowButton.setVisibility(View.VISIBLE);
            navShowButton.setEnabled(true);
            navShowButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.show_cons), null, null);
            navShowButton.setText(R.string.nav_widen);
        }else if ("panorama".equals(type)) {
            navShowButton.setVisibility(View.GONE);
            nav360Button.setVisibility(View.VISIBLE);
        } else if ("text".equals(type)) {
            navShowButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sets player controls to initial state (progress to zero etc.)
     */
    private void resetAudioControls() {
        // Start seek position
        audioPlayerSeekBar.setProgress(0);
        // Set duration to zero
        audioPlayerCurrentDurationView.setText("" + Utils.milliSecondsToTimer(0L));
        // If the item list is empty or the position is past its end, only the seek bar and the
        // timer are reset.
        if (poi.getContents().size() <= contentPosition) {
            return;
        }
        // The play icon and the show button are reset only while the current item is audio, so a
        // stop broadcast does not change the controls of other item types.
        if (poi.getContents().get(contentPosition).getType().equals("audio")) {
            audioPlayerPlayButton.setImageResource(R.drawable.ic_action_play);
            updateNavShowButton("audio");
        }
    }

    /**
     * Moves one item forward. There is no upper bound check; it relies on the next button being
     * disabled and hidden at the last index. For example, with four items, reaching index 3 swaps
     * the next button for the finish button.
     */
    private final View.OnClickListener btnNextClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            contentPosition = contentPosition + 1;
            updateToolbarTitle(contentPosition);
            navPreviousButton.setEnabled(true);
            navNextButton.setEnabled(true);
                if (contentPosition == poi.getContents().size() - 1) {
                navNextButton.setEnabled(false);
                navNextButton.setVisibility(View.INVISIBLE);
                navFinishButton.setVisibility(View.VISIBLE);
            }

            changeThumb();
        }
    };

    /**
     * Moves one item back. If it is leaving the last item, the next button comes back and the
     * finish button is hidden before the index is decremented. At index 0 the previous button is
     * disabled.
     */
    private final View.OnClickListener btnPrevClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (contentPosition == poi.getContents().size() - 1) {
                navNextButton.setVisibility(View.VISIBLE);
                navFinishButton.setVisibility(View.INVISIBLE);
            }
            contentPosition = contentPosition - 1;
            updateToolbarTitle(contentPosition);
            navNextButton.setEnabled(true);
            navPreviousButton.setEnabled(true);
            if (contentPosition == 0) {
                navPreviousButton.setEnabled(false);
            }
            changeThumb();
        }
    };

    /**
     * Same steps as btnPrevClick, exposed as a public method that takes a View.
     */
    public void prec(View v) {
        if (contentPosition == poi.getContents().size() - 1) {
            navNextButton.setVisibility(View.VISIBLE);
            navFinishButton.setVisibility(View.INVISIBLE);
        }
        contentPosition = contentPosition - 1;
        updateToolbarTitle(contentPosition);
        navPreviousButton.setEnabled(true);
        navNextButton.setEnabled(true);

        if (contentPosition == 0) {
            navPreviousButton.setEnabled(false);
        }
        changeThumb();
    }

    /**
     * Same steps as btnNextClick, exposed as a public method that takes a View.
     */
    public void suiv(View v) {
        contentPosition = contentPosition + 1;
        updateToolbarTitle(contentPosition);
        navPreviousButton.setEnabled(true);
        navNextButton.setEnabled(true);
        if (contentPosition == poi.getContents().size() - 1) {
            navNextButton.setEnabled(false);
            navNextButton.setVisibility(View.INVISIBLE);
            navFinishButton.setVisibility(View.VISIBLE);
        }
        changeThumb();
    }

    /**
     * Returns RESULT_OK with "next"=true to the caller and closes the activity.
     */
    public void backToMap(View view) {
        Intent output = new Intent();
        output.putExtra("next", true);
        setResult(RESULT_OK, output);
        finish();
    }

    /**
     * Inflates and binds the layout, wires the listeners and rebuilds the per-item file lists from
     * each item's JSON metadata. onConfigurationChanged calls it too, so the lists and views are
     * rebuilt on every call.
     */
    private void prepWindow() {
        // Keeps the screen on while the contents are shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_contents_navigation);
        ButterKnife.bind(this);

        audioPlayerSeekBar.setOnSeekBarChangeListener(this);

        imageDescriptionView.setMovementMethod(new ScrollingMovementMethod());
        textDescriptionView.setMovementMethod(new ScrollingMovementMethod());

        navPreviousButton.setOnClickListener(btnPrevClick);
        navNextButton.setOnClickListener(btnNextClick);

        filePaths = new ArrayList<>(poi.getContents().size());
        fileThumbs = new ArrayList<>(poi.getContents().size());
        panoPaths = new SparseArray<>(poi.getContents().size());

        if (poi.getContents () != null) {
            for (int i = 0; i < poi.getContents().size(); i++) {
                // Text items have no files, so they get null placeholders that keep both lists
                // aligned with the item indexes.
                if (!poi.getContents().get(i).getType().equals("txt")) {
                    // The metadata is the text of one JSON object. Wrapped in brackets it parses
                    // as a one-element array, and element 0 is that object.
                    String jsonStr = "[" + poi.getContents().get(i).getMetadata() + "]";
                    JSONArray jsonarray;

                    try {
                        jsonarray = new JSONArray(jsonStr);
                        JSONObject obj = jsonarray.getJSONObject(0);
                        // getString throws if "filePath" or "thumbnailUrl" is missing, which sends
                        // the item to the catch block and its null placeholders.
                        String filePath = obj.getString("filePath");
                        String fileThumb = obj.getString("thumbnailUrl");
                        // Every stored URL is moved to https here. For audio, changeThumb later
                        // picks the scheme again from Utils.isUsingSSL.
                        filePath = filePath.replace("http:", "https:");
                        fileThumb = fileThumb.replace("http:", "https:");
                        String filepano = null;
                        if (obj.has("panorama")) {
                            filepano = obj.getString("panorama");
                            filepano = filepano.replace("http:", "https:");
                        }
                        filePaths.add(filePath);
                        fileThumbs.add(fileThumb);
                        // Only items with a "panorama" key get an entry, so the panorama paths in
                        // imageZoom and showData depend on that key being present.
                        if(filepano!=null) {
                            panoPaths.put(i, filepano);
                        }
                    } catch (Exception e) {
                        Utils.error(TAG, e);
                        // Unreadable metadata leaves placeholders, so the contents after it keep
                        // their own files; this content stays hidden.
                        filePaths.add(null);
                        fileThumbs.add(null);
                    }
                } else {
                    filePaths.add(null);
                    fileThumbs.add(null);
                }
            }
        }

        // In onCreate the service is not bound yet, since binding happens in onStart, so rendering
        // waits for onServiceConnected. After a configuration change with the service connected,
        // it renders now.
        if (mAudioService != null) {
            changeThumb();
        }

        updateToolbarTitle(contentPosition);

        // Sets the starting button state: previous is disabled at the first item, and next is
        // swapped for finish at the last one. With a single item both apply.
        if (contentPosition == 0) {
            navPreviousButton.setEnabled(false);
        }
        if (contentPosition == poi.getContents().size() - 1) {
            navNextButton.setEnabled(false);
            navNextButton.setVisibility(View.INVISIBLE);
            navFinishButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Jumps to the picked item and recomputes the navigation buttons for the first, last and
     * middle cases. It returns false on every path. Order 0 and the already shown item are
     * ignored.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getOrder() == 0) {
            return false;
        }

        if (contentPosition == item.getOrder() - 1) {
            return false;
        }
        contentPosition = item.getOrder() - 1;

        navPreviousButton.setEnabled(true);
        navNextButton.setEnabled(true);

            if (contentPosition == 0) {
            navPreviousButton.setEnabled(false);
            // A list of one item makes index 0 both first and last, so finish is shown instead of
            // next.
            if (poi.getContents().size() - 1 == 0) {
                navNextButton.setEnabled(false);
                navNextButton.setVisibility(View.INVISIBLE);
                navFinishButton.setVisibility(View.VISIBLE);
            } else {
                navNextButton.setEnabled(true);
                navNextButton.setVisibility(View.VISIBLE);
                navFinishButton.setVisibility(View.INVISIBLE);
            }
        }
        // The last item swaps next for finish. Previous stays enabled unless this is also the
        // first item.
        if (contentPosition == poi.getContents().size() - 1) {
            navNextButton.setEnabled(false);
            navNextButton.setVisibility(View.INVISIBLE);
            navFinishButton.setVisibility(View.VISIBLE);
            if (contentPosition == 0) {
                navPreviousButton.setEnabled(false);
            } else {
                navPreviousButton.setEnabled(true);
            }
        }
        // A middle index enables both directions and shows next rather than finish.
        if (contentPosition < poi.getContents().size()-1 && contentPosition > 0) {
            navPreviousButton.setEnabled(true);
            navNextButton.setEnabled(true);
            navNextButton.setVisibility(View.VISIBLE);
            navFinishButton.setVisibility(View.INVISIBLE);
        }
        updateToolbarTitle(contentPosition);
        changeThumb();
        return false;
    }

    /**
     * Refreshes the show button as for audio, then sets the player button to pause while this file
     * is playing and to play otherwise.
     */
    private void updatePlayButtonState() {
        updateNavShowButton("audio");
        if (mAudioService.isAudioPlaying(mAudioFileName)) {
            audioPlayerPlayButton.setImageResource(R.drawable.ic_action_pause);
        } else {
            audioPlayerPlayButton.setImageResource(R.drawable.ic_action_play);
        }
    }

    /**
     * Renders contentPosition. It hides all four containers, clears the audio timer and seek bar,
     * then shows the one container for the item's type. Non-text items need a non-null filePaths
     * entry and metadata with "size" and "duration". If either is missing, getString throws
     * JSONException and every container stays hidden.
     */
    private void changeThumb() {

        imageContentContainerLayout.setVisibility(View.GONE);
        textContentContainerLayout.setVisibility(View.GONE);
        videoContentContainerLayout.setVisibility(View.GONE);
        audioContentContainerLayout.setVisibility(View.GONE);
        audioPlayerTotalDurationView.setText("");
        audioPlayerCurrentDurationView.setText("");
        audioPlayerSeekBar.setProgress(0);
        String metadataStr;
        // The list may be empty or shorter than the index, and then everything stays hidden.
        if (poi.getContents().size() <= contentPosition) {
            return;
        }
        String type = poi.getContents().get(contentPosition).getType();
        if (!type.equals("txt")) {
            // Items whose metadata could not be parsed in prepWindow have null here and are shown
            // with no container and no new name.
            if (filePaths.get(contentPosition) != null) {
                contentNameView.setText(poi.getContents().get(contentPosition).getName());
                String size;
                String time;
                try {
                    metadataStr = "[" + poi.getContents().get(contentPosition).getMetadata() + "]";
                    final JSONArray jarr = new JSONArray(metadataStr);
                    final JSONObject obj = jarr.getJSONObject(0);
                    size = obj.getString("size");
                    time = obj.getString("duration");
                    switch (type) {
                        case "video":
                            videoThumbView.setImageDrawable(null);
                            final String  videoCaption= poi.getContents().get(contentPosition).getDescription();
                            videoContentContainerLayout.setVisibility(View.VISIBLE);

                            videoThumbView.setVisibility(View.INVISIBLE);
                            videoThumbProgress.setVisibility(View.VISIBLE);
                            // A description that is absent or the literal text "null" gives an
                            // empty source line.
                            if (videoCaption != null && !videoCaption.equals("null")) {
                                txtContentVideoSource.setText(getResources().getText(R.string.lbl_photo_source) + " " + videoCaption);
                            } else {
                                txtContentVideoSource.setText("");
                            }

                            // Online, the thumbnail URL is loaded with spaces encoded as %20.
                            // Offline, only the last URL segment is kept and looked up under PATH.
                            if (isOnline == 1) {
                                Glide.with (this)
                                        .load(fileThumbs.get(contentPosition).replaceAll(" ", "%20"))
                                        .apply(new RequestOptions().transform(new RoundedCorners(10)))
                                        .fallback(R.drawable.thumb_image_default)
                                        .listener(new ProgressRequestListener(videoThumbView, videoThumbProgress))
                                        .transition(DrawableTransitionOptions.withCrossFade())
                                        .into(videoThumbView);
                            } else {
                                // For example, ".../media/my thumb.jpg" becomes "my%20thumb.jpg",
                                // so the local file name keeps the encoded form.
                                String[] thumbSegments=fileThumbs.get(contentPosition).replaceAll(" ", "%20").split("/");
                                String name=thumbSegments[thumbSegments.length-1];
                                Glide.with (this)
                                        .load(PATH + name)
                                        .apply(new RequestOptions().transform(new RoundedCorners(10)))
                                        .fallback(R.drawable.thumb_image_default)
                                        .listener(new ProgressRequestListener(videoThumbView, videoThumbProgress))
                                        .transition(DrawableTransitionOptions.withCrossFade())
                                        .into(videoThumbView);
                            }

                            // The metadata's size and duration are formatted for display before
                            // the video container is filled.
                            videoShow(intoSize(size), intoTime(time));
                            break;
                        case "audio": {
                            audioThumbView.setImageDrawable(null);
                            audioContentContainerLayout.setVisibility(View.VISIBLE);
                            // The player controls are hidden behind the spinner while the item
                            // loads. audioShow below shows them again and hides the spinner.
                            audioPlayerInfoContainerLayout.setVisibility(View.INVISIBLE);
                            audioPlayerSeekBar.setVisibility(View.INVISIBLE);
                            audioPlayerPlayButton.setVisibility(View.INVISIBLE);

                            audioPlayerProgress.setVisibility(View.VISIBLE);
                            audioThumbView.setVisibility(View.INVISIBLE);
                            audioThumbProgress.setVisibility(View.VISIBLE);
                            final String audioCaption= poi.getContents().get(contentPosition).getDescription();

                            if (audioCaption != null && !audioCaption.equals("null")) {
                                txtContentAudioSource.setText(getResources().getText(R.string.lbl_photo_source) + " "+ audioCaption);
                            } else {
                                txtContentAudioSource.setText("");
                            }

                            String audioName;
                            if (isOnline == 1) {
                                Glide.with (this)
                                        .load(fileThumbs.get(contentPosition).replaceAll(" ", "%20"))
                                        .apply(new RequestOptions().transform(new RoundedCorners(10)))
                                        .fallback(R.drawable.thumb_image_default)
                                        .listener(new ProgressRequestListener(audioThumbView, audioThumbProgress))
                                        .transition(DrawableTransitionOptions.withCrossFade())
                                        .into(audioThumbView);

                                // Online, the audio source is the encoded URL. Offline, it is PATH
                                // plus the encoded last segment of that URL.
                                mAudioFileName = filePaths.get(contentPosition).replaceAll(" ", "%20");
                                audioName = poi.getContents().get(contentPosition).getName();
                            } else {
                                String[] thumbSegments=fileThumbs.get(contentPosition).replaceAll(" ", "%20").split("/");
                                String name=thumbSegments[thumbSegments.length-1];
                                Glide.with (this)
                                        .load(PATH + name)
                                        .apply(new RequestOptions().transform(new RoundedCorners(10)))
                                        .fallback(R.drawable.thumb_image_default)
                                        .listener(new ProgressRequestListener(audioThumbView, audioThumbProgress))
                                        .transition(DrawableTransitionOptions.withCrossFade())
                                        .into(audioThumbView);

                                String[] fileSegments=filePaths.get(contentPosition).replaceAll(" ", "%20").split("/");
                                name=fileSegments[fileSegments.length-1];
                                mAudioFileName = PATH + name;
                                audioName = poi.getContents().get(contentPosition).getName();
                            }
                            // The scheme is set by Utils.isUsingSSL, which overrides the https
                            // rewrite in prepWindow. A local path without a scheme is left
                            // unchanged by either replace.
                            if(!Utils.isUsingSSL()) {
                                mAudioFileName = mAudioFileName.replace("https:","http:");
                            } else {
                                mAudioFileName = mAudioFileName.replace("http:","https:");
                            }
                            audioShow();
                            // The service is handed the file, its display name and the point of
                            // interest id. The audio buttons stay disabled until the service
                            // reports it is ready.
                            mAudioService.prepareAudio(mAudioFileName, audioName, poi.getId());
                            break;
                        } case "img": /* fall through */
                        case "panorama": {
                            // Scrolls the description back to the top, so a new item does not open
                            // at the scroll position of the one before.
                            final ScrollView v = findViewById(R.id.scroll_img_desc);
                            if (v != null) {
                                v.scrollTo(0, 0);
                            }
                            imageThumbView.setImageDrawable(null);
                            imageContentContainerLayout.setVisibility(View.VISIBLE);

                            imageThumbView.setVisibility(View.INVISIBLE);
                            imageThumbProgress.setVisibility(View.VISIBLE);

                            if (isOnline == 1) {
                                // Image items load the full file, not the thumbnail, into the
                                // preview.
                                Glide.with (this)
                                    .load(filePaths.get(contentPosition).replaceAll(" ", "%20"))
                                    .apply(new RequestOptions().transform(new RoundedCorners(10)))
                                    .fallback(R.drawable.thumb_image_default)
                                    .listener(new ProgressRequestListener(imageThumbView, imageThumbProgress))
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .into(imageThumbView);
                            } else {
                                String[] fileSegments=filePaths.get(contentPosition).replaceAll(" ", "%20").split("/");
                                String name=fileSegments[fileSegments.length-1];
                                Glide.with (this)
                                    .load(PATH + name)
                                    .apply(new RequestOptions().transform(new RoundedCorners(10)))
                                    .fallback(R.drawable.thumb_image_default)
                                    .listener(new ProgressRequestListener(imageThumbView, imageThumbProgress))
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .into(imageThumbView);
                            }

                            imageShow(poi.getContents().get(contentPosition).getDescription(), type);
                            break;
                        }
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    Utils.error(TAG, e);
                }
            }
        }  else {
            // hide the show/play button
            navShowButton.setVisibility(View.GONE);

            textContentContainerLayout.setVisibility(View.VISIBLE);
            contentNameView.setText(poi.getContents().get(contentPosition).getName());
            textShow(poi.getContents().get(contentPosition).getDescription());
        }
    }

    /**
     * Turns a whole number of seconds into text with minutes and seconds. For example, "125" gives
     * " 2min 5s " and "45" gives " 45s ". The minutes part appears only from 60 seconds up.
     */
    private String intoTime(String time) {
        Integer seconds = Integer.parseInt(time);
        String tmp = "";

        if (seconds / 60 >= 1) {
            tmp +=" " + seconds / 60 + "min";
        }
        tmp +=" " + seconds % 60+"s ";
        return tmp;
    }

    /**
     * Divides the size by 1024 and formats it with two decimals plus " mb". For example, "2560"
     * gives 2.5, so " 2.50 mb" with a dot separator. In French, dots are replaced by commas,
     * giving " 2,50 mb".
     */
    private String intoSize(String size) {
        String unite = " mb";
        Double value = (double) Integer.parseInt(size);

        DecimalFormat df = new DecimalFormat("0.00");
        String tmp = df.format(value/1024);
        tmp = " "+tmp;

        if (LanguageUtils.getCurrentLang(this) == Language.FR) {
            tmp = tmp.replaceAll("\\.", ",");
        }
        return tmp+unite;
    }

    /**
     * Only a user drag moves playback. The setProgress calls made from broadcasts arrive with
     * fromTouch false, so they do not seek again.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromTouch) {
        // Change position only when value in seek bar is manually changed
        if (fromTouch) {
            int playPosition = seekBar.getProgress();
            // forward or backward to certain seconds
            mAudioService.updateSeekPos(mAudioFileName, playPosition);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        //unused
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        //unused
    }

    /**
     * Opens an enlarged view of the current item's picture. For audio that is the thumbnail, for
     * images the file, and for panoramas the panorama image. Online, a download task fetches the
     * picture and opens the viewer. Offline, the local file is passed to the viewer as a content
     * URI.
     */
    private void imageZoom(){
        if (filePaths.get(contentPosition) != null) {
            final String type = poi.getContents().get(contentPosition).getType();
            if (type.equals("audio")) {
                if (isOnline == 1) {
                    new DownloadStandardImageTask(this).execute(fileThumbs.get(contentPosition).replaceAll(" ", "%20"));
                } else {
                    String[] thumbSegments=fileThumbs.get(contentPosition).replaceAll(" ", "%20").split("/");
                    String name=thumbSegments[thumbSegments.length-1];
                    final String path = PATH + name;
                    final Intent intent = new Intent(this,PhotoViewActivity.class);
                    // The viewer gets a content URI built for the local file rather than a file
                    // path.
                    intent.setDataAndType(ContentUriProvider.getUriForFile(this, "com.minenix.balado", new File(path)), "image/*");
                    try {
                        startActivityForResult(intent, REQUEST_ZOOMVIEW_CLOSED);
                    } catch (final ActivityNotFoundException e) {
                        Utils.error(TAG, "Could not find an activity to handle the image", e);
                    }
                }
            } else if (type.equals("img") || type.equals("panorama")) {
                if (isOnline == 1) {
                    if ("panorama".equals(type)) {

                        // Panoramas use panoPaths, which has entries only for items with a
                        // "panorama" metadata key.
                        new DownloadPanoImageTask(this).execute(panoPaths.get(contentPosition).replaceAll(" ", "%20"));
                    } else {
                        new DownloadStandardImageTask(this).execute(filePaths.get(contentPosition).replaceAll(" ", "%20"));
                    }
                } else {
                    Intent intent;
                    final String path;
                    final String[] tmp;
                    if ("panorama".equals(type)) {
                        tmp = panoPaths.get(contentPosition).replaceAll(" ", "%20").split("/");
                        intent = new Intent(this, PanoViewActivity.class);
                    } else {
                        tmp = filePaths.get(contentPosition).replaceAll(" ", "%20").split("/");
                        intent = new Intent(this,PhotoViewActivity.class);
                    }
                    final String name = tmp[tmp.length - 1];
                     path = PATH + name;
                    intent.setDataAndType(ContentUriProvider.getUriForFile(this, "com.minenix.balado", new File(path)), "image/*");

                    try {
                        startActivityForResult(intent, REQUEST_ZOOMVIEW_CLOSED);
                    } catch (final ActivityNotFoundException e) {
                        Utils.warn(TAG, "Could not find an activity to handle the image", e);
                    }
                }
            }
        }
    }

    /**
     * Handles the show and play buttons. If this file is playing, it pauses and refreshes the
     * button and stops there. Otherwise audio starts, or waits for readiness, video opens the
     * video viewer, and images and panoramas open the photo or panorama viewer as in imageZoom.
     */
    public void showData(View view) {
        String path;
        String name;

        String[] tmp;
        final String type = poi.getContents().get(contentPosition).getType();
        Intent intent;

        if (mAudioService.isAudioPlaying(mAudioFileName)) {
            mAudioService.pauseAudioPlayer(false);
            updateNavShowButton(type);
            return;
        }

        switch (type) {
            case "audio":
                // Before the service is ready, the press is only remembered. The ON_AUDIO_READY
                // broadcast then starts playback.
                if(!mAudioService.isReady()) {
                    startOnReady = true;
                    break;
                }

                if (!mAudioService.isAudioPlaying(mAudioFileName)) {
                    mAudioService.startAudioPlayer();
                } else {
                    mAudioService.pauseAudioPlayer(false);
                }
                break;
            case "video":
                intent = new Intent(this, VideoViewActivity.class);
                // Online video streams from its encoded URL. Offline, the local file is passed as
                // a content URI with read permission granted to the viewer.
                if (isOnline == 1) {
                    intent.setDataAndType(Uri.parse(filePaths.get(contentPosition).replaceAll(" ", "%20")),"video/mp4");
                } else {
                    tmp = filePaths.get(contentPosition).replaceAll(" ", "%20").split("/");
                    name = tmp[tmp.length - 1];
                    path = PATH + name;
                    intent.setDataAndType(ContentUriProvider.getUriForFile(this, "com.minenix.balado", new File(path)), "video/mp4");
                    // setFlags replaces any flags already on the intent with just this read grant.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                try {
                    startActivityForResult(intent, REQUEST_ZOOMVIEW_CLOSED);
                } catch (ActivityNotFoundException e) {
                    Utils.warn(TAG, "Could not find an activity to handle the video", e);
                }
                break;
            case "panorama":
                /* fall through */
            case "img":
                if (isOnline == 1) {
                    if ("panorama".equals(type)) {
                        new DownloadPanoImageTask(this).execute(panoPaths.get(contentPosition).replaceAll(" ", "%20"));
                    } else {
                        new DownloadStandardImageTask(this).execute(filePaths.get(contentPosition).replaceAll(" ", "%20"));
                    }
                } else {
                    if ("panorama".equals(type)) {
                        tmp = panoPaths.get(contentPosition).replaceAll(" ", "%20").split("/");
                        intent = new Intent(this, PanoViewActivity.class);
                    } else {
                        tmp = filePaths.get(contentPosition).replaceAll(" ", "%20").split("/");
                        intent = new Intent(this,PhotoViewActivity.class);
                    }
                    name = tmp[tmp.length - 1];
                    path = PATH + name;
                    intent.setDataAndType(ContentUriProvider.getUriForFile(this, "com.minenix.balado", new File(path)), "image/*");
                    try {
                        startActivityForResult(intent, REQUEST_ZOOMVIEW_CLOSED);
                        // The custom animation applies only to the offline image and panorama
                        // viewers.
                        overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_zoom_out);
                    } catch (final ActivityNotFoundException e) {
                        Utils.warn(TAG, "Could not find an activity to handle the image", e);
                    }
                }
                break;
        }
    }

    /**
     * Turns stored HTML into text for Html.fromHtml. For example, "<p>Hi</p><p>There</p>" becomes
     * "Hi<br /><br /><p>There": the leading <p> is removed, each </p> becomes a double break, and
     * the final double break is dropped.
     */
    private String mangleDescription(String text) {
        // cleaning the description
        text = text.replaceAll("<p>\\s", "");
        text = text.replaceAll("\\A<p>", "");
        text = text.replaceAll("\t", "");
        text = text.replaceAll("</p>", "<br /><br />");
        text = text.replaceAll("<br /><br />\\Z", "");
        text = text.replaceAll("<br /><br />&nbsp;\\Z", "");
        // The regex "\\\\" matches a single backslash, so every backslash is removed.
        text = text.replaceAll("\\\\", "");

        // cross-referencing all the links (offline only)
        if (isOnline == 0) {
            List<String> listLink = Utils.pullLinks(text);
            for (String it : listLink) {
                if (it.toLowerCase().contains("walkingtours.example/circuits/") || it.toLowerCase().contains("audiotours.example/circuits/")) {
                    Uri uri = Uri.parse(it);
                    final List<String> segments = uri.getPathSegments();
                    if (segments == null) {
                        return text;
                    }
                    String tourId;
                    try {
                        if (segments.size() == 1) {
                            return text;
                        }
                        // the second path segment holds the id of the tour
                        tourId = segments.get(1);
                        // Passing the id through parseInt turns "007" into "7". Text that is not a
                        // number throws and is caught below.
                        tourId = String.valueOf(Integer.parseInt(tourId));
                    } catch (Exception e) {
                        Utils.error(TAG, "There was a problem getting id of the tour", e);
                        return text;
                    }
                    BaladoDatabaseManager db = new BaladoDatabaseManager(NavigationContentActivity.this);
                    try {
                        // A non-empty row array means the tour is stored in the local database.
                        if (db.getTourRowAsArray(Integer.parseInt(tourId)).size() > 0) {
                            // the tour is downloaded: link to it by its id
                            text = text.replace(it, "com.minenix.balado://circuits/"+tourId);
                        } else {
                            // the tour is not downloaded and there is no network: mark the link as not found
                            final ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
                            if (!Utils.isNetworkAvailable(connectivityManager)) {
                                text = text.replace(it, "com.minenix.balado://circuits/not_found");
                            }
                        }
                    } catch (Exception e) {
                        Utils.error(TAG,e);
                    }
                    // A database manager is opened and closed for each matching link.
                    db.close();
                }
            }
        }
        return text;
    }

    /**
     * Shows the player controls, syncs the play icons, makes a tap on the thumbnail enlarge it,
     * and makes the play button go through showData, with exceptions logged.
     */
    private void audioShow() {
        audioPlayerProgress.setVisibility(View.GONE);
        audioPlayerInfoContainerLayout.setVisibility(View.VISIBLE);
        audioPlayerPlayButton.setVisibility(View.VISIBLE);
        audioPlayerSeekBar.setVisibility(View.VISIBLE);
        updatePlayButtonState();
        updateNavShowButton("audio");

        audioThumbView.setClickable(true);
        audioThumbView.setOnClickListener(view -> imageZoom());

        audioPlayerPlayButton.setClickable(true);
        audioPlayerPlayButton.setOnClickListener(view -> {
            try {
                showData(view);
            } catch (Exception e) {
                Utils.error(TAG,e);
            }
        });
    }

    /**
     * Shows a text item's cleaned description as HTML. LinkMovementMethod is set last and replaces
     * the scrolling method, so links in the text can be tapped.
     */
    private void textShow(String text) {
        this.updateNavShowButton("text");
        text = mangleDescription(text);
        textDescriptionView.setText(Html.fromHtml(text));
        textDescriptionView.setMovementMethod(ScrollingMovementMethod.getInstance());

        //To ScrollToTop
        textDescriptionView.scrollTo(0, 0);

        textDescriptionView.getLinksClickable();
        textDescriptionView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No cached file is cleared for RESULT_CANCELED.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        if (requestCode == REQUEST_ZOOMVIEW_CLOSED) {
            // Every viewer is started with this request code, and the returned intent's URI names
            // the cached file to delete.
            ContentUriProvider.clearCachedFile(this, data.getData());
        }
    }

    /**
     * Download task for standard images. When the download finishes, it opens PhotoViewActivity.
     * If getContext gives null, there is no intent.
     */
    public static class DownloadStandardImageTask extends AbstractDownloadImageTask<NavigationContentActivity> {
        public DownloadStandardImageTask(final NavigationContentActivity context) {
            super(context);
        }

        @Override
        protected Intent getIntent() {
            final Context c = getContext();
            if (c != null) {
                return new Intent(c, PhotoViewActivity.class);
            }

            return null;
        }
    }

    /**
     * Download task for panoramas. It opens PanoViewActivity and, before downloading, swaps the
     * 360 overlay for a spinner. onResume hides the spinner again.
     */
    public static class DownloadPanoImageTask extends AbstractDownloadImageTask<NavigationContentActivity> {
        DownloadPanoImageTask(NavigationContentActivity context) {
            super(context);
        }

        @Override
        protected Intent getIntent() {
            final Context c = getContext();
            if (c != null) {
                return new Intent(c, PanoViewActivity.class);
            }

            return null;
        }

        @Override
        protected void onBeforeDownload() {
            final NavigationContentActivity c = getContext();
            if (c != null) {
                c.image360Play.setVisibility(View.GONE);
                c.panoLoadProgress.setVisibility(View.VISIBLE);
                // bringToFront keeps the spinner above the image views in the same parent.
                c.panoLoadProgress.bringToFront();
            }
        }

        @Override
        protected void onAfterStartActivity() {
            super.onAfterStartActivity();
        }
    }

    /**
     * Tells the user that storage is unavailable in offline mode. The dialog is cancellable and is
     * flagged to close the activity.
     */
    private void showSdUnavailableDialog() {
        final FragmentManager manager = getSupportFragmentManager();
        DialogFragmentAlertOneButton alert = new DialogFragmentAlertOneButton();
        // cancellable
        alert.setCancelable(true);
        // set title
        alert.setDialogTitle(getString(R.string.hdr_error));
        // set message
        alert.setDialogMessage(getString(R.string.dia_sd_unavailable));
        // set button
        alert.setDismissButtonLabel("Ok");
        alert.setIsClosingActivity(true);

        alert.show(manager, "showSdUnavailableDialog");
    }

    /**
     * Fills in the formatted duration and size and makes the video play button go through
     * showData, with exceptions logged.
     */
    private void videoShow(String size, String duration){
        videoDurationView.setText(duration);
        videoSizeView.setText(size);
        this.updateNavShowButton("video");
        videoPlayerPlayButton.setClickable(true);
        videoPlayerPlayButton.setOnClickListener(view -> {
            try {
                showData(view);
            } catch (Exception e) {
                Utils.error(TAG,e);
            }
        });
    }

    /**
     * Sets up the image container. For a panorama, both the 360 overlay and the thumbnail open the
     * panorama through showData. For an image, the overlay is hidden and the thumbnail opens the
     * enlarged view through imageZoom. The description is then cleaned and shown as HTML with
     * tappable links.
     */
    private void imageShow(String text, String type) {
        if (!"panorama".equals(type)) {
            image360Play.setVisibility(View.GONE);
        } else {
            final View.OnClickListener showDataListener = view -> {
                try {
                    showData(view);
                } catch (final Exception e) {
                    Utils.error(TAG, e);
                }
            };

            image360Play.setVisibility(View.VISIBLE);
            image360Play.setClickable(true);
            image360Play.setOnClickListener(showDataListener);

            imageThumbView.setOnClickListener(showDataListener);
        }

        if ("img".equals(type)) {
            image360Play.setVisibility(View.GONE);
            imageThumbView.setOnClickListener(view -> imageZoom());
            imageThumbView.setClickable(true);
        }

        // This runs after the click handlers so the show button matches the item's type. For
        // panoramas it hides the show button and shows the 360 button.
        this.updateNavShowButton(type);

        text = mangleDescription(text);

        imageDescriptionView.setText(Html.fromHtml(text));
        imageDescriptionView.setMovementMethod(ScrollingMovementMethod.getInstance());

        //To ScrollToTop
        imageDescriptionView.scrollTo(0, 0);

        imageDescriptionView.getLinksClickable();
        imageDescriptionView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Inflates and binds the views again and rebuilds the file lists. If the service is
        // connected, the current item is rendered again.
        prepWindow();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }
}
