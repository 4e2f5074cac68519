/*
 * Fills MainActivity's pager, tabs, loading and text_loading fields from its layout when
 * ButterKnife binds the activity, and clears them on unbind.
 */
package com.zennono.light.activity;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zennono.light.R;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each view is found by id with findRequiredView, which fails with the quoted field name if the
   * layout lacks it, then cast to the field's declared type.
   */
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pager, "field 'pager'");
    target.pager = finder.castView(view, R.id.pager, "field 'pager'");
    view = finder.findRequiredView(source, R.id.tabs, "field 'tabs'");
    target.tabs = finder.castView(view, R.id.tabs, "field 'tabs'");
    view = finder.findRequiredView(source, R.id.loading, "field 'loading'");
    target.loading = finder.castView(view, R.id.loading, "field 'loading'");
    view = finder.findRequiredView(source, R.id.text_loading, "field 'text_loading'");
    target.text_loading = finder.castView(view, R.id.text_loading, "field 'text_loading'");
  }

  /**
   * Nulls the same four fields so the target no longer holds the views after unbinding.
   */
  @Override public void unbind(T target) {
    target.pager = null;
    target.tabs = null;
    target.loading = null;
    target.text_loading = null;
  }
}
