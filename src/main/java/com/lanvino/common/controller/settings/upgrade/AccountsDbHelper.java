/*
 * Reads stored account rows from the SQLite database "com.lanvino.db2" (table "accounts2") and
 * turns each row into an Account plus a map of per-field GUI visibilities, seeded from a branding
 * template and then overridden by the stored values. Construction opens the database writable,
 * which lets the nested DatabaseHelper create the version-8 schema or bring an older schema
 * forward, before any query runs. getAllAccounts walks every row and hands each one to
 * constructAccountUsingDb. That method skips rows missing any of the four required strings, picks
 * an SIP or XMPP template from "is_xmpp", and copies every non-null column over the template
 * defaults. The code only reads and deletes: nothing here inserts or updates a row. After
 * deleteDatabase the stored database handle must not be used again.
 */
package com.lanvino.common.controller.settings.upgrade;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.Branding;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Each instance holds one open writable database from construction on, and the Branding used to
 * seed every AccountDb it builds.
 */
public class AccountsDbHelper {

	/**
	 * Non-static inner class, so every AccountDb needs an enclosing AccountsDbHelper whose
	 * mBranding supplies the template; constructAccountUsingDb creates one per valid row.
	 */
	public class AccountDb {
		/**
		 * Keyed by GUI key name strings, the same strings IGuiKey.getName() returns.
		 * constructAccountUsingDb writes literal names such as "Nickname" into this map, so a
		 * stored value replaces a template entry only when the literal equals that key's name;
		 * otherwise it adds a separate entry.
		 */
		public Map<String, EGuiVisibility>	visibilities;
		/**
		 * Starts as a copy built from the generic template for the account type;
		 * constructAccountUsingDb then overwrites fields that have non-null values in the row.
		 */
		public Account							account;
		
		/**
		 * Looks up the generic template for the type twice: once to build the Account and once to
		 * read its editable visibilities.
		 */
		public AccountDb(EAccountType type) {
			account = new Account(mBranding.getGenericTemplate(type));
			visibilities = new HashMap<String, EGuiVisibility>();
			
			// copy current template's visibilities
			Map<IGuiKey, EGuiVisibility> templateVisibilities = mBranding.getGenericTemplate(type).getVisibilitiesForEdit();
			// Converts each IGuiKey to its name so the map can be filled from database columns by
			// plain string keys. A template with no visibilities leaves the map empty.
			for( Map.Entry<IGuiKey, EGuiVisibility> entry : templateVisibilities.entrySet() )
				visibilities.put(entry.getKey().getName(), entry.getValue());
		}
	}
	
	/**
	 * Used to build the open helper and, in deleteDatabase, to remove the database file.
	 */
	private Context mContext;
	private DatabaseHelper mDbHelper;
	/**
	 * Opened once in the constructor and reused by every query. It is not reopened after
	 * deleteDatabase closes the helper.
	 */
	private SQLiteDatabase mSqliteDb;
	private Branding mBranding;

	public AccountsDbHelper(Context context, Branding branding) {
		mContext = context;
		mDbHelper = new DatabaseHelper(mContext);
		// The first getWritableDatabase call on a helper runs DatabaseHelper.onCreate for a
		// missing database or onUpgrade for an older version, so the schema is current before
		// getAllAccounts queries it. SQLiteOpenHelper throws if the database cannot be opened.
		mSqliteDb = mDbHelper.getWritableDatabase();
		mBranding = branding;
	}
	
	/**
	 * Returns one AccountDb per valid row and an empty list when the table has no rows. Rows
	 * rejected by constructAccountUsingDb are left out, so the list can be shorter than the row
	 * count.
	 */
	public ArrayList<AccountDb> getAllAccounts() {
		Cursor cursor = null;
		ArrayList<AccountDb> outList = new ArrayList<AccountDb>();
		try {
			// A null column list selects every column, and no selection or order is given, so all
			// rows come back in SQLite's natural order.
			cursor = mSqliteDb.query("accounts2", null, null, null, null, null, null);
			// The count is read before iterating. With zero rows moveToFirst fails and the loop
			// body never runs, so no row access happens on an empty cursor.
			int nCount = cursor.getCount();
			
			cursor.moveToFirst();
			for (int i=0; i<nCount; ++i) {
				// The cursor stays on the current row during this call, so constructAccountUsingDb
				// must not move it.
				AccountDb account = constructAccountUsingDb(cursor);
				if (account != null)
					outList.add(account);
				
				// Advancing here, after the row is read, keeps exactly nCount rows visited.
				cursor.moveToNext();
			}
		}
		catch (SQLException e) {
			// android.database.SQLException is unchecked, so only that type is caught here.
			// Accounts built before the failure stay in the returned list. Other runtime
			// exceptions from row parsing, such as a bad enum index, pass through to the caller.
			Log.e("AccountsDbHelper", "Unable to query accounts "+e.toString());
		}
		finally {
			// Closing in finally releases the cursor whether the loop finishes, hits a
			// SQLException or throws something else.
			if(cursor!=null)
				cursor.close();		
		}		 
		
		return outList;
	}

