package com.lanvino.common.util;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanvino.common.suainterface.jni.NativeLoader;
import com.lanvino.common.util.device.Device;
import com.facebook.android.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers of the whole application: the application context and its resources (looked up
 * by name), the build and brand information, queries of the device and its networks, fonts, and
 * small string helpers. init must run first (UtilsController.init does it); everything that reads
 * the context needs it.
 */
public class Utils {

	private static final String LOG_TAG = "Utils";

	/** The native engine libraries, loaded by loadCPLibraries. */
	private static final String[] CP_LIBRARIES = { "voipengine" };

	private static Context sContext;
	private static Device sDevice;
	/**
	 * Boxed, so null means not yet decided. Set once by init and never recomputed.
	 */
	private static Boolean sTabletApp;
	/**
	 * Read and written only under the class lock of loadCPLibraries.
	 */
	private static boolean sLibrariesLoaded = false;
	/**
	 * Lowercase digits, so makeRandomHex and sha1hash both give lowercase hex.
	 */
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/** Contact name order: 1 shows the first name first, 2 the last name first. */
	public static int mDisplayOrder = 1;
	/** Contact sort order: 1 sorts by first name, 2 by last name. */
	private static int mSortOrder = 1;

	///////////////////////////////////////////////////////////
	// Init and context

	public static void init(Context context, boolean callFromService) {
		// The application context outlives any activity passed in. The given context is kept only
		// when getApplicationContext returns null.
		Context appContext = context.getApplicationContext();
		sContext = (appContext != null) ? appContext : context;
		if (sTabletApp == null) {
			// Decided once: ESetting reads it when first loaded and keeps the answer.
			int size = sContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			// Only the size bits of screenLayout are compared. The size constants rise with size,
			// so both LARGE and XLARGE pass.
			sTabletApp = size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		}
		Log.d(LOG_TAG, "init() callFromService=" + callFromService + " tablet=" + sTabletApp);
	}

	/**
	 * False until init; the methods that read the context throw NullPointerException before then.
	 */
	public static boolean isInitialized() {
		return sContext != null;
	}

	public static Context getContext() {
		return sContext;
	}

	public static Resources getResources() {
		return sContext.getResources();
	}

	public static String getPackageName() {
		return sContext.getPackageName();
	}

	public static String getFilesDirectory() {
		return sContext.getFilesDir().getAbsolutePath();
	}

	///////////////////////////////////////////////////////////
	// Resources by name

	private static int getIdentifier(String name, String type) {
		// Returns 0 when no resource of that name and type exists; Resources then throws when
		// given 0.
		return getResources().getIdentifier(name, type, getPackageName());
	}

	/** Throws Resources.NotFoundException when there is no string of that name. */
	public static String getResourceString(String name) {
		return sContext.getString(getResourceStringId(name));
	}

	public static int getResourceStringId(String name) {
		return getIdentifier(name, "string");
	}

	public static int getResourceId(String name) {
		return getIdentifier(name, "id");
	}

	public static int getResourceLayoutId(String name) {
		return getIdentifier(name, "layout");
	}

	public static int getResourceDrawableId(String name) {
		return getIdentifier(name, "drawable");
	}

	public static Drawable getResourceDrawable(String name) {
		return getResources().getDrawable(getResourceDrawableId(name));
	}

	/**
	 * A drawable that is not a bitmap (a shape, for example) is drawn into a bitmap of its own size.
	 */
	public static BitmapDrawable getResourceBitmapDrawable(String name) {
		Drawable d = getResourceDrawable(name);
		if (d instanceof BitmapDrawable)
			return (BitmapDrawable) d;
		// A shape or a color reports -1 for no intrinsic size. At least 1 pixel keeps createBitmap
		// from throwing on a zero or negative size.
		int w = Math.max(d.getIntrinsicWidth(), 1);
		int h = Math.max(d.getIntrinsicHeight(), 1);
		// ARGB_8888 keeps the drawable's transparency.
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		d.setBounds(0, 0, w, h);
		d.draw(canvas);
		return new BitmapDrawable(getResources(), bitmap);
	}

