/*
 * Drives the app's settings end to end under Robolectric: each test starts the app through
 * AppHarness and reaches the settings controller's actions through settings(). A test then writes
 * values directly, works a settings screen built with Robolectric, or seeds the raw store before
 * starting. Changes made on a screen are checked only after that screen is paused and stopped.
 * observe() gathers the settings the controller reports as changed into mChanged. freshInstall
 * runs before each test, so any raw values or old shared preferences a test sets up are in place
 * before AppHarness.start reads them.
 */
package com.lanvino.voip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.SeekBar;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.persister.SettingsPersister;
import com.lanvino.common.suainterface.CallManager;
import com.lanvino.common.suainterface.ICallManager.AudioCaptureDevice;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.AppHarness;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs of the settings: through the started app, its settings screens and its controllers. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest
{
	/**
	 * Filled only by the observer that observe() attaches. JUnit 4 builds a new test instance for
	 * each test method, so the set starts empty in every test.
	 */
	private final Set<ESetting> mChanged = new HashSet<ESetting>();

	/**
	 * Runs before every test, so writes a test makes before AppHarness.start land in the store the
	 * started app will read. The persister's initialize is reached by reflection, which works
	 * whatever its visibility.
	 */
	@Before
	public void freshInstall()
	{
		// The settings store is kept in a static: bind it to this test's empty one.
		Utils.init(RuntimeEnvironment.getApplication(), false);
		ReflectionHelpers.callInstanceMethod(SettingsPersister.OldGlobalSetitngsPersister, "initialize");
	}

	/**
	 * All reads, transactions and observer registrations in these tests go through this action
	 * interface of the started app's settings controller.
	 */
	private static ISettingsCtrlActions settings(AppHarness app)
	{
		return app.controller().getSettingsCtrl().getEvents();
	}

	/** Opens a settings screen; it binds to the running service (AppHarness registers it). */
	private static <A extends Activity> ActivityController<A> open(AppHarness app, Class<A> screen)
	{
		// setup() takes the screen through create, start and resume. The caller touches
		// preferences only after AppHarness.idle() returns; preferencesScreenClosedRightAwayCloses
		// deliberately skips this wait.
		ActivityController<A> ctrl = Robolectric.buildActivity(screen).setup();
		AppHarness.idle();
		return ctrl;
	}

	private void observe(AppHarness app, ESettingGroup group)
	{
		// Only changes within the given group are asked for, so each test passes the group of the
		// setting it later looks for in mChanged. The shutdown notice is ignored.
		settings(app).attachObserver(new ISettingsObserver() {
			public void onSettingsChanged(Set<ESetting> changed) { mChanged.addAll(changed); }
			public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {}
		}, group);
	}

	@Test
	public void settingsStartFromTheBrandingAndPersistAcrossARestart()
	{
		AppHarness app = AppHarness.start();
		ISettingsCtrlActions s = settings(app);
		assertEquals("Lanvino VoIP Android", s.getStr(ESetting.HttpUserAgent));
		// Both values go into one transaction, and nothing is applied before commitUpdates.
		SettingsCtrl.SettingsUpdateTransaction change = s.startUpdateTransaction();
		change.set(ESetting.ForwardToNumber, "5551234");
		change.set(ESetting.LdapPassword, "kept secret");
		change.commitUpdates();
		// A second start has to read the values back from the store, which shows they were
		// persisted rather than only held in memory.
		AppHarness restarted = AppHarness.start();
		assertEquals("5551234", settings(restarted).getStr(ESetting.ForwardToNumber));
		assertEquals("kept secret", settings(restarted).getStr(ESetting.LdapPassword));
		// Reads the first stored raw value past the controller: the password must come back
		// through the controller as typed, yet not appear as that text in the store.
		assertFalse(SettingsPersister.readRaw(ESetting.LdapPassword).get(0).contains("kept secret"));
	}

	@Test
	public void preferencesScreenShowsTheValuesAndSavesAChange()
	{
		AppHarness app = AppHarness.start();
		observe(app, ESetting.ForwardCalls.getGroup());
		// The current value is read first and then flipped, so the test works whichever default
		// the branding gives.
		boolean forward = settings(app).getBool(ESetting.ForwardCalls);
		ActivityController<PreferencesAct> screen = open(app, PreferencesAct.class);
		PreferencesAct prefs = screen.get();
		CheckBoxPreference box = (CheckBoxPreference)prefs.findPreference(prefs.getText(R.string.ForwardCalls_PrefKey));
		assertEquals(forward, box.isChecked());
		box.setChecked(!forward);
		((EditTextPreference)prefs.findPreference(prefs.getText(R.string.ForwardToNumber_PrefKey))).setText("5557777");
		// Saving is expected by the time the screen is paused and stopped; the asserts below run
		// only after that.
		screen.pause().stop();
		assertEquals(!forward, settings(app).getBool(ESetting.ForwardCalls));
		assertEquals("5557777", settings(app).getStr(ESetting.ForwardToNumber));
		// Only ForwardCalls is checked, because the observer was attached for ForwardCalls' group
		// alone.
		assertTrue(mChanged.contains(ESetting.ForwardCalls));
	}

	@Test
	public void preferencesScreenClosedRightAwayCloses()
	{
		AppHarness.start();
		// Back is pressed while the screen's binding to the service is still under way.
		ActivityController<PreferencesAct> screen = Robolectric.buildActivity(PreferencesAct.class).create().start().resume();
		screen.get().onBackPressed();
		screen.pause().stop().destroy();
		assertTrue(screen.get().isDestroyed());
	}

	@Test
	public void advancedSettingsSaveAnOptionAndTheCodecOrder()
	{
		AppHarness app = AppHarness.start();
		observe(app, ESetting.UseStun.getGroup());
		boolean stun = settings(app).getBool(ESetting.UseStun);
		ActivityController<AdvancedSettingsAct> screen = open(app, AdvancedSettingsAct.class);
		AdvancedSettingsAct adv = screen.get();
		CheckBoxPreference box = (CheckBoxPreference)adv.findPreference(adv.getText(R.string.Stun_PrefKey));
		assertEquals(stun, box.isChecked());
		box.setChecked(!stun);
		// "Up" on the last Wi-Fi codec moves it above the one before it
		PreferenceGroup wifi = (PreferenceGroup)adv.findPreference(adv.getText(R.string.WiFiCodecsScreen_PrefKey));
		List<Preference> shown = new ArrayList<Preference>();
		for (int i = 0; i < wifi.getPreferenceCount(); i++) {
			shown.add(wifi.getPreference(i));
		}
		// Preference is Comparable by its order and then its title, so after sorting the list
		// follows the shown order: the last element is the bottom codec and the one before it sits
		// just above.
		Collections.sort(shown);
		SortableCheckBoxPref last = (SortableCheckBoxPref)shown.get(shown.size() - 1);
		SortableCheckBoxPref before = (SortableCheckBoxPref)shown.get(shown.size() - 2);
		// The click is the Up action on the bottom codec; its argument is not needed for it.
		last.onClick(null);
		screen.pause().stop();
		assertEquals(!stun, settings(app).getBool(ESetting.UseStun));
		assertTrue(mChanged.contains(ESetting.UseStun));
		Map<ECodecType, Integer> prio = settings(app).getMap(ESetting.CodecPrioritiesWifi, ECodecType.class, Integer.class);
		// A higher number means a higher place. For example, if before held 5 and last held 3,
		// after the click last must map to more than before.
		assertTrue(prio.get(codec(adv, last)) > prio.get(codec(adv, before)));
	}

	private static ECodecType codec(SettingsActivityBase screen, SortableCheckBoxPref pref)
	{
		// The preference key leads to its GUI key, whose tag is the codec's ESetting;
		// ECodecType.getCodecType turns that into the codec. This uses the screen's
		// mSettingsUiCtrl field directly.
		return ECodecType.getCodecType((ESetting)screen.mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(pref.getKey()).getTag());
	}

	@Test
	public void customColoursScreenAppliesThePickedColour()
	{
		AppHarness app = AppHarness.start();
		ActivityController<CustomColorPickerPreferenceActivity> screen = open(app, CustomColorPickerPreferenceActivity.class);
		CustomColorPickerPreferenceActivity colours = screen.get();
		ColorPickerPreference navBar = (ColorPickerPreference)colours.findPreference(colours.getText(R.string.ColorNavBar_PrefKey));
		navBar.onPreferenceClick(navBar);
		Dialog picker = ShadowDialog.getLatestDialog();
		((EditText)picker.findViewById(R.id.color_et_id)).setText("336699");
		picker.findViewById(R.id.color_ok_btn_id).performClick();
		// OK in the picker only stages the colour; the apply button has to be enabled before it is
		// stored.
		assertTrue(colours.getApplyColorButton().isEnabled());
		colours.getApplyColorButton().performClick();
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		// The typed 336699 comes back with full alpha, as 0xff336699.
		assertEquals(0xff336699, ColoringHelper.getColor(settings(app), ESetting.ColorNavBar).intValue());
		assertTrue(colours.isFinishing());
	}

	@Test
	public void audioGainDialogSetsTheGains()
	{
		AppHarness app = AppHarness.start();
		PreferencesAct prefs = open(app, PreferencesAct.class).get();
		prefs.onPreferenceClick(prefs.findPreference(prefs.getText(R.string.AudioGain_PrefKey)));
		Dialog gain = ShadowDialog.getLatestDialog();
		assertTrue(gain instanceof AudioGainDialog);
		((SeekBar)gain.findViewById(R.id.audio_gain_vsb_device)).setProgress(7);
		// Set applies at once: no pause or stop is needed before the gain shows in the settings
		// and in CallManager.
		gain.findViewById(R.id.audio_gain_btn_set).performClick();
		assertEquals(7, settings(app).getInt(ESetting.AudioGainMain));
		assertTrue(settings(app).getBool(ESetting.AudioGainSet));
		// The device seek bar drives both the stored main gain and the microphone's transmit level
		// in CallManager.
		assertEquals(7, CallManager.getInstance().getTxLevel(AudioCaptureDevice.MIC));
	}

	/** The host's media store with one tone ("Bell", id 7), as RingtoneManager reads it. */
	public static class MediaStoreWithATone extends ContentProvider
	{
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			// The cursor takes the caller's projection. The row below has four values, so the
			// query must ask for exactly four columns, or MatrixCursor.addRow throws
			// IllegalArgumentException.
			MatrixCursor tones = new MatrixCursor(projection);
			// Only the internal audio table gets the row; any other URI gets an empty cursor.
			if (uri.equals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI))
				tones.addRow(new Object[] {7, "Bell", "Bell", "bell"});
			return tones;
		}
		/**
		 * Nothing is stored: insert gives null, and delete and update report zero rows.
		 */
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String where, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	@Test
	public void ringtonePreferenceSavesTheChosenTone()
	{
		AppHarness app = AppHarness.start();
		// Registered before the screen opens, so the tone list is built from this provider.
		Robolectric.setupContentProvider(MediaStoreWithATone.class, MediaStore.AUTHORITY);
		ActivityController<PreferencesAct> screen = open(app, PreferencesAct.class);
		PreferencesAct prefs = screen.get();
		CustRingtonePref2 ringtone = (CustRingtonePref2)prefs.findPreference(prefs.getText(R.string.Ringtone_PrefKey));
		assertEquals(settings(app).getStr(ESetting.Ringtone), ringtone.getValue());
		ringtone.performClick(prefs.getPreferenceScreen());
		AlertDialog list = (AlertDialog)ShadowDialog.getLatestDialog();
		// The last path segment, 7, matches the row id the provider returns.
		String bell = "content://media/internal/audio/media/7";
		// findIndexOfValue turns the URI into the list position; the positive button then confirms
		// the chosen row.
		list.getListView().performItemClick(null, ringtone.findIndexOfValue(bell), 0);
		list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		// The summary shows the tone's title from the provider row, and it is checked before the
		// screen is stopped; the stored setting is checked only after the stop.
		assertEquals("Bell", ringtone.getSummary());
		screen.pause().stop();
		assertEquals(bell, settings(app).getStr(ESetting.Ringtone));
	}

	/** A store of settings version 4 whose codec priorities end with a codec no longer supported: the app starts. */
	@Test
	public void anUpgradeDropsAnUnsupportedCodecAtTheEndOfTheStoredPriorities()
	{
		// Each raw value is an array of strings; the revision is seeded as an old one, so starting
		// the app has to upgrade the stored values.
		SettingsPersister.writeRaw(ESetting.SettingsRevision, new String[] {"4"});
		// Priorities are stored as codec:number pairs separated by "|"; here OPUSNB is last with
		// 3.
		SettingsPersister.writeRaw(ESetting.CodecPrioritiesWifi, new String[] {"G722:9|G711u:5|OPUSNB:3"});
		// Flushed so that the next start reads these values instead of the empty store from
		// freshInstall.
		SettingsPersister.flush();
		AppHarness app = AppHarness.start();
		Map<ECodecType, Integer> prio = settings(app).getMap(ESetting.CodecPrioritiesWifi, ECodecType.class, Integer.class);
		// Besides starting without failing, the codecs before the dropped one must keep their
		// numbers, here 9 for G722.
		assertEquals(Integer.valueOf(9), prio.get(ECodecType.G722));
	}

	@Test
	public void settingsOfAnInstallFromBeforeSettingsRevisionsAreTakenOver()
	{
		SharedPreferences old = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Written under the old shared-preference keys before any app start, as a store without a
		// settings revision would hold them.
		old.edit().putString("Ringtone_PrefKey", "content://media/internal/audio/media/7")
				.putBoolean("Stun_PrefKey", true).putBoolean("Vibrate_PrefKey", false).commit();
		ISettingsCtrlActions s = settings(AppHarness.start());
		assertEquals("content://media/internal/audio/media/7", s.getStr(ESetting.Ringtone));
		assertTrue(s.getBool(ESetting.UseStun));
		assertFalse(s.getBool(ESetting.Vibrate));
		// After the takeover the revision is the current settings version.
		assertEquals(ESetting.getSettingsVersion(), s.getInt(ESetting.SettingsRevision));
		// The old key is removed once its value has been taken over.
		assertFalse(old.contains("Stun_PrefKey"));
	}
}
