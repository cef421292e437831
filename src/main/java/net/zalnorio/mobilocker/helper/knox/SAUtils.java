/*
 * Turns on Knox enterprise device management and applies locker restrictions through the Knox
 * SDK's EnterpriseDeviceManager. startKNOX is the entry point: it checks the build flag and the
 * device's Knox API level, stores the manager in Constants.edm, then runs license activation and
 * applyKNOX. applyKNOX calls each restriction helper in turn, and each helper reads its setting
 * from PrefUtils and pushes it to a Knox policy object. The helpers gate their calls on
 * isMDMAPISupported and catch security or missing-SDK errors so that one failure does not stop the
 * others. App locking, proxy setup and certificate install are separate public entry points that
 * callers must run after Constants.edm is set.
 */
package net.zalnorio.mobilocker.helper.knox;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Toast;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.datetime.DateTimePolicy;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.samsung.android.knox.net.AuthConfig;
import com.samsung.android.knox.net.ProxyProperties;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.api.ApiClient;
import net.zalnorio.mobilocker.api.AppInterface;
import net.zalnorio.mobilocker.api.model.response.app.ProxyExclusionResponse;
import net.zalnorio.mobilocker.db.DatabaseHelper;
import net.zalnorio.mobilocker.db.model.ServerApp;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.app.AppHelper;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.device.admin.CertUtils;
import net.zalnorio.mobilocker.helper.device.admin.DeviceOwnerUtils;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Static-only helper; Knox results and failures are logged rather than thrown, so callers never
 * see a policy failure.
 */
public class SAUtils {

	private static final String TAG = "SAUtils";

	/**
	 * Reassigned on every activateKNOX call; only its "elm" flag is read here.
	 */
	private static SharedPreferences adminLicensePrefs;
	private static SharedPreferences.Editor adminLicensePrefsEditor;

	public static CountDownTimer timerProxyBypass;
	public static CountDownTimer timerVpnBypass;

	public static long proxyCounter = 0;
	public static long vpnCounter = 0;
	public static long localBypassCounter = 0;

	/**
	 * Throwing here blocks instantiation even through reflection, which the private modifier alone
	 * would not.
	 */
	private SAUtils() {
		throw new AssertionError();
	}

	/**
	 * The order is required: Constants.edm must be assigned before activateKNOX and applyKNOX,
	 * because applyKNOX reads it. isMDMAPISupported(6) passes only when the device API level is
	 * above 6. On level 6 or lower, KNOX_AVAILABLE becomes false and nothing is applied.
	 */
	public static void startKNOX(Context context) {
		if (context.getResources().getBoolean(R.bool.enable_knox)) {
			Logger.log(TAG, "KNOX SUPPORT IS BUILT INTO THE APP.");

			if (isMDMAPISupported(6)) {
				Logger.log(TAG, "KNOX IS SUPPORTED.  Attempting Use.");

				Constants.KNOX_AVAILABLE = true;
				Constants.edm = EnterpriseDeviceManager.getInstance(context);
				Logger.log(TAG, "KNOX Version: " + EnterpriseDeviceManager.getAPILevel());

				activateKNOX(context);
                applyKNOX(context);
			} else {
				Logger.log(TAG, "KNOX IS NOT SUPPORTED.");
				Constants.KNOX_AVAILABLE = false;
			}
		} else {
			Logger.log(TAG, "KNOX SUPPORT IS NOT BUILT IN.");
		}
	}

	/**
	 * Three outcomes. An empty key logs and stops. A set "elm" flag with a non-empty key marks
	 * TEST_KNOX true without reactivating. Otherwise the key is sent to one of two license
	 * managers. A NoClassDefFoundError means the device lacks the license classes, so both Knox
	 * flags are cleared.
	 */
	public static void activateKNOX(Context context) {
		PrefUtils prefUtils = new PrefUtils();
		adminLicensePrefs = context.getSharedPreferences(
				"net.zalnorio.mobilocker.locker.prefs.default", Context.MODE_PRIVATE);
		try {
			// The key counts as present only when its length is non-zero. The "elm" flag is only
			// read in this class, so whatever sets it lies outside these methods.
			if (adminLicensePrefs.getBoolean("elm", false) || prefUtils.getString(R.string.pref_elm_key, R.string.pref_def_elm_key).length() == 0) {

				if (prefUtils.getString(R.string.pref_elm_key, R.string.pref_def_elm_key).length() == 0) {

					Logger.log(TAG, "No valid ELM key present.");

				} else {
					Logger.log(TAG, "ELM ALREADY ACTIVATED.");
					Constants.TEST_KNOX = true;
				}

			} else {
				Logger.log(TAG, "ATTEMPTING TO ACTIVATE ELM.");

				String LicenseKey = prefUtils.getString(R.string.pref_elm_key, R.string.pref_def_elm_key);

				// Routing rule: a key containing a dash, or shorter than 50 characters, goes to
				// KnoxEnterpriseLicenseManager. A 40-character key takes that path, and so does
				// any dashed key of any length. A 60-character key with no dash goes to the older
				// EnterpriseLicenseManager.
				if (LicenseKey.contains("-") || LicenseKey.length() < 50) {
					KnoxEnterpriseLicenseManager.getInstance(context).activateLicense(LicenseKey);

				} else {
					EnterpriseLicenseManager.getInstance(context).activateLicense(LicenseKey);

				}

			}

			Logger.log(TAG, "ELM Key: " + prefUtils.getString(R.string.pref_elm_key, R.string.pref_def_elm_key));

		} catch (NoClassDefFoundError e) {
			Constants.TEST_KNOX = false;
			Constants.KNOX_AVAILABLE = false;
			Logger.log(TAG, "Enterprise License Manager not found on this device.");
		}
	}

