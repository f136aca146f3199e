/*
 * Models a single contact phone entry (mimetype kind, numeric subtype, custom label, number,
 * extension flag, data row id) and builds SQL WHERE fragments for searching the contacts data
 * table. Localized subtype labels come from a static string cache. Each getSubTypeString call
 * reloads that cache when it is missing or the default locale has changed. The static query
 * builders combine phone and SIP mimetype tests with a contact id list read from ContactsDB, plus
 * display-name LIKE clauses for a filter text.
 */
package com.lanvino.common.controller.contact.local.data;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;

import java.util.ArrayList;
import java.util.Locale;

public class PhoneNumber {

	/**
	 * Each constant carries the mimetype value stored in the contacts data table; toString returns
	 * it raw and getPhoneNumberType wraps it in single quotes so it can be pasted into SQL as a
	 * string literal.
	 */
	public enum EPhoneNumberType {
		ePhoneNumber("vnd.android.cursor.item/phone_v2"), eImCustom("vnd.android.cursor.item/im"), eSipAddress("vnd.android.cursor.item/sip_address"), eSocial("social"), eDiscovery(
				"discovery");
		private String mPhoneType;

		EPhoneNumberType(String aPhoneType) {
			this.mPhoneType = aPhoneType;
		}

		@Override
		public String toString() {
			return this.mPhoneType;
		}

		public String getPhoneNumberType() {
            return String.format("'%s'", mPhoneType);
		}

	}

	/**
	 * Resource keys whose position is significant: getSubTypeString reads SubTypeStringCache by
	 * index, so reordering or inserting entries here changes every label mapping.
	 */
	private static String[] SubTypeStrings = { "tPhoneTypeSoftphone", "tPhoneTypeHome", "tPhoneTypeWork", "tPhoneTypeMobile", "tHomeFax", "tWorkFax", "tPager", "tPhoneTypeMain",
			"tPhoneTypeCustom", "tPhoneTypeOther", "tContactMethodTypeSocialFacebook", "tSipAddressLabel", "tPhoneTypeDiscovery" };

	private static String[] SubTypeStringCache = null;

	/**
	 * A key that fails to load becomes "" rather than null, so the cache keeps one entry per key
	 * and later index reads still return a non-null string.
	 */
	public static void initStrings() {
		SubTypeStringCache = new String[SubTypeStrings.length];
		for (int i = 0; i < SubTypeStrings.length; i++) {
			try {
				SubTypeStringCache[i] = Utils.getResourceString(SubTypeStrings[i]);
			}
			catch (RuntimeException e) {
				Log.e("PhoneNumber", "Error loading string " + SubTypeStrings[i]);
				SubTypeStringCache[i] = "";
			}
		}
	}

	private EPhoneNumberType mMainType;
	private int mSubType;
	private String mSubTypeLabel;
	private String mNumber;
	private boolean mIsExtension;

	private Long mDataId;

	// Locale the string cache was loaded for, to detect locale changes
	private Locale mPreviousLocal;

	/**
	 * @param aType
	 * @param aSubType
	 * @param aNumber
	 * @param isExtension
	 * @param subTypeLabel
	 * @param dataId
	 */
	private void init(EPhoneNumberType aType, int aSubType, String aNumber, boolean isExtension, String subTypeLabel, Long dataId) {
		this.mMainType = aType;
		this.mSubType = aSubType;
		this.mNumber = aNumber;
		this.mIsExtension = isExtension;
		this.mSubTypeLabel = subTypeLabel;
		this.mDataId = dataId;

		// Records the locale at construction so getSubTypeString can tell whether the cache needs
		// rebuilding for this instance.
		this.mPreviousLocal = Locale.getDefault();

	}

	public PhoneNumber() {
		this.init(EPhoneNumberType.ePhoneNumber, -1, null, false, null, null);
	}

	/*
	 * Constructor for phone numbers
	 */
	public PhoneNumber(EPhoneNumberType aType, int aSubType, String aNumber, boolean isExtension, String subTypeLabel, Long dataId) {
		this.init(aType, aSubType, aNumber, isExtension, subTypeLabel, dataId);
	}