	/** Throws Resources.NotFoundException when there is no raw resource of that name. */
	public static InputStream getResourceRaw(String name) {
		return getResources().openRawResource(getIdentifier(name, "raw"));
	}

	/** The raw resource as UTF-8 text, or null when it can't be read. */
	public static String loadRawResourceTextFile(String name) {
		try {
			InputStream is = getResourceRaw(name);
			try {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				// Read in 8 KB chunks; read returns -1 only at the end of the stream.
				byte[] data = new byte[8192];
				int n;
				while ((n = is.read(data)) != -1)
					buffer.write(data, 0, n);
				// Decoded only once all bytes are in, so a multi-byte character split across two
				// reads stays whole.
				return buffer.toString("UTF-8");
			} finally {
				// Runs even when reading throws. An exception from close replaces the return and
				// also ends in null.
				is.close();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "loadRawResourceTextFile(" + name + ") failed", e);
			return null;
		}
	}

	/**
	 * The file names, with their extensions, of the raw resources declared in rawClass (R.raw).
	 */
	public static ArrayList<String> getListOfRawResourceNames(Class<?> rawClass) {
		ArrayList<String> names = new ArrayList<String>();
		TypedValue value = new TypedValue();
		// Every public field is taken as a raw resource id; a field that fails is logged and
		// skipped.
		for (Field field : rawClass.getFields()) {
			try {
				// value.string is the file's path inside the package: "res/raw/tone.ogg" gives
				// "tone.ogg".
				getResources().getValue(field.getInt(null), value, true);
				String path = value.string.toString();
				// Without a slash, lastIndexOf gives -1 and +1 takes the whole path.
				names.add(path.substring(path.lastIndexOf('/') + 1));
			} catch (Exception e) {
				Log.e(LOG_TAG, "getListOfRawResourceNames: " + field.getName(), e);
			}
		}
		return names;
	}