	/**
	 * The helpers run in a fixed sequence against the shared Constants.edm. A NullPointerException
	 * in any step is caught once at the end, so every step after the failing one is skipped for
	 * this call. Each helper also returns early when edm is null.
	 */
	public static void applyKNOX(Context context) {

		try {
			Logger.log(TAG, "KNOX Version: " + EnterpriseDeviceManager.getAPILevel());
			Constants.SAMSUNG_STANDARD_SDK_VERSION = String.valueOf(EnterpriseDeviceManager.getAPILevel());

			blockSafeMode(Constants.edm);
			blockMultipleUsers(Constants.edm);

			// Only schedules the static-proxy half. Its exclusion list comes back asynchronously,
			// so that proxy is applied after applyKNOX has returned.
			setGlobalProxy(context, Constants.edm);

			blockFactoryReset(Constants.edm);
			blockADB(Constants.edm);
			blockTimeChange(Constants.edm);
			blockScreenCapture(Constants.edm);
			blockConfigWifi(Constants.edm);
			blockScreenPinning(Constants.edm);
			blockInstallUnknownSources(Constants.edm);
			blockTethering(Constants.edm);
			blockAdminRemoval(context, Constants.edm);
			disableBatterOptimization(context, Constants.edm);


		} catch (NullPointerException e) {
			Logger.log(TAG, "NPE: " + e);

		}
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Rebuilds app locks from the database, which makes the database the source of truth. When the
	 * API level is above 11, the old allow and block lists are cleared and every disabled app is
	 * re-enabled first. An app no longer marked disabled on the server is therefore unlocked, not
	 * left blocked. A null edm does nothing.
	 */
	public static void applyKNOXAppLocks(Context context, EnterpriseDeviceManager edm) {
		if (edm == null) {
			return;
		}

		Logger.log(TAG, "Clearing All KNOX Blocked Apps.");

		PrefUtils prefUtils = new PrefUtils();

		/** IF KNOX Supported, clear old blocked apps list */
		if (SAUtils.isMDMAPISupported(11)) {
			clearAllAppPackageNameFromList(edm);
		}

		// When the remote setting is off, the earlier clearing still happened, so every app ends
		// up unlocked.
		if (prefUtils.getBoolean(R.string.pref_enable_samsung_knox_app_lock, R.bool.pref_def_enable_samsung_knox_app_lock)) {

			Logger.log(TAG, "KNOX Blocking Apps is ALLOWED by remote setting");
			final DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);

			Logger.log(TAG, "Contents of New Database");

			// Only rows with status APP_LOCK_SERVER_DISABLED are disabled through Knox. Rows with
			// any other status stay enabled after the clearing step.
			for (ServerApp serverApp : dbHelper.getServerAppsByStatus(Constants.APP_LOCK_SERVER_DISABLED)) {
				Logger.log(TAG, "Server App Database: " + serverApp.app + " Status: " + serverApp.status);
				SAUtils.setKNOXLocked(context, true, serverApp.app, edm);
			}

		} else {
			Logger.log(TAG, "KNOX Blocking Apps is DISABLED by remote setting");
		}

	}

	/**
	 * Enables every installed package one by one. Each per-package result is discarded by
	 * setKNOXLocked, so a failure for one package does not stop the loop.
	 */
	public static void unlockAllAppKNOX(Context context, EnterpriseDeviceManager edm) {
		if (edm == null) {
			return;
		}

		for(String packageName : AppHelper.getInstalledPackages(context)) {
			SAUtils.setKNOXLocked(context, false, packageName, edm);
		}
	}

	/**
	 * Returns true only when the device's Knox API level is strictly greater than apiLevel. For
	 * example, with the device at level 17, the check passes for 6 and 11 but fails for 17 and 20.
	 * An apiLevel of 0 or less skips the comparison and returns true whenever the Knox class
	 * loads. A missing SDK class returns false.
	 */
	public static boolean isMDMAPISupported(int apiLevel) {
		boolean retval = true;
		try {
			int edmAPILevel = EnterpriseDeviceManager.getAPILevel();
			if (apiLevel > 0) {
				if (edmAPILevel <= apiLevel) {
					retval = false;
				}
			}

		} catch (NoClassDefFoundError e) {
			retval = false;
		}

		Logger.log(TAG, "KNOX: isMDMAPISupported: "
						+ String.valueOf(retval));

		return retval;
	}

