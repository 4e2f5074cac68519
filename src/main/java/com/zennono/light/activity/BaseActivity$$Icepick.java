/*
 * Copies BaseActivity's four state fields to and from a Bundle. Each key is prefixed with the
 * class name given to the helper. save runs the superclass first and restore runs it last, and a
 * null bundle leaves the fields as they are.
 */
package com.zennono.light.activity;

import android.os.Bundle;

import icepick.Injector;

public class BaseActivity$$Icepick<T extends com.zennono.light.activity.BaseActivity> extends Injector.Object<T> {
  private static final Injector.Helper H = new Injector.Helper("com.zennono.light.activity.BaseActivity$$Icepick.");
  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.userid = H.getString(state, "userid");
    target.userProfileJson = H.getString(state, "userProfileJson");
    target.userActivityJson = H.getString(state, "userActivityJson");
    target.adClickedTime = H.getLong(state, "adClickedTime");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "userid", target.userid);
    H.putString(state, "userProfileJson", target.userProfileJson);
    H.putString(state, "userActivityJson", target.userActivityJson);
    H.putLong(state, "adClickedTime", target.adClickedTime);
  }

}