	/**
	 * Closes the helper first so the open connection is released before the file is removed.
	 * mSqliteDb still refers to the closed database afterwards.
	 */
	public void deleteDatabase() {
		mDbHelper.close();
		// This literal must stay equal to DatabaseHelper.DATABASE_NAME, or the wrong file is
		// targeted.
		mContext.deleteDatabase("com.lanvino.db2");
	}

	/**
	 * The cursor must already sit on a row. Returns null only for a row missing any of the four
	 * required strings. Otherwise each optional column overrides the template default only when
	 * its value is non-null.
	 */
	public AccountDb constructAccountUsingDb(Cursor cursor) {
		ContentValues values = new ContentValues();
		// Snapshots the current row into ContentValues, so the later getAs lookups work by column
		// name and not by column index.
		DatabaseUtils.cursorRowToContentValues(cursor, values);
		
		// check if account data set is correct
		if (	values.getAsString("nickname")==null 
				|| values.getAsString("display_name")==null 
				|| values.getAsString("user_name")==null
				|| values.getAsString("domain")==null) {
			Log.e("AccountsDbHelper", "Account database entry is corrupt ");
			return null;
		}
		
		// Any non-zero value selects XMPP. For example, is_xmpp = 1 picks the Xmpp template and 0
		// picks Sip. Rows upgraded from before version 4 get 0 and load as SIP.
		boolean isXmpp = values.getAsInteger("is_xmpp") != 0;
		
		EAccountType type = isXmpp ? EAccountType.Xmpp : EAccountType.Sip;
		// The account type has to be chosen before this point, because the template and its
		// visibilities are fixed when the AccountDb is constructed.
		AccountDb accountDb = new AccountDb(type);
		Account account = accountDb.account;
	
		// The nickname column, which is the table's primary key, becomes the AccountName setting,
		// not a separate field.
		account.set(EAccSetting.AccountName, values.getAsString("nickname"));
		account.setDisplayName(values.getAsString("display_name"));
		account.setUserName(values.getAsString("user_name"));
		account.setDomain(values.getAsString("domain"));

		// n and s are reused by every check below. Each check assigns and tests in one expression,
		// so a null column leaves the template value in place.
		Integer n;
		String s;
		// Stored as an ordinal index into EAccTemplateType.values(). For example, 0 gives the
		// first constant. A value outside 0..length-1 throws ArrayIndexOutOfBoundsException, and
		// getAllAccounts does not catch it. Upgraded rows default to 0.
		if ((n = values.getAsInteger("account_template_type")) != null)
			account.setTemplateType(EAccTemplateType.values()[n]);
		// Integer flags map to booleans by non-zero test: 0 gives false, and 1 or 2 gives true.
		if ((n = values.getAsInteger("is_sms")) != null)
			account.setIsSms(n != 0);
		if ((n = values.getAsInteger("is_presence")) != null)
			account.setIsIMPresence(n != 0);
		account.setIsPresenceAgent(values.getAsInteger("is_presence_agent") != 0);
		// Text columns have no default, so a NULL password keeps whatever the template set.
		if ((s = values.getAsString("password")) != null)
			account.setPassword(s);
		if ((s = values.getAsString("outbound_proxy")) != null)
			account.setOutboundProxy(s);
		if ((s = values.getAsString("authorization_user")) != null)
			account.setAuthorizationName(s);
		if ((s = values.getAsString("vm_number")) != null)
			account.setVoiceMail(s);
		if ((n = values.getAsInteger("use_globalip")) != null)
			account.setGlobalIp(n != 0);  
		if ((n = values.getAsInteger("use_globalip_3g")) != null)
			account.setGlobalIp3G(n != 0);
		if ((n = values.getAsInteger("use_single_register")) != null)
			account.setSingleRegister(n != 0); 
		// Same ordinal rule as the template type: the stored integer must be a valid index into
		// ESipTransportType.values().
		if ((n = values.getAsInteger("sip_transport")) != null)
			account.setSipTransport(ESipTransportType.values()[n]);
		// Ordinal index into EEncryptAudio.values(). It must be within range, just like the other
		// enum columns.
		if ((n = values.getAsInteger("encrypt_audio")) != null)
			account.setEncryptAudio(EEncryptAudio.values()[n]);
		if ((n = values.getAsInteger("register_for_incoming")) != null)
			account.setIncomingCalls(n != 0);
		// The stored integer is passed through without range checks.
		if ((n = values.getAsInteger("registration_interval")) != null)
			account.setSipRegistrationInterval(n);
		if ((n = values.getAsInteger("use_teluri")) != null)
			account.setUseTelUri(n != 0);
		if ((n = values.getAsInteger("is_enabled")) != null)
			account.set(EAccSetting.Enabled, n != 0);
		// Wi-Fi and 3G keepalive values are stored in separate columns and set through separate
		// setters.
		if ((n = values.getAsInteger("udp_keepalive")) != null)
			account.setKeepAliveWifi(n);
		if ((n = values.getAsInteger("udp_keepalive_3g")) != null)
			account.setKeepAlive3G(n);
		// Dial-pattern rules 1 to 8 each use three text columns (match, remove prefix, add
		// prefix). Rules 4 to 8 exist only after the version 3 and version 8 upgrades, or in a
		// freshly created table.
		if ((s = values.getAsString("dp_match_1")) != null)
			account.setDpMatch1(s);
		if ((s = values.getAsString("dp_remove_prefix_1")) != null)
			account.setDpRemovePrefix1(s);
		if ((s = values.getAsString("dp_add_prefix_1")) != null)
			account.setDpAddPrefix1(s);
		if ((s = values.getAsString("dp_match_2")) != null)
			account.setDpMatch2(s);
		if ((s = values.getAsString("dp_remove_prefix_2")) !=null)
			account.setDpRemovePrefix2(s);
		if ((s = values.getAsString("dp_add_prefix_2")) != null)
			account.setDpAddPrefix2(s);
		if ((s = values.getAsString("dp_match_3")) != null)
			account.setDpMatch3(s);
		if ((s = values.getAsString("dp_remove_prefix_3")) != null)
			account.setDpRemovePrefix3(s);
		if ((s = values.getAsString("dp_add_prefix_3")) != null)
			account.setDpAddPrefix3(s);
		if ((s = values.getAsString("dp_match_4")) != null)
			account.setDpMatch4(s);
		if ((s = values.getAsString("dp_remove_prefix_4")) != null)
			account.setDpRemovePrefix4(s);
		if ((s = values.getAsString("dp_add_prefix_4")) != null)
			account.setDpAddPrefix4(s);
		if ((s = values.getAsString("dp_match_5")) != null)
			account.setDpMatch5(s);
		if ((s = values.getAsString("dp_remove_prefix_5")) != null)
			account.setDpRemovePrefix5(s);
		if ((s = values.getAsString("dp_add_prefix_5")) != null)
			account.setDpAddPrefix5(s);
		if ((s = values.getAsString("dp_match_6")) != null)
			account.setDpMatch6(s);
		if ((s = values.getAsString("dp_remove_prefix_6")) != null)
			account.setDpRemovePrefix6(s);
		if ((s = values.getAsString("dp_add_prefix_6")) != null)
			account.setDpAddPrefix6(s);
		if ((s = values.getAsString("dp_match_7")) != null)
			account.setDpMatch7(s);
		if ((s = values.getAsString("dp_remove_prefix_7")) != null)
			account.setDpRemovePrefix7(s);
		if ((s = values.getAsString("dp_add_prefix_7")) != null)
			account.setDpAddPrefix7(s);
		if ((s = values.getAsString("dp_match_8")) != null)
			account.setDpMatch8(s);
		if ((s = values.getAsString("dp_remove_prefix_8")) != null)
			account.setDpRemovePrefix8(s);
		if ((s = values.getAsString("dp_add_prefix_8")) != null)
			account.setDpAddPrefix8(s);
		// The XMPP columns are read for SIP accounts too. Whatever is stored is applied no matter
		// which template was chosen.
		if ((s = values.getAsString("xmpp_resource")) != null)
			account.setXmppResource(s);
		if ((n = values.getAsInteger("xmpp_keepalive")) != null)
			account.setXmppKeepalive(n);
		if ((n = values.getAsInteger("xmpp_priority")) != null)
			account.setXmppPriority(n);

		// Fetched once because values() returns a fresh array on each call. Every visibility
		// column below is an ordinal index into this array and must be in range.
		EGuiVisibility[] visValues = EGuiVisibility.values();
		// Same map object as accountDb.visibilities, so each put below overrides the value copied
		// from the template.
		Map<String, EGuiVisibility> vis = accountDb.visibilities;
		// Column names and map keys differ in form. For example, account_name_vis feeds the
		// "Nickname" key, so both sides of each pair must be kept in step when editing.
		if ((n = values.getAsInteger("account_name_vis")) != null)
			vis.put("Nickname", visValues[n]);
		if ((n = values.getAsInteger("display_name_vis")) != null)
			vis.put("DisplayName", visValues[n]);
		if ((n = values.getAsInteger("user_name_vis")) != null)
			vis.put("UserName", visValues[n]);
		if ((n = values.getAsInteger("password_vis")) != null) 
			vis.put("Password", visValues[n]);
		if ((n = values.getAsInteger("domain_vis")) != null)
			vis.put("Domain", visValues[n]);
		// The column name must match the spelling used in onCreate and upgradeFormVer1ToVer2
		// exactly, or getAsInteger returns null and the template value stays.
		if ((n = values.getAsInteger("outboung_proxy_vis")) != null)
			vis.put("OutProxy", visValues[n]);
		if ((n = values.getAsInteger("authorization_name_vis")) != null)
			vis.put("AuthName", visValues[n]);
		if ((n = values.getAsInteger("voice_mail_number_vis")) != null)
			vis.put("VMNumber", visValues[n]);
		if ((n = values.getAsInteger("global_ip_vis")) != null)
			vis.put("GlobalIP", visValues[n]);
		if ((n = values.getAsInteger("global_ip_3g_vis")) != null)
			vis.put("GlobalIP3G", visValues[n]);
		if ((n = values.getAsInteger("sip_transport_vis")) != null)
			vis.put("SipTransport", visValues[n]);
		if ((n = values.getAsInteger("encrypt_audio_vis")) != null)
			vis.put("EncryptAudio", visValues[n]);
		if ((n = values.getAsInteger("incoming_calls_vis")) != null)
			vis.put("AllowIncomingCalls", visValues[n]);
		if ((n = values.getAsInteger("single_register_vis")) != null)
			vis.put("SingleReg", visValues[n]);
		if ((n = values.getAsInteger("refresh_interval_vis")) != null)
			vis.put("RegInterval", visValues[n]);
		if ((n = values.getAsInteger("use_tel_uri_vis")) != null)
			vis.put("TelUri", visValues[n]);
		if ((n = values.getAsInteger("wifi_interval_vis")) != null)
			vis.put("UdpKeepaliveWifi", visValues[n]);
		if ((n = values.getAsInteger("three_g_interval_vis")) != null)
			vis.put("UdpKeepalive3G", visValues[n]);
		// Field visibilities for dial-pattern rules 1 to 8, three per rule, mirroring the text
		// columns read above.
		if ((n = values.getAsInteger("dp_match_1_vis")) != null)
			vis.put("MatchNum1", visValues[n]);
		if ((n = values.getAsInteger("dp_remove_prefix_1_vis")) != null)
			vis.put("RemovePrefix1", visValues[n]);
		if ((n = values.getAsInteger("dp_add_prefix_1_vis")) != null)
			vis.put("AddPrefix1", visValues[n]);
		if ((n = values.getAsInteger("dp_match_2_vis")) != null)
			vis.put("MatchNum2",visValues[n]);
		if ((n = values.getAsInteger("dp_remove_prefix_2_vis")) != null)
			vis.put("RemovePrefix2", visValues[n]);
		if ((n = values.getAsInteger("dp_add_prefix_2_vis")) != null)
			vis.put("AddPrefix2", visValues[n]);
		if ((n = values.getAsInteger("dp_match_3_vis")) != null)
			vis.put("MatchNum3", visValues[n]);
		if ((n = values.getAsInteger("dp_remove_prefix_3_vis")) != null)
			vis.put("RemovePrefix3", visValues[n]);
		if ((n = values.getAsInteger("dp_add_prefix_3_vis")) != null)
			vis.put("AddPrefix3", visValues[n]);
		if ((n = values.getAsInteger("dp_match_4_vis")) != null)
			vis.put("MatchNum4", visValues[n]);
		if ((n = values.getAsInteger("dp_remove_prefix_4_vis")) != null)
			vis.put("RemovePrefix4", visValues[n]);
		if ((n = values.getAsInteger("dp_add_prefix_4_vis")) != null)
			vis.put("AddPrefix4", visValues[n]);
		if ((n = values.getAsInteger("dp_match_5_vis")) != null)
			vis.put("MatchNum5", visValues[n]);
		if ((n = values.getAsInteger("dp_remove_prefix_5_vis")) != null)
			vis.put("RemovePrefix5", visValues[n]);
		if ((n = values.getAsInteger("dp_add_prefix_5_vis")) != null)
			vis.put("AddPrefix5", visValues[n]);
		if ((n = values.getAsInteger("dp_match_6_vis")) != null)
			vis.put("MatchNum6", visValues[n]);
		if ((n = values.getAsInteger("dp_remove_prefix_6_vis")) != null)
			vis.put("RemovePrefix6", visValues[n]);
		if ((n = values.getAsInteger("dp_add_prefix_6_vis")) != null)
			vis.put("AddPrefix6", visValues[n]);
		if ((n = values.getAsInteger("dp_match_7_vis")) != null)
			vis.put("MatchNum7", visValues[n]);
		if ((n = values.getAsInteger("dp_remove_prefix_7_vis")) != null)
			vis.put("RemovePrefix7", visValues[n]);
		if ((n = values.getAsInteger("dp_add_prefix_7_vis")) != null)
			vis.put("AddPrefix7", visValues[n]);
		if ((n = values.getAsInteger("dp_match_8_vis")) != null)
			vis.put("MatchNum8", visValues[n]);
		if ((n = values.getAsInteger("dp_remove_prefix_8_vis")) != null)
			vis.put("RemovePrefix8", visValues[n]);
		if ((n = values.getAsInteger("dp_add_prefix_8_vis")) != null)
			vis.put("AddPrefix8", visValues[n]);
		// These four columns came in with the version 2 upgrade, together with
		// account_template_type.
		if ((n = values.getAsInteger("phytter_points_vis")) != null)
			vis.put("PhytterPoints", visValues[n]);
		if ((n = values.getAsInteger("sign_up_for_new_account_vis")) != null)
			vis.put("SignUpForNewAccount", visValues[n]);
		if ((n = values.getAsInteger("phytter_settings_vis")) != null)
			vis.put("PhytterSettings", visValues[n]);
		if ((n = values.getAsInteger("purchase_phytter_points_vis")) != null)
			vis.put("PurchasePhytterPoints", visValues[n]);
		// Category and screen visibilities, one per settings group, as opposed to the per-field
		// entries above.
		if ((n = values.getAsInteger("user_details_categ_vis")) != null)
			vis.put("UserDetails", visValues[n]);
		if ((n = values.getAsInteger("server_details_categ_vis")) != null)
			vis.put("ServerDetails", visValues[n]);
		if ((n = values.getAsInteger("additional_categ_vis")) != null)
			vis.put("Additional", visValues[n]);
		if ((n = values.getAsInteger("account_advanced_screen_vis")) != null)
			vis.put("AccountAdvanced", visValues[n]);
		if ((n = values.getAsInteger("trav_strategy_categ_vis")) != null)
			vis.put("TravStrategy", visValues[n]);
		if ((n = values.getAsInteger("transp_secur_categ_vis")) != null)
			vis.put("TransportSecurity", visValues[n]);
		if ((n = values.getAsInteger("sip_registr_categ_vis")) != null)
			vis.put("SipRegistration", visValues[n]);
		if ((n = values.getAsInteger("uri_format_categ_vis")) != null)
			vis.put("UriFormat", visValues[n]);
		if ((n = values.getAsInteger("udp_keep_alive_categ_vis")) != null)
			vis.put("UdpKeepAlive", visValues[n]);
		if ((n = values.getAsInteger("pst_number_screen_vis")) != null)
			vis.put("PstNumberScreen", visValues[n]);
		// One category visibility per dial-pattern rule. Rules 5 to 8 appear only from schema
		// version 8 on.
		if ((n = values.getAsInteger("dp_rule_1_categ_vis")) != null)
			vis.put("Rule1", visValues[n]);
		if ((n = values.getAsInteger("dp_rule_2_categ_vis")) != null)
			vis.put("Rule2", visValues[n]);
		if ((n = values.getAsInteger("dp_rule_3_categ_vis")) != null)
			vis.put("Rule3", visValues[n]);
		if ((n = values.getAsInteger("dp_rule_4_categ_vis")) != null)
			vis.put("Rule4", visValues[n]);
		if ((n = values.getAsInteger("dp_rule_5_categ_vis")) != null)
			vis.put("Rule5", visValues[n]);
		if ((n = values.getAsInteger("dp_rule_6_categ_vis")) != null)
			vis.put("Rule6", visValues[n]);
		if ((n = values.getAsInteger("dp_rule_7_categ_vis")) != null)
			vis.put("Rule7", visValues[n]);
		if ((n = values.getAsInteger("dp_rule_8_categ_vis")) != null)
			vis.put("Rule8", visValues[n]);
	
		// The returned object holds both the populated Account and the merged visibility map.
		return accountDb;
	}

