/*
 * Fills SignupActivity's loading and text_loading fields from its layout when ButterKnife binds
 * the activity, and nulls them on unbind.
 */
package com.zennono.light.activity;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zennono.light.R;

public class SignupActivity$$ViewBinder<T extends SignupActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each view must exist under its id and is cast to the field's type.
   */
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.loading, "field 'loading'");
    target.loading = finder.castView(view, R.id.loading, "field 'loading'");
    view = finder.findRequiredView(source, R.id.text_loading, "field 'text_loading'");
    target.text_loading = finder.castView(view, R.id.text_loading, "field 'text_loading'");
  }

  @Override public void unbind(T target) {
    target.loading = null;
    target.text_loading = null;
  }
}
