/*
 * Binds StartActivity's five TextView fields to layout views by id. The constructor looks up each
 * required view and checks its type; unbind nulls the fields once and throws if it is called
 * again.
 */
package com.lordera.app;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lordera.airhud.dji.m2.R;

public class StartActivity_ViewBinding implements Unbinder {
  public StartActivity target;

  @UiThread
  public StartActivity_ViewBinding(StartActivity target) {
    // Searches from the window's decor view, so setContentView must already have run or the
    // required lookups throw.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public StartActivity_ViewBinding(StartActivity target, View source) {
    this.target = target;

    // Throws if the id is missing or the view is not a TextView; the quoted text names the field
    // in the error.
    target.versionTextView = Utils.findRequiredViewAsType(source, R.id.text_view_version, "field 'versionTextView'",
        TextView.class);
    target.registeredTextView = Utils.findRequiredViewAsType(source, R.id.text_view_registered, "field 'registeredTextView'",
        TextView.class);
    target.productNameTextView = Utils.findRequiredViewAsType(source, R.id.text_view_product_name, "field 'productNameTextView'",
        TextView.class);
    target.logsTextView = Utils.findRequiredViewAsType(source, R.id.text_view_logs, "field 'logsTextView'",
        TextView.class);
    target.airhudVersionLabel = Utils.findRequiredViewAsType(source, R.id.airhud_version_label, "field 'airhudVersionLabel'",
        TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    StartActivity target = this.target;
    // A null target means unbind already ran, so a repeat call is rejected here.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.versionTextView = null;
    target.registeredTextView = null;
    target.productNameTextView = null;
    target.logsTextView = null;
    target.airhudVersionLabel = null;
  }
}