	/**
	 * Static nested, so it cannot reach the outer instance. It only owns the schema and its
	 * migrations.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Must match the literal passed to Context.deleteDatabase in the outer class.
		 */
		private static final String DATABASE_NAME = "com.lanvino.db2";
		private static final String TABLE_NAME_ACCOUNTS = "accounts2";
		/**
		 * SQLiteOpenHelper compares this with the stored version to decide between onCreate and
		 * onUpgrade. Raising it means adding a step in onUpgrade and widening its version check,
		 * or old data is dropped.
		 */
		private static final int DATABASE_VERSION = 8;

		DatabaseHelper(Context context) {
			// A null factory tells SQLiteOpenHelper to use its default cursor factory.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Runs only when the database file does not exist yet, and builds the full version-8 table
		 * in one statement, so a new install skips every upgrade step.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// The INTEGER columns here carry no NOT NULL DEFAULT 0, unlike the ones added by
			// upgrades. A new table can therefore hold NULLs in them, which the reader treats as
			// "keep the template value". nickname is the primary key, so nicknames are unique.
			String CREATE_TABLE = "CREATE TABLE "+TABLE_NAME_ACCOUNTS+" (" 
					+"nickname TEXT PRIMARY KEY,"
					+"display_name TEXT,"
					+"user_name TEXT,"
					+"password TEXT,"
					+"domain TEXT,"
					+"outbound_proxy TEXT,"
					+"authorization_user TEXT,"
					+"vm_number TEXT,"
					+"use_globalip INTEGER,"
					+"use_globalip_3g INTEGER,"
					+"registration_interval INTEGER,"
					+"is_enabled INTEGER,"
					+"use_single_register INTEGER,"
					+"sip_transport INTEGER,"
					+"encrypt_audio INTEGER,"
					+"use_teluri INTEGER,"
					+"register_for_incoming INTEGER,"
					+"udp_keepalive INTEGER,"
					+"udp_keepalive_3g INTEGER,"
					+"dp_match_1 TEXT,"
					+"dp_remove_prefix_1 TEXT,"
					+"dp_add_prefix_1 TEXT,"
					+"dp_match_2 TEXT,"
					+"dp_remove_prefix_2 TEXT,"
					+"dp_add_prefix_2 TEXT,"
					+"dp_match_3 TEXT,"
					+"dp_remove_prefix_3 TEXT,"
					+"dp_add_prefix_3 TEXT,"
					+"dp_match_4 TEXT,"
					+"dp_remove_prefix_4 TEXT,"
					+"dp_add_prefix_4 TEXT,"
					+"dp_match_5 TEXT,"
					+"dp_remove_prefix_5 TEXT,"
					+"dp_add_prefix_5 TEXT,"
					+"dp_match_6 TEXT,"
					+"dp_remove_prefix_6 TEXT,"
					+"dp_add_prefix_6 TEXT,"
					+"dp_match_7 TEXT,"
					+"dp_remove_prefix_7 TEXT,"
					+"dp_add_prefix_7 TEXT,"
					+"dp_match_8 TEXT,"
					+"dp_remove_prefix_8 TEXT,"
					+"dp_add_prefix_8 TEXT,"
					+"is_xmpp INTEGER,"
					+"xmpp_resource TEXT,"
					+"xmpp_priority INTEGER,"
					+"xmpp_keepalive INTEGER,"
					+"is_sms INTEGER,"
					+"is_presence INTEGER,"
					+"is_presence_agent INTEGER,"
					+"account_name_vis INTEGER,"
					+"display_name_vis INTEGER,"
					+"user_name_vis INTEGER,"
					+"password_vis INTEGER,"
					+"domain_vis INTEGER,"
					+"outboung_proxy_vis INTEGER,"
					+"authorization_name_vis INTEGER,"
					+"voice_mail_number_vis INTEGER,"
					+"global_ip_vis INTEGER,"
					+"global_ip_3g_vis INTEGER,"
					+"sip_transport_vis INTEGER,"
					+"encrypt_audio_vis INTEGER,"
					+"incoming_calls_vis INTEGER,"
					+"single_register_vis INTEGER,"
					+"refresh_interval_vis INTEGER,"
					+"use_tel_uri_vis INTEGER,"
					+"wifi_interval_vis INTEGER,"
					+"three_g_interval_vis INTEGER,"
					+"dp_match_1_vis INTEGER,"
					+"dp_remove_prefix_1_vis INTEGER,"
					+"dp_add_prefix_1_vis INTEGER,"
					+"dp_match_2_vis INTEGER,"
					+"dp_remove_prefix_2_vis INTEGER,"
					+"dp_add_prefix_2_vis INTEGER,"
					+"dp_match_3_vis INTEGER,"
					+"dp_remove_prefix_3_vis INTEGER,"
					+"dp_add_prefix_3_vis INTEGER,"
					+"dp_match_4_vis INTEGER,"
					+"dp_remove_prefix_4_vis INTEGER,"
					+"dp_add_prefix_4_vis INTEGER,"
					+"dp_match_5_vis INTEGER,"
					+"dp_remove_prefix_5_vis INTEGER,"
					+"dp_add_prefix_5_vis INTEGER,"
					+"dp_match_6_vis INTEGER,"
					+"dp_remove_prefix_6_vis INTEGER,"
					+"dp_add_prefix_6_vis INTEGER,"
					+"dp_match_7_vis INTEGER,"
					+"dp_remove_prefix_7_vis INTEGER,"
					+"dp_add_prefix_7_vis INTEGER,"
					+"dp_match_8_vis INTEGER,"
					+"dp_remove_prefix_8_vis INTEGER,"
					+"dp_add_prefix_8_vis INTEGER,"
					+"user_details_categ_vis INTEGER,"
					+"server_details_categ_vis INTEGER,"
					+"additional_categ_vis INTEGER,"
					+"account_advanced_screen_vis INTEGER,"
					+"trav_strategy_categ_vis INTEGER,"
					+"transp_secur_categ_vis INTEGER,"
					+"sip_registr_categ_vis INTEGER,"
					+"uri_format_categ_vis INTEGER,"
					+"udp_keep_alive_categ_vis INTEGER,"
					+"pst_number_screen_vis INTEGER,"
					+"dp_rule_1_categ_vis INTEGER,"
					+"dp_rule_2_categ_vis INTEGER,"
					+"dp_rule_3_categ_vis INTEGER,"
					+"dp_rule_4_categ_vis INTEGER,"
					+"dp_rule_5_categ_vis INTEGER,"
					+"dp_rule_6_categ_vis INTEGER,"
					+"dp_rule_7_categ_vis INTEGER,"
					+"dp_rule_8_categ_vis INTEGER,"
					+"account_template_type INTEGER,"
					+"phytter_points_vis INTEGER,"
					+"sign_up_for_new_account_vis INTEGER,"
					+"phytter_settings_vis INTEGER,"
					+"purchase_phytter_points_vis INTEGER"
					+");";
			// SQLiteOpenHelper runs onCreate inside a transaction, so a failure leaves neither the
			// table nor the new version number behind.
			db.execSQL(CREATE_TABLE);
		}

