/*
 * Exercises the settings layer in four parts: SettingType values through assign, serialize,
 * deserialize and convert; encrypted strings under the old and new keys together with the
 * SettingsUpgradeManager that rewrites them; branding XML read by BrandingXmlHandler; and
 * GuiKeyMap with VisibilitiesHelper. SettingsStringEncoder's key choice and SettingsPersister are
 * reached through static calls, so the encryption test switches back to the new key and rewrites
 * the current settings revision before it finishes.
 */
package com.lanvino.common.controller.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.lanvino.common.controller.settings.branding.BrandingManager;
import com.lanvino.common.controller.settings.branding.Branding;
import com.lanvino.common.controller.settings.branding.BrandingXmlHandler;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EGuiKeyType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiGroupKey;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.VisibilitiesHelper;
import com.lanvino.common.controller.settings.types.SettingType;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.controller.settings.persister.SettingsPersister;
import com.lanvino.common.controller.settings.types.SettingsStringEncoder;
import com.lanvino.common.controller.settings.upgrade.SettingsUpgradeManager;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.uicontroller.settings.GuiKeyMap;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest
{
	private Application mApp;

	@Before
	public void setUp()
	{
		mApp = RuntimeEnvironment.getApplication();
		Utils.init(mApp, false);
	}

	/**
	 * Serialises to the stored String[] form and reads that into a fresh instance of the same
	 * type, so the result shows exactly what survives storage.
	 */
	private static SettingValue roundTrip(SettingType type, SettingValue value)
	{
		SettingValue copy = type.getInstance();
		copy.deserialize(value.serialize());
		return copy;
	}

	@Test
	public void typesParseTheirTextAndRejectBadValues()
	{
		SettingValue i = SettingType.Integer().getInstance();
		i.deserialize(new String[] {"42"});
		try {
			// A failed deserialize throws NumberFormatException and leaves the earlier 42 in
			// place, as the convert below shows.
			i.deserialize(new String[] {"4x2"});
			fail("bad integer accepted");
		} catch (NumberFormatException expected) {
		}
		assertEquals(42, i.convert(null));

		SettingValue e = SettingType.Enum(EDtmfType.class).getInstance();
		e.assign("SIP");
		try {
			// An unknown enum name throws IllegalArgumentException and keeps the earlier SIP
			// value.
			e.assign("NoSuchDtmf");
			fail("bad enum accepted");
		} catch (IllegalArgumentException expected) {
		}
		assertEquals(EDtmfType.SIP, e.convert(null));

		// separators inside keys and values survive the nesting of array and pair
		SettingType arrType = SettingType.Array(SettingType.KeyValuePair(SettingType.String(), SettingType.Integer()));
		Map<String, Integer> map = new HashMap<String, Integer>();
		// The key contains both ':' and '|'. The round trip must give back an equal map, so the
		// nested array and pair encoding has to keep these characters from splitting the value.
		map.put("a:b|c", 7);
		SettingValue arr = arrType.getInstance();
		arr.assign(map);
		assertEquals(map, roundTrip(arrType, arr).convert(null, Map.class, String.class, Integer.class));

		// account visibilities: an empty map stays apart from "no account"
		SettingValue vis = SettingType.Visibilities().getInstance();
		// An empty map round-trips as an empty map, while null round-trips as null, so the two
		// stay distinct after storage.
		vis.assign(new HashMap<String, EGuiVisibility>());
		assertEquals(new HashMap<String, EGuiVisibility>(), roundTrip(SettingType.Visibilities(), vis).convert(null));
		vis.assign(null);
		assertNull(roundTrip(SettingType.Visibilities(), vis).convert(null));
	}

	@Test
	public void encryptedStringsRoundTripAndAnOldStoreIsUpgradedToTheNewKey()
	{
		SettingValue secret = SettingType.EncryptedString().getInstance();
		secret.assign("pa:ss|word");
		String[] stored = secret.serialize();
		// The stored text must not contain the plain value, and a copy read back must equal the
		// original.
		assertFalse(stored[0].contains("pa:ss"));
		assertTrue(secret.equals(roundTrip(SettingType.EncryptedString(), secret)));
		secret.assign(null);
		assertNull(roundTrip(SettingType.EncryptedString(), secret).convert(null));

		// a store of settings version 3 holds secrets under the old key
		SettingsStringEncoder.useOldKey();
		secret.assign("ldap-secret");
		ArrayList<String> old = new ArrayList<String>(Arrays.asList(secret.serialize()));
		SettingsStringEncoder.useNewKey();
		try {
			SettingType.EncryptedString().getInstance().deserialize(old.toArray(new String[0]));
			fail("old key read with the new one");
		} catch (IllegalArgumentException expected) {
		}
		// The manager reads the stored revision when it is built, so the old revision 3 is written
		// and flushed first. The current revision is restored afterwards so that later reads see
		// current settings.
		SettingsPersister.writeRaw(ESetting.SettingsRevision, new String[] {"3"});
		SettingsPersister.flush();
		SettingsUpgradeManager upgrade = new SettingsUpgradeManager(mApp, null, new Branding());
		SettingsPersister.writeRaw(ESetting.SettingsRevision, new String[] {String.valueOf(ESetting.getSettingsVersion())});
		SettingsPersister.flush();
		assertTrue(upgrade.isUpgrade());
		// upgradeSettingOnRead rewrites the old list in place and returns true. Deserialising that
		// same list afterwards therefore gives the plain value under the new key.
		assertTrue(upgrade.upgradeSettingOnRead(ESetting.LdapPassword, old));
		SettingValue upgraded = SettingType.EncryptedString().getInstance();
		upgraded.deserialize(old.toArray(new String[0]));
		assertEquals("ldap-secret", upgraded.convert(null));
	}

	private static void parse(XMLReader reader, String settings) throws Exception
	{
		String xml = "<branding><global_settings_list>" + settings + "</global_settings_list></branding>";
		reader.parse(new InputSource(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
	}

	@Test
	public void brandingFilesDefineEverySettingAndLaterFilesWin() throws Exception
	{
		// Every ESetting must have either a hard-coded default or an entry in the shipped
		// branding. The setting's name is the failure message.
		Branding shipped = new BrandingManager(null).getBranding();
		for (ESetting setting : ESetting.values()) {
			assertTrue(setting.name(), setting.hasHardcodedDefaultValue() || shipped.containsSetting(setting));
		}

		Branding branding = new Branding();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		// One reader and one handler serve all three parses, so later documents override earlier
		// ones. T1 keeps 1, T2 ends at 2, and T4 at 3.
		reader.setContentHandler(new BrandingXmlHandler(branding, true, false, null));
		parse(reader, "<setting name='SipT1Timeout' value='1'/><setting name='SipT2Timeout' value='1'/><setting name='SipT4Timeout' value='1'/>");
		parse(reader, "<setting name='SipT2Timeout' value='2'/><setting name='SipT4Timeout' value='2'/>");
		parse(reader, "<setting name='SipT4Timeout' value='3'/>");
		assertEquals(1, branding.getInt(ESetting.SipT1Timeout));
		assertEquals(2, branding.getInt(ESetting.SipT2Timeout));
		assertEquals(3, branding.getInt(ESetting.SipT4Timeout));
		try {
			// A non-numeric value for an integer setting makes the parse throw a RuntimeException.
			parse(reader, "<setting name='SipT1Timeout' value='soon'/>");
			fail("bad branding value accepted");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void guiKeysTakeTheirNamesFromThePreferenceKeysAndEmptyGroupsHide()
	{
		GuiKeyMap map = new GuiKeyMap(mApp);
		// The key named G711_Wifi is tagged with G711uWifi and can also be found by its preference
		// key name, G711_Wifi_PrefKey.
		IGuiKey g711Wifi = map.getGuiKeyByName("G711_Wifi");
		assertEquals(ESetting.G711uWifi, g711Wifi.getTag());
		assertEquals(g711Wifi, map.getGuiKeyByPrefName("G711_Wifi_PrefKey"));

		IGuiGroupKey cell = (IGuiGroupKey)map.getGuiKeyByName("CellCodecsScreen");
		IGuiKey codecs = map.getGuiKeyByName("CodecOptionsCateg");
		Map<IGuiKey, EGuiVisibility> vis = new HashMap<IGuiKey, EGuiVisibility>();
		// Every global key starts enabled, then every key of the cell codecs screen is hidden.
		// hideEmptyGroups must then hide that screen but must not hide CodecOptionsCateg.
		for (IGuiKey key : map.getGuiKeysByType(EGuiKeyType.GlobalPrefKey, EGuiKeyType.GlobalGroupKey)) {
			vis.put(key, EGuiVisibility.Enabled);
		}
		for (IGuiKey key : cell.getKeys()) {
			vis.put(key, EGuiVisibility.Hidden);
		}
		VisibilitiesHelper.hideEmptyGroups(map, map.getGlobalRoots(), vis);
		assertEquals(EGuiVisibility.Hidden, vis.get(cell));
		assertTrue(vis.get(codecs) != EGuiVisibility.Hidden);
	}
}
