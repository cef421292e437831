/*
 * Looks up the two radio buttons in the filter dialog layout and stores them in the fragment's
 * fields; unbind clears them again.
 */
package net.zalnorio.mobilocker.ui.main.dialog;

import android.view.View;
import android.widget.RadioButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.zalnorio.mobilocker.R;

public class FilterAppsDialogFragment_ViewBinding implements Unbinder {
  private FilterAppsDialogFragment target;

  public FilterAppsDialogFragment_ViewBinding(FilterAppsDialogFragment target, View source) {
    this.target = target;

    // Required lookups fail at once if the layout lacks either button, rather than leaving a null
    // field.
    target.allAppsOptionButton = Utils.findRequiredViewAsType(source, R.id.option_all_apps, "field 'allAppsOptionButton'", RadioButton.class);
    target.hideSystemAppsOptionButton = Utils.findRequiredViewAsType(source, R.id.option_hide_system_apps, "field 'hideSystemAppsOptionButton'", RadioButton.class);
  }

  @Override
  public void unbind() {
    FilterAppsDialogFragment target = this.target;
    // Bindings can be cleared only once; a second call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.allAppsOptionButton = null;
    target.hideSystemAppsOptionButton = null;
  }
}
