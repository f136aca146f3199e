/*
 * Runs an UnboundID in-memory LDAP directory with one bind account and two person entries under
 * ou=people. LdapManager is pointed at it through a proxied ISettingsCtrlActions that answers from
 * mSettings. Before each test the directory is built, started and described in mSettings. After
 * each test it is shut down. The tests then search by name fragments and check which entries come
 * back.
 */
package com.lanvino.common.suainterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Utils;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LdapManagerTest
{
	private InMemoryDirectoryServer mServer;
	private final Map<ESetting, Object> mSettings = new HashMap<ESetting, Object>();

	@Before
	public void serveDirectory() throws Exception
	{
		Utils.init(RuntimeEnvironment.getApplication(), false);
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.addAdditionalBindCredentials("cn=reader,dc=example,dc=com", "secret");
		// Port 0 lets the system choose a free port, which is read back with getListenPort for the
		// server setting.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		mServer = new InMemoryDirectoryServer(config);
		mServer.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		mServer.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
		// The first entry has a mobile number and an e-mail address. The second has only a work
		// number, so the two searches exercise different attribute mappings.
		mServer.add("dn: cn=Ann Lee,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "cn: Ann Lee",
					"givenName: Ann", "sn: Lee", "mobile: 6045550100", "mail: ann@example.com");
		mServer.add("dn: cn=Bo Ray,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "cn: Bo Ray",
					"givenName: Bo", "sn: Ray", "telephoneNumber: 6045550199");
		mServer.startListening();

		mSettings.put(ESetting.LdapServer, "127.0.0.1:" + mServer.getListenPort());
		mSettings.put(ESetting.LdapUserName, "cn=reader,dc=example,dc=com");
		mSettings.put(ESetting.LdapPassword, "secret");
		mSettings.put(ESetting.LdapRootDN, "dc=example,dc=com");
		mSettings.put(ESetting.LdapSearchBaseDN, "ou=people,dc=example,dc=com");
		mSettings.put(ESetting.LdapSearchScope, 2);
		// Both name filters are on, so a search can match on the display name or on the last name.
		mSettings.put(ESetting.LdapFilterDisplayName, true);
		mSettings.put(ESetting.LdapFilterLastName, true);
		// These settings give the directory attribute names that LdapManager maps to each contact
		// field.
		mSettings.put(ESetting.DisplayName, "cn");
		mSettings.put(ESetting.FirstName, "givenName");
		mSettings.put(ESetting.LastName, "sn");
		mSettings.put(ESetting.MobilePhone, "mobile");
		mSettings.put(ESetting.Email, "mail");
		mSettings.put(ESetting.WorkPhone, "telephoneNumber");
	}

	@After
	public void stopDirectory()
	{
		mServer.shutDown(true);
	}

	/** The settings LdapManager reads; any other text setting is empty, any other flag off. */
	private ISettingsCtrlActions settings()
	{
		return (ISettingsCtrlActions)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ISettingsCtrlActions.class },
					(proxy, method, args) -> {
						// Every call is assumed to pass the setting as its first argument. Return
						// types other than String and boolean get the stored value, or the integer
						// 0 when nothing is stored.
						Object value = mSettings.get(args[0]);
						if (method.getReturnType() == String.class)
							return value == null ? "" : value;
						if (method.getReturnType() == boolean.class)
							return value != null && (Boolean)value;
						return value == null ? 0 : value;
					});
	}

	@Test
	public void findsEntriesByNameAndNoneForAnUnknownOne()
	{
		LdapManager manager = new LdapManager(null, settings());

		// The lower-case "ann" finds the entry whose display name is "Ann Lee", so the match
		// ignores case. The returned object carries the mapped last name, mobile number and
		// e-mail.
		List<LdapContactDataObject> found = manager.search("ann");
		assertEquals(1, found.size());
		assertEquals("Ann Lee", found.get(0).getName());
		assertEquals("Lee", found.get(0).getLastName());
		assertEquals("6045550100", found.get(0).getMobile());
		assertEquals("ann@example.com", found.get(0).getEmailAddress());

		assertEquals("Bo Ray", manager.search("ray").get(0).getName());
		// A name that matches nothing gives an empty list, not null.
		assertTrue(manager.search("zed").isEmpty());
	}

	@Test
	public void findsNothingWhenTheBindIsRefused()
	{
		mSettings.put(ESetting.LdapPassword, "wrong");

		// When the bind is refused, search returns an empty list instead of throwing.
		assertTrue(new LdapManager(null, settings()).search("ann").isEmpty());
	}
}
