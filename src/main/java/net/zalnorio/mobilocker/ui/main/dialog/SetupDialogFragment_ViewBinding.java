/*
 * Connects SetupDialogFragment's annotated fields and click methods to the views of its inflated
 * layout. The constructor finds each id in the source view, casts it to Button and stores it on
 * the target. For the five clickable buttons it also keeps the view in a field and installs a
 * DebouncingOnClickListener that calls the matching target method. unbind reverses this by
 * clearing the target fields, removing the listeners and dropping the kept views, and it may be
 * called only once.
 */
package net.zalnorio.mobilocker.ui.main.dialog;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.zalnorio.mobilocker.R;

public class SetupDialogFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; that null is what marks the bindings as cleared.
   */
  private SetupDialogFragment target;

  /**
   * usageStatsAccessView and the four fields below it are kept only so unbind can remove their click
   * listeners.
   */
  private View usageStatsAccessView;

  private View accessibilityAccessView;

  private View overlayAccessView;

  private View deviceAdminView;

  private View dismissView;

  public SetupDialogFragment_ViewBinding(final SetupDialogFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws IllegalStateException, using the description string, when the id is
    // missing. A layout without this button therefore fails at bind time.
    view = Utils.findRequiredView(source, R.id.button_usage_stats_access, "field 'usageStatsAccessButton' and method 'onUsageStatsAccessClick'");
    target.usageStatsAccessButton = Utils.castView(view, R.id.button_usage_stats_access, "field 'usageStatsAccessButton'", Button.class);
    usageStatsAccessView = view;
    // The debouncing listener ignores a click that follows too closely on an earlier one, so a
    // quick double tap calls the target method once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUsageStatsAccessClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_accessibility_access, "field 'accessibilityAccessButton' and method 'onAccessibilityAccessClick'");
    target.accessibilityAccessButton = Utils.castView(view, R.id.button_accessibility_access, "field 'accessibilityAccessButton'", Button.class);
    accessibilityAccessView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAccessibilityAccessClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_overlay_access, "field 'overlayAccessButton' and method 'onOverlayAccessClick'");
    target.overlayAccessButton = Utils.castView(view, R.id.button_overlay_access, "field 'overlayAccessButton'", Button.class);
    overlayAccessView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOverlayAccessClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_device_admin, "field 'deviceAdminButton' and method 'onDeviceAdminClick'");
    target.deviceAdminButton = Utils.castView(view, R.id.button_device_admin, "field 'deviceAdminButton'", Button.class);
    deviceAdminView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeviceAdminClick();
      }
    });
    // These three buttons have no click methods, so only the fields are set and no view is kept
    // for unbinding.
    target.deviceOwnerButton = Utils.findRequiredViewAsType(source, R.id.button_device_owner, "field 'deviceOwnerButton'", Button.class);
    target.setPasswordButton = Utils.findRequiredViewAsType(source, R.id.button_set_password, "field 'setPasswordButton'", Button.class);
    target.knoxAccessButton = Utils.findRequiredViewAsType(source, R.id.button_knox_access, "field 'knoxAccessButton'", Button.class);
    view = Utils.findRequiredView(source, R.id.dismiss, "field 'dismissButton' and method 'onDismissClick'");
    target.dismissButton = Utils.castView(view, R.id.dismiss, "field 'dismissButton'", Button.class);
    dismissView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDismissClick();
      }
    });
  }

  @Override
  public void unbind() {
    SetupDialogFragment target = this.target;
    // A second call throws, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.usageStatsAccessButton = null;
    target.accessibilityAccessButton = null;
    target.overlayAccessButton = null;
    target.deviceAdminButton = null;
    target.deviceOwnerButton = null;
    target.setPasswordButton = null;
    target.knoxAccessButton = null;
    target.dismissButton = null;

    // Removing the listeners drops the anonymous listeners' references to the fragment before the
    // kept views are released.
    usageStatsAccessView.setOnClickListener(null);
    usageStatsAccessView = null;
    accessibilityAccessView.setOnClickListener(null);
    accessibilityAccessView = null;
    overlayAccessView.setOnClickListener(null);
    overlayAccessView = null;
    deviceAdminView.setOnClickListener(null);
    deviceAdminView = null;
    dismissView.setOnClickListener(null);
    dismissView = null;
  }
}