	public EPhoneNumberType getMainType() {
		return this.mMainType;
	}

	public int getSubType() {
		return this.mSubType;
	}

	public void setMainType(EPhoneNumberType aType) {
		this.mMainType = aType;
	}

	public void setSubType(int aSubType) {
		this.mSubType = aSubType;
	}

	/**
	 * Maps mMainType and mSubType to a display label, refreshing the cache first. Phone subtypes
	 * follow the Android Phone.TYPE_* values, e.g. 2 (mobile) reads index 3 and 5 (home fax) reads
	 * index 4. Unknown phone subtypes fall to "other" (index 9). Social and discovery entries
	 * return "" unless the subtype is their sentinel.
	 */
	public String getSubTypeString() {
		String lsReturnString = "";
		if (SubTypeStringCache == null || mPreviousLocal != Locale.getDefault()) {
			mPreviousLocal = Locale.getDefault();
			initStrings();
		}

		if (this.mMainType == EPhoneNumberType.ePhoneNumber) {
			switch (this.mSubType) {
			// Custom subtype: an explicit label wins as is; otherwise the label is looked up in
			// the contacts provider by number.
			case 0:

				if (mSubTypeLabel != null) {
					lsReturnString = mSubTypeLabel;

				}
				else {

					// look up the custom label stored for this number
					Cursor cursor = null;
					String label = "";

					// CONTENT_FILTER_URI matches by phone number, so the first returned row's
					// LABEL is taken as this number's custom label.
					Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(mNumber));

					try {

						cursor = Utils.getContext().getContentResolver().query(uri, new String[] { ContactsContract.CommonDataKinds.Phone.LABEL }, null, null, null);
						if (cursor.moveToNext()) {
							label = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
						}
					}
					catch (Exception e) {
					}
					finally {

						if (cursor != null) {
							cursor.close();
						}

						if (mSubTypeLabel != null) {
							mSubTypeLabel = mSubTypeLabel.replace("\n", "");
							mSubTypeLabel = mSubTypeLabel.trim();
						}

						// Precedence: trimmed own label, then the provider label, then the
						// localized "custom" text.
						if (!TextUtils.isEmpty(mSubTypeLabel)) {
							lsReturnString = mSubTypeLabel;
						}
						else if (!TextUtils.isEmpty(label)) {
							lsReturnString = label;
						}
						else if (TextUtils.isEmpty(lsReturnString)) {
							lsReturnString = SubTypeStringCache[8];
						}

					}

				}

				break;
			case 1:
				lsReturnString = SubTypeStringCache[1];
				break;
			case 2:
				lsReturnString = SubTypeStringCache[3];
				break;
			case 12:
				lsReturnString = SubTypeStringCache[7];
				break;
			case 3:
				lsReturnString = SubTypeStringCache[2];
				break;
			case 5:
				lsReturnString = SubTypeStringCache[4];
				break;
			case 4:
				lsReturnString = SubTypeStringCache[5];
				break;
			case 6:
				lsReturnString = SubTypeStringCache[6];
				break;
			// -999 is a sentinel subtype that selects the first cache entry.
			case -999:
				lsReturnString = SubTypeStringCache[0];
				break;
			default:
				lsReturnString = SubTypeStringCache[9];
				break;
			}
		}
		else if (this.mMainType == EPhoneNumberType.eImCustom) {
			switch (this.mSubType) {
			case -1:
				lsReturnString = SubTypeStringCache[8];
				break;
			case 0:
				lsReturnString = SubTypeStringCache[8];
				break;
			default:
				lsReturnString = SubTypeStringCache[9];
				break;
			}
		}
		else if (this.mMainType == EPhoneNumberType.eSipAddress) {
			switch (this.mSubType) {
			case ContactsContract.CommonDataKinds.SipAddress.TYPE_HOME:
				lsReturnString = SubTypeStringCache[1];
				break;
			case ContactsContract.CommonDataKinds.SipAddress.TYPE_WORK:
				lsReturnString = SubTypeStringCache[2];
				break;
			case ContactsContract.CommonDataKinds.SipAddress.TYPE_CUSTOM:
			// -888 shares the label of TYPE_CUSTOM, index 11.
			case -888:
				lsReturnString = SubTypeStringCache[11];
				break;
			case ContactsContract.CommonDataKinds.SipAddress.TYPE_OTHER:
				lsReturnString = SubTypeStringCache[9];
				break;
			default:
				lsReturnString = SubTypeStringCache[11];
				break;
			}
		}
		else if (this.mMainType == EPhoneNumberType.eSocial) {
			switch (mSubType) {
			case -777:
				lsReturnString = SubTypeStringCache[10];
				break;
			default:
				break;
			}

		}
		else if (this.mMainType == EPhoneNumberType.eDiscovery) {
			switch (this.mSubType) {
			case -666:
				lsReturnString = SubTypeStringCache[12];
				break;

			default:
				break;
			}
		}

