/*
 * Binds the navigationView field of a MainActivity from its layout on construction and sets it
 * back to null on unbind. Because the target is cleared after the first unbind, a second unbind
 * throws IllegalStateException.
 */
package com.lanvelix.iot.ccs.core.activity;

import android.support.design.widget.NavigationView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanvelix.iot.ccs.R;

public class MainActivity_ViewBinding<T extends MainActivity> implements Unbinder {
  protected T target;

  public MainActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.navigationView = Utils.findRequiredViewAsType(source, R.id.navigation_view, "field 'navigationView'", NavigationView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.navigationView = null;

    this.target = null;
  }
}
