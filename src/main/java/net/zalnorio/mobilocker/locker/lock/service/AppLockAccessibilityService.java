package net.zalnorio.mobilocker.locker.lock.service;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.ArrayList;
import java.util.List;

import net.zalnorio.mobilocker.MainActivity;
import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.PerformChecks;
import net.zalnorio.mobilocker.helper.app.AppLockExecutor;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.device.Device;
import net.zalnorio.mobilocker.service.BaseAccessibilityService;

public class AppLockAccessibilityService extends BaseAccessibilityService {

	private static final String TAG = "AppLockAccessibilityService";


	/**
	 * This gives a readable name for logging. Any type not listed, including
	 * TYPE_WINDOW_CONTENT_CHANGED, maps to "default".
	 */
	private String getEventType(AccessibilityEvent event) {
		switch (event.getEventType()) {
			case AccessibilityEvent.TYPE_VIEW_CLICKED:
				return "TYPE_VIEW_CLICKED";

			case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED:
				return "TYPE_VIEW_LONG_CLICKED";

			case AccessibilityEvent.TYPE_VIEW_SELECTED:
				return "TYPE_VIEW_SELECTED";

			case AccessibilityEvent.TYPE_VIEW_FOCUSED:
				return "TYPE_VIEW_FOCUSED";

			case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED:
				return "TYPE_VIEW_TEXT_CHANGED";

			case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
				return "TYPE_WINDOW_STATE_CHANGED";

			case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
				return "TYPE_NOTIFICATION_STATE_CHANGED";

			default:
				return "default";
		}
	}

	/**
	 * The pieces are joined with no separator. An event with no text gives "".
	 */
	private String getEventText(AccessibilityEvent event) {
		StringBuilder sb = new StringBuilder();
		for (CharSequence s : event.getText()) {
			sb.append(s);
		}
		return sb.toString();
	}


	@Override
	protected boolean onKeyEvent(KeyEvent event) {
		Logger.log(TAG, " KeyEvent " + event.toString());
		return super.onKeyEvent(event);
	}

	@Override
	protected boolean onGesture(int gestureId) {
		Logger.log(TAG, " onGesture " + gestureId);
		return super.onGesture(gestureId);
	}

	/**
	 * Collects leaf TextView and ScrollView nodes, depth first, into leafNodes. Any other class name, or
	 * a view with children, is descended into. Null nodes and nodes with no class name are skipped
	 * along with their subtree.
	 */
	private void findChildViews(AccessibilityNodeInfo nodeInfo, ArrayList<AccessibilityNodeInfo> leafNodes) {
		if (nodeInfo != null) {
			if (nodeInfo.getClassName() != null) {
				int childCount = nodeInfo.getChildCount();
				if (childCount == 0 &&
						(nodeInfo.getClassName().toString().contentEquals("android.widget.TextView") ||
								nodeInfo.getClassName().toString().contentEquals("android.widget.ScrollView"))
				) {
					leafNodes.add(nodeInfo);
				}
				else {
					for (int i = 0; i < childCount; i++) {
						AccessibilityNodeInfo child = nodeInfo.getChild(i);
						findChildViews(child, leafNodes); // recursive call
					}
				}
			}
		}
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		boolean block = false;
		String eventText = "";
		String packageName = "";
		CharSequence packageNameChar = event.getPackageName();
		// Lower-cased here, but when READY_TO_BLOCK is set it is overwritten below with the
		// original case. That is why the package checks that follow use equalsIgnoreCase.
		if (packageNameChar != null)
			packageName = event.getPackageName().toString().toLowerCase();
		String className = "";
		if (Constants.READY_TO_BLOCK) {
			if (event.getPackageName() != null) {
				packageName = event.getPackageName().toString();
			}
			if (event.getClassName() != null) {
				className = event.getClassName().toString();
			}
			if (event.getText() != null) {
				eventText = event.getText().toString();
			}
		}

		// target starts as the event's package. Branches replace it with an "APPLOCKER." tag so
		// that the executor locks a rule name rather than the package.
		String target = packageName;
		if (packageName.equalsIgnoreCase("com.motorola.launcher3")) {
			block = true;
		}
		// For window changes, the launcher result above is replaced: the event blocks only if the
		// package and class resolve to an activity. Non-activity classes such as dialogs and views
		// give null.
		if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED ||
				event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
			ComponentName cn = new ComponentName(packageName, className);
			ActivityInfo activityInfo = tryGetActivity(cn);
			block = activityInfo != null;
		}
		Logger.log(TAG, "Event text " + eventText + " " + packageName + " " + className + " event type:  " + event.getEventType());


