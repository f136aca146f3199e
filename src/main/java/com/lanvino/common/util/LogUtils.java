/*
 * Collects device settings, account details, network state and memory figures and writes each
 * group as one multi-line diagnostic report to the app's Log. Small getters each read one key from
 * the Settings provider through a shared ContentResolver, and most fall back to 0 or false when
 * the key is absent. Each log method calls those getters together with Utils, Account or
 * IConnectivityController accessors and builds labelled lines in order. It then emits the whole
 * report with a single Log call. Every report method is static synchronized, so reports lock on
 * the LogUtils class and never interleave with one another.
 */
package com.lanvino.common.util;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;

import com.lanvino.common.connectivity.IConnectivityController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.branding.EAccountType;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

public class LogUtils {
	/**
	 * Set once during class initialization from Utils.getContext(), so the first use of any
	 * LogUtils member needs that context to be available; every getter below then reads through
	 * this same resolver.
	 */
	static ContentResolver contentResolver =  Utils.getContext().getContentResolver();

	/**
	 * Settings.System.getInt with a default of 0 returns 0 when the key is missing, so a missing
	 * setting reads as false here and in the other boolean getters.
	 */
	public static boolean isAirplaneModeOn() {
		int airPlaneMode = Settings.System.getInt(contentResolver, Settings.System.AIRPLANE_MODE_ON, 0);
		return (airPlaneMode != 0);
	}

	/**
	 * Reads from the Secure table, not System; the same default-0 rule makes a missing key report
	 * Bluetooth as off.
	 */
	public static boolean isBluetoothOn() {
		int bluetoothState = Settings.Secure.getInt(contentResolver, Settings.Secure.BLUETOOTH_ON, 0);
		return (bluetoothState != 0);
	}

	public static boolean isWiFiOn() {
		int wiFiState = Settings.Secure.getInt(contentResolver, Settings.Secure.WIFI_ON, 0);
		return (wiFiState != 0);
	}

	// Returns the stored static IP setting value rather than a flag
	public static String isStaticIPAddressOn() {
		return Settings.System.getString(contentResolver, Settings.System.WIFI_STATIC_IP);
	}

