/*
 * Saves and restores the four @State game fields of SingleGameActivity_v2 in a Bundle under keys
 * carrying the helper's prefix, chaining to the BaseActivity helper: save calls the parent first,
 * restore calls it last.
 */
package com.zennono.light.activity;

import android.os.Bundle;

import icepick.Injector;

public class SingleGameActivity_v2$$Icepick<T extends com.zennono.light.activity.SingleGameActivity_v2> extends com.zennono.light.activity.BaseActivity$$Icepick<T> {
  private static final Injector.Helper H = new Injector.Helper("com.zennono.light.activity.SingleGameActivity_v2$$Icepick.");
  @Override public void restore(T target, Bundle state) {
    // With no saved Bundle the fields keep their initial values, and the parent restore is skipped
    // too.
    if (state == null) return;
    target.level = H.getInt(state, "level");
    target.points = H.getLong(state, "points");
    target.nextLevelPoints = H.getLong(state, "nextLevelPoints");
    target.hearts = H.getInt(state, "hearts");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putInt(state, "level", target.level );
    H.putLong(state, "points", target.points );
    H.putLong(state, "nextLevelPoints", target.nextLevelPoints );
    H.putInt(state, "hearts", target.hearts );
  }
}