	/**
	 * Returns false when edm is null, when Knox refuses, or when a SecurityException is caught.
	 * The context parameter is not read.
	 */
	private static boolean blockApp(Context context, String packageName, EnterpriseDeviceManager edm) {
		boolean retval = false;

		if (edm == null) {
			return retval;
		}

		try {
			retval = edm.getApplicationPolicy().setDisableApplication(packageName);
			if (retval) {
				Logger.log(TAG, "KNOX Disabling " + packageName + " has been successful!");
			} else {
				Logger.log(TAG, "KNOX Disabling " + packageName + " has failed");
			}


		} catch (SecurityException e) {
			Logger.log(TAG, "SecurityException: " + e);
		}

		return retval;
	}

	/**
	 * Mirror of blockApp using setEnableApplication. Only failures are logged.
	 */
	private static boolean unblockApp(Context context, String packageName, EnterpriseDeviceManager edm) {
		boolean retval = false;

		if (edm == null) {
			return retval;
		}

		try {
			retval = edm.getApplicationPolicy().setEnableApplication(packageName);

			if (!retval) {
				Logger.log(TAG, "KNOX enabling " + packageName + " has failed");
			}

		} catch (SecurityException e) {
			Logger.log(TAG, "SecurityException: " + e);
		}

		return retval;
	}

	/**
	 * The preference stores "allow" directly: true allows safe mode and false blocks it. An
	 * UnsupportedOperationException from the policy is logged like the other errors, so applyKNOX
	 * moves on to the next helper.
	 */
	private static void blockSafeMode(EnterpriseDeviceManager edm) {
		if (edm == null) {
			return;
		}

		if (SAUtils.isMDMAPISupported(6)) {

			PrefUtils prefUtils = new PrefUtils();
			Boolean enableSafeMode = prefUtils.getBoolean(R.string.pref_key_android_allow_safe_mode, R.bool.pref_def_android_allow_safe_mode);

			RestrictionPolicy policy = edm.getRestrictionPolicy();

			try {
				policy.allowSafeMode(enableSafeMode);

				if (!enableSafeMode) {
					Logger.log(TAG, "KNOX: Safe Mode Blocked");
				} else {
					Logger.log(TAG, "KNOX: Safe Mode Allowed");
				}

			} catch (SecurityException e) {
				Logger.log(TAG, "BlockSafeMode: SecurityException: " + e);
			} catch (NoSuchMethodError e) {
				Logger.log(TAG, "BlockSafeMode: No Such Method: " + e);
			} catch (UnsupportedOperationException e) {
                        Logger.log(TAG, "BlockSafeMode: UnsupportedOperationException: " + e.getMessage());
                    }
		}
	}

	/**
	 * The preference is read before the API check, but it is only applied when the device API
	 * level is above 9. On level 9 or lower this method has no effect.
	 */
	private static void blockMultipleUsers(EnterpriseDeviceManager edm) {
		if (edm == null) {
			return;
		}

		PrefUtils prefUtils = new PrefUtils();
		Boolean enableMultipleUsers = prefUtils.getBoolean(R.string.pref_key_android_allow_multiple_users, R.bool.pref_def_android_allow_multiple_users);

        if (SAUtils.isMDMAPISupported(9)) {
			Logger.log(TAG, "KNOX: Setting multiple user status: " + enableMultipleUsers);

			try {
				// Logs the success text only when allowMultipleUsers reports success. Otherwise it
				// logs the failure text, even when the requested change was to allow users.
				if (edm.getMultiUserManager().allowMultipleUsers(enableMultipleUsers)) {

					if (!enableMultipleUsers) {
						Logger.log(TAG, "KNOX: Blocked Multiple Users");
					} else {
						Logger.log(TAG, "KNOX: Allowing Multiple Users");
					}

				} else {
					Logger.log(TAG, "KNOX: Failed to Block Multiple Users");
				}
			} catch (UnsupportedOperationException e) {
                        Logger.log(TAG, "BlockMultipleUsers: UnsupportedOperationException: " + e.getMessage());
            } catch (SecurityException e) {
                Logger.log(TAG, "BlockMultipleUsers: SecurityException: " + e.getMessage());
            } catch (NoSuchMethodError e) {
                Logger.log(TAG, "BlockMultipleUsers: No Such Method: " + e);
            } catch (NoClassDefFoundError e) {
                Logger.log(TAG, "BlockMultipleUsers: No Class Def Found: " + e);
            }

        }
    }

