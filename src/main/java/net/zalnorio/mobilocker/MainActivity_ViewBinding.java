/*
 * Binds MainActivity's toolbar and overlay fields to views under a root view and clears them in
 * unbind. The one-argument constructor uses the window's decor view as that root.
 */
package net.zalnorio.mobilocker;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;
    target.overlayView = Utils.findRequiredView(source, R.id.main_overlay, "field 'overlayView'");
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;
    target.overlayView = null;
    target.toolbar = null;
  }
}