		if (Constants.MULTIPLE_USER_BLOCK && (packageName.equalsIgnoreCase("android") ||
				packageName.equalsIgnoreCase("com.android.systemui") ||
				packageName.equalsIgnoreCase("com.android.settings") ||
				className.equalsIgnoreCase("com.android.server.am.UserSwitchingDialog")
		)
		) {
			if (testMultipleUserAccess(eventText)) {
				triggerBlockMultipleUsers();
				// On Q and later, BACK then HOME closes the dialog before leaving its task.
				// The order matters, because HOME first would leave the dialog on the back stack.
				if (Device.isAndroidQOrLater()) {
					performGlobalAction(GLOBAL_ACTION_BACK);
					performGlobalAction(GLOBAL_ACTION_HOME);
				}
				target = "APPLOCKER.MULTIPLE_USERS";
				block = true;
			}
		}

		if (Constants.MANUFACTURER.equalsIgnoreCase("OnePlus") && target.equalsIgnoreCase("com.android.systemui") &&
				className.equalsIgnoreCase("android.app.AlertDialog")) {
			if (eventText.contains("Caution, This will clear all background processes which may")) {
				Logger.log(TAG, "Tried to Kill using OnePlus");
				target = "APPLOCKER.ONEPLUS_KILL_APPS";
				block = true;
			}
		}

