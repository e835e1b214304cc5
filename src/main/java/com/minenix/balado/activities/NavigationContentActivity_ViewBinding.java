/*
 * Looks up each view that NavigationContentActivity uses to present one content item and assigns
 * it to the matching activity field, after the base binding has run. These views are the content
 * name, the audio, video, image and text sections, and the navigation buttons. unbind sets the
 * same fields back to null and then lets the base class release its own bindings. After unbind,
 * the activity's view fields are null.
 */
package com.minenix.balado.activities;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.minenix.balado.R;

public class NavigationContentActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Holds the bound activity. It becomes null once unbind has run, which is how a second unbind is
   * detected.
   */
  private NavigationContentActivity target;

  /**
   * Uses the window's decor view as the search root, so ids are looked up across the whole window.
   * It has to run after the content view is set, or the required lookups find nothing.
   */
  public NavigationContentActivity_ViewBinding(NavigationContentActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public NavigationContentActivity_ViewBinding(NavigationContentActivity target, View source) {
    // The base class binds its own fields before this class fills the activity's fields.
    super(target, source);

    this.target = target;

    // Each call finds the id under source and casts it to the given class. The quoted text names
    // the field in the exception thrown when the view is missing or has another type.
    target.panoLoadProgress = Utils.findRequiredViewAsType(source, R.id.progress_pano_load, "field 'panoLoadProgress'", ProgressBar.class);
    target.contentNameView = Utils.findRequiredViewAsType(source, R.id.text_content_name, "field 'contentNameView'", TextView.class);
    // The audio section covers its container, thumbnail with its progress spinner, player info,
    // elapsed and total time, progress bar, play button and seek bar.
    target.audioContentContainerLayout = Utils.findRequiredViewAsType(source, R.id.layout_audio_content_container, "field 'audioContentContainerLayout'", LinearLayout.class);
    target.audioThumbProgress = Utils.findRequiredViewAsType(source, R.id.progress_audio_thumb, "field 'audioThumbProgress'", ProgressBar.class);
    target.audioThumbView = Utils.findRequiredViewAsType(source, R.id.image_audio_thumb, "field 'audioThumbView'", ImageView.class);
    target.audioPlayerInfoContainerLayout = Utils.findRequiredViewAsType(source, R.id.layout_audio_player_info_container, "field 'audioPlayerInfoContainerLayout'", LinearLayout.class);
    target.audioPlayerCurrentDurationView = Utils.findRequiredViewAsType(source, R.id.text_audio_player_current_duration, "field 'audioPlayerCurrentDurationView'", TextView.class);
    target.audioPlayerTotalDurationView = Utils.findRequiredViewAsType(source, R.id.text_audio_player_total_duration, "field 'audioPlayerTotalDurationView'", TextView.class);
    target.audioPlayerProgress = Utils.findRequiredViewAsType(source, R.id.progress_audio_player, "field 'audioPlayerProgress'", ProgressBar.class);
    target.audioPlayerPlayButton = Utils.findRequiredViewAsType(source, R.id.button_audio_player_play, "field 'audioPlayerPlayButton'", ImageButton.class);
    target.audioPlayerSeekBar = Utils.findRequiredViewAsType(source, R.id.seek_bar_audio_player, "field 'audioPlayerSeekBar'", SeekBar.class);
    // The video section covers its container, thumbnail with its progress spinner, play button,
    // duration and size labels.
    target.videoContentContainerLayout = Utils.findRequiredViewAsType(source, R.id.layout_video_content_container, "field 'videoContentContainerLayout'", LinearLayout.class);
    target.videoThumbProgress = Utils.findRequiredViewAsType(source, R.id.progress_video_thumb, "field 'videoThumbProgress'", ProgressBar.class);
    target.videoThumbView = Utils.findRequiredViewAsType(source, R.id.image_video_thumb, "field 'videoThumbView'", ImageView.class);
    target.videoPlayerPlayButton = Utils.findRequiredViewAsType(source, R.id.button_video_player_play, "field 'videoPlayerPlayButton'", ImageButton.class);
    target.videoDurationView = Utils.findRequiredViewAsType(source, R.id.text_video_duration, "field 'videoDurationView'", TextView.class);
    target.videoSizeView = Utils.findRequiredViewAsType(source, R.id.text_video_size, "field 'videoSizeView'", TextView.class);
    // The image section covers its container, thumbnail progress, a 360 play view, thumbnail and
    // description.
    target.imageContentContainerLayout = Utils.findRequiredViewAsType(source, R.id.layout_image_content_container, "field 'imageContentContainerLayout'", LinearLayout.class);
    target.imageThumbProgress = Utils.findRequiredViewAsType(source, R.id.progress_image_thumb, "field 'imageThumbProgress'", ProgressBar.class);
    target.image360Play = Utils.findRequiredViewAsType(source, R.id.button_360_image, "field 'image360Play'", ImageView.class);
    target.imageThumbView = Utils.findRequiredViewAsType(source, R.id.image_image_thumb, "field 'imageThumbView'", ImageView.class);
    target.imageDescriptionView = Utils.findRequiredViewAsType(source, R.id.text_image_description, "field 'imageDescriptionView'", TextView.class);
    // These are the source credit labels for audio and video content.
    target.txtContentAudioSource = Utils.findRequiredViewAsType(source, R.id.text_content_audio_source, "field 'txtContentAudioSource'", TextView.class);
    target.txtContentVideoSource = Utils.findRequiredViewAsType(source, R.id.text_content_video_source, "field 'txtContentVideoSource'", TextView.class);
    target.textContentContainerLayout = Utils.findRequiredViewAsType(source, R.id.layout_text_content_container, "field 'textContentContainerLayout'", LinearLayout.class);
    target.textDescriptionView = Utils.findRequiredViewAsType(source, R.id.text_content_description, "field 'textDescriptionView'", TextView.class);
    // The navigation buttons are plain Buttons except nav360Button, an ImageButton, so the layout
    // widgets must match these classes or the cast check throws.
    target.navShowButton = Utils.findRequiredViewAsType(source, R.id.button_nav_show, "field 'navShowButton'", Button.class);
    target.navPreviousButton = Utils.findRequiredViewAsType(source, R.id.button_nav_previous, "field 'navPreviousButton'", Button.class);
    target.nav360Button = Utils.findRequiredViewAsType(source, R.id.button_nav_360, "field 'nav360Button'", ImageButton.class);
    target.navNextButton = Utils.findRequiredViewAsType(source, R.id.button_nav_next, "field 'navNextButton'", Button.class);
    target.navFinishButton = Utils.findRequiredViewAsType(source, R.id.button_nav_finish, "field 'navFinishButton'", Button.class);
  }

  @Override
  public void unbind() {
    // The activity is copied to a local before the field is cleared, so its view fields can still
    // be nulled below.
    NavigationContentActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field drops the activity's references to the views, so it no longer holds the
    // view hierarchy after unbind.
    target.panoLoadProgress = null;
    target.contentNameView = null;
    target.audioContentContainerLayout = null;
    target.audioThumbProgress = null;
    target.audioThumbView = null;
    target.audioPlayerInfoContainerLayout = null;
    target.audioPlayerCurrentDurationView = null;
    target.audioPlayerTotalDurationView = null;
    target.audioPlayerProgress = null;
    target.audioPlayerPlayButton = null;
    target.audioPlayerSeekBar = null;
    target.videoContentContainerLayout = null;
    target.videoThumbProgress = null;
    target.videoThumbView = null;
    target.videoPlayerPlayButton = null;
    target.videoDurationView = null;
    target.videoSizeView = null;
    target.imageContentContainerLayout = null;
    target.imageThumbProgress = null;
    target.image360Play = null;
    target.imageThumbView = null;
    target.imageDescriptionView = null;
    target.txtContentAudioSource = null;
    target.txtContentVideoSource = null;
    target.textContentContainerLayout = null;
    target.textDescriptionView = null;
    target.navShowButton = null;
    target.navPreviousButton = null;
    target.nav360Button = null;
    target.navNextButton = null;
    target.navFinishButton = null;

    // Base bindings are released only after this class has cleared its own fields.
    super.unbind();
  }
}