	/** Writes text to a file of the application's private files directory. */
	public static void savePrivateTextFile(String fileName, String text) {
		try {
			// MODE_PRIVATE replaces any earlier content. A failure is only logged, so the caller
			// can't tell the write failed.
			OutputStream os = sContext.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				os.write(text.getBytes("UTF-8"));
			} finally {
				os.close();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "savePrivateTextFile(" + fileName + ") failed", e);
		}
	}

	///////////////////////////////////////////////////////////
	// Application, build and brand

	public static String getApplicationName() {
		return sContext.getString(R.string.app_name);
	}

	public static String getLongApplicationName() {
		return sContext.getString(R.string.app_name_long);
	}

	public static String getAltApplicationName() {
		return sContext.getString(R.string.app_name_alt);
	}

	public static String getVendorName() {
		return sContext.getString(R.string.vendor_name);
	}

	public static String getLongVendorName() {
		return sContext.getString(R.string.vendor_name_long);
	}

	public static String getBrandName() {
		return sContext.getString(R.string.brand_name);
	}

	public static String getBaseBrandName() {
		return sContext.getString(R.string.base_brand_name);
	}

	public static String getPlatform() {
		return "Android";
	}

	/** The application name as one word; it also names the log file. */
	public static String getProjectName() {
		// \W removes every character that is not an ASCII letter, digit or underscore: "My App-2"
		// gives "MyApp2".
		return getApplicationName().replaceAll("\\W", "");
	}

	private static PackageInfo getPackageInfo() {
		try {
			return sContext.getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// The running application's own package is always installed. The exception is
			// unchecked, so callers need no catch.
			throw new IllegalStateException("own package not found", e);
		}
	}

	/** The version name of the manifest. */
	public static String getVersion() {
		return getPackageInfo().versionName;
	}

	/** The first three numbers of the version. */
	public static String getVersion3() {
		String[] parts = getVersion().split("\\.");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length && i < 3; i++) {
			if (i > 0) sb.append('.');
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	/** The build revision: the version code of the manifest. */
	public static String getRevision() {
		return String.valueOf(getPackageInfo().versionCode);
	}

	/** Version and revision, e.g. "1.0.1". */
	public static String getFullVersion() {
		return getVersion() + "." + getRevision();
	}

	/** The day the build was made, "yyyy-MM-dd". */
	public static String getBuildDate() {
		return sContext.getString(R.string.build_date);
	}

	/** The build server's job that made the build; empty for a build made by hand. */
	public static String getBuildJobName() {
		return sContext.getString(R.string.build_job);
	}

	/** A build made by hand in the IDE rather than by the build server. */
	public static boolean isEclipse() {
		return getBuildJobName().length() == 0;
	}

	/** The SDK level the application was built for. */
	public static String getBuildPlatform() {
		return String.valueOf(sContext.getApplicationInfo().targetSdkVersion);
	}

	public static boolean isDebug() {
		return (sContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static String getBuildType() {
		return isDebug() ? "debug" : "release";
	}

	/**
	 * The store whose in-app billing is used: the one that installed the application ("google" or
	 * "amazon"), else "none".
	 */
	public static String getBillingType() {
		// Null when the installer is unknown, for example a package installed by hand; that gives
		// "none".
		String installer = sContext.getPackageManager().getInstallerPackageName(getPackageName());
		if ("com.android.vending".equals(installer))
			return "google";
		if ("com.amazon.venezia".equals(installer))
			return "amazon";
		return "none";
	}

	private static boolean isBrand(String brand) {
		// Whole name in any case: isBrand("Genband") matches "GENBAND" but not "GENBAND-V";
		// isBrandFamily takes prefixes.
		return getBrandName().equalsIgnoreCase(brand);
	}

	private static boolean isBrandFamily(String brand) {
		// Locale.US, so case mapping doesn't change with the device language (the Turkish dotless
		// i, for example).
		return getBrandName().toLowerCase(Locale.US).startsWith(brand.toLowerCase(Locale.US));
	}

	public static boolean isMetaswitch()  { return isBrand("Metaswitch"); }
	public static boolean isGenband()     { return isBrand("Genband"); }
	/** Genband and its sub-brands, such as "GENBAND-V". */
	public static boolean isGenbandAny()  { return isBrandFamily("Genband"); }
	/** Every Rogers brand. */
	public static boolean isRogersAny()   { return getBrandName().contains("Rogers"); }
	public static boolean isPhytter()     { return isBrand("Phytter"); }
	public static boolean isMTT()         { return isBrand("MTT"); }
	public static boolean isMaxis()       { return isBrand("Maxis"); }
	public static boolean isIristel()     { return isBrand("Iristel"); }
	public static boolean isBTHipcom()    { return isBrand("BTHipcom"); }
	public static boolean isBigRiver()    { return isBrand("BigRiver"); }
	public static boolean isSatcom()      { return isBrand("Satcom"); }
	public static boolean isConnPortal()  { return isBrand("ConnPortal"); }
	public static boolean isITP()         { return isBrand("ITP"); }
	public static boolean isBriaStretto() { return isBrand("Stretto"); }

	///////////////////////////////////////////////////////////
	// Installation and native libraries

	/** Loads the native engine libraries, once. */
	public static synchronized void loadCPLibraries() {
		// The synchronized method and this flag load the libraries at most once across threads. If
		// a load throws, the flag stays false and the next call tries again.
		if (sLibrariesLoaded)
			return;
		for (String lib : CP_LIBRARIES) {
			Log.d(LOG_TAG, "loading library " + lib);
			NativeLoader.loadLibrary(lib);
		}
		sLibrariesLoaded = true;
	}

	/**
	 * The installation is valid when the native engine libraries it ships can be loaded; an
	 * installation that lacks them (or has them for another processor) can't run the engine.
	 */
	public static boolean isValidInstallation() {
		try {
			// UnsatisfiedLinkError is an Error, not an Exception, so it must be caught by name.
			// Other errors from the loader pass through.
			loadCPLibraries();
			return true;
		} catch (UnsatisfiedLinkError e) {
			Log.e(LOG_TAG, "isValidInstallation: native libraries can't be loaded", e);
			return false;
		}
	}

	///////////////////////////////////////////////////////////
	// Device

	public static synchronized Device getDevice() {
		// Built on first use with the stored context, so this must not be called before init.
		if (sDevice == null)
			sDevice = new Device(sContext);
		return sDevice;
	}

	public static int getApiLevel() {
		return Build.VERSION.SDK_INT;
	}

	/** Whether the device runs at least the given API level. */
	public static boolean isCompatible(int apiLevel) {
		return Build.VERSION.SDK_INT >= apiLevel;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getDeviceManufacturerAndModel() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/** The device's Android id; empty when the device has none. */
	public static String getDeviceId() {
		// getString returns null when the setting is missing.
		String id = Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		return (id != null) ? id : "";
	}

	private static String modelUpper() {
		return Build.MODEL.toUpperCase(Locale.US);
	}

	public static boolean isSamsung() {
		return Build.MANUFACTURER.equalsIgnoreCase("samsung");
	}

	public static boolean isSamsungGT5510() {
		// Matches "GT-S5510", "GTS5510" and "GT-5510", with anything after; matches() must cover
		// the whole model string.
		return isSamsung() && modelUpper().matches("GT-?[A-Z]?5510.*");
	}

	public static boolean isHTCWildfire() {
		return Build.MANUFACTURER.equalsIgnoreCase("HTC") && modelUpper().contains("WILDFIRE");
	}

	public static boolean isMotorolaAtrix() {
		// The model name or the model number, since either can appear in Build.MODEL.
		return Build.MANUFACTURER.equalsIgnoreCase("motorola") && (modelUpper().contains("ATRIX") || modelUpper().startsWith("MB860"));
	}

	public static boolean isMotorolaDroidX2() {
		return Build.MANUFACTURER.equalsIgnoreCase("motorola") && (modelUpper().contains("DROID X2") || modelUpper().startsWith("MB870"));
	}

	public static boolean isMotorolaDroidPro() {
		return Build.MANUFACTURER.equalsIgnoreCase("motorola") && (modelUpper().contains("DROID PRO") || modelUpper().startsWith("XT610"));
	}

	public static boolean isEmulator() {
		return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
			|| Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
			|| Build.MODEL.contains("Android SDK built for") || Build.PRODUCT.startsWith("sdk");
	}

	/** The application uses its tablet layout: a large or extra large screen. */
	public static boolean isTabletApp() {
		// Returns false before init instead of throwing, since sTabletApp is still null then.
		return sTabletApp != null && sTabletApp;
	}

	public static boolean isHugeScreenSize() {
		int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/** At least HVGA (320 x 480 pixels). */
	public static boolean isDisplayResolutionSupported() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Either orientation counts: 480 x 320 passes as well as 320 x 480.
		return Math.min(dm.widthPixels, dm.heightPixels) >= 320 && Math.max(dm.widthPixels, dm.heightPixels) >= 480;
	}

	public static boolean hasTelephony() {
		return sContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	/** A phone: a device with a cellular radio. */
	public static boolean isSmartPhoneDevice() {
		TelephonyManager tm = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE means no voice radio.
		return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	public static boolean isSIMcardAvailable() {
		TelephonyManager tm = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
		// Only a ready SIM counts; a SIM that is absent, locked or needs a PIN gives false.
		return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	public static boolean isScreenOn() {
		PowerManager pm = (PowerManager) sContext.getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}

	/** No process of the application is in the foreground. */
	public static boolean isApplicationInBackground() {
		ActivityManager am = (ActivityManager) sContext.getSystemService(Context.ACTIVITY_SERVICE);
		// The list can be null.
		java.util.List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo p : processes) {
				// Only this process's own entry is checked. When it isn't in the list, the
				// application counts as in the background.
				if (p.pid == android.os.Process.myPid())
					return p.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return true;
	}

	public static boolean isMainThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	public static int getCPUCount() {
		return Runtime.getRuntime().availableProcessors();
	}

	public static String getCPUCountDesc() {
		int n = getCPUCount();
		return n + (n == 1 ? " core" : " cores");
	}

	/** The highest clock of the first processor, in kHz; 0 when the system doesn't tell. */
	public static int getCPUMaxFrequencyKHz() {
		try {
			// sysfs value in kHz, for example "1500000" for 1.5 GHz. A missing file, an empty file
			// or a non-number all end in the catch and give 0.
			BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
			try {
				return Integer.parseInt(reader.readLine().trim());
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			return 0;
		}
	}

	/** One core below 800 MHz. */
	public static boolean isSlowCPU() {
		int freq = getCPUMaxFrequencyKHz();
		// With an unknown clock (0), the CPU is never counted as slow.
		return getCPUCount() == 1 && freq > 0 && freq < 800000;
	}

	/** Four cores or more, or two cores at 1.5 GHz or more. */
	public static boolean isVeryFastCPU() {
		int cores = getCPUCount();
		// With an unknown clock (0), two or three cores don't count as very fast.
		return cores >= 4 || (cores >= 2 && getCPUMaxFrequencyKHz() >= 1500000);
	}

	public static long getDataStorageTotal() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// The long getters keep the product from overflowing an int on large storage; they need
		// API 18.
		return stat.getBlockCountLong() * stat.getBlockSizeLong();
	}

	public static long getDataStorageFree() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// Available blocks are the ones an application may use, leaving out the blocks reserved
		// for the system.
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}

	///////////////////////////////////////////////////////////
	// Networks

	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static boolean isWifiEnabled() {
		WifiManager wm = (WifiManager) sContext.getSystemService(Context.WIFI_SERVICE);
		// No Wi-Fi service gives false.
		return wm != null && wm.isWifiEnabled();
	}

	public static boolean isWifiConnected() {
		// True whenever Wi-Fi is connected, even when it isn't the active network;
		// isConnectedToWiFi also requires it to be active.
		NetworkInfo info = connectivity().getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	/** The active network is Wi-Fi and connected. */
	public static boolean isConnectedToWiFi() {
		NetworkInfo info = connectivity().getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
	}

	/** The mobile data network is connected or connecting. */
	public static boolean isMobileNetworkEnabled() {
		NetworkInfo info = connectivity().getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// Connecting counts as well.
		return info != null && info.isConnectedOrConnecting();
	}

	/** The device has a mobile data network. */
	public static boolean hasInternetSupport() {
		// Null means the device doesn't support the mobile network type at all.
		return connectivity().getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null;
	}

	/** "a.b.c.d" for IPv4, the standard text for IPv6; "" when the bytes are no address. */
	public static String getIpAddressAsText(byte[] address) {
		try {
			// Takes only 4 or 16 bytes; any other length, or null, throws and gives "". No name
			// lookup is made.
			return InetAddress.getByAddress(address).getHostAddress();
		} catch (Exception e) {
			return "";
		}
	}

	///////////////////////////////////////////////////////////
	// Fonts

	/** Light (true) or regular (false) sans serif for every text view under the group. */
	public static void applyFontsToAllChildViews(ViewGroup group, boolean light) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// A TextView is not searched further. Buttons and edit fields are TextViews, so they
			// get the font too.
			if (child instanceof TextView)
				applyFontToTextView((TextView) child, light);
			else if (child instanceof ViewGroup)
				applyFontsToAllChildViews((ViewGroup) child, light);
		}
	}

	public static void applyFontToTextView(TextView view, boolean light) {
		setFamily(view, light ? "sans-serif-light" : "sans-serif");
	}

	public static void applyFontToButton(Button button, boolean light) {
		applyFontToTextView(button, light);
	}

	public static void forceThinFont(TextView view, boolean thin) {
		setFamily(view, thin ? "sans-serif-thin" : "sans-serif");
	}

	public static void applyMonoFontToTextView(TextView view) {
		setFamily(view, "monospace");
	}

	/** Keeps the view's bold or italic style. */
	private static void setFamily(TextView view, String family) {
		if (view == null)
			return;
		Typeface current = view.getTypeface();
		// With no typeface set, getTypeface is null and NORMAL is used.
		int style = (current != null) ? current.getStyle() : Typeface.NORMAL;
		view.setTypeface(Typeface.create(family, style));
	}

	///////////////////////////////////////////////////////////
	// Contacts

	public static void initContactOrder(int displayOrder, int sortOrder) {
		// The values are stored as given, with no check that they are 1 or 2.
		mDisplayOrder = displayOrder;
		mSortOrder = sortOrder;
	}

	public static int getContactDisplayOrder() {
		return mDisplayOrder;
	}

	public static int getContactSortOrder() {
		return mSortOrder;
	}

	///////////////////////////////////////////////////////////
	// Time

	/** Seconds since boot, for measuring durations. */
	public static double getTimer() {
		// elapsedRealtime keeps counting through deep sleep and ignores changes to the wall clock,
		// so the difference of two calls is a true duration.
		return SystemClock.elapsedRealtime() / 1000.0;
	}

	/** Now, as "yyyy-MM-dd HH:mm:ss.SSS". */
	public static String getTimestamp() {
		// A new formatter on each call, because SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
	}

	/** The time of day for a date of today, else the date in the call log's format. */
	public static CharSequence makeFormattedTimeString(Date date) {
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		Calendar now = Calendar.getInstance();
		// "Today" in the device's time zone. The time of day follows the user's 12- or 24-hour
		// setting.
		if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR) && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR))
			return DateFormat.getTimeFormat(sContext).format(date);
		// The pattern comes from a string resource; this throws when the resource is missing.
		return new SimpleDateFormat(getResourceString("commLogDateFormat"), Locale.getDefault()).format(date);
	}

	/** How long ago (or how far ahead) a time in milliseconds is, e.g. "5 minutes ago". */
	public static String makeFuzzyTime(long timeMillis, boolean abbreviated) {
		// A minute is the smallest unit shown.
		return DateUtils.getRelativeTimeSpanString(timeMillis, System.currentTimeMillis(),
			DateUtils.MINUTE_IN_MILLIS, abbreviated ? DateUtils.FORMAT_ABBREV_RELATIVE : 0).toString();
	}

	///////////////////////////////////////////////////////////
	// Strings

	/** The frame `depth` levels above the method that calls this one, for logging. */
	public static String getCallerStackStr(int depth) {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		int i = 3 + depth;
		// Past the end of the stack this gives an empty string, not an exception.
		return (i < stack.length) ? " at " + stack[i] : "";
	}

	/** With the locale's digit grouping, e.g. "1,234,567". */
	public static String getFormattedNum(long num) {
		// %,d uses the locale's grouping separator, so 1234567 comes out as "1.234.567" in German.
		return String.format(Locale.getDefault(), "%,d", num);
	}

	/** The user part of an address: all before the first '@'. */
	public static String getPartBeforeAtSign(String address) {
		int at = address.indexOf('@');
		// No '@' gives the whole address: "1001@host" gives "1001".
		return (at == -1) ? address : address.substring(0, at);
	}

	/** The dialable characters of a text (digits, '+', '*', '#'); null when it has none. */
	public static String stripPhoneNumber(String text) {
		if (text == null)
			return null;
		// "(555) 123-4567" gives "5551234567". Letters are dropped, not mapped to digits.
		String digits = text.replaceAll("[^0-9+*#]", "");
		// null rather than empty, so callers have one case to test.
		return digits.length() == 0 ? null : digits;
	}

	public static String makeRandomHex(int length) {
		// Each character is one of 16 equally likely digits, which is 4 random bits per character.
		SecureRandom random = new SecureRandom();
		char[] chars = new char[length];
		for (int i = 0; i < length; i++)
			chars[i] = HEX[random.nextInt(16)];
		return new String(chars);
	}

	public static String repeatString(String s, int count) {
		// A count of 0 gives "". A negative count makes the capacity negative, and the constructor
		// throws.
		StringBuilder sb = new StringBuilder(s.length() * count);
		for (int i = 0; i < count; i++)
			sb.append(s);
		return sb.toString();
	}

	/** SHA-1 of the UTF-8 text, as lowercase hex. */
	public static String sha1hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			// High nibble, then low. The & 0xf undoes the sign extension, so (byte) 0xA7 gives
			// "a7". The 20 digest bytes give 40 characters.
			for (byte b : digest)
				sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
			return sb.toString();
		} catch (Exception e) {
			// Every Java platform provides SHA-1 and UTF-8, so this is unchecked.
			throw new IllegalStateException("SHA-1 not available", e);
		}
	}

	///////////////////////////////////////////////////////////
	// Colors and pictures

	/**
	 * Makes a color string "#AARRGGBB". A color whose alpha byte was lost (six hex digits or
	 * fewer, as Integer.toHexString gives for a zero alpha) is made opaque, except for the one
	 * setting that is meant to be transparent.
	 */
	public static String correctTransparencyIfNecessary(String color, Enum<?> setting) {
		String hex = color.startsWith("#") ? color.substring(1) : color;
		// Matched by constant name, so any enum with a ColorTransparent constant keeps its alpha.
		boolean keepAlpha = setting != null && setting.name().equals("ColorTransparent");
		// "#ff0000" becomes "#FFFF0000" and "ff" becomes "#FF0000FF". For ColorTransparent,
		// "ff0000" becomes "#00FF0000". Eight digits or more are only uppercased.
		if (hex.length() <= 6 && !keepAlpha)
			hex = "ff" + repeatString("0", 6 - hex.length()) + hex;
		else if (hex.length() < 8)
			hex = repeatString("0", 8 - hex.length()) + hex;
		return "#" + hex.toUpperCase(Locale.US);
	}

	/** A copy of the picture blurred by two passes of a box blur of the given radius. */
	public static Bitmap fastBlur(Bitmap source, int radius) {
		int w = source.getWidth(), h = source.getHeight();
		int[] pixels = new int[w * h];
		// One ARGB int per pixel. The blur holds two such arrays, 8 bytes per pixel in all.
		source.getPixels(pixels, 0, w, 0, 0, w, h);
		// A radius below 1 gives an unblurred copy.
		if (radius >= 1) {
			int[] tmp = new int[w * h];
			// Horizontal pass into tmp, then vertical back into pixels. Away from the edges, each
			// pixel becomes the mean of a (2r+1) x (2r+1) square.
			boxBlur(pixels, tmp, w, h, radius, true);
			boxBlur(tmp, pixels, w, h, radius, false);
		}
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, w, 0, 0, w, h);
		return result;
	}

	private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
		// Lines and length swap with the direction, but both passes index the same row-major array
		// of width w.
		int lines = horizontal ? h : w, len = horizontal ? w : h;
		for (int line = 0; line < lines; line++) {
			for (int i = 0; i < len; i++) {
				int a = 0, red = 0, g = 0, b = 0, n = 0;
				// The window is clipped at the edges, and n counts only the pixels inside: r = 2
				// at i = 0 averages 3 pixels, not 5.
				for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++) {
					int p = horizontal ? in[line * w + k] : in[k * w + line];
					// >>> for alpha, so its top bit isn't sign-extended.
					a += p >>> 24; red += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
					n++;
				}
				int idx = horizontal ? line * w + i : i * w + line;
				// Integer division truncates. Each mean is 0 to 255, so the packed channels don't
				// overlap.
				out[idx] = ((a / n) << 24) | ((red / n) << 16) | ((g / n) << 8) | (b / n);
			}
		}
	}

	///////////////////////////////////////////////////////////
	// UI

	public static void alert(Context context, String message) {
		// Needs an activity context; a dialog can't be shown from the application context that
		// init stores.
		new AlertDialog.Builder(context)
			.setTitle(getApplicationName())
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}
}