		if (target.equalsIgnoreCase("com.android.settings") || target.equalsIgnoreCase("com.android.systemui") ||
				target.equalsIgnoreCase("com.android.settingsaccessibility") ||
				target.equalsIgnoreCase("com.google.android.permissioncontroller")
		) {
			// The branches below form one else-if chain, so only the first matching check runs for
			// a given settings event.
			if (testDeactivateAdmin(eventText, className)) {
				if (!Constants.ALLOW_DEACTIVATE &&
						prefUtils.getBoolean(R.string.pref_key_android_block_disable_device_admin, R.bool.pref_def_android_block_disable_device_admin)
				) {
					Logger.log(TAG, "AS - Suspicious Activity.  Probably attempting to disable " + Constants.ACCESSIBILITY_SERVICE_NAME +
							" Device Administrator.");
					tamperingDetected("Probably attempting to disable Device Admin: eventText: " + eventText);
					if (Device.isAndroidQOrLater()) {
						performGlobalAction(GLOBAL_ACTION_BACK);
						performGlobalAction(GLOBAL_ACTION_HOME);
					}
					Intent startUninstallIntent = new Intent(this, MainActivity.class);
					startUninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startUninstallIntent.setAction("START_UNINSTALL");
					Logger.log(TAG, "Triggering Uninstall Activity");
					startActivity(startUninstallIntent);
				}
			}
			else if (eventText.contains("Factory data reset")) {
				if (!prefUtils.getBoolean(R.string.pref_key_android_allow_factory_reset, R.bool.pref_def_android_allow_factory_reset)) {
					// getSource() may return null here, and this branch has no null check, unlike
					// the safe-mode branch.
					AccessibilityNodeInfo acc = event.getSource();
					// The "Navigate up" button leaves the reset screen in place. If no such button
					// is found, the service goes home instead.
					List<AccessibilityNodeInfo> nodes = acc.findAccessibilityNodeInfosByText("Navigate up");
					if (nodes.size() > 0) {
						nodes.get(0).performAction(AccessibilityNodeInfo.ACTION_CLICK);
					}
					else {
						performGlobalAction(GLOBAL_ACTION_HOME);
					}
					target = "APPLOCKER.DISABLE.DEVICE_ADMIN";
					block = true;
				}
			}
			else if (testAccessibilityAccess(eventText, target, className)) {
				if (!Constants.ALLOW_DEACTIVATE) {
					tamperingDetected("User is probably trying to remove accessibility settings. " +
							"EventText: " + eventText + " packageName: " + target + " className: " + className);
					Logger.log(TAG, "AS - Suspicious Activity.  Probably attempting to disable " + Constants.ACCESSIBILITY_SERVICE_NAME);
					performGlobalAction(GLOBAL_ACTION_HOME);
					block = true;
					target = "APPLOCKER.DISABLE.ACCESSIBILITY";
				}
			}
			else if (!Constants.ALLOW_DEACTIVATE && testUsageStats(eventText, target, className)) {
				performGlobalAction(GLOBAL_ACTION_BACK);
				performGlobalAction(GLOBAL_ACTION_HOME);
				Logger.log(TAG, "AS - Suspicious Activity.  Probably attempting to disable usage stats permission");
			}
			else if (!Constants.ALLOW_DEACTIVATE && testResetAppPrefs(eventText, target, className)) {
				performGlobalAction(GLOBAL_ACTION_BACK);
				performGlobalAction(GLOBAL_ACTION_HOME);
				Logger.log(TAG, "AS - Suspicious Activity.  Probably attempting to disable reset apps prefs");
			}
			else if (eventText.equalsIgnoreCase("[" + getResources().getString(R.string.locker_draw_over_capture_1) + "]")) {
				if (!Constants.ALLOW_DEACTIVATE) {
					if (PerformChecks.checkOverlayPermissions(this)) {
						performGlobalAction(GLOBAL_ACTION_HOME);
						Logger.log(TAG, "AS - Suspicious Activity.  Probably attempting to disable " + Constants.ACCESSIBILITY_SERVICE_NAME);
						block = true;
						target = "APPLOCKER.DISABLE.DRAW_OVER";
					}
				}
			}
			else if (className.equalsIgnoreCase("com.android.settings.DeviceAdminAdd")) {
				if (!Constants.ALLOW_DEACTIVATE &&
						prefUtils.getBoolean(R.string.pref_key_android_block_disable_device_admin, R.bool.pref_def_android_block_disable_device_admin)) {
					tamperingDetected("com.android.settings.DeviceAdminAdd");
					Logger.log(TAG, "AS - Suspicious Activity.  Probably attempting to disable " + Constants.ACCESSIBILITY_SERVICE_NAME +
							" Device Administrator.");
					Intent startUninstallIntent = new Intent(this, MainActivity.class);
					startUninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startUninstallIntent.setAction("START_UNINSTALL");
					Logger.log(TAG, "Triggering Uninstall Activity");
					startActivity(startUninstallIntent);
				}
			}
			else if (className.equalsIgnoreCase("com.android.settings.Settings$DevelopmentSettingsActivity") ||
					eventText.equalsIgnoreCase("[Developer options]")) {
				if (!Constants.ALLOW_DEACTIVATE) {
					tamperingDetected("Developer Settings");
					Logger.log(TAG, "AS - Suspicious Activity.  Attempting to access development settings");
					block = true;
					target = "APPLOCKER.DEVELOPER";
				}
			}
			else if (className.equalsIgnoreCase("com.android.settings.Settings$DualWindowSettingsActivity")
					|| (className.equalsIgnoreCase("com.android.settings.SubSettings") && eventText.equalsIgnoreCase("[Dual window]")) ||
					(className.equalsIgnoreCase("com.android.settings.SubSettings") && eventText.equalsIgnoreCase("[Screen pin]"))
			) {
				performGlobalAction(GLOBAL_ACTION_HOME);
				block = true;
				target = "APPLOCKER.DISABLE.ACCESSIBILITY";
			}
			else if (testScreenPinning(eventText)) {
				if (!prefUtils.getBoolean(R.string.pref_key_android_allow_screen_pinning, R.bool.pref_def_android_allow_screen_pinning)) {
					performGlobalAction(GLOBAL_ACTION_BACK);
					performGlobalAction(GLOBAL_ACTION_HOME);
					// target is set even when pinning is allowed, but block stays false then, so
					// nothing is locked.
					block = true;
				}
				// With block false, lastPackageName still becomes this tag only if some later
				// check sets block.
				target = "APPLOCKER.SCREEN_PINNING";
			}
			else if (testFgsManager(target, className)) {
				tamperingDetected("User is probably trying to stop Locker Using FGS Manager");
				performGlobalAction(GLOBAL_ACTION_HOME);
				block = true;
			}
		}

		// Camera state changes only when the target differs from the last blocked target.
		// lastPackageName is updated only inside the block path at the end.
		if (!Constants.cameraAllowed && Constants.CAMERA_ACCESS_PER_APP
				&& !lastPackageName.equalsIgnoreCase(target)
		) {
			try {
				if (!AppLockExecutor.testWhiteListedCamera(target) && !Constants.cameraCurrentlyDisabled) {
					Constants.devicePolicyManager.setCameraDisabled(Constants.adminMobiLocker, true);
					Constants.cameraCurrentlyDisabled = true;
				}
				else if (Constants.cameraCurrentlyDisabled) {
					Constants.devicePolicyManager.setCameraDisabled(Constants.adminMobiLocker, false);
					Constants.cameraCurrentlyDisabled = false;
				}
			} catch (SecurityException e) {
				tamperingDetected("Hey, we don't have devicePolicyManager anymore");
			}
		}

