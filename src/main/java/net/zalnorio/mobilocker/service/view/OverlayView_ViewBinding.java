/*
 * Binds the lock screen's views to OverlayView's fields and routes the clicks of its privacy policy,
 * close-policy, recovery, send-uid, close and start-VPN buttons to the methods that handle them;
 * unbind clears both.
 */
package net.zalnorio.mobilocker.service.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.zalnorio.mobilocker.R;

public class OverlayView_ViewBinding implements Unbinder {
  private static final int[] CLICKABLE = {R.id.privacy_policy_button, R.id.close_tos_button,
      R.id.recoveryButton, R.id.send_uid_email, R.id.lockCloseButton, R.id.start_vpn};

  private OverlayView target;

  private View source;

  public OverlayView_ViewBinding(final OverlayView target, View source) {
    this.target = target;
    this.source = source;
    target.container = Utils.findRequiredViewAsType(source, R.id.lock_container, "field 'container'", RelativeLayout.class);
    target.leftButton = Utils.findRequiredViewAsType(source, R.id.lock_footer_b_left, "field 'leftButton'", Button.class);
    target.rightButton = Utils.findRequiredViewAsType(source, R.id.lock_footer_b_right, "field 'rightButton'", Button.class);
    target.footerButtons = Utils.findRequiredViewAsType(source, R.id.lock_footer_buttons, "field 'footerButtons'", LinearLayout.class);
    target.viewTitle = Utils.findRequiredViewAsType(source, R.id.lock_tv_title, "field 'viewTitle'", TextView.class);
    target.viewMessage = Utils.findRequiredViewAsType(source, R.id.lock_tv_footer, "field 'viewMessage'", TextView.class);
    target.viewServer = Utils.findRequiredViewAsType(source, R.id.lock_tv_server, "field 'viewServer'", TextView.class);
    target.recoveryButton = Utils.findRequiredViewAsType(source, R.id.recoveryButton, "field 'recoveryButton'", Button.class);
    target.sendUidEmail = Utils.findRequiredViewAsType(source, R.id.send_uid_email, "field 'sendUidEmail'", Button.class);
    target.viewBackground = Utils.findRequiredViewAsType(source, R.id.lock_iv_background, "field 'viewBackground'", ImageView.class);
    target.appIcon = Utils.findRequiredViewAsType(source, R.id.lock_iv_app_icon, "field 'appIcon'", ImageView.class);
    target.lockView = Utils.findRequiredViewAsType(source, R.id.lock_lockview, "field 'lockView'", ViewGroup.class);
    target.privacyPolicyButton = Utils.findRequiredViewAsType(source, R.id.privacy_policy_button, "field 'privacyPolicyButton'", TextView.class);
    target.changeLauncherButton = Utils.findRequiredViewAsType(source, R.id.changeLauncherButton, "field 'changeLauncherButton'", Button.class);
    target.installLauncherButton = Utils.findRequiredViewAsType(source, R.id.lockerInstallLauncherButton, "field 'installLauncherButton'", Button.class);
    target.tosView = Utils.findRequiredViewAsType(source, R.id.tos_view, "field 'tosView'", LinearLayout.class);
    target.vpnButtonContainer = Utils.findRequiredView(source, R.id.start_vpn_view, "field 'vpnButtonContainer'");
    target.startVpnButton = Utils.findRequiredViewAsType(source, R.id.start_vpn, "field 'startVpnButton'", Button.class);
    View.OnClickListener clicks = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.privacy_policy_button) target.onPrivacyPolicyClick();
        else if (id == R.id.close_tos_button) target.onTosCloseClick();
        else if (id == R.id.recoveryButton) target.onRecoveryButtonClicked();
        else if (id == R.id.send_uid_email) target.onSendUidEmailClicked();
        else if (id == R.id.lockCloseButton) target.closeLockScreen();
        else if (id == R.id.start_vpn) target.onVpnStartClicked();
      }
    };
    for (int id : CLICKABLE) {
      Utils.findRequiredView(source, id, "method for click").setOnClickListener(clicks);
    }
  }

  @Override
  public void unbind() {
    OverlayView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;
    for (int id : CLICKABLE) {
      source.findViewById(id).setOnClickListener(null);
    }
    source = null;
    target.container = null;
    target.leftButton = null;
    target.rightButton = null;
    target.footerButtons = null;
    target.viewTitle = null;
    target.viewMessage = null;
    target.viewServer = null;
    target.recoveryButton = null;
    target.sendUidEmail = null;
    target.viewBackground = null;
    target.appIcon = null;
    target.lockView = null;
    target.privacyPolicyButton = null;
    target.changeLauncherButton = null;
    target.installLauncherButton = null;
    target.tosView = null;
    target.vpnButtonContainer = null;
    target.startVpnButton = null;
  }
}