		/**
		 * Called only when the stored version is lower than DATABASE_VERSION. SQLiteOpenHelper
		 * wraps it in a transaction, so a failing ALTER rolls back the whole upgrade.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Stepwise migration runs only for oldVersion 1 to 7 and newVersion 2 to 8. Any other
			// pair drops the table and recreates it empty. For example, 3→8 migrates, but a future
			// 8→9 would destroy all rows unless both lists are extended.
			if(!((oldVersion == 1 || oldVersion == 2 || oldVersion == 3 || oldVersion == 4 || oldVersion == 5 || oldVersion == 6 || oldVersion == 7) && (newVersion == 2 || newVersion == 3 || newVersion == 4 || newVersion == 5 || newVersion == 6 || newVersion == 7 || newVersion == 8))) {
				Log.w("AccountsDbHelper", "Upgrading database from version " + oldVersion + " to "
	                    + newVersion + ", which will destroy all old data");
				// IF EXISTS keeps the drop from failing when the table is already missing, and
				// onCreate then rebuilds the current schema.
				db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME_ACCOUNTS+";");
				onCreate(db);
			}
			else {
				// Each step raises oldVersion so the next if matches, which chains the steps. For
				// example, 3→8 runs the 3→4, 4→5, 5→6, 6→7 and 7→8 steps in order. Without the
				// reassignment only one step would run.
				if(oldVersion == 1 && newVersion >= 2) {
					Log.w("AccountsDbHelper", "Upgrading database from version " + oldVersion + " to 2, "
		                    + "which should preserve old data");
					upgradeFormVer1ToVer2(db);
					oldVersion = 2;
				}
				if(oldVersion == 2 && newVersion >= 3) {
					Log.w("AccountsDbHelper", "Upgrading database from version " + oldVersion + " to 3, "
		                    + "which should preserve old data");
					upgradeFormVer2ToVer3(db);
					oldVersion = 3;
				}
				if(oldVersion == 3 && newVersion >= 4) {
					Log.w("AccountsDbHelper", "Upgrading database from version " + oldVersion + " to 3, "
		                    + "which should preserve old data");
					upgradeFormVer3ToVer4(db);
					oldVersion = 4;
				}
				if(oldVersion == 4 && newVersion >= 5) {
					Log.w("AccountsDbHelper", "Upgrading database from version " + oldVersion + " to "+newVersion+", "
		                    + "which should preserve old data");
					upgradeFormVer4ToVer5(db);
					oldVersion = 5;
				}
				// Steps 4→5 and 5→6 change nothing, but they must still run so oldVersion reaches
				// 6 and the later steps fire.
				if(oldVersion == 5 && newVersion >= 6) {
					Log.w("AccountsDbHelper", "Upgrading database from version " + oldVersion + " to "+newVersion+", "
		                    + "which should preserve old data");
					upgradeFormVer5ToVer6(db);
					oldVersion = 6;
				}
				if(oldVersion == 6 && newVersion >= 7) {
					Log.w("AccountsDbHelper", "Upgrading database from version " + oldVersion + " to "+newVersion+", "
		                    + "which should preserve old data");
					upgradeFormVer6ToVer7(db);
					oldVersion = 7;
				}
				// As the last step it leaves oldVersion unchanged. A new version 9 step needs this
				// block to set oldVersion = 8.
				if(oldVersion == 7 && newVersion >= 8) {
					Log.w("AccountsDbHelper", "Upgrading database from version " + oldVersion + " to "+newVersion+", "
		                    + "which should preserve old data");
					upgradeFormVer7ToVer8(db);
				}
			}
		}

		/**
		 * Adds the visibility, category, template-type and four phytter columns. Existing rows
		 * receive 0, so they read back as the first EGuiVisibility and EAccTemplateType constants.
		 */
		private void upgradeFormVer1ToVer2(SQLiteDatabase db) {
			/* strings stay null by default */
		    int DEFAULT_VALUE_INTEGER = 0;
		    
		    // SQLite accepts ADD COLUMN ... NOT NULL only with a non-null default, which is why
		    // every integer column here carries DEFAULT 0.
		    String ADD_COLUMN = "ALTER TABLE "+TABLE_NAME_ACCOUNTS+" ADD COLUMN ";
		    /* first part are columns for new features in ver2 */
		    
		    /* fields's visibilities */
		    db.execSQL(ADD_COLUMN + "account_name_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "display_name_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "user_name_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "password_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "domain_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "outboung_proxy_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "authorization_name_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "voice_mail_number_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "global_ip_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "global_ip_3g_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "sip_transport_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "encrypt_audio_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "incoming_calls_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "single_register_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "refresh_interval_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "use_tel_uri_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "wifi_interval_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "three_g_interval_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "dp_match_1_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "dp_remove_prefix_1_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "dp_add_prefix_1_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "dp_match_2_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "dp_remove_prefix_2_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "dp_add_prefix_2_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "dp_match_3_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "dp_remove_prefix_3_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "dp_add_prefix_3_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    /* dialling pattern 4-8 don't exist in ver 2 */
		    
		    /* categories visibilities */
		    db.execSQL(ADD_COLUMN + "user_details_categ_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "server_details_categ_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "additional_categ_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "account_advanced_screen_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "trav_strategy_categ_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "transp_secur_categ_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "sip_registr_categ_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "uri_format_categ_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "udp_keep_alive_categ_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "pst_number_screen_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "dp_rule_1_categ_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "dp_rule_2_categ_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "dp_rule_3_categ_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    /* dialling pattern 4-8 rules don't exist in ver 2 */
		    
		    /* second part are columns Phytter stuff in ver2 */
		    
		    db.execSQL(ADD_COLUMN + "account_template_type INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    
		    db.execSQL(ADD_COLUMN + "phytter_points_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "sign_up_for_new_account_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "phytter_settings_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		    db.execSQL(ADD_COLUMN + "purchase_phytter_points_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");		
		
		}
		
		/**
		 * Adds dial-pattern rule 4: three nullable text columns that keep template values on read,
		 * plus four integer visibility columns defaulting to 0.
		 */
		private void upgradeFormVer2ToVer3(SQLiteDatabase db) {
			/* strings stay null by default */
			int DEFAULT_VALUE_INTEGER = 0;
			
			String ADD_COLUMN = "ALTER TABLE "+TABLE_NAME_ACCOUNTS+" ADD COLUMN ";
			
			db.execSQL(ADD_COLUMN + "dp_match_4 TEXT;");
			db.execSQL(ADD_COLUMN + "dp_remove_prefix_4 TEXT;");
			db.execSQL(ADD_COLUMN + "dp_add_prefix_4 TEXT;");
			db.execSQL(ADD_COLUMN + "dp_match_4_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
			db.execSQL(ADD_COLUMN + "dp_remove_prefix_4_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
			db.execSQL(ADD_COLUMN + "dp_add_prefix_4_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
			db.execSQL(ADD_COLUMN + "dp_rule_4_categ_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		}
		
		/**
		 * Adds the XMPP columns. Every existing row gets is_xmpp = 0 and so keeps loading with the
		 * SIP template. xmpp_resource stays NULL.
		 */
		private void upgradeFormVer3ToVer4(SQLiteDatabase db) {
			int DEFAULT_VALUE_INTEGER = 0;
			
			String ADD_COLUMN = "ALTER TABLE "+TABLE_NAME_ACCOUNTS+" ADD COLUMN ";
			
			db.execSQL(ADD_COLUMN+"is_xmpp INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
			db.execSQL(ADD_COLUMN+"xmpp_resource TEXT;");
			db.execSQL(ADD_COLUMN+"xmpp_priority INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
			db.execSQL(ADD_COLUMN+"xmpp_keepalive INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		}
		
		/**
		 * No schema change between versions 4 and 5. The empty step keeps the chain in onUpgrade
		 * continuous.
		 */
		private void upgradeFormVer4ToVer5(SQLiteDatabase db) {
		
		}

		/**
		 * No schema change between versions 5 and 6. It exists so onUpgrade can advance oldVersion
		 * to 6.
		 */
		private void upgradeFormVer5ToVer6(SQLiteDatabase db) {
			
		}
		
		/**
		 * Adds the presence, presence-agent and SMS flags, all defaulting to 0, so upgraded rows
		 * load with these flags false.
		 */
		private void upgradeFormVer6ToVer7(SQLiteDatabase db) {
			int DEFAULT_VALUE_INTEGER = 0;
			String ADD_COLUMN = "ALTER TABLE "+TABLE_NAME_ACCOUNTS+" ADD COLUMN ";
			
			db.execSQL(ADD_COLUMN+"is_presence INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
			db.execSQL(ADD_COLUMN+"is_presence_agent INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
			db.execSQL(ADD_COLUMN+"is_sms INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		}
		
		/**
		 * Adds dial-pattern rules 5 to 8 in the same seven-column layout as rule 4. The text
		 * columns stay NULL and the visibility columns default to 0.
		 */
		private void upgradeFormVer7ToVer8(SQLiteDatabase db) {
			int DEFAULT_VALUE_INTEGER = 0;
			String ADD_COLUMN = "ALTER TABLE "+TABLE_NAME_ACCOUNTS+" ADD COLUMN ";
			
			db.execSQL(ADD_COLUMN + "dp_match_5 TEXT;");
			db.execSQL(ADD_COLUMN + "dp_remove_prefix_5 TEXT;");
			db.execSQL(ADD_COLUMN + "dp_add_prefix_5 TEXT;");
			db.execSQL(ADD_COLUMN + "dp_match_5_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
			db.execSQL(ADD_COLUMN + "dp_remove_prefix_5_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
			db.execSQL(ADD_COLUMN + "dp_add_prefix_5_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
			db.execSQL(ADD_COLUMN + "dp_rule_5_categ_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
			
			db.execSQL(ADD_COLUMN + "dp_match_6 TEXT;");
			db.execSQL(ADD_COLUMN + "dp_remove_prefix_6 TEXT;");
			db.execSQL(ADD_COLUMN + "dp_add_prefix_6 TEXT;");
			db.execSQL(ADD_COLUMN + "dp_match_6_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
			db.execSQL(ADD_COLUMN + "dp_remove_prefix_6_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
			db.execSQL(ADD_COLUMN + "dp_add_prefix_6_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
			db.execSQL(ADD_COLUMN + "dp_rule_6_categ_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
			
			db.execSQL(ADD_COLUMN + "dp_match_7 TEXT;");
			db.execSQL(ADD_COLUMN + "dp_remove_prefix_7 TEXT;");
			db.execSQL(ADD_COLUMN + "dp_add_prefix_7 TEXT;");
			db.execSQL(ADD_COLUMN + "dp_match_7_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
			db.execSQL(ADD_COLUMN + "dp_remove_prefix_7_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
			db.execSQL(ADD_COLUMN + "dp_add_prefix_7_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
			db.execSQL(ADD_COLUMN + "dp_rule_7_categ_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
			
			db.execSQL(ADD_COLUMN + "dp_match_8 TEXT;");
			db.execSQL(ADD_COLUMN + "dp_remove_prefix_8 TEXT;");
			db.execSQL(ADD_COLUMN + "dp_add_prefix_8 TEXT;");
			db.execSQL(ADD_COLUMN + "dp_match_8_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
			db.execSQL(ADD_COLUMN + "dp_remove_prefix_8_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
			db.execSQL(ADD_COLUMN + "dp_add_prefix_8_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
			db.execSQL(ADD_COLUMN + "dp_rule_8_categ_vis INTEGER NOT NULL DEFAULT "+DEFAULT_VALUE_INTEGER+";");
		}
	}

}