    /**
     * Two phases. First the package allow and block lists are cleared. Then every app that Knox
     * reports as disabled is re-enabled one by one. A failure in the first phase is logged and
     * does not prevent the second.
     */
    private static void clearAllAppPackageNameFromList(EnterpriseDeviceManager edm) {
        boolean disabledAppsResult;
        ApplicationPolicy mAppPolicy;

        if (edm == null) {
            Logger.log(TAG, "Knox is not built in: ");
            return;
        }

        mAppPolicy = edm.getApplicationPolicy();

        /** Clear both whitelist and blacklist */
        try {
            Logger.log(TAG, "KNOX: Try to clear all package names from both whitelist and blacklist");
            if (mAppPolicy.clearAppPackageNameFromList()) {
                Logger.log(TAG, "KNOX: BOTH LISTS CLEARED.");
            } else {

                Logger.log(TAG, "KNOX: FAILED TO CLEAR LISTS.");
            }
        } catch (SecurityException e) {
            // This block logs through android.util.Log under a fixed tag, not through Logger, so
            // these messages bypass Logger's handling.
            Log.w("MobiLocker", "SecurityException: " + e);
        } catch (NoSuchMethodError e) {
            Log.e("MobiLocker", "No Such Method: " + e);
        } catch (NoClassDefFoundError e) {
            Log.e("MobiLocker", "No Class Def Found: " + e);
        }

        /** Enabled all disabled applications */
        final String[] disabledApps = mAppPolicy.getApplicationStateList(false);

        if (disabledApps != null) {
            for (String disabledApp : disabledApps) {
                Logger.log(TAG, "KNOX Currently Disabled App: " + disabledApp);

                try {
                    disabledAppsResult = mAppPolicy.setEnableApplication(disabledApp);
                    if (disabledAppsResult) {
                        Logger.log(TAG, "KNOX Enabled: " + disabledApp);
                    } else {
                        Logger.log(TAG, "KNOX Failed to Enabled: " + disabledApp);
                    }

                } catch (SecurityException e) {
                    Logger.log(TAG, "SecurityException: " + e);
                } catch (NoSuchMethodError e) {
                    Logger.log(TAG, "No Such Method: " + e);
                } catch (NoClassDefFoundError e) {
                    Logger.log(TAG, "No Class Def Found: " + e);
                }

            }
        }

    }

	/**
	 * Thin dispatcher: true disables the package and false enables it. The boolean result of
	 * blockApp or unblockApp is dropped.
	 */
	public static void setKNOXLocked(Context context, boolean doLock, String packageName, EnterpriseDeviceManager edm) {
		if (edm == null) {
			return;
		}

		if (doLock) {
			Logger.log(TAG, "KNOX: MDM LOCKING: " + packageName);
			blockApp(context, packageName, edm);
		} else {
			unblockApp(context, packageName, edm);
		}
	}

	/**
	 * A non-null ProxyProperties from Knox counts as "set". A SecurityException leaves the value
	 * null, so the method reports false rather than failing. It also returns false when the API
	 * level is 17 or lower.
	 */
	public static boolean isGlobalProxySet(EnterpriseDeviceManager edm) {
		if (edm == null) {
			return false;
		}

		boolean retval = false;

        if (SAUtils.isMDMAPISupported(17)) {
			ProxyProperties mProxyProperties = null;
			try {
				mProxyProperties = edm.getGlobalProxy().getGlobalProxy();
			} catch (SecurityException e) {
				Logger.log(TAG, "SecurityException: " + e);
			}

			if (mProxyProperties != null) {
				retval = true;
			}
		}

		return retval;
	}

	/**
	 * Clears only when a proxy is currently reported, by passing null to setGlobalProxy. A result
	 * of 1 is logged as success and 0 as failure. Any other result code is not logged.
	 */
	public static void disableProxy(EnterpriseDeviceManager edm) {
		if (edm == null) {
			return;
		}

        if (SAUtils.isMDMAPISupported(17)) {
			Logger.log(TAG, "Global Proxy Clear Stage 1");

			if (SAUtils.isGlobalProxySet(edm)) {
				int result = edm.getGlobalProxy().setGlobalProxy(null);
				if (result == 1) {
					Logger.log(TAG, "Global Proxy Clear: SUCCESS");
				} else if (result == 0) {
					Logger.log(TAG, "Global Proxy Clear: FAILURE");
				}
			} else {
				Logger.log(TAG, "Global Proxy Not Set");
			}
		}

	}

