/*
 * Shows three switches: one for the VPN, one for a timed VPN-restriction bypass and one for a
 * timed global-proxy bypass. Turning a bypass on lifts the restriction, reports it to the server
 * and starts a CountDownTimer kept in a static SAUtils field that ends the bypass after
 * prefBypassMinutes. Turning a bypass off asks before cancelling a running timer. Because timers
 * and counters are static, they outlive this fragment. A once-per-second handler loop, started in
 * onResume and stopped in onPause, redraws the switches and remaining seconds from that shared
 * state while bound to AlreRiaVpnService.
 */
package net.zalnorio.mobilocker.ui.main.fragment;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.alreria.app.service.AlreRiaVpnService;

import net.zalnorio.mobilocker.LockerApplication;
import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.api.ApiClient;
import net.zalnorio.mobilocker.api.AppInterface;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.device.admin.DeviceOwnerUtils;
import net.zalnorio.mobilocker.helper.knox.SAUtils;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;
import net.zalnorio.mobilocker.helper.sync.RemoteSyncJob;

/*
 * this fragment lets the user temporarily bypass the filter
 * it can lift the vpn restrictions for a period of time
 * and, on knox or device owner devices, disable the global proxy for a period of time
 * */
public class FilterControlFragment extends Fragment {
    public static final int VPN_REQ_CODE = 0x11;
    private static final String TAG = "FilterControlFragment";
    @BindView(R.id.vpn) SwitchCompat vpn;
    @BindView(R.id.proxy) SwitchCompat proxy;
    @BindView(R.id.proxy_by_pass_description) TextView proxyDescription;
    @BindView(R.id.proxy_label) TextView proxyLabel;
    @BindView(R.id.vpn_bypass) SwitchCompat vpnByPass;
    @BindView(R.id.vpn_bypass_hint) TextView vpnBypassHint;
    @BindView(R.id.vpn_bypass_label) TextView vpnBypassLabel;
    /**
     * Bypass length in minutes, read in onCreateView; zero or less leaves both bypass switches
     * disabled by the setup methods.
     */
    private int prefBypassMinutes;
    /**
     * Set in onPause and cleared in onResume; cancelVpnByPass reads it so a timer finishing in the
     * background skips the toast and view updates.
     */
    private boolean paused;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; updateStatus does
     * nothing while it is null.
     */
    private AlreRiaVpnService service;
    private Handler statusHandler = new Handler();
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AlreRiaVpnService.ServiceBinder serviceBinder = (AlreRiaVpnService.ServiceBinder) binder;
            service = serviceBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };
    Runnable statusRunnable = new Runnable() {
        @Override
        public void run() {
            updateStatus();
            // Reposts itself, so the loop runs every 1000 ms until onPause removes it with
            // removeCallbacks.
            statusHandler.postDelayed(statusRunnable, 1000);
        }
    };

    @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_proxy_and_vpn, container, false);
        ButterKnife.bind(this, view);
        getActivity().setTitle(R.string.nav_filter_control);
        PrefUtils prefUtils = new PrefUtils();
        try {
            String minutes =
                    prefUtils.getString(R.string.pref_key_android_global_bypass_minutes);
            // A missing value becomes "0", which disables both bypass controls; on
            // ClassCastException or a value that is no number the field keeps its default of 0.
            prefBypassMinutes = Integer.parseInt(minutes == null ? "0" : minutes);
        } catch (ClassCastException | NumberFormatException ex) {
            Logger.log(TAG, ex.toString());
        }
        // Both setup methods read prefBypassMinutes, so they must run after it is parsed.
        setupProxyByPass();
        setupVpnByPass();
        return view;
    }

    /**
     * Also fires when updateStatus calls vpn.setChecked with a state that differs from the
     * switch's current state, so the switch follows the service state.
     */
    @OnCheckedChanged(R.id.vpn) void onVpnCheckedChanged(boolean checked) {
        if (checked) {
            LocalBroadcastManager.getInstance(getActivity())
                    .sendBroadcast(new Intent(RemoteSyncJob.ACTION_RESTART_VPN));
        } else {
            AlreRiaVpnService.stop(getContext());
        }
    }

    /**
     * Also reached from setChecked calls in updateStatus and cancelVpnByPass. Unchecking with no
     * timer running does nothing. Checking while a timer exists returns early, which keeps the
     * per-second setChecked(true) from starting a second timer.
     */
    @OnCheckedChanged(R.id.vpn_bypass) void onVpnBypassCheckedChanged(boolean checked) {
        if (!checked) {
            // ask before cancelling a running bypass
            if (SAUtils.timerVpnBypass != null) {
                DialogInterface.OnClickListener onClick = (dialog, which) -> {
                    // the timer may have ended while the question was open
                    if (which == DialogInterface.BUTTON_POSITIVE && SAUtils.timerVpnBypass != null) {
                        cancelVpnByPass();
                    }
                };
                new AlertDialog.Builder(getContext()).setMessage(R.string.vpn_disabling_already_fired)
                        .setPositiveButton(R.string.yes, onClick)
                        .setNegativeButton(R.string.no, onClick)
                        .show();
            }
            return;
        }
        if (SAUtils.timerVpnBypass != null) return;
        enableVpnByPass();
        Toast.makeText(getContext(), getString(R.string.vpn_disabled, prefBypassMinutes), Toast.LENGTH_SHORT)
                .show();

        // end the bypass after prefBypassMinutes minutes
        SAUtils.timerVpnBypass = new CountDownTimer(60 * prefBypassMinutes * 1000, 1000) {
            @Override public void onTick(long counter) {
                // Writes the counter only while the timer is still registered, so a tick arriving
                // after cancelVpnByPass cleared the field leaves the counter at 0.
                if (SAUtils.timerVpnBypass != null) SAUtils.vpnCounter = counter;
            }

            @Override public void onFinish() {
                cancelVpnByPass();
            }
        }.start();
    }

    /**
     * Same flow as the VPN bypass, using the proxy timer and counter.
     */
    @OnCheckedChanged(R.id.proxy) void onProxyCheckedChanged(boolean checked) {
        if (!checked) {
            // ask before cancelling a running bypass
            if (SAUtils.timerProxyBypass != null) {
                DialogInterface.OnClickListener onClick = (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE && SAUtils.timerProxyBypass != null) {
                        cancelProxyPass();
                    }
                };
                new AlertDialog.Builder(getContext()).setMessage(R.string.proxy_disabling_already_fired)
                        .setPositiveButton(R.string.yes, onClick)
                        .setNegativeButton(R.string.no, onClick)
                        .show();
            }
            return;
        }
        // Prevents updateStatus's repeated setChecked(true) from starting another proxy timer.
        if (SAUtils.timerProxyBypass != null) return;
        enableProxyPass();
        Toast.makeText(getContext(), getString(R.string.proxy_disabled, prefBypassMinutes), Toast.LENGTH_SHORT)
                .show();
        // end the bypass after prefBypassMinutes minutes
        SAUtils.timerProxyBypass = new CountDownTimer(60 * prefBypassMinutes * 1000, 1000) {
            @Override public void onTick(long counter) {
                if (SAUtils.timerProxyBypass != null) SAUtils.proxyCounter = counter;
            }

            @Override public void onFinish() {
                cancelProxyPass();
            }
        }.start();
    }

    private void enableVpnByPass() {
        // Lifts the VPN restrictions through the shared flag, which setupVpnByPass also reads; the
        // server is then told for this device's uuid.
        Constants.VPN_RESTRICTIONS_DISABLED = true;
        // report the bypass to the server
        AppInterface appInterface = ApiClient.getClient().create(AppInterface.class);
        ApiClient.updateServer(appInterface.vpnRestrictionsDisabled(Constants.uuid));
    }

    /**
     * Reached from the dialog's positive button or the timer's onFinish; it dereferences
     * timerVpnBypass, so a timer must exist. The counter and field are reset so updateStatus shows
     * the switch as off.
     */
    private void cancelVpnByPass() {
        Constants.VPN_RESTRICTIONS_DISABLED = false;
        SAUtils.timerVpnBypass.cancel();
        SAUtils.vpnCounter = 0;
        SAUtils.timerVpnBypass = null;
        if (!isPaused()) {
            Toast.makeText(
                    LockerApplication.getInstance().getApplicationContext(),
                    getString(R.string.vpn_enabled, prefBypassMinutes),
                    Toast.LENGTH_SHORT).show();

            // This setChecked(false) re-enters onVpnBypassCheckedChanged, which returns because
            // the timer field is already null.
            vpnByPass.setChecked(false);
            vpnBypassHint.setText(R.string.temp_vpn_bypass);
        }
    }

    private void setupVpnByPass() {
        // Overridden by the prefBypassMinutes check below, so the final enabled state depends only
        // on the minutes setting.
        enableVpnBypassControl(Constants.VPN_RESTRICTIONS_DISABLED);
        if (SAUtils.timerVpnBypass != null && SAUtils.vpnCounter > 0) {
            // Shows remaining seconds at once when a timer started by an earlier instance of this
            // fragment is still running.
            vpnBypassHint.setText(getString(R.string.time_left) + " " + (SAUtils.vpnCounter / 1000));
        }
        if (prefBypassMinutes <= 0) {
            enableVpnBypassControl(false);
        } else {
            enableVpnBypassControl(true);
        }
    }

    private void enableProxyPass() {
        // disable the global proxy
        if (Constants.TEST_KNOX) {
            SAUtils.disableProxy(Constants.edm);
        } else if (Constants.TEST_DEVICE_OWNER) {
            DeviceOwnerUtils.removeGlobalProxy();
        }
        // report the bypass to the server
        AppInterface appInterface = ApiClient.getClient().create(AppInterface.class);
        ApiClient.updateServer(appInterface.globalProxyBypassEnabled(Constants.uuid));
    }

    /**
     * Reapplies the global proxy through the application context, then clears the timer state.
     * Unlike the VPN path, it guards view updates with isAdded.
     */
    private void cancelProxyPass() {
        if (Constants.TEST_KNOX) {
            // enable the proxy
            Logger.log(TAG, "Reapplying Global Proxy");
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(
                    LockerApplication.getInstance().getApplicationContext());
            SAUtils.setGlobalProxy(LockerApplication.getInstance().getApplicationContext(), edm);
        } else if (Constants.TEST_DEVICE_OWNER) {
            Logger.log(TAG, "Reapplying Global Proxy");
            DeviceOwnerUtils.setGlobalProxy(LockerApplication.getInstance().getApplicationContext());
        }

        SAUtils.timerProxyBypass.cancel();
        SAUtils.proxyCounter = 0;
        SAUtils.timerProxyBypass = null;
        if (isAdded()) {
            Toast.makeText(
                    LockerApplication.getInstance().getApplicationContext(),
                    getString(R.string.proxy_enabled, prefBypassMinutes),
                    Toast.LENGTH_SHORT).show();
            // Re-enters onProxyCheckedChanged, which returns because timerProxyBypass is already
            // null.
            proxy.setChecked(false);
            proxyDescription.setText(R.string.temp_proxy_bypass);
        }
    }

    private void setupProxyByPass() {
        // The device decides whether the proxy can be lifted; without bypass minutes it never can.
        enableProxyControl(true);
        if (Constants.TEST_KNOX) {
            enableProxyControl(SAUtils.isGlobalProxySet(Constants.edm));
        } else if (Constants.TEST_DEVICE_OWNER) {
            enableProxyControl(true);
        } else {
            enableProxyControl(false);
        }
        if (SAUtils.timerProxyBypass != null && SAUtils.proxyCounter > 0) {
            proxyDescription.setText(
                    getString(R.string.time_left) + " " + (SAUtils.proxyCounter / 1000));
        }
        if (prefBypassMinutes <= 0) {
            enableProxyControl(false);
        }
    }

    /**
     * Enables or disables the switch, label and description together so they look consistent.
     */
    private void enableProxyControl(boolean enable) {
        proxy.setEnabled(enable);
        proxyLabel.setEnabled(enable);
        proxyDescription.setEnabled(enable);
    }

    private void enableVpnBypassControl(boolean enable) {
        vpnByPass.setEnabled(enable);
        vpnBypassLabel.setEnabled(enable);
        vpnBypassHint.setEnabled(enable);
    }

    @Override public void onResume() {
        super.onResume();

        Intent intent = new Intent(getContext(), AlreRiaVpnService.class);
        // Paired with unbindService in onPause; BIND_AUTO_CREATE creates the service if it is not
        // running.
        getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // service is usually still null here, because binding connects asynchronously; the first
        // real refresh comes from the runnable.
        updateStatus();
        statusHandler.postDelayed(statusRunnable, 1000);
        paused = false;
    }

    @Override public void onPause() {
        super.onPause();

        statusHandler.removeCallbacks(statusRunnable);
        getContext().unbindService(serviceConnection);
        paused = true;
    }

    /**
     * vpn is null after the binding is cleared, so the check avoids touching released views. Each
     * bypass switch is shown as on exactly when its static timer is non-null.
     */
    void updateStatus() {
        if (service != null && vpn != null) {
            vpn.setChecked(isRunning());
            if (SAUtils.timerProxyBypass != null) {
                proxy.setChecked(true);
                proxyDescription.setText(
                        getString(R.string.time_left) + " " + (SAUtils.proxyCounter / 1000));
            } else {
                proxy.setChecked(false);
                proxyDescription.setText(R.string.temp_proxy_bypass);
            }
            if (SAUtils.timerVpnBypass != null) {
                vpnByPass.setChecked(true);
                vpnBypassHint.setText(
                        getString(R.string.time_left) + " " + (SAUtils.vpnCounter / 1000));
            } else {
                vpnByPass.setChecked(false);
                vpnBypassHint.setText(R.string.temp_vpn_bypass);
            }
        }
    }

    private boolean isRunning() {
        // Reports false while the service is not bound.
        return service != null && service.isRunning();
    }

    public boolean isPaused() {
        return paused;
    }
}
