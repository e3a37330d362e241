/*
 * Keeps an ongoing notification with five buttons (wifi, data, torch, alarm, more) and handles
 * their taps. Each button holds a PendingIntent that restarts this same service with a notify_id
 * extra, and onStartCommand dispatches on that id. A connectivity receiver registered in onCreate
 * sends a netConnectChange intent back here, and that intent rebuilds the notification from the
 * current network and torch state. A stored setting can switch the feature off, in which case the
 * notifications are cancelled instead.
 */
package com.zalvoria.simpletorch.notifycation;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.zalvoria.simpletorch.home.MyPushIntentService;
import com.zalvoria.simpletorch.home.SettingActivity;
import com.zalvoria.simpletorch.light.Light;
import com.zalvoria.torch.R;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Method;
import java.util.List;

public class NotifycationService extends Service {

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only hears connectivity changes
	 * while the service exists.
	 */
	NetConnectReceiver mNetworkStateReceiver = new NetConnectReceiver();
	/**
	 * Icon states, 1 for on and 0 for off; each resetNotifyView recomputes them from scratch.
	 */
	int nWifi = 0;
	int nData = 0;
	int nTorch = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetworkStateReceiver, filter);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		unregisterReceiver(mNetworkStateReceiver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart can deliver a null intent; in that case nothing is done and the service
		// stays sticky.
		if (intent != null) {

			SharedPreferences sp = getSharedPreferences(
					SettingActivity.class.getName(), Context.MODE_PRIVATE);
			// An unset value counts as 1, so the notification is on by default; any other value
			// cancels this app's notifications and asks not to be restarted.
			int nNotifyCation = sp.getInt("notifycation", 1);
			if (nNotifyCation != 1) {
				NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				manager.cancelAll();
				return Service.START_NOT_STICKY;
			} else {
				// Only NetConnectReceiver sets this extra, and any non-null value rebuilds the
				// notification.
				String strChange = intent.getStringExtra("netConnectChange");
				if (strChange != null) {
					resetNotifyView();
				} else {
					int nOn = intent.getIntExtra("notify_state", -1);
					int nId = intent.getIntExtra("notify_id", -1);

					// Button intents always carry both extras, so an intent missing either one is
					// ignored.
					if ((nOn == -1) || (nId == -1)) {
						return Service.START_STICKY;
					}
					// Ids 0 to 4 match the request codes given in resetNotifyView; any other id
					// does nothing.
					if (nId == 0) {
						// Toggles from whether wifi is enabled now, not from the cached connection
						// state that the icon shows.
						setWifiConnect(((WifiManager) getSystemService(Context.WIFI_SERVICE))
								.isWifiEnabled() ? 0 : 1);
					} else if (nId == 1) {
						openDataConnectSetting(nOn);
					} else if (nId == 2) {
						openTorch(nOn);
					} else if (nId == 3) {
						openAlarm();
					} else if (nId == 4) {
						openBtnMore();
					}
				}
			}
		}
		return Service.START_STICKY;
	}

	private void resetNotifyView() {
		// The flags start at 0, so when a NetworkInfo is missing its icon shows as off.
		nWifi = 0;
		nData = 0;
		nTorch = 0;

		ConnectivityManager connectivityManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// devices without a mobile or wifi radio return no NetworkInfo
		NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(
				ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(
				ConnectivityManager.TYPE_MOBILE);
		State wifi = wifiInfo != null ? wifiInfo.getState() : null;
		State mobile = mobileInfo != null ? mobileInfo.getState() : null;

		// Only CONNECTED counts as on; every other state shows as off. For example, wifi CONNECTED
		// and mobile DISCONNECTED give wifi_on and data_off.
		if (wifi != null) {
			if (State.CONNECTED == wifi) {
				nWifi = 1;
			} else {
				nWifi = 0;
			}
		}
		if (mobile != null) {
			if (State.CONNECTED == mobile) {
				nData = 1;
			} else {
				nData = 0;
			}
		}
		// Reads the static flag in Light, so the icon matches the torch state as last set in this
		// process.
		if (Light.sIsOpen) {
			nTorch = 1;
		} else {
			nTorch = 0;
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this);
		
		RemoteViews contentViews = new RemoteViews(getPackageName(),
				R.layout.activity_normal_notify);

		contentViews.setImageViewResource(R.id.WifiIconNotify, nWifi == 0 ? R.drawable.wifi_off
				: R.drawable.wifi_on);
		// Each button gets its own request code; PendingIntents that differ only in their extras
		// would otherwise be matched as one, and the buttons could not carry different ids.
		PendingIntent pIntentItem0 = getNotifyPendingIntent(0, 0);
		contentViews.setOnClickPendingIntent(R.id.WifiIconBtn, pIntentItem0);

		contentViews.setImageViewResource(R.id.DataIconNotify, nData == 0 ? R.drawable.data_off
				: R.drawable.data_on);
		PendingIntent pIntentItem1 = getNotifyPendingIntent(1, 0);
		contentViews.setOnClickPendingIntent(R.id.DataIconBtn, pIntentItem1);

		contentViews.setImageViewResource(R.id.TorchIconNotify,
				nTorch == 0 ? R.drawable.torch_off : R.drawable.torch_on);
		PendingIntent pIntentItem2 = getNotifyPendingIntent(2, 0);
		contentViews.setOnClickPendingIntent(R.id.TorchIconBtn, pIntentItem2);

		// The alarm and more icons never change.
		contentViews.setImageViewResource(R.id.AlarmIconNotify,
				R.drawable.alarm_off);
		PendingIntent pIntentItem3 = getNotifyPendingIntent(3, 0);
		contentViews.setOnClickPendingIntent(R.id.AlarmIconBtn, pIntentItem3);

		contentViews.setImageViewResource(R.id.MoreIconNotify, R.drawable.more_off);
		PendingIntent pIntentItem4 = getNotifyPendingIntent(4, 0);
		contentViews.setOnClickPendingIntent(R.id.MoreIconBtn, pIntentItem4);

		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContent(contentViews);
		Notification notification = builder.build();
		// Set after build: these flags make the notification ongoing and keep it through
		// clear-all.
		notification.flags = Notification.FLAG_NO_CLEAR
				| Notification.FLAG_ONGOING_EVENT;

		// A fixed id means each rebuild replaces the previous notification instead of adding
		// another.
		manager.notify(12, notification);

	}

	/**
	 * Builds an intent back to this service that carries the button's id and state; nIndex also
	 * serves as the request code. Every caller passes 0 for On.
	 */
	private PendingIntent getNotifyPendingIntent(int nIndex, int On) {
		Intent notificationIntent = new Intent();
		notificationIntent.setClass(NotifycationService.this,
				NotifycationService.this.getClass());
		Bundle bundle = new Bundle();
		bundle.putInt("notify_state", On);
		bundle.putInt("notify_id", nIndex);
		notificationIntent.putExtras(bundle);
		PendingIntent pIntent = PendingIntent.getService(
				NotifycationService.this, nIndex, notificationIntent,
				32);
		return pIntent;
	}

	private void setWifiConnect(int On) {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// A nonzero value enables wifi and zero disables it. The caller passes the opposite of the
		// current enabled state, so enabled wifi gives 0 and turns it off.
		wifiManager.setWifiEnabled(On != 0 ? true : false);
		// Closes the notification shade after acting.
		collapseStatusBar(NotifycationService.this);
		MobclickAgent.onEvent(NotifycationService.this, "notice_wifi");
	}

	private void openDataConnectSetting(int On) {
		MobclickAgent.onEvent(NotifycationService.this, "notice_data");

		try {
			// Data is not switched here; the wireless settings screen is opened instead.
			Intent mobileNetworkIntent = new Intent(
					Settings.ACTION_WIRELESS_SETTINGS);
			// Needed to start an activity from a service context, which has no task of its own.
			mobileNetworkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(mobileNetworkIntent);
			// The shade is collapsed only if startActivity did not throw.
			collapseStatusBar(NotifycationService.this);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void openTorch(int On) {
		// switchTorch chooses on or off from Light.sIsOpen, and the notification is rebuilt
		// afterwards so the torch icon shows the new state.
		Light.switchTorch(getApplicationContext());
		resetNotifyView();
		MobclickAgent.onEvent(NotifycationService.this, "notice_light");
	}

	private void openAlarm() {
		MobclickAgent.onEvent(NotifycationService.this, "notice_alarm");
		// check alarm app if install alarm ,open it, if not ,download it
		String strPkgName = "com.dropwater.alarmclock";
		// If the package is installed, its launcher activity is started; if not,
		// MyPushIntentService is asked to download it through the downloadalarm extra.
		boolean bInsatall = checkApp(strPkgName);

		if (bInsatall) {
			try {
				PackageInfo pi = getPackageManager().getPackageInfo(strPkgName,
						0);
				Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
				resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				resolveIntent.setPackage(pi.packageName);

				// Looks up the package's launcher activities, and the first match is the one
				// started.
				List<ResolveInfo> apps = getPackageManager()
						.queryIntentActivities(resolveIntent, 0);

				ResolveInfo ri = apps.iterator().next();
				if (ri != null) {
					String packageName = ri.activityInfo.packageName;
					String className = ri.activityInfo.name;

					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);

					ComponentName cn = new ComponentName(packageName, className);
					intent.setComponent(cn);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					collapseStatusBar(NotifycationService.this);
				}
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			Intent intent = new Intent();
			intent.setClass(NotifycationService.this,
					MyPushIntentService.class);
			Bundle bundle = new Bundle();
			bundle.putString("downloadalarm", "true");
			intent.putExtras(bundle);
			startService(intent);
		}
		return;
	}

	private void openBtnMore() {
		Intent settionintent = new Intent(NotifycationService.this,
				SettingActivity.class);
		settionintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(settionintent);
		collapseStatusBar(NotifycationService.this);
	}

	private boolean checkApp(String pkgname) {
		boolean bInstall = false;
		// A null or empty name counts as not installed, without asking the package manager.
		if (pkgname == null || "".equals(pkgname)) {
			return bInstall;
		}
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(
					pkgname, PackageManager.GET_UNINSTALLED_PACKAGES);

			// A NameNotFoundException leaves the result false.
			if (info != null) {
				bInstall = true;
			}
		} catch (NameNotFoundException e) {
		}
		return bInstall;
	}

	/**
	 * 收缩状态条
	 * 
	 * @param context
	 */
	private void collapseStatusBar(Context context) {
		try {
			Object statusBarManager = context.getSystemService("statusbar");
			Method collapse;
			// The status bar service is reached by reflection; its collapse method is named
			// collapse up to API 16 and collapsePanels after that.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
				collapse = statusBarManager.getClass().getMethod("collapse");
			} else {
				collapse = statusBarManager.getClass().getMethod(
						"collapsePanels");
			}
			// Any failure, such as a missing service or method, is printed and ignored, and the
			// shade stays open.
			collapse.invoke(statusBarManager);
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

}