	/**
	 * Two independent branches, each gated by its own preference. The PAC branch runs
	 * synchronously when the API level is above 20. The static branch runs when the level is above
	 * 17 and waits for a server call for exclusions. If both are configured, the static proxy is
	 * applied later, from the callback.
	 */
	public static void setGlobalProxy(final Context context, final EnterpriseDeviceManager edm) {

		if (edm == null) {
			return;
		}

		final PrefUtils prefUtils = new PrefUtils();
		Logger.log(TAG, "Global Proxy PAC: " + prefUtils.getString(R.string.pref_key_android_enable_global_proxy_pac, R.string.pref_def_android_enable_global_proxy_pac));

		// A value counts as enabled unless it equals "FALSE" in any case, and it must be longer
		// than 5 characters. So "false", "False" and a 3-character value all skip the PAC branch,
		// and a full URL passes.
		if (!prefUtils.getString(R.string.pref_key_android_enable_global_proxy_pac, R.string.pref_def_android_enable_global_proxy_pac).equalsIgnoreCase("FALSE") &&
				prefUtils.getString(R.string.pref_key_android_enable_global_proxy_pac, R.string.pref_def_android_enable_global_proxy_pac).length() > 5) {
            if (SAUtils.isMDMAPISupported(20)) {
				Logger.log(TAG, "Attempting to set Automatic Proxy");

				try {

					String pac_url = prefUtils.getString(R.string.pref_key_android_enable_global_proxy_pac, R.string.pref_def_android_enable_global_proxy_pac);
					Logger.log(TAG, "Global PAC Url: " + pac_url);
					ProxyProperties proxyProperties;
					proxyProperties = new ProxyProperties();
					proxyProperties.setPacFileUrl(pac_url);


					String username = prefUtils.getString(R.string.pref_key_android_browser_login_username, R.string.pref_def_android_browser_login_username);
					String password = prefUtils.getString(R.string.pref_key_android_browser_login_password, R.string.pref_def_android_browser_login_password);

					// Credentials are attached only when both the username and the password are
					// non-empty. The AuthConfig then carries the static proxy host and port. A
					// non-numeric port throws NumberFormatException, which is caught below, so no
					// PAC proxy is set at all.
					if (username.length() > 0 && password.length() > 0) {

						String proxyHost = prefUtils.getString(R.string.pref_key_android_enable_global_proxy, R.string.pref_def_android_enable_global_proxy);
						int proxyPort = Integer.parseInt(prefUtils.getString(R.string.pref_key_android_enable_global_proxy_port, R.string.pref_def_android_enable_global_proxy_port));
						proxyProperties.setAuthConfigList(Arrays.asList(new AuthConfig(proxyHost, proxyPort, username, password)));

					}

					int result = edm.getGlobalProxy().setGlobalProxy(proxyProperties);

					// A result of 0 reports the failure to the server, keyed by Constants.uuid.
					// Any other non-1 code is neither logged nor reported.
					if (result == 1) {
						Logger.log(TAG, "Automatic Proxy Set: SUCCESS");
					} else if (result == 0) {
						Logger.log(TAG, "Automatic Proxy Set: FAILURE");

						// Report the failed setup to the server

						AppInterface appInterface = ApiClient.getClient().create(AppInterface.class);
						ApiClient.updateServer(appInterface.globalProxySetupFailed(Constants.uuid));

					}

				} catch (SecurityException e) {
					Logger.log(TAG, "AutomaticProxy: SecurityException: " + e);
				} catch (NumberFormatException e) {
					Logger.log(TAG, "AutomaticProxy: Port is not a number: " + e);
				} catch (NoSuchMethodError e) {
					Logger.log(TAG, "AutomaticProxy: No Such Method: " + e);
				} catch (NoClassDefFoundError e) {
					Logger.log(TAG, "AutomaticProxy: No Class Def Found: " + e);
				}
			}
		}

		Logger.log(TAG, "Global Proxy: " + prefUtils.getString(R.string.pref_key_android_enable_global_proxy, R.string.pref_def_android_enable_global_proxy));


		// Uses the same enable rule as the PAC branch, but checks the static-host preference
		// itself. Any value longer than 5 characters that is not "FALSE" is treated as the
		// hostname.
		if (!prefUtils.getString(R.string.pref_key_android_enable_global_proxy, R.string.pref_def_android_enable_global_proxy).equalsIgnoreCase("FALSE") &&
				prefUtils.getString(R.string.pref_key_android_enable_global_proxy, R.string.pref_def_android_enable_global_proxy).length() > 5) {

            if (SAUtils.isMDMAPISupported(17)) {
				Logger.log(TAG, "Attempting to set Global Proxy");


				AppInterface appInterface = ApiClient.getClient().create(AppInterface.class);
				Call<ProxyExclusionResponse> updateCall = appInterface.getProxyExclusion(Constants.uuid);
				// Everything below runs in the Retrofit callback, after this method has returned.
				// The preferences are read again at response time, so a host or port changed while
				// the request was in flight is picked up.
				updateCall.enqueue(new Callback<ProxyExclusionResponse>() {

					@Override
					public void onResponse(Call<ProxyExclusionResponse> call, Response<ProxyExclusionResponse> response) {
						try {

							String proxyHost = prefUtils.getString(R.string.pref_key_android_enable_global_proxy, R.string.pref_def_android_enable_global_proxy);
							Logger.log(TAG, "Static Proxy Hostname: " + proxyHost);

							int proxyPort = Integer.parseInt(prefUtils.getString(R.string.pref_key_android_enable_global_proxy_port, R.string.pref_def_android_enable_global_proxy_port));
							Logger.log(TAG, "Static Proxy Port: " + proxyPort);

							Resources res = context.getResources();

							List<String> exclusionList = new ArrayList<>();
							// The default exclusions from DeviceOwnerUtils go in first, and server
							// entries are appended after them. If the body or its exclusions are
							// null, the NullPointerException is caught and only the defaults are
							// used.
							DeviceOwnerUtils.addDefaultProxyExclusionList(res, exclusionList);

							try {
								for (String s : response.body().exclusions) {
									Logger.log(TAG, "Received Exclusion Site: " + s);
									exclusionList.add(s);
								}
							} catch (NullPointerException e) {
								Logger.log(TAG, e);
							}

							ProxyProperties proxyProperties;
							proxyProperties = new ProxyProperties();
							proxyProperties.setHostname(proxyHost);
							proxyProperties.setPortNumber(proxyPort);
							proxyProperties.setExclusionList(exclusionList);

							// Static-proxy credentials need API level above 20 and a non-empty
							// username and password. Unlike the PAC branch, this AuthConfig is
							// built without a host and port.
							if (SAUtils.isMDMAPISupported(20)) {

								String username = prefUtils.getString(R.string.pref_key_android_browser_login_username, R.string.pref_def_android_browser_login_username);
								String password = prefUtils.getString(R.string.pref_key_android_browser_login_password, R.string.pref_def_android_browser_login_password);

								if (username.length() > 0 && password.length() > 0) {

									proxyProperties.setAuthConfigList(Arrays.asList(new AuthConfig(username, password)));

								}
							}

							int result = edm.getGlobalProxy().setGlobalProxy(proxyProperties);

							if (result == 1) {
								Logger.log(TAG, "Static Proxy Set: SUCCESS");
							} else if (result == 0) {
								Logger.log(TAG, "Static Proxy Set: FAILURE");

								// Report the failed setup to the server

								AppInterface appInterface = ApiClient.getClient().create(AppInterface.class);
								ApiClient.updateServer(appInterface.globalProxySetupFailed(Constants.uuid));

							}
						} catch (SecurityException e) {
							Logger.log(TAG, "Static Proxy: SecurityException: " + e);
						} catch (NoSuchMethodError e) {
							Logger.log(TAG, "Static Proxy: No Such Method: " + e);
						} catch (NoClassDefFoundError e) {
							Logger.log(TAG, "Static Proxy: No Class Def Found: " + e);
						} catch (RuntimeException e) {
							Logger.log(TAG, "Runtime Exception: " + e);
						}


					}

					// A failed request applies no static proxy and reports nothing.
					@Override
					public void onFailure(Call<ProxyExclusionResponse> call, Throwable t) {

					}
				});
			}

		}
	}

