/*
 * Robolectric tests of the content screen, opened for points of interest of tour 12 (and once of
 * tour 21). They cover text with working links, moving by previous/next and from the list, and
 * images and panoramas that open full-screen viewers. They also cover video that keeps its
 * position across restart and recreate, and audio driven from the screen, its notification, the
 * unplugged-headphones broadcast and the service's destruction. Most tests reach the screen
 * through TourWalk's mapAt and contents helpers. setUp gives every shadow media player a
 * one-minute length, so durations and seek positions have known values. Two tests count
 * UPDATE_AUDIO_POSITION local broadcasts to check that position updates stop once the audio is
 * paused or its service destroyed.
 */
package com.minenix.balado.activities;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.minenix.balado.AndroidHost;
import com.minenix.balado.R;
import com.minenix.balado.models.Content;
import com.minenix.balado.models.Poi;
import com.minenix.balado.services.AudioPlayerService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.minenix.balado.activities.TourWalk.click;
import static com.minenix.balado.activities.TourWalk.contents;
import static com.minenix.balado.activities.TourWalk.mapAt;
import static com.minenix.balado.activities.TourWalk.openMap;
import static com.minenix.balado.activities.TourWalk.page;
import static com.minenix.balado.activities.TourWalk.started;
import static com.minenix.balado.activities.TourWalk.text;
import static com.minenix.balado.AndroidHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each content type of tour 12, from the online map's showContents.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentsTest {

    @Before
    public void setUp() {
        AndroidHost.start();
        // Every audio file the player is given lasts one minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /**
     * Shorthand for most tests: the content screen for point index poi of tour 12, reached through
     * the map as TourWalk's mapAt and contents set it up.
     */
    private static NavigationContentActivity contentsOfPoi(int poi) {
        return contents(mapAt("12", poi));
    }

    @Test
    public void textShowsAsHtmlWithWorkingLinksAndTheContentsGoOneByOneOrFromTheList() {
        // Point 0 holds two contents, text first and an image second, as the titles "1/2" and
        // "2/2" and the containers shown below confirm.
        NavigationContentActivity contents = contentsOfPoi(0);
        assertEquals("1/2", text(contents, R.id.text_toolbar_title));
        assertEquals("La place d'Armes", text(contents, R.id.text_content_name));
        TextView description = contents.findViewById(R.id.text_content_description);
        // Links in a TextView only respond to taps with LinkMovementMethod set. The first URLSpan
        // is then clicked directly, which starts a VIEW intent for its URL.
        assertTrue(description.getMovementMethod() instanceof LinkMovementMethod);
        URLSpan[] links = ((Spanned) description.getText()).getSpans(0, description.length(), URLSpan.class);
        links[0].onClick(description);
        assertEquals("https://walkingtours.example/circuits/14/quebec-ville-fortifiee", started(contents).intent.getDataString());

        // Next leads to the image content and shows the finish button, since it is the last
        // content. Previous returns to the text container.
        click(contents.navNextButton);
        assertEquals("2/2", text(contents, R.id.text_toolbar_title));
        assertEquals(View.VISIBLE, contents.imageContentContainerLayout.getVisibility());
        assertEquals(View.VISIBLE, contents.navFinishButton.getVisibility());
        click(contents.navPreviousButton);
        assertEquals("1/2", text(contents, R.id.text_toolbar_title));
        assertEquals(View.VISIBLE, contents.textContentContainerLayout.getVisibility());

        // The list action opens a PopupMenu with one item per content. Choosing item 1 must reach
        // the same state that Next reached.
        shadowOf(contents).clickMenuItem(R.id.action_list);
        PopupMenu list = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Le monument à Maisonneuve (img)", list.getMenu().getItem(1).getTitle().toString());
        // The item click is delivered by calling the popup's listener, fetched from its shadow,
        // with the second menu item.
        shadowOf(list).getOnMenuItemClickListener().onMenuItemClick(list.getMenu().getItem(1));
        assertEquals("2/2", text(contents, R.id.text_toolbar_title));
        assertEquals(View.VISIBLE, contents.navFinishButton.getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anImageOpensFullScreen() {
        NavigationContentActivity contents = contentsOfPoi(0);
        click(contents.navNextButton);
        click(contents.imageThumbView);
        // The viewer starts asynchronously after the thumbnail tap, so the test polls with peek,
        // which leaves the intent in place for started() to read.
        waitUntil(() -> shadowOf(contents).peekNextStartedActivityForResult() != null);
        Intent full = started(contents).intent;
        assertEquals(PhotoViewActivity.class.getName(), full.getComponent().getClassName());
        // The viewer is built from the very intent the content screen sent, and must end with a
        // loaded drawable.
        PhotoViewActivity photo = Robolectric.buildActivity(PhotoViewActivity.class, full).setup().get();
        assertNotNull(((ImageView) photo.findViewById(R.id.photo_view)).getDrawable());
    }

    @Test
    public void aPanoramaOpensInThePanoramaViewer() {
        // Point 2 holds a panorama. Its 360 button shows a progress indicator while the image
        // loads, and the viewer is then started for a result.
        NavigationContentActivity contents = contentsOfPoi(2);
        assertEquals(View.VISIBLE, contents.nav360Button.getVisibility());
        click(contents.nav360Button);
        assertEquals(View.VISIBLE, contents.panoLoadProgress.getVisibility());
        waitUntil(() -> shadowOf(contents).peekNextStartedActivityForResult() != null);
        Intent pano = started(contents).intent;
        assertEquals(PanoViewActivity.class.getName(), pano.getComponent().getClassName());
        PanoViewActivity viewer = Robolectric.buildActivity(PanoViewActivity.class, pano).setup().get();
        assertNotNull(((ImageView) viewer.panoView.getChildAt(0)).getDrawable());
    }

    @Test
    public void aVideoShowsItsLengthAndSizeAndPlaysInTheVideoPlayer() {
        // Point 3 holds a video. The length text must match exactly, including its surrounding
        // spaces.
        NavigationContentActivity contents = contentsOfPoi(3);
        assertEquals(" 1s ", text(contents, R.id.text_video_duration));
        click(contents.navShowButton);
        ShadowActivity.IntentForResult video = started(contents);
        assertEquals(VideoViewActivity.class.getName(), video.intent.getComponent().getClassName());
        // Only the path suffix is checked, so the server base URL does not matter.
        assertTrue(video.intent.getDataString().endsWith("/media/video/vieux_port.mp4"));
        ActivityController<VideoViewActivity> controller = Robolectric.buildActivity(VideoViewActivity.class, video.intent).setup();
        Player player = ((PlayerView) controller.get().findViewById(R.id.video_view)).getPlayer();
        assertNotNull(player);

        // Left at 0.5 s, then back, then turned: it goes on from there.
        player.setPlayWhenReady(false);
        // Pausing playback before the seek keeps the position fixed at 500 ms. That is why it must
        // be exactly 500 after the pause/stop/restart/start/resume round trip.
        player.seekTo(500);
        controller.pause().stop().restart().start().resume();
        assertEquals(500, ((PlayerView) controller.get().findViewById(R.id.video_view)).getPlayer().getCurrentPosition());
        controller.recreate();
        // recreate builds a new activity instance, so the player is looked up again from the new
        // view.
        long turned = ((PlayerView) controller.get().findViewById(R.id.video_view)).getPlayer().getCurrentPosition();
        assertTrue(String.valueOf(turned), turned >= 500); // it plays on after the turn
    }

    @Test
    public void aContentWithoutAThumbnailLeavesTheNextContentItsOwnFile() throws Exception {
        // Builds a point whose first content is a copy of image content 1, with id "1" and no
        // thumbnailUrl in its metadata, followed by the untouched image. The second content must
        // still show its image after Next.
        MapActivity map = mapAt("12", 0);
        page(map).showContents();
        Intent intent = started(map).intent;
        Poi poi = intent.getParcelableExtra("poi");
        Content image = poi.getContents().get(1);
        // Metadata is a JSON string. Removing the key and serialising it again gives the
        // thumbnail-less variant.
        JSONObject noThumbnail = new JSONObject(image.getMetadata());
        noThumbnail.remove("thumbnailUrl");
        ArrayList<Content> contents = new ArrayList<>(List.of(
                new Content("1", 1, "Sans vignette", image.getDescription(), image.getLang(), "img",
                        image.getFirstPosted(), image.getLastUpdated(), noThumbnail.toString()),
                image));
        // Replacing only the "poi" extra on the map's own intent keeps the other extras the map
        // set, such as circuit_id and isOnline.
        intent.putExtra("poi", new Poi(poi.getId(), poi.getName(), poi.getLat(), poi.getLon(),
                poi.getFirstPosted(), poi.getLastUpdated(), poi.getCity(), contents));
        NavigationContentActivity shown = Robolectric.buildActivity(NavigationContentActivity.class, intent).setup().get();
        // Lets posted loading work for both contents run before Next is tapped.
        shadowOf(Looper.getMainLooper()).idle();

        click(shown.navNextButton);
        assertEquals("2/2", text(shown, R.id.text_toolbar_title));
        assertEquals(View.VISIBLE, shown.imageContentContainerLayout.getVisibility());
    }

    @Test
    public void audioPlaysPausesAndSeeksFromItsPlayerItsNotificationAndTheHeadphones() throws Exception {
        // Point 1 holds audio. After idling, the one-minute shadow length shows as "1:00".
        NavigationContentActivity contents = contentsOfPoi(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1:00", text(contents, R.id.text_audio_player_total_duration));
        assertTrue(contents.navShowButton.isEnabled());

        click(contents.audioPlayerPlayButton);
        String pause = contents.getString(R.string.nav_pause);
        String play = contents.getString(R.string.nav_play);
        // The show button doubles as play/pause, and its label switches between nav_pause and
        // nav_play.
        assertEquals(pause, contents.navShowButton.getText().toString());
        // Advancing the main looper's clock by five seconds moves the playing shadow player to 5
        // s. The displayed time is polled until it reads "0:05".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitUntil(() -> text(contents, R.id.text_audio_player_current_duration).equals("0:05"));
        SeekBar seekBar = contents.audioPlayerSeekBar;
        seekBar.setProgress(30000);
        // The listener is called directly with fromUser true, as a drag would do, to seek to 30000
        // ms, shown as "0:30".
        contents.onProgressChanged(seekBar, 30000, true);
        waitUntil(() -> text(contents, R.id.text_audio_player_current_duration).equals("0:30"));

        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1's first action toggles playback. Playing at first, one send pauses it
        // (label play), and the second resumes it (label pause). runStartedServices delivers the
        // service start the PendingIntent makes, and idling lets the screen update.
        for (String expected : new String[]{play, pause}) {
            Notification notification = shadowOf(notifications).getNotification(1);
            notification.actions[0].actionIntent.send();
            AndroidHost.runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(expected, contents.navShowButton.getText().toString());
        }

        // Listing AudioPlayerService as running in the shadow ActivityManager comes before the
        // becoming-noisy broadcast. The broadcast must leave the audio paused.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, AudioPlayerService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(play, contents.navShowButton.getText().toString());
    }

    @Test
    public void audioLeftPlayingAfterItsContentsPausesWhenTheAppGoesToTheBackground() {
        ActivityController<MapActivity> map = openMap("12");
        // Clears the tutorial and any other earlier start, so started() below returns the content
        // screen's intent.
        shadowOf(map.get()).clearNextStartedActivities();
        page(map.get()).pageLoaded();
        // Moves to point 1, the audio content, before opening its contents.
        click(map.get().nextButton);
        page(map.get()).showContents();
        ActivityController<NavigationContentActivity> contents =
                Robolectric.buildActivity(NavigationContentActivity.class, started(map.get()).intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        click(contents.get().audioPlayerPlayButton);
        // The content screen is destroyed while the audio plays, and the map is paused and stopped
        // as when the app goes to the background. The notification's action must then read play,
        // meaning playback paused.
        contents.pause().stop().destroy();
        map.pause().stop();

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(contents.get().getString(R.string.nav_play), shadowOf(notifications).getNotification(1).actions[0].title.toString());
    }

    @Test
    public void aDestroyedAudioServiceSendsNoMorePositions() throws Exception {
        NavigationContentActivity contents = contentsOfPoi(1);
        click(contents.audioPlayerPlayButton);
        // onDestroy is called on the bound service instance directly, while it plays.
        AndroidHost.bound(AudioPlayerService.class).onDestroy();
        assertEquals(0, positionsSentWithin(1500));
    }

    @Test
    public void thePlayingAudioOpenedAgainThenPausedSendsNoMorePositions() throws Exception {
        MapActivity map = mapAt("12", 1);
        click(contents(map).audioPlayerPlayButton);
        // A second content screen opened for the playing audio must show it as playing (label
        // pause). Pausing from there must stop the position updates.
        NavigationContentActivity again = contents(map);
        assertEquals(again.getString(R.string.nav_pause), again.navShowButton.getText().toString());
        click(again.navShowButton);
        assertEquals(again.getString(R.string.nav_play), again.navShowButton.getText().toString());
        assertEquals(0, positionsSentWithin(1500));
    }

    @Test
    public void anotherAudioStartedAfterAPauseReleasesThePausedPlayer() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of every MediaPlayer created from here on, so the first audio's
        // player can be found afterwards.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AndroidHost.bindable(AudioPlayerService.class);
        NavigationContentActivity first = contentsOfPoi(1);
        click(first.audioPlayerPlayButton);
        // The first audio is played and then paused before another tour's audio is started.
        click(first.audioPlayerPlayButton);
        NavigationContentActivity second = contents(mapAt("21", 0));
        click(second.navNextButton);
        shadowOf(Looper.getMainLooper()).idle();
        click(second.audioPlayerPlayButton);
        assertEquals(second.getString(R.string.nav_pause), second.navShowButton.getText().toString());
        DataSource cloches = DataSource.toDataSource(second.getString(R.string.environment_url) + "media/audio/cloches.wav");
        // At least one recorded player used cloches.wav, so the loop below never passes without
        // checking anything. Each such player must be released (state END) once the second audio
        // plays.
        assertTrue(players.stream().anyMatch(player -> cloches.equals(player.getDataSource())));
        for (ShadowMediaPlayer player : players) {
            if (cloches.equals(player.getDataSource())) {
                assertEquals(ShadowMediaPlayer.State.END, player.getState());
            }
        }
        // Pauses the second audio again.
        click(second.audioPlayerPlayButton);
    }

    @Test
    public void anAudioFileThatCannotBeReadIsReportedAndCannotBePlayed() {
        Application app = RuntimeEnvironment.getApplication();
        // Makes setting this data source throw, so the screen's prepare step fails for point 1's
        // audio.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app.getString(R.string.environment_url) + "media/audio/cloches.wav"),
                new IOException("unreadable"));
        NavigationContentActivity contents = contentsOfPoi(1);
        // The failure is reported in a toast starting "MEDIA ERROR", and the play/pause button
        // stays disabled.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("MEDIA ERROR"));
        assertFalse(contents.navShowButton.isEnabled());
    }


    /** The seek bar positions the audio service sends in this time, once those already due are through. */
    private static int positionsSentWithin(long millis) throws InterruptedException {
        // Idling first delivers broadcasts already queued, so they are not counted.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> positions = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                positions.add(intent);
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // LocalBroadcastManager delivers through a main-looper handler, so broadcasts sent during
        // the sleep arrive only at the idle below.
        broadcasts.registerReceiver(receiver, new IntentFilter(NavigationContentActivity.UPDATE_AUDIO_POSITION));
        // The position timer runs on its own thread, in real time.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistering keeps this receiver from counting broadcasts in later calls.
        broadcasts.unregisterReceiver(receiver);
        return positions.size();
    }
}
