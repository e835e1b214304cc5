/*
 * Copies six @State fields of a BaladoActivity to and from a Bundle. save lets the superclass
 * injector write first and then adds the two Boolean flags and four strings. restore reads the
 * same keys back before passing the Bundle to the superclass. Both go through the static helper H,
 * built with a class-qualified prefix and the BUNDLERS map, which nothing here fills.
 */
package com.minenix.balado.activities;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class BaladoActivity$$Icepick<T extends com.minenix.balado.activities.BaladoActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.minenix.balado.activities.BaladoActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null Bundle means nothing was saved, so the target keeps its field initializers.
    if (state == null) return;
    target.msgShown = H.getBoxedBoolean(state, "msgShown");
    target.updateShown = H.getBoxedBoolean(state, "updateShown");
    target.app_version = H.getString(state, "app_version");
    target.last_version = H.getString(state, "last_version");
    target.message_en = H.getString(state, "message_en");
    target.message_fr = H.getString(state, "message_fr");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoxedBoolean(state, "msgShown", target.msgShown);
    H.putBoxedBoolean(state, "updateShown", target.updateShown);
    H.putString(state, "app_version", target.app_version);
    H.putString(state, "last_version", target.last_version);
    H.putString(state, "message_en", target.message_en);
    H.putString(state, "message_fr", target.message_fr);
  }
}