		return lsReturnString;
	}

	public String getSubtypeLabel() {
		return mSubTypeLabel;
	}

	public void setSubtypeLabel(String subTypeLabel) {
		this.mSubTypeLabel = subTypeLabel;
	}

	public boolean isMobile() {
		return this.mMainType == EPhoneNumberType.ePhoneNumber && this.mSubType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
	}

	public String getNumber() {
		return this.mNumber;
	}

	/**
	 * With showDomain false, everything from the first '@' is cut, e.g. "100@host" gives "100".
	 * With it true, everything from the first ';' is cut, e.g. "100@host;x=1" gives "100@host". A
	 * separator at position 0 or absent leaves the number unchanged.
	 */
	public String getNumber(boolean showDomain) {
		if (mNumber != null) {
			if (!showDomain) {
				int liRemoveFrom = this.mNumber.indexOf("@");
				if (liRemoveFrom > 0) {
					return (String) mNumber.subSequence(0, liRemoveFrom);
				}
			}
			else {
				int liRemoveFrom = this.mNumber.indexOf(";");
				if (liRemoveFrom > 0) {
					return (String) mNumber.subSequence(0, liRemoveFrom);
				}
			}
		}
		return mNumber;
	}

	public void setNumber(String mNumber) {
		this.mNumber = mNumber;
	}

	public boolean isExtension() {
		return this.mIsExtension;
	}

	public Long getDataId() {
		return mDataId;
	}

	/**
	 * Something that may be used to make a phone call.
	 * 
	 * @param number
	 * @return true if number is a non empty string other than "0"
	 */
	public static boolean isNonEmptyNumber(String number) {
		// Surrounding whitespace is ignored, so " 0 " counts as empty, while "00" does not.
		if (number != null) {
			String trimmedNumber = number.trim();
			if (trimmedNumber.length() != 0 && !trimmedNumber.equals("0")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An empty filter text makes get_FIND_BY_TEXT emit only the mimetype and contact id
	 * conditions, with no display_name clause.
	 */
	public static String get_HAS_PHONE_CONDITION() {

		final String HAS_PHONE_CONDITION = get_FIND_BY_TEXT("");

		return HAS_PHONE_CONDITION;
	}

	/**
	 * asNumber must be non-null. Input containing characters yields the always-false "(0)" for the
	 * phone part. Otherwise, for example, "1234" (under 6 chars) needs data4 to equal the lookup
	 * form, while "0123456" matches when either data4 or the lookup form is a prefix of the other.
	 * The SIP clause compares data1 with the raw input, quotes doubled.
	 */
	public static String get_FIND_BY_PHONE(String asNumber) {
		String FIND_BY_PHONE;

		if (asNumber.trim().length() > 0) {

			String asClearRevertedNumber;

            asClearRevertedNumber = Validator.getNumberForPhoneLookup(asNumber);

            boolean lbContainsChars = Validator.containsCharacters(asNumber);
			FIND_BY_PHONE = "(" + (lbContainsChars ? "(0) " : // always-false condition, matches no phone number
                    (asNumber.length() < 6 ? // short numbers must match exactly
                    "((mimetype = " + EPhoneNumberType.ePhoneNumber.getPhoneNumberType() + ") AND (data4 = '" + asClearRevertedNumber + "')) "
                    : "((mimetype = " + EPhoneNumberType.ePhoneNumber.getPhoneNumberType() + ") AND ((data4 LIKE '" + asClearRevertedNumber + "%') OR ('" + asClearRevertedNumber + "' LIKE (data4 || '%')))) ")) +
                    (Utils.isCompatible(9) ? " OR ((mimetype = " + EPhoneNumberType.eSipAddress.getPhoneNumberType() + ") AND (data1 = '" + asNumber.replace("'", "''") + "')) " : "") +
                    ")";
		} else {
			FIND_BY_PHONE = get_HAS_PHONE_CONDITION();
		}

		return FIND_BY_PHONE;
	}

	/**
	 * Builds a WHERE clause selecting phone or SIP rows, or contacts in the id list from
	 * ContactsDB. A non-empty filter adds display_name prefix and word-start matches. Single
	 * quotes are doubled before each value is put into SQL.
	 */
	public static String get_FIND_BY_TEXT(String asFilterText) {

		boolean bNonLatin = false;
		ArrayList<String> lQueryStrings = new ArrayList<String>();

		if (Utils.isCompatible(14)) {

			// Each accented letter listed in the literal doubles the variant list, adding copies
			// with that position upper-cased. For example, "éa" yields ["éa", "Éa"], and two such
			// letters yield four variants.
			String temp = asFilterText.toLowerCase();

			lQueryStrings.add(temp);

			for (int i = 0; i < temp.length(); i++) {

				if ("ÀÁÂÃÄÅÆÇÈÉÊËÌÍÎÏÐÑÒÓÔÕÖØÙÚÛÜÝÞßàáâãäåæçèéêëìíîïðñòóôõöøøúûüýßÿ".contains(temp.substring(i, i + 1))) {

					bNonLatin = true;

					ArrayList<String> lTempStrings = new ArrayList<String>();

					// The new variants are collected separately and appended afterwards, because
					// adding to lQueryStrings while iterating it would throw
					// ConcurrentModificationException.
					for (String query : lQueryStrings) {
						String tempString = query.substring(0, i) + temp.substring(i, i + 1).toUpperCase() + temp.substring(i + 1, temp.length());
						lTempStrings.add(tempString);
					}

					for (String query : lTempStrings) {
						lQueryStrings.add(query);
					}

				}
			}

			for (String query : lQueryStrings) {
				Log.d("PhoneNumber", "querys: " + query);
			}

		}
		else {
			Log.d("PhoneNumber", "not version 14+. api Level is: " + Utils.getApiLevel());
		}

		StringBuilder stringBuilder = new StringBuilder();

		// match all phonenumber or sipaddress

		stringBuilder.append("(");

		stringBuilder.append("(");
		stringBuilder.append("(mimetype = " + EPhoneNumberType.ePhoneNumber.getPhoneNumberType() + ")");
		stringBuilder.append(" AND ");
		stringBuilder.append("(data1 IS NOT NULL)");
		stringBuilder.append(") ");
		if (Utils.isCompatible(9)) {
			stringBuilder.append("OR (");
			stringBuilder.append("(mimetype = " + EPhoneNumberType.eSipAddress.getPhoneNumberType() + ")");
			stringBuilder.append(" AND ");
			stringBuilder.append("(data1 IS NOT NULL)");
			stringBuilder.append(") ");
		}

		// up: match all phonenumber or sipaddress

		// down: also match contacts that have softphone extensions

		ContactsDB loContactsDB = new ContactsDB(Utils.getContext());
		// Whatever string getUserIdsWithSoftphones returns is pasted unchanged inside IN (...). An
		// empty or null result drops the clause entirely.
		String lsExtensions = loContactsDB.getUserIdsWithSoftphones();
		loContactsDB.close();

		if (!TextUtils.isEmpty(lsExtensions)) {
			stringBuilder.append("OR (contact_id IN (" + lsExtensions + "))");
		}

		stringBuilder.append(")");

		{

			// When Utils.isCompatible(14) is false, an extra closing parenthesis is added here and
			// a GROUP BY fragment on contact_id is appended at the end.
			if (!Utils.isCompatible(14)) {
				stringBuilder.append(")");
			}

			if (asFilterText.trim().length() > 0) {

				String lsEscapedFilterText = asFilterText.replace("'", "''");

				// match all display name that start with filter text
				// or has a word beginning with filter text
				// filter text: j match Jim or Jim Jack, but will not math DimJim
				stringBuilder.append(" AND (");

				// The first pattern matches names starting with the text. The second matches a
				// space followed by the text, i.e. a later word starting with it, so "j" matches
				// "Jim Jack" but not "DimJim".
				stringBuilder.append("(display_name LIKE '" + lsEscapedFilterText + "%' ESCAPE '\\')");
				stringBuilder.append(" OR ");
				stringBuilder.append("(display_name LIKE '% " + lsEscapedFilterText + "%' ESCAPE '\\')");

				// below API 14 there are no extra query strings for accented characters
				if (bNonLatin) {
					for (String query : lQueryStrings) {
						String lsEscapedQuery = query.replace("'", "''");
						stringBuilder.append(" OR ");
						stringBuilder.append("(display_name LIKE '" + lsEscapedQuery + "%' ESCAPE '\\')");
						stringBuilder.append(" OR ");
						stringBuilder.append("(display_name LIKE '% " + lsEscapedQuery + "%' ESCAPE '\\')");
					}
				}

				stringBuilder.append(")");
			}

			if (!Utils.isCompatible(14)) {
				stringBuilder.append("GROUP BY (contact_id");
			}
		}

		String FIND_BY_TEXT = stringBuilder.toString();

		Log.d("PhoneNumber", "query: " + FIND_BY_TEXT);

		return FIND_BY_TEXT;
	}

	/**
	 * Same phone/SIP and contact id structure as get_FIND_BY_TEXT, but with no filter text. The
	 * display_name tests require a non-null, non-empty name and are appended directly after the
	 * mimetype groups.
	 */
	public static String get_WHERE_WITH_NO_FILTER() {

		StringBuilder stringBuilder = new StringBuilder();

		// match all phonenumber or sipaddress

		stringBuilder.append("(");

		stringBuilder.append("(");
		stringBuilder.append("(mimetype = " + EPhoneNumberType.ePhoneNumber.getPhoneNumberType() + ")");
		stringBuilder.append(" AND ");
		stringBuilder.append("(data1 IS NOT NULL)");
		stringBuilder.append(") ");
		if (Utils.isCompatible(9)) {
			stringBuilder.append("OR (");
			stringBuilder.append("(mimetype = " + EPhoneNumberType.eSipAddress.getPhoneNumberType() + ")");
			stringBuilder.append(" AND ");
			stringBuilder.append("(data1 IS NOT NULL)");
			stringBuilder.append(") ");
		}

		// up: match all phonenumber or sipaddress

		// down: set the display name not empty or null and check whether the user ids has phone number
		stringBuilder.append(" AND ");
		stringBuilder.append("(display_name IS NOT NULL)");
		stringBuilder.append(" AND ");
		stringBuilder.append("(display_name<> '')");

		// ContactsDB is opened only to read the id list and is closed at once, before the string
		// is used.
		ContactsDB loContactsDB = new ContactsDB(Utils.getContext());
		String lsExtensions = loContactsDB.getUserIdsWithSoftphones();
		loContactsDB.close();

		if (!TextUtils.isEmpty(lsExtensions)) {
			stringBuilder.append("OR (contact_id IN (" + lsExtensions + "))");
		}

		stringBuilder.append(")");

		if (!Utils.isCompatible(14)) {
			stringBuilder.append(")");
		}

		if (!Utils.isCompatible(14)) {
			stringBuilder.append("GROUP BY (contact_id");
		}

		String FIND_BY_TEXT = stringBuilder.toString();

		Log.d("PhoneNumber", "query: " + FIND_BY_TEXT);

		return FIND_BY_TEXT;
	}

}