	/**
	 * Needs API level above 17. The preference is passed through unchanged, so true allows
	 * pinning. Only a SecurityException is caught here.
	 */
	public static void blockScreenPinning(EnterpriseDeviceManager edm) {

		if (edm == null) {
			return;
		}

        if (SAUtils.isMDMAPISupported(17)) {

			PrefUtils prefUtils = new PrefUtils();
			boolean allowScreenPinning = prefUtils.getBoolean(R.string.pref_key_android_allow_screen_pinning, R.bool.pref_def_android_allow_screen_pinning);

			RestrictionPolicy policy = edm.getRestrictionPolicy();

			try {
				policy.allowScreenPinning(allowScreenPinning);

				Logger.log(TAG, "allowScreenPinning: " + allowScreenPinning);

			} catch (SecurityException e) {
				Logger.log(TAG, "SecurityException: " + e);

			}
		}
	}

	/**
	 * Needs API level above 6. The preference value is passed straight to setTethering, so true
	 * allows tethering.
	 */
	public static void blockTethering(EnterpriseDeviceManager edm) {

		if (edm == null) {
			return;
		}

        if (SAUtils.isMDMAPISupported(6)) {

			PrefUtils prefUtils = new PrefUtils();
			boolean allowTethering = prefUtils.getBoolean(R.string.pref_key_android_allow_tethering, R.bool.pref_def_android_allow_tethering);

			RestrictionPolicy policy = edm.getRestrictionPolicy();

			try {
				policy.setTethering(allowTethering);

				Logger.log(TAG, "allowScreenPinning: " + allowTethering);

			} catch (SecurityException e) {
				Logger.log(TAG, "SecurityException: " + e);

			}
		}
	}

	/**
	 * Needs API level above 6. The preference is passed straight through, so false stops the user
	 * from changing the date and time.
	 */
	private static void blockTimeChange(EnterpriseDeviceManager edm) {
		if (edm == null) {
			return;
		}

        if (SAUtils.isMDMAPISupported(6)) {

			PrefUtils prefUtils = new PrefUtils();
			boolean allowTimeChange = prefUtils.getBoolean(R.string.pref_key_android_allow_time_change, R.bool.pref_def_android_allow_time_change);

			DateTimePolicy policy = edm.getDateTimePolicy();

			try {
				policy.setDateTimeChangeEnabled(allowTimeChange);

				Logger.log(TAG, "setDateTimeChangeEnabled: " + allowTimeChange);

			} catch (SecurityException e) {
				Logger.log(TAG, "SecurityException: " + e);

			}
		}
	}