		if (testSafeMode(className, eventText)) {
			AccessibilityNodeInfo acc = event.getSource();
			if (acc != null && !Constants.ALLOW_DEACTIVATE) {
				block = true;
				tamperingDetected("Attempt reboot to safe mode");
				List<AccessibilityNodeInfo> nodes = acc.findAccessibilityNodeInfosByText("Cancel");

				// The search is case-sensitive, so both "Cancel" and "CANCEL" are tried. A button
				// found by either spelling is clicked.
				try {
					if (nodes.size() > 0) {
						nodes.get(0).performAction(AccessibilityNodeInfo.ACTION_CLICK);
					}
				} catch (NullPointerException e) {
					// ignore
				}
				nodes = acc.findAccessibilityNodeInfosByText("CANCEL");

				try {
					if (nodes.size() > 0) {
						nodes.get(0).performAction(AccessibilityNodeInfo.ACTION_CLICK);
					}
				} catch (NullPointerException e) {
					// ignore
				}
				performGlobalAction(GLOBAL_ACTION_BACK);
				target = "APPLOCKER.SAFE_MODE";
			}
		}
		else if (className.equalsIgnoreCase("android.app.AlertDialog") &&
				eventText.contains(getResources().getString(R.string.locker_accessibility_service_disable_capture_2))) {
			AccessibilityNodeInfo acc = event.getSource();
			// This branch has no null check on acc. A null source ends up in the
			// NullPointerException catch, and the block still happens.
			if (!Constants.ALLOW_DEACTIVATE) {
				block = true;
				tamperingDetected("android.app.AlertDialog with " + getResources().getString(R.string.locker_accessibility_service_disable_capture_2));
				try {
					List<AccessibilityNodeInfo> nodes = acc.findAccessibilityNodeInfosByText("Cancel");

					if (nodes.size() > 0) {
						nodes.get(0).performAction(AccessibilityNodeInfo.ACTION_CLICK);
					}
				} catch (NullPointerException e) {
					// ignore
				}
				// the dialog asks to turn off this service, so lock as an accessibility change
				target = "APPLOCKER.DISABLE.ACCESSIBILITY";
			}
		}


		// This check runs last and independently, so it can set block even when no branch above
		// matched.
		if (testOverlayPermission(eventText, target, className)) {
			performGlobalAction(GLOBAL_ACTION_BACK);
			performGlobalAction(GLOBAL_ACTION_HOME);
			tamperingDetected("Trying to disable draw over other apps permission");
			block = true;
		}

		// Only when blocking, the service gathers the other packages visible on every display.
		// This lets split-screen or multi-display cases be handled.
		if (block) {
			int oneTargetDisplayId = -1;
			List<Pair<String, Integer>> windowsOnScreen = new ArrayList<>();
			SparseArray<List<AccessibilityWindowInfo>> displayWindows = getWindowsForAllDisplays();
			for (int displayNum = 0; displayNum < displayWindows.size(); displayNum++) {
				try {
					int displayId = displayWindows.keyAt(displayNum);
					List<AccessibilityWindowInfo> windows = displayWindows.get(displayId);
					for (int j = 0; j < windows.size(); j++) {
						AccessibilityWindowInfo info = windows.get(j);
						if (info != null) {
							AccessibilityNodeInfo nodeInfo = info.getRoot();
							if (nodeInfo != null) {
								CharSequence windowPackageName = nodeInfo.getPackageName();
								if (windowPackageName != null) {
									// SystemUI windows such as the status bar are always on screen
									// and are skipped. If counted, they would look like a second
									// visible app.
									if (!windowPackageName.equals("com.android.systemui")) {
										if (!windowPackageName.toString().equals(target)) {
											Log.d("SplitScreenTest", "Package on screen: num " + j + " name " + windowPackageName);
											windowsOnScreen.add(new Pair<>(windowPackageName.toString(), displayId));
										}
										else {
											// If the target is shown on several displays, the last
											// one seen wins. The value stays -1 when the target is
											// not visible.
											oneTargetDisplayId = displayId;
										}
									}
								}
							}
						}
					}
				} catch (NullPointerException e) {
					Logger.log(TAG, "Accessibility error");
					Logger.log(TAG, e);
				}
			}

			if (Constants.TEST_ACCESSIBILITY_SETTINGS) {
				AppLockExecutor.PackageChangedResult result = AppLockExecutor.getInstance(this).checkPackageChanged(target, oneTargetDisplayId, windowsOnScreen);

				// If the lock cannot be drawn as an overlay, the service goes home so the target
				// app is not left usable.
				if (result == AppLockExecutor.PackageChangedResult.LOCKED_CANT_DRAW_OVERLAY) {
					performGlobalAction(GLOBAL_ACTION_HOME);
				}
			}
			// This records what was last locked. The camera check uses it to skip repeat handling
			// for the same target.
			lastPackageName = target;
		}
	}
}
