package com.lanvino.common.suainterface.stub;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

/**
 * Replacement for the native LDAP client behind LdapJni_swigJNI (the native library can't be had):
 * hands on to the UnboundID LDAP SDK. One session as the jni facade describes: connect (simple
 * bind, anonymous when no user is given), search, then walk entries and their attributes. The
 * search needle is a list of filter terms that are OR-ed; the base is the search base DN, or the
 * root DN when that is empty. Negative results are failures.
 */
@Implements(className = "com.lanvino.common.suainterface.jni.LdapJni_swigJNI", isInAndroidSdk = false)
public class ShadowLdapJni_swigJNI
{
	private static LDAPConnection sConnection;
	private static List<SearchResultEntry> sEntries = new ArrayList<SearchResultEntry>();
	private static int sEntry = -1;
	private static Attribute[] sAttributes = new Attribute[0];
	private static int sAttribute = -1;

	@Resetter
	public static void reset()
	{
		LdapDisconnect();
	}

	@Implementation
	protected static int LdapInit()
	{
		sEntries = new ArrayList<SearchResultEntry>();
		sEntry = -1;
		sAttributes = new Attribute[0];
		sAttribute = -1;
		return 0;
	}

	@Implementation
	protected static int LdapConnect(String url, String user, String password)
	{
		LdapDisconnect();
		try
		{
			LDAPURL ldapUrl = new LDAPURL(url);
			sConnection = "ldaps".equals(ldapUrl.getScheme())
						? new LDAPConnection(SSLSocketFactory.getDefault(), ldapUrl.getHost(), ldapUrl.getPort())
						: new LDAPConnection(ldapUrl.getHost(), ldapUrl.getPort());
			if (user != null && user.length() > 0)
				sConnection.bind(user, password == null ? "" : password);
			return 0;
		}
		catch (LDAPException e)
		{
			LdapDisconnect();
			return -e.getResultCode().intValue() - 1;
		}
	}

	@Implementation
	protected static int LdapDisconnect()
	{
		if (sConnection != null)
			sConnection.close();
		sConnection = null;
		return 0;
	}

	@Implementation
	protected static int LdapSearch(String needle, String rootDn, String baseDn, int scope)
	{
		LdapInit();
		if (sConnection == null)
			return -1;
		String base = (baseDn != null && baseDn.length() > 0) ? baseDn : (rootDn == null ? "" : rootDn);
		try
		{
			SearchResult result = sConnection.search(base, SearchScope.valueOf(scope), "(|" + needle + ")");
			sEntries = result.getSearchEntries();
			return sEntries.size();
		}
		catch (LDAPException e)
		{
			return -e.getResultCode().intValue() - 1;
		}
	}

	@Implementation
	protected static int LdapSearchCount()
	{
		return sEntries.size();
	}

	private static int moveTo(int entry)
	{
		sEntry = entry;
		sAttribute = -1;
		if (entry >= sEntries.size())
		{
			sAttributes = new Attribute[0];
			return -1;
		}
		sAttributes = sEntries.get(entry).getAttributes().toArray(new Attribute[0]);
		return entry;
	}

	@Implementation
	protected static int LdapSearchFirstEntry()
	{
		return moveTo(0);
	}

	@Implementation
	protected static int LdapSearchNextEntry()
	{
		return moveTo(sEntry + 1);
	}

	private static String attributeAt(int index)
	{
		sAttribute = index;
		return index < sAttributes.length ? sAttributes[index].getName() : "";
	}

	@Implementation
	protected static String LdapSearchFirstAttribute()
	{
		return attributeAt(0);
	}

	@Implementation
	protected static String LdapSearchNextAttribute()
	{
		return attributeAt(sAttribute + 1);
	}

	/** The values of the current attribute, joined with ", " when there are several. */
	@Implementation
	protected static String LdapSearchAttributeValues()
	{
		if (sAttribute < 0 || sAttribute >= sAttributes.length)
			return "";
		return String.join(", ", sAttributes[sAttribute].getValues());
	}
}
