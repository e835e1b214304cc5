/*
 * Saves the activity's playbackPosition field into a Bundle as a long, and reads it back on
 * restore, through the Icepick helper. Both methods also call the parent injector.
 */
package com.minenix.balado.activities;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class VideoViewActivity$$Icepick<T extends VideoViewActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();

  private static final Injector.Helper H = new Injector.Helper("com.minenix.balado.activities.VideoViewActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null state, as on a first launch, returns early: playbackPosition keeps its current value
    // and the parent restore is skipped too.
    if (state == null) {
      return;
    }
    target.playbackPosition = H.getLong(state, "playbackPosition");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putLong(state, "playbackPosition", target.playbackPosition);
  }
}