	/**
	 * The two settings have different API gates depending on direction. Allowing enables USB
	 * debugging only above level 11 and developer mode above level 6. Blocking disallows developer
	 * mode above level 11 and disables USB debugging above level 6. For example, a level-10 device
	 * with ADB blocked runs only setUsbDebuggingEnabled(false).
	 */
	private static void blockADB(EnterpriseDeviceManager edm) {

		if (edm == null) {
			return;
		}

		PrefUtils prefUtils = new PrefUtils();
		boolean allowADB = prefUtils.getBoolean(R.string.pref_key_android_allow_adb, R.bool.pref_def_android_allow_adb);

		RestrictionPolicy policy = edm.getRestrictionPolicy();

		try {
			if (allowADB) {
				if (SAUtils.isMDMAPISupported(11)) {
					if (policy.setUsbDebuggingEnabled(true)) {
						Logger.log(TAG, "USB debugging UI control is enabled.");
					} else {
						Logger.log(TAG, "failure to remove restriction on USB debugging.");
					}
				}

				if (SAUtils.isMDMAPISupported(6)) {
					if (policy.allowDeveloperMode(true)) {
						Logger.log(TAG, "user is allowed to set any Developer Mode option in Settings application.");
					} else {
						Logger.log(TAG, "failure to allow developer Mode options");
					}
				}
			} else {
				if (SAUtils.isMDMAPISupported(11)) {
					if (policy.allowDeveloperMode(false)) {
						Logger.log(TAG, "Developer Mode in Settings application is disallowed and cannot be changed by user.");
					} else {
						Logger.log(TAG, "failure to disallow");
					}
				}

				if (SAUtils.isMDMAPISupported(6)) {

					if (policy.setUsbDebuggingEnabled(false)) {
						Logger.log(TAG, "USB debugging is disabled and cannot be enabled by user.");
					} else {
						Logger.log(TAG, "failure to restrict USB debugging.");
					}
				}
			}
		} catch (SecurityException e) {
			Logger.log(TAG, "Allow Developer Mode: SecurityException: " + e);
		} catch (NoSuchMethodError e) {
			Logger.log(TAG, "Allow Developer Mode: No Such Method: " + e);
		} catch (NoClassDefFoundError e) {
			Logger.log(TAG, "Allow Developer Mode: No Class Def Found: " + e);
		}
	}

	/**
	 * Needs API level above 6. It logs only when Knox accepts the change, so a refused change
	 * leaves no log line.
	 */
	private static void blockFactoryReset(EnterpriseDeviceManager edm) {

		if (edm == null) {
			return;
		}


        if (SAUtils.isMDMAPISupported(6)) {
			PrefUtils prefUtils = new PrefUtils();
			boolean allowFactoryReset = prefUtils.getBoolean(R.string.pref_key_android_allow_factory_reset, R.bool.pref_def_android_allow_factory_reset);

			RestrictionPolicy policy = edm.getRestrictionPolicy();

			try {
				if (policy.allowFactoryReset(allowFactoryReset)) {
					if (!allowFactoryReset) {
						Logger.log(TAG, "Factory Reset is disabled and cannot be enabled by user");
					} else {
						Logger.log(TAG, "Factory Reset is enabled");
					}
				}
			} catch (SecurityException e) {
				Logger.log(TAG, "Allow Factory Reset: SecurityException: " + e);
			} catch (NoSuchMethodError e) {
				Logger.log(TAG, "Allow Factory Reset: No Such Method: " + e);
			} catch (NoClassDefFoundError e) {
				Logger.log(TAG, "Allow Factory Reset: No Class Def Found: " + e);
			}
		}
	}

	/**
	 * The preference stores "block", so it is negated. With block set to true, allowScreenshot
	 * becomes false and setScreenCapture(false) is applied.
	 */
	private static void blockScreenCapture(EnterpriseDeviceManager edm) {

		if (edm == null) {
			return;
		}

        if (SAUtils.isMDMAPISupported(6)) {
			PrefUtils prefUtils = new PrefUtils();
			boolean allowScreenshot = !prefUtils.getBoolean(R.string.pref_key_android_block_screenshot, R.bool.pref_def_android_block_screenshot);

			Logger.log(TAG, "KNOX Owner - Block Screen Shot: " + !allowScreenshot);

			RestrictionPolicy policy = edm.getRestrictionPolicy();

			try {
				if (policy.setScreenCapture(allowScreenshot)) {
					if (!allowScreenshot) {
						Logger.log(TAG, "Screen Shot is disabled and cannot be enabled by user");
					} else {
						Logger.log(TAG, "Screen Shot is enabled");
					}
				}
			} catch (SecurityException e) {
				Logger.log(TAG, "Allow Screen Shot: SecurityException: " + e);
			} catch (NoSuchMethodError e) {
				Logger.log(TAG, "Allow Screen Shot: No Such Method: " + e);
			} catch (NoClassDefFoundError e) {
				Logger.log(TAG, "Allow Screen Shot: No Class Def Found: " + e);
			}
		}
	}

	/**
	 * The preference is inverted the same way as in blockScreenCapture. With block set to true,
	 * setAllowUserProfiles(false) stops the user from changing Wi-Fi profiles.
	 */
	private static void blockConfigWifi(EnterpriseDeviceManager edm) {

		if (edm == null) {
			return;
		}

        if (SAUtils.isMDMAPISupported(6)) {

			PrefUtils prefUtils = new PrefUtils();
			boolean allowWifiConfig = !prefUtils.getBoolean(R.string.pref_key_android_block_config_wifi, R.bool.pref_def_android_block_config_wifi);


			WifiPolicy mWifiPolicy = edm.getWifiPolicy();


			try {
				if (mWifiPolicy.setAllowUserProfiles(allowWifiConfig)) {
					if (!allowWifiConfig) {
						Logger.log(TAG, "Wifi changes are disabled.");
					} else {
						Logger.log(TAG, "Wifi changes are enabled");
					}
				}
			} catch (SecurityException e) {
				Logger.log(TAG, "Wifi changes: SecurityException: " + e);
			} catch (NoSuchMethodError e) {
				Logger.log(TAG, "Wifi changes: No Such Method: " + e);
			} catch (NoClassDefFoundError e) {
				Logger.log(TAG, "Wifi changes: No Class Def Found: " + e);
			}

		}
	}