	/**
	 * The stored value is in milliseconds, and integer division truncates it to whole seconds,
	 * e.g. 30000 gives 30 and 1500 gives 1; a missing key yields 0.
	 */
	public static int screenOffTimeout() {
		int timeOut = Settings.System.getInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 0);
		return timeOut / 1000;    // in seconds
	}

	/**
	 * The key is passed as a literal string, and the raw integer is returned unchanged rather than
	 * turned into a boolean.
	 */
	public static int dimScreen() {
		int dimScreen = Settings.System.getInt(contentResolver, "dim_screen", 0);
		return dimScreen; //0 for off, != 0 for - on
	}

	public static int volumeNotification() {
		int volLevelNot = Settings.System.getInt(contentResolver, "volume_notification", 0);
		return volLevelNot; //current notification volume level
	}

	/**
	 * Settings.System.getString returns null when the key is absent, so callers that concatenate
	 * this value print "null".
	 */
	public static String ringMode() {
		String ringerMode = Settings.System.getString(contentResolver, "mode_ringer");
		return ringerMode;
	}

	public static String ringtone() {
		String ringtone = Settings.System.getString(contentResolver, "ringtone");
		return ringtone;
	}

	/**
	 * The raw integer is returned, so reports show a number instead of true or false.
	 */
	public static int vibrate() {
		int vibrate = Settings.System.getInt(contentResolver, "vibrate_on", 0);
		return vibrate; //0 - off, !=0 - on
	}

	public static int voiceCallVolume() {
		// reads the notification volume setting
		int voiceVolume = Settings.System.getInt(contentResolver, "volume_notification", 0);
		return voiceVolume;
	}

	public static boolean isWiFiWatchDogOn() {
		int isWiFiWatchDogOn = Settings.Secure.getInt(contentResolver, "wifi_watchdog_on", 0);
		return (isWiFiWatchDogOn != 0);
	}

	public static boolean isADBEnabled() {
		int isADBEnabled = Settings.Secure.getInt(contentResolver, "adb_enabled", 0);
		return (isADBEnabled != 0);
	}

	public static boolean isDeviceProvisioned() {
		int isDeviceProvisioned = Settings.Secure.getInt(contentResolver, "device_provisioned", 0);
		return (isDeviceProvisioned != 0);
	}

	/**
	 * The value is returned as stored, in milliseconds, unlike screenOffTimeout which converts to
	 * seconds; a missing key gives 0.
	 */
	public static int wifiWakelockTimeOut() {
		int wifiWakelockTimeOut = Settings.System.getInt(contentResolver, "wifi_mobile_data_transition_wakelock_timeout_ms", 0);
		return wifiWakelockTimeOut;
	}

	/**
	 * The raw integer is returned; the reports add a "(0-2)" hint next to it.
	 */
	public static int wifiSleepPolicy() {
		int wifiSleepPolicy = Settings.System.getInt(contentResolver, "wifi_sleep_policy", 0);
		return wifiSleepPolicy;
	}

	/**
	 * Walks the interfaces in enumeration order and returns the first non-loopback address of any
	 * family, which can be IPv4 or IPv6. It returns null when only loopback addresses exist, when
	 * there are no interfaces, or after a SocketException has been logged.
	 */
	public static String getLocalIpAddress() {
		try {
			// NetworkInterface.getNetworkInterfaces can return null when the host has no
			// interfaces, so the loop condition checks for null before calling hasMoreElements.
			for (Enumeration < NetworkInterface > en = NetworkInterface.getNetworkInterfaces();
			     en != null && en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration < InetAddress > enumIpAddr = intf.getInetAddresses();
				     enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// The method returns on the first match, so later addresses and interfaces are
					// never examined.
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		}
		catch (SocketException ex) {
			Log.e("LogUtils", ex.toString());
		}
		return null;
	}

	public synchronized static void logGeneralInfo() {
		// 768 is only an initial capacity; the builder grows if the report is longer.
		StringBuilder logStr = new StringBuilder(768);
		final String prefix = "[General info] ";		
		logStr.append(prefix + "Brand            : " + Utils.getBrandName());
		logStr.append("\n");
		logStr.append(prefix + "Vendor name      : " + Utils.getVendorName() + " (" + Utils.getLongVendorName() + ")");
		logStr.append("\n");
		logStr.append(prefix + "Application name : " + Utils.getApplicationName() + " (" + Utils.getLongApplicationName() + ")");
		logStr.append("\n");
		logStr.append(prefix + "Version          : " + Utils.getFullVersion());
		logStr.append("\n");
		logStr.append(prefix + "Build job        : " + Utils.getBuildJobName());
		logStr.append("\n");
		logStr.append(prefix + "Build date       : " + Utils.getBuildDate());
		logStr.append("\n");
		logStr.append(prefix + "Build type       : " + Utils.getBuildType());
		logStr.append("\n");
		logStr.append(prefix + "Build SDK        : " + Utils.getBuildPlatform());
		logStr.append("\n");
		logStr.append(prefix + "Device model     : " + Utils.getDevice().getDeviceModelVerbose());
		logStr.append("\n");
		logStr.append(prefix + "Device firmware  : " + Utils.getDevice().getFirmwareVersion() + " (API Level " + Utils.getApiLevel() + ")");
		logStr.append("\n");
		logStr.append(prefix + "Device ID        : " + Utils.getDeviceId());
		logStr.append("\n");
		logStr.append(prefix + "Manufacture      : " + Utils.getDevice().getManufacturer());
		logStr.append("\n");
		// Division binds tighter than string concatenation, so the kHz value is divided first and
		// truncated, e.g. 1512000 kHz prints as 1512 MHz.
		logStr.append(prefix + "CPU frequency    : " + Utils.getCPUMaxFrequencyKHz() / 1000 + " MHz (" + Utils.getCPUCountDesc() + ")");
		logStr.append("\n");
		logStr.append(prefix + "Display metrics  : " + Utils.getDevice().getScreen().getDisplayMetrics());
		logStr.append("\n");
		logStr.append(prefix + "Resol. supported : " + Utils.isDisplayResolutionSupported());

		// Lines are joined with "\n" and have no trailing newline, so the report goes out as one
		// Log.d entry.
		Log.d("LogUtils", logStr.toString());
	}

	/**
	 * Only enabled accounts are logged, and only SIP and XMPP types are handled; other types are
	 * skipped silently. Java monitors are reentrant, so the synchronized per-account methods can
	 * be called while this method already holds the class lock.
	 */
	public synchronized static void logAllAccounts(List < Account > accounts){
		for (Account account : accounts){
			if (account.isEnabled()){
				if (account.getType() == EAccountType.Sip){
					logSipAccountInfo(account);
				}
				else if (account.getType() == EAccountType.Xmpp) {
					logXmppAccountInfo(account);
				}
			}
		}
	}

	/**
	 * Account values are concatenated directly, so a null getter result prints as "null" and does
	 * not throw.
	 */
	public synchronized static void logSipAccountInfo(Account account) {
		String line1_1 = "[Login Settings] *** Account ";
		String nicknameInfo = line1_1 + "nickname     : " + account.getNickname();
		String accountNameInfo = "[Login Settings] Account name             : " + account.getAccountName();
		String displayNameInfo = "[Login Settings] Display name             : " + account.getDisplayName();
		String userNameInfo = "[Login Settings] User name                : " + account.getUserName();
		String domainInfo = "[Login Settings] Sip Domain               : " + account.getDomain();
		String outboundProxyInfo = "[Login Settings] Outbound proxy           : " + account.getOutboundProxy();
		String authorizationNameInfo = "[Login Settings] Authorization name       : " + account.getAuthorizationName();
		String voiceMailInfo = "[Login Settings] Voice Mail               : " + account.getVoiceMailNumber();
		String registrationIntervalInfo = "[Login Settings] SIP Registration interval: " + account.getSipRegistrationInterval();
		String transportInfo = "[Login Settings] SIP Transport            : " + account.getSipTransportType();

		String keepAliveWifiInfo = "[Login Settings] SIP Keep alive           : " + account.getKeepAliveWifi();

		String globalIpInfo = "[Login Settings] Global IP                : " + account.getGlobalIp();


		String line2_3G = "[Login Settings] SIP Keep Alive 3G        : ";
		String keepAlive3GInfo = line2_3G + account.getKeepAlive3G();


		String line3_3G = "[Login Settings] Global IP 3G             : ";
		String globalIp3GInfo = line3_3G + account.getGlobalIp3G();

		String presenceInfo = "[Login Settings] Presence                 : " + account.getIsIMPresence();
		String presenceAgentInfo = "[Login Settings] Presence Agent           : " + account.getIsPresenceAgent();
		String accountTypeInfo = "[Login Settings] Account type             : SIP";
		// The output order differs from the order of the declarations above: nickname comes first,
		// then the fixed type line, then the remaining fields.
		Log.d("LogUtils", "\n" + nicknameInfo + "\n" + accountTypeInfo + "\n" + accountNameInfo + "\n" + displayNameInfo + "\n" + userNameInfo +
		      "\n" + domainInfo + "\n" + outboundProxyInfo + "\n" + authorizationNameInfo + "\n" + voiceMailInfo + "\n" + registrationIntervalInfo + "\n" + transportInfo + "\n" +
		      keepAliveWifiInfo + "\n" + globalIpInfo + "\n"+ keepAlive3GInfo + "\n" + globalIp3GInfo + "\n" + presenceInfo + "\n" + presenceAgentInfo);
	}

	/**
	 * The enabled flag is printed as well; when the call comes through logAllAccounts, that flag
	 * is always true.
	 */
	public synchronized static void logXmppAccountInfo(Account account) {
		String accountNameInfo = "[Login Settings] *** Account name         : " + account.getAccountName();
		String enabledInfo = "[Login Settings] Enabled                  : " + account.isEnabled();
		String userNameInfo = "[Login Settings] User name                : " + account.getUserName();
		String domainInfo = "[Login Settings] Xmpp Domain              : " + account.getDomain();
		String outboundProxyInfo = "[Login Settings] Outbound proxy           : " + account.getOutboundProxy();
		String keepaliveInfo = "[Login Settings] XMPP Keep alive          : " + account.getXmppKeepalive();
		String priorityInfo = "[Login Settings] XMPP Priority            : " + account.getXmppPriority();
		String resourceInfo = "[Login Settings] XMPP Resource            : " + account.getXmppResource();
		String accountTypeInfo = "[Login Settings] Account type             : XMPP";

		Log.d("LogUtils", "\n" + accountNameInfo + "\n" + accountTypeInfo + "\n" + enabledInfo + "\n" + userNameInfo + "\n" + domainInfo +
		      "\n" + outboundProxyInfo + "\n" + keepaliveInfo + "\n" + priorityInfo + "\n" + resourceInfo);
	}

	/**
	 * Produces the same report as logBaseNetworkInfo, plus two controller lines after airplane
	 * mode; the controller is dereferenced directly, so it has to be non-null.
	 */
	public synchronized static void logNetworkInfo(IConnectivityController logConnController) {
		StringBuilder logStr = new StringBuilder(768);
		final String prefix = "[Network Connectivity] ";
		logStr.append(prefix + "isAirplaneModeOn    : " + isAirplaneModeOn());
		logStr.append("\n");
		logStr.append(prefix + "getConnectionType   : " + logConnController.getConnectionType());
		logStr.append("\n");
		logStr.append(prefix + "getCellModeType     : " + logConnController.getCellModeType());
		logStr.append("\n");
		logStr.append(prefix + "isWiFiOn            : " + isWiFiOn());
		logStr.append("\n");
		logStr.append(prefix + "wifiWakelockTimeOut : " + wifiWakelockTimeOut());
		logStr.append("\n");
		logStr.append(prefix + "wifiSleepPolicy     : " + wifiSleepPolicy() + " (0-2)");
		logStr.append("\n");
		logStr.append(prefix + "isWiFiWatchDogOn    : " + isWiFiWatchDogOn());
		logStr.append("\n");
		// getLocalIpAddress may return null, which prints as "null" here.
		logStr.append(prefix + "getLocalIpAddress   : " + getLocalIpAddress());
		logStr.append("\n");
		logStr.append(prefix + "isADBEnabled        : " + isADBEnabled());
		logStr.append("\n");
		logStr.append(prefix + "screenOffTimeout    : " + screenOffTimeout());
		logStr.append("\n");
		logStr.append(prefix + "isBluetoothOn       : " + isBluetoothOn());
		logStr.append("\n");
		logStr.append(prefix + "isDeviceProvisioned : " + isDeviceProvisioned());
		logStr.append("\n");
		logStr.append(prefix + "isStaticIPAddressOn : " + isStaticIPAddressOn());
		logStr.append("\n");
		// The volume lines use their own "[Volume]" tag in place of the network prefix, but stay
		// in the same log entry.
		logStr.append("[Volume] volumeNotification : " + volumeNotification());
		logStr.append("\n");
		logStr.append("[Volume] voiceCallVolume    : " + voiceCallVolume());

		Log.d("LogUtils", logStr.toString());
	}

	/**
	 * Same lines and order as logNetworkInfo, minus the connection-type and cell-mode lines, so it
	 * can run without a connectivity controller.
	 */
	public synchronized static void logBaseNetworkInfo() {
		StringBuilder logStr = new StringBuilder(768);
		final String prefix = "[Network Connectivity] ";
		logStr.append(prefix + "isAirplaneModeOn    : " + isAirplaneModeOn());
		logStr.append("\n");
		logStr.append(prefix + "isWiFiOn            : " + isWiFiOn());
		logStr.append("\n");
		logStr.append(prefix + "wifiWakelockTimeOut : " + wifiWakelockTimeOut());
		logStr.append("\n");
		logStr.append(prefix + "wifiSleepPolicy     : " + wifiSleepPolicy() + " (0-2)");
		logStr.append("\n");
		logStr.append(prefix + "isWiFiWatchDogOn    : " + isWiFiWatchDogOn());
		logStr.append("\n");
		logStr.append(prefix + "getLocalIpAddress   : " + getLocalIpAddress());
		logStr.append("\n");
		logStr.append(prefix + "isADBEnabled        : " + isADBEnabled());
		logStr.append("\n");
		logStr.append(prefix + "screenOffTimeout    : " + screenOffTimeout());
		logStr.append("\n");
		logStr.append(prefix + "isBluetoothOn       : " + isBluetoothOn());
		logStr.append("\n");
		logStr.append(prefix + "isDeviceProvisioned : " + isDeviceProvisioned());
		logStr.append("\n");
		logStr.append(prefix + "isStaticIPAddressOn : " + isStaticIPAddressOn());
		logStr.append("\n");
		logStr.append("[Volume] volumeNotification : " + volumeNotification());
		logStr.append("\n");
		logStr.append("[Volume] voiceCallVolume    : " + voiceCallVolume());
		Log.d("LogUtils", logStr.toString());

	}

	/**
	 * The heap figures come from separate Runtime calls made at slightly different moments, so
	 * used plus free need not exactly equal the printed total.
	 */
	public synchronized static void logMemoryInfo() {
		StringBuilder logStr = new StringBuilder(512);
		final String prefix = "[Memory Info] ";
		logStr.append(prefix + "Java RT heap size:  " + Utils.getFormattedNum(Runtime.getRuntime().totalMemory()) + " bytes");
		logStr.append("\n");
		logStr.append(prefix + "Java RT used heap:  " +
		              Utils.getFormattedNum(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) + " bytes");
		logStr.append("\n");
		logStr.append(prefix + "Java RT free heap:  " + Utils.getFormattedNum(Runtime.getRuntime().freeMemory()) + " bytes");
		logStr.append("\n");
		logStr.append(prefix + "Java RT max heap:   " + Utils.getFormattedNum(Runtime.getRuntime().maxMemory()) + " bytes");
		logStr.append("\n");
		logStr.append(prefix + "Active threads:   " + Thread.activeCount());

		//Additional info
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// The system service result is cast straight to ActivityManager, which is then used both
		// for MemoryInfo and for the memory-class queries below.
		ActivityManager activityManager = (ActivityManager)Utils.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		// getMemoryInfo fills the passed object in place, so availMem, lowMemory and threshold are
		// read only after this call.
		activityManager.getMemoryInfo(mi);
		logStr.append("\n");
		logStr.append(prefix + "MemoryInfo.availMem:   " + mi.availMem);
		logStr.append("\n");
		logStr.append(prefix + "MemoryInfo.lowMemory:   " + mi.lowMemory);
		logStr.append("\n");
		logStr.append(prefix + "MemoryInfo.threshold:   " + mi.threshold);

		// ActivityManager.getLargeMemoryClass was added at the HONEYCOMB API level, so that line
		// is appended only when Utils.isCompatible passes for that level.
		if (Utils.isCompatible(Build.VERSION_CODES.HONEYCOMB)) {
			logStr.append("\n");
			logStr.append(prefix + "ActivityManager.getLargeMemoryClass() :   " + activityManager.getLargeMemoryClass());
		}
		logStr.append("\n");
		logStr.append(prefix + "ActivityManager.getMemoryClass() :   " + activityManager.getMemoryClass());
		logStr.append("\n");
		// Native heap values come from android.os.Debug and are printed raw in bytes, without
		// getFormattedNum.
		logStr.append(prefix + "ActivityManager.getNativeHeapAllocatedSize() :   " + Debug.getNativeHeapAllocatedSize());
		logStr.append("\n");
		logStr.append(prefix + "ActivityManager.getNativeHeapFreeSize() :   " + Debug.getNativeHeapFreeSize());
		logStr.append("\n");
		logStr.append(prefix + "android.os.Debug.getNativeHeapSize() :   " + Debug.getNativeHeapSize());

		Log.d("LogUtils", logStr.toString());
	}

	/**
	 * Unlike the other reports, this one begins with a header and a bare prefix line, ends with a
	 * trailing newline, and goes through Log.printlnSimplified instead of Log.d.
	 */
	public synchronized static void logAppSettingsToSimplifiedClientLog() {
		// Capacity 100 is only a starting size; the builder grows as the many lines are appended.
		StringBuilder logStr = new StringBuilder(100);
		final String prefix = "[Info] ";

		logStr.append("--- Misc Info ---");
		logStr.append("\n");
		logStr.append(prefix);
		logStr.append("\n");
		logStr.append(prefix + "Application " + Utils.getApplicationName() + " " + Utils.getVersion() + " " + Utils.getRevision());
		logStr.append("\n");
		logStr.append(prefix + "Dim Screen: " + dimScreen());
		logStr.append("\n");
		// ringMode and ringtone come from getString and can print "null"; vibrate prints its raw
		// integer.
		logStr.append(prefix + "Ring mode: " + ringMode() + ", Vibrate: " + vibrate() + ", Ringtone: " + ringtone());
		logStr.append("\n");
		logStr.append(prefix + "Device model     : " + Utils.getDevice().getDeviceModelVerbose());
		logStr.append("\n");
		logStr.append(prefix + "Device firmware  : " + Utils.getDevice().getFirmwareVersion() + " (API Level " + Utils.getApiLevel() + ")");
		logStr.append("\n");
		logStr.append(prefix + "Device ID        : " + Utils.getDeviceId());
		logStr.append("\n");
		// As in logGeneralInfo, the division happens before concatenation and truncates to whole
		// MHz.
		logStr.append(prefix + "CPU frequency    : " + Utils.getCPUMaxFrequencyKHz() / 1000 + " MHz (" + Utils.getCPUCountDesc() + ")");
		logStr.append("\n");
		logStr.append(prefix + "Display metrics  : " + Utils.getDevice().getScreen().getDisplayMetrics());
		logStr.append("\n");
		logStr.append(prefix + "WiFi is on: " + isWiFiOn());
		logStr.append("\n");
		logStr.append(prefix + "WiFi Wakelock Time Out : " + wifiWakelockTimeOut());
		logStr.append("\n");
		logStr.append(prefix + "WiFi Sleep Policy     : " + wifiSleepPolicy() + " (0-2)");
		logStr.append("\n");
		logStr.append(prefix + "ADB Enabled        : " + isADBEnabled());
		logStr.append("\n");
		logStr.append(prefix + "ScreenOff Timeout    : " + screenOffTimeout());
		logStr.append("\n");
		logStr.append(prefix + "Bluetooth On       : " + isBluetoothOn());
		logStr.append("\n");

		// Storage figures are formatted by Utils.getFormattedNum and labelled in bytes.
		logStr.append(prefix + "Data storage total: " + Utils.getFormattedNum(Utils.getDataStorageTotal()) + " bytes");
		logStr.append("\n");
		logStr.append(prefix + "Data storage free:  " + Utils.getFormattedNum(Utils.getDataStorageFree()) + " bytes");
		logStr.append("\n");

		// The whole report is passed as one string, so it is written as a single entry.
		Log.printlnSimplified(4, "", logStr.toString());
	}

}
