/*
 * Looks up each view by ID, assigns it to the fragment's fields and forwards each switch's
 * checked-change event to the matching handler. The three switches are also kept here so unbind
 * can remove their listeners. The constructor must run on the inflated layout before any handler
 * fires. unbind clears the fields and listeners; a second call throws.
 */
package net.zalnorio.mobilocker.ui.main.fragment;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.zalnorio.mobilocker.R;

public class FilterControlFragment_ViewBinding implements Unbinder {
  private FilterControlFragment target;

  private View vpnCompound;

  private View proxyCompound;

  private View vpnBypassCompound;

  @UiThread
  public FilterControlFragment_ViewBinding(FilterControlFragment target, View source) {
    this.target = target;

    View view;
    // Fails with an exception naming the field and method if the ID is absent; castView checks
    // that the view is a SwitchCompat.
    view = Utils.findRequiredView(source, R.id.vpn, "field 'vpn' and method 'onVpnCheckedChanged'");
    target.vpn = Utils.castView(view, R.id.vpn, "field 'vpn'", SwitchCompat.class);
    // Kept only so unbind can detach the listener from this view.
    vpnCompound = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean checked) {
        target.onVpnCheckedChanged(checked);
      }
    });
    view = Utils.findRequiredView(source, R.id.proxy, "field 'proxy' and method 'onProxyCheckedChanged'");
    target.proxy = Utils.castView(view, R.id.proxy, "field 'proxy'", SwitchCompat.class);
    proxyCompound = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean checked) {
        target.onProxyCheckedChanged(checked);
      }
    });
    // Plain views without handlers are found and type-checked in one call.
    target.proxyDescription = Utils.findRequiredViewAsType(source, R.id.proxy_by_pass_description, "field 'proxyDescription'", TextView.class);
    target.proxyLabel = Utils.findRequiredViewAsType(source, R.id.proxy_label, "field 'proxyLabel'", TextView.class);
    view = Utils.findRequiredView(source, R.id.vpn_bypass, "field 'vpnByPass' and method 'onVpnBypassCheckedChanged'");
    target.vpnByPass = Utils.castView(view, R.id.vpn_bypass, "field 'vpnByPass'", SwitchCompat.class);
    vpnBypassCompound = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean checked) {
        target.onVpnBypassCheckedChanged(checked);
      }
    });
    target.vpnBypassHint = Utils.findRequiredViewAsType(source, R.id.vpn_bypass_hint, "field 'vpnBypassHint'", TextView.class);
    target.vpnBypassLabel = Utils.findRequiredViewAsType(source, R.id.vpn_bypass_label, "field 'vpnBypassLabel'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FilterControlFragment target = this.target;
    // target is nulled first, so any later unbind call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields makes updateStatus's vpn null check skip view work after unbinding.
    target.vpn = null;
    target.proxy = null;
    target.proxyDescription = null;
    target.proxyLabel = null;
    target.vpnByPass = null;
    target.vpnBypassHint = null;
    target.vpnBypassLabel = null;

    ((CompoundButton) vpnCompound).setOnCheckedChangeListener(null);
    vpnCompound = null;
    ((CompoundButton) proxyCompound).setOnCheckedChangeListener(null);
    proxyCompound = null;
    ((CompoundButton) vpnBypassCompound).setOnCheckedChangeListener(null);
    vpnBypassCompound = null;
  }
}