	/**
	 * The preference stores "block", so true maps to setAllowNonMarketApps(false). Both outcomes
	 * are logged.
	 */
	private static void blockInstallUnknownSources(EnterpriseDeviceManager edm) {

		if (edm == null) {
			return;
		}

        if (SAUtils.isMDMAPISupported(6)) {
			PrefUtils prefUtils = new PrefUtils();
			boolean blockUnknownSources = prefUtils.getBoolean(R.string.pref_key_android_block_install_unknown_sources, R.bool.pref_def_android_block_install_unknown_sources);

			RestrictionPolicy policy = edm.getRestrictionPolicy();

			try {
				if (blockUnknownSources) {
					if (policy.setAllowNonMarketApps(false)) {
						Logger.log(TAG, "Non Google Play App Installation is blocked successfully");
					} else {
						Logger.log(TAG, "Non Google Play App Installation blocking failed");
					}
				} else {
					if (policy.setAllowNonMarketApps(true)) {
						Logger.log(TAG, "Non Google Play App Installation allowed successfully");
					} else {
						Logger.log(TAG, "Non Google Play App Installation allow failed");
					}
				}
			} catch (SecurityException e) {
				Logger.log(TAG, "blockNonGooglePlayApps SecurityException: " + e);
			} catch (NoSuchMethodError e) {
				Logger.log(TAG, "blockNonGooglePlayApps: No Such Method: " + e);
			} catch (NoClassDefFoundError e) {
				Logger.log(TAG, "blockNonGooglePlayApps: No Class Def Found: " + e);
			}
		}
	}

	/**
	 * Needs API level above 6. CertUtils reads the certificate bytes from certName. When the
	 * credential storage status equals 1, the certificate is installed silently under the alias
	 * "CERT" with the given password and a fixed type flag. Any other status falls back to
	 * installCertificateWithType, which has its own SecurityException catch.
	 */
	public static void installCACert(Context context, EnterpriseDeviceManager edm, String certName, String certPassword) {
		if (edm == null) {
			return;
		}

        if (SAUtils.isMDMAPISupported(6)) {

			CertificateProvisioning provisioning = edm.getCertificateProvisioning();

			byte[] certByteArray = CertUtils.getBytes(context, certName);

			try {
				Logger.log(TAG, "KEYSTORE_NO_ERROR: 1");


				Logger.log(TAG, "CredentialStorageStatus: " + provisioning.getCredentialStorageStatus());

				if (0x1 == provisioning.getCredentialStorageStatus()) {
					if (provisioning.installCertificateToKeystore("CERT", certByteArray, certPassword, null, 7)) {
						Logger.log(TAG, "Certificate Auto installed to Wifi and VPN and Apps keystores successfully");
					} else {
						Logger.log(TAG, "Certificate FAILED to install to Wifi and VPN and Apps keystores successfully");
					}
				} else {
					Logger.log(TAG, "Triggering Manual Certificate Install. ");

					try {
						provisioning.installCertificateWithType("CERT", certByteArray);
					} catch (SecurityException e) {
						Logger.log(TAG, "5 SecurityException: " + e);
					}
				}

			} catch (SecurityException e) {
				Logger.log(TAG, "SecurityException: " + e);
			}

		}
	}

	/**
	 * The preference stores "block removal", so true maps to setAdminRemovable(false) and false
	 * makes the admin removable again. Only a successful change is logged.
	 */
	public static void blockAdminRemoval(Context context, EnterpriseDeviceManager edm) {
		if (edm == null) {
			return;
		}

        if (SAUtils.isMDMAPISupported(6)) {

			PrefUtils prefUtils = new PrefUtils();
			boolean disableAdminButton = prefUtils.getBoolean(R.string.pref_key_android_block_disable_device_admin, R.bool.pref_def_android_block_disable_device_admin);


			try {
				boolean result = false;

				if (disableAdminButton) {
					result = edm.setAdminRemovable(false);
				} else {
					result = edm.setAdminRemovable(true);
				}

				if (result) {
					if (disableAdminButton) {
						Logger.log(TAG, "Admin Removal is disabled");
					} else {
						Logger.log(TAG, "Admin Removal is enabled");
					}
				}
			} catch (SecurityException e) {
				Logger.log(TAG, "Allow Admin Removal: SecurityException: " + e);
			} catch (NoSuchMethodError e) {
				Logger.log(TAG, "Allow Admin Removal: No Such Method: " + e);
			} catch (NoClassDefFoundError e) {
				Logger.log(TAG, "Allow Admin Removal: No Class Def Found: " + e);
			}

		}

	}

    /**
     * Adds a fixed package identity, with no signature, to the battery-optimization allow list.
     * Any exception is caught and logged, so applyKNOX always completes after this last step.
     */
    public static void disableBatterOptimization(Context context, EnterpriseDeviceManager edm) {
        if (edm == null) {
            return;
        }
        try {
            edm.getApplicationPolicy().addPackageToBatteryOptimizationWhiteList(new AppIdentity("org.cloudveil.locker", null));
        } catch (Exception e) {
            Logger.log(TAG, "disableBatterOptimization: " + e);
        }
    }


}
