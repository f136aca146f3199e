/*
 * Holds one contact's full details and writes them to the Android contacts provider. On top of the
 * inherited ContactData fields it adds presence, account, domain, nickname, softphones and a buddy
 * flag. Building from a ContactData copies the shared fields and, unless the source is
 * Facebook-only, reads extension, domain, account and softphones from a local ContactsDB.
 * saveContactData inserts or updates depending on whether mId is positive. Both paths build one
 * batch of ContentProviderOperations and apply it through the context's ContentResolver, then, if
 * the batch succeeds, store softphones and extension in ContactsDB keyed by mId.
 */
package com.lanvino.common.controller.contact.local.data;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.lanvino.common.controller.contact.local.ContactDataPhoneNumberPair;
import com.lanvino.common.controller.contact.local.ContactsController;
import com.lanvino.common.controller.contact.local.ContactsController_new;
import com.lanvino.common.controller.nabsync.NabSyncAccountUtil;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A contact whose mId is -1 has not been saved yet. saveContactData uses mId to choose between
 * inserting a new raw contact and updating the rows of an existing contact.
 */
public class ContactFullInfo extends ContactData {

	/**
	 * Records where the contact came from. The copying constructor sets eFacebookMerged or
	 * eFacebookOnly; otherwise the value stays eDefault unless setType is called.
	 */
	public enum ContactFullInfoType {
		eDefault,
		eGenbandFriends,
		eGenbandDirectory,
		eLdap,
		eFacebookMerged,
		eFacebookOnly
	}

	/**
	 * Null until setPresence is called; getAccountId falls back to the presence's account when
	 * mAccountId is empty.
	 */
	private Presence mPresence;
	private String mAccountId;

	private String mDomain;
	private String mRawKey;
	private String mNickName;
	/**
	 * Numbers kept apart from mPhones. They are loaded from ContactsDB in the copying constructor
	 * and written back through saveSoftphones, not through the provider batch.
	 */
	private ArrayList<PhoneNumber> mSoftphones;
	private boolean mBuddy;

	/**
	 * Taken from Utils.getContext() at construction and used for every ContactsDB instance and
	 * every ContentResolver call.
	 */
	private Context mContext;

	private ContactFullInfoType type = ContactFullInfoType.eDefault;

	/**
	 * Initialised to true and never reassigned in this class, so ContactsController_new supplies
	 * the account and resolves new contact IDs.
	 */
	private boolean useNewContactController = true;

	/**
	 * mId of -1 sends a later saveContactData down the insert path. Both lists start non-null so
	 * setPhones, getSoftphones and saveSoftphones can use them without checks.
	 */
	public ContactFullInfo() {
		mId = -1;
		mContext = Utils.getContext();
		mPresence = null;
		mAccountId = null;
		mSipAddress = null;
		mSoftphones = new ArrayList<PhoneNumber>();
		mPhones = new ArrayList<PhoneNumber>();
		mBuddy = false;
	}

	/**
	 * A null argument is logged and leaves the object in its default, unsaved state. For a
	 * Facebook-only source only ID, names, company, Facebook link and UID are copied; photo,
	 * email, SIP address, phones and the ContactsDB lookups are skipped.
	 */
	public ContactFullInfo(ContactData aData) {
		this();
		if(aData == null){
			Log.e(ContactFullInfo.class.getSimpleName(), "aData is null");
			return;
		}
		mId = aData.getId();
		this.setRawContactId(aData.getRawContactId());
		mDisplayName = aData.getDisplayName();
		mFirstName = aData.getFirstName();
		mLastName = aData.getLastName();
		mCompany = aData.getCompany();
		
		if(!aData.isFacebookOnly()) {
			mId = aData.getId();
			this.setRawContactId(aData.getRawContactId());
			this.setPhoto(aData.getPhoto());
			mEmail = aData.getEmail();
			mSipAddress = aData.getSipAddress();
			mExtension = aData.getExtension();
			mPhones = aData.getPhones();

			//fill the fields with information from the databases for this user
			ContactsDB loContactsDB = new ContactsDB(mContext);
			// Replaces the extension copied from aData just above with the one stored in
			// ContactsDB for this contact ID. The database is opened here and closed once the
			// softphones have been read.
			mExtension = loContactsDB.getExtensionForUser(mId);
			mDomain = loContactsDB.getDomainForUser(mId);
			mAccountId = loContactsDB.getAccountForUser(mId);

			List<ContactDataPhoneNumberPair> tSoftphones = loContactsDB.getAllSoftphonesForUser(mId);
			for (ContactDataPhoneNumberPair tSoftphone : tSoftphones) {
				mSoftphones.add(tSoftphone.phoneNumber);
			}
			loContactsDB.close();	
			// A merged contact keeps all the local data read above and also records its Facebook
			// link and UID.
			if(aData.isFacebookMerged()) {
				setIsFacebookMerged(true);
				type = ContactFullInfoType.eFacebookMerged;
				mFacebookLink = aData.getFacebookLink();
				mFacebookUid = aData.getFacebookUid();
			}
		} else {
			setIsFacebookOnly(true);
			if(aData.isFacebookMerged()) {
				setIsFacebookMerged(true);
			}
			type = ContactFullInfoType.eFacebookOnly;
			mFacebookLink = aData.getFacebookLink();
			mFacebookUid = aData.getFacebookUid();
		}
	}

	public Presence getPresence() {
		return mPresence;
	}

	/**
	 * Fills the account lazily from presence when none was set and caches it, so later calls
	 * return it even if presence changes. Returns null when neither source has a value.
	 */
	public String getAccountId() {
		if(TextUtils.isEmpty(mAccountId) && mPresence != null) {
			mAccountId = mPresence.getAccountId();
		}
		return mAccountId;
	}

	public ArrayList<PhoneNumber> getSoftphones() {
		return mSoftphones;
	}

	public void setAccount(String aAccountId) {
		mAccountId = aAccountId;
	}

	public void setPresence(Presence aPresence) {
		mPresence = aPresence;
	}

	public void setDomain(String aDomain) {
		mDomain = aDomain;
	}

	public String getDomain() {
		return mDomain;
	}

	public String getRawKey() {
		return mRawKey;
	}

	public void setRawKey(String aRawKey) {
		mRawKey = aRawKey;
	}

	public String getNickname() {
		return mNickName;
	}

	public void setNickname(String aNickName) {
		mNickName = aNickName;
	}

	public ContactFullInfoType getType() {
		return type;
	}

	public void setType(ContactFullInfoType type) {
		this.type = type;
	}

	public void setBuddyContact(boolean aBuddy) {
		this.mBuddy = aBuddy;
	}

	public boolean isBuddyContact() {
		return mBuddy;
	}

	/**
	 * Joins extension and domain with "@" only when both are non-empty. For example "1234" and
	 * "corp" give "1234@corp", while "1234" with no domain gives "1234", and a missing extension
	 * returns it as is.
	 */
	public String getExtensionWithDomain() {
		String lsReturnString = mExtension;
		if (!TextUtils.isEmpty(mExtension) && !TextUtils.isEmpty(mDomain)) {
			lsReturnString = String.format("%s@%s", mExtension, mDomain);
		}
		return lsReturnString;
	}

	/**
	 * Rebuilds both lists from aPhones. Only ePhoneNumber entries with a non-empty number are
	 * kept, so SIP or other main types are dropped. Of those, subtype -999 goes to mSoftphones and
	 * every other subtype goes to mPhones.
	 */
	public void setPhones(ArrayList<PhoneNumber> aPhones) {
		mPhones.clear();
		mSoftphones.clear();
		for (PhoneNumber tPhone : aPhones) {
			if (tPhone.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber) {
				if (!TextUtils.isEmpty(tPhone.getNumber())) {
					// subtype -999 marks a softphone number
					if (tPhone.getSubType() == -999) {
						mSoftphones.add(tPhone);
					} else {
						mPhones.add(tPhone);
					}
				}
			}
		}
	}

	/**
	 * mId of 0 or -1 inserts a new contact. Otherwise this object's current fields are taken as
	 * the stored state and aContact's fields as the new values, and the two are compared row by
	 * row. Returns false when the provider write fails.
	 */
	public boolean saveContactData(ContactFullInfo aContact) {
		boolean lbReturnValue = true;
		if (mId > 0) {
			lbReturnValue = updateContactData(aContact);
		} else {
			lbReturnValue = newContactData(aContact);
		}
		return lbReturnValue;
	}

	/**
	 * Encodes the bitmap as PNG for the Photo.PHOTO column. PNG is lossless, so the quality
	 * argument of 100 has no effect on the output.
	 */
	private byte[] getByteArray(Bitmap bmp) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}

	/**
	 * Builds one batch: the raw contact, a name row, and optional company, photo, email, SIP and
	 * phone rows. After applying it, the new contact ID is resolved and softphones and extension
	 * are stored locally. Returns false when no URI came back, either because the batch threw or
	 * because it gave no first result.
	 */
	private boolean newContactData(ContactFullInfo aContact) {
		boolean lbReturnValue = true;
		int liNewId;

		ArrayList<ContentProviderOperation> loOperations = new ArrayList<ContentProviderOperation>();
		Uri loNewContactUri = null;
		// Evaluates to 0, the position of the RawContacts insert added below. Every Data insert
		// back-references the raw contact ID produced by that operation, so the RawContacts insert
		// must stay first in the list.
		int liRawContactInsertIndex = loOperations.size();

		String accountType = null;
		String accountName = null;

		NabSyncAccountUtil.ContactAccount contactAccount;

		// When no account is available, both account columns are inserted as null.
		if(!useNewContactController){
			contactAccount = ContactsController.getContactAccount();
		} else {
			contactAccount = ContactsController_new.getContactAccount();
		}

		if (contactAccount != null) {
			accountName = contactAccount.name;
			accountType = contactAccount.type;
			Log.d(ContactFullInfo.class.getSimpleName(), "Contact will be added to account: " + accountName + ", type: " + accountType);
		}

		loOperations.add(ContentProviderOperation
				.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, accountType)
				.withValue(RawContacts.ACCOUNT_NAME, accountName)
				.build());

		// The name row is always added, even when all three name parts are empty.
		loOperations.add(ContentProviderOperation
				.newInsert(Data.CONTENT_URI)
				.withValueBackReference(StructuredName.RAW_CONTACT_ID, liRawContactInsertIndex)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, aContact.getDisplayName())
				.withValue(StructuredName.FAMILY_NAME, aContact.getLastName())
				.withValue(StructuredName.GIVEN_NAME, aContact.getFirstName())
				.build());

		if (!TextUtils.isEmpty(aContact.getCompany())) {
			loOperations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, liRawContactInsertIndex)
					.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, aContact.getCompany())
					.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
					.build());
		}

		// A photo row is written only when the photo was flagged as changed and a bitmap is
		// present.
		if (aContact.isPhotoChanged() && aContact.getPhoto() != null) {
			loOperations.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, liRawContactInsertIndex)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, getByteArray(aContact.getPhoto()))
					.build());
		}

		if (!TextUtils.isEmpty(aContact.getEmail())) {
			loOperations.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, liRawContactInsertIndex)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Email.DATA, aContact.getEmail())
					.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME)
					.build());
		}

		// The SIP address is stored under a custom MIME type, the string form of the eSipAddress
		// constant, with the address in DATA1. The update path matches on that same string.
		if (!TextUtils.isEmpty(aContact.getSipAddress())) {
			loOperations.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.RawContacts.Entity.RAW_CONTACT_ID, liRawContactInsertIndex)
					.withValue(ContactsContract.Data.MIMETYPE, PhoneNumber.EPhoneNumberType.eSipAddress.toString())
					.withValue(ContactsContract.Data.DATA1, aContact.getSipAddress())
					.build());
		}

		// Entries whose main type is not ePhoneNumber are skipped. TYPE_CUSTOM numbers also carry
		// the subtype label; other numbers store their subtype directly as Phone.TYPE.
		for (PhoneNumber tPhoneNumber : aContact.getPhones()) {
			if (tPhoneNumber.getMainType() != PhoneNumber.EPhoneNumberType.ePhoneNumber) continue;
			if (tPhoneNumber.getSubType() == Phone.TYPE_CUSTOM) {
				loOperations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, liRawContactInsertIndex)
						.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
						.withValue(Phone.DATA, tPhoneNumber.getNumber())
						.withValue(Phone.TYPE, Phone.TYPE_CUSTOM)
						.withValue(Phone.LABEL, tPhoneNumber.getSubtypeLabel())
						.build());
			} else {
				loOperations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, liRawContactInsertIndex)
						.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
						.withValue(Phone.NUMBER, tPhoneNumber.getNumber())
						.withValue(Phone.TYPE, tPhoneNumber.getSubType())
						.build());
			}
		}

		try {
			// applyBatch returns one result per operation in order, so result 0 belongs to the
			// RawContacts insert and its URI points to the new raw contact. That URI is then
			// mapped to the aggregate contact ID.
			ContentProviderResult[] loResultList = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, loOperations);
			if(loResultList != null && loResultList.length > 0 && loResultList[0] != null) {
				loNewContactUri = loResultList[0].uri;	
				if (!useNewContactController) {
					liNewId = ContactsController.getContactIdFromRawContactId(loNewContactUri);
				} else {
					liNewId = ContactsController_new.getContactIdFromRawContactId(loNewContactUri);
				}
				// On success, both this object and aContact take the new ID, so a later
				// saveContactData on either takes the update path.
				if (liNewId > 0) {
					mId = liNewId;
					aContact.setId(liNewId);
				} else {
					Log.e(ContactFullInfo.class.getSimpleName(), "Invalid ID from Uri: " + loNewContactUri);
				}
				// Softphones and extension are keyed by mId in ContactsDB, so they are saved only
				// after mId has been set from the new URI.
				saveSoftphones(aContact);
				saveExtension(aContact);

				Log.d(ContactFullInfo.class.getSimpleName(), "URI added contact:" + loNewContactUri);
			} else {
				Log.e(ContactFullInfo.class.getSimpleName(), "Contact not added.");
			}
		} catch (RemoteException e) {
			Log.e(ContactFullInfo.class.getSimpleName(), "Error (1) adding contact.");
		} catch (OperationApplicationException e) {
			Log.e(ContactFullInfo.class.getSimpleName(), "Error (2) adding contact.");
		}
		Log.d(ContactFullInfo.class.getSimpleName(), "Contact added to system contacts.");
		// loNewContactUri stays null when applyBatch threw or returned no first result, and that
		// is the only case that returns false.
		if (null == loNewContactUri) {
			Log.e(ContactFullInfo.class.getSimpleName(), "Error creating contact");
			lbReturnValue = false;
		}
		return lbReturnValue;
	}

	/**
	 * Compares this object's stored company, email and SIP address with aContact's. Old empty and
	 * new set queues an insert against getRawContactId(). Old set and new empty queues a delete.
	 * Both set queues an update, and both empty queues nothing. For example, stored email "" and
	 * new "a@b" gives one insert. Phones are always fully replaced, and the photo is replaced only
	 * when flagged as changed.
	 */
	private boolean updateContactData(ContactFullInfo aContact) {
		boolean lbReturnValue = false;
		ContentProviderOperation loOperation;
		Uri loUri = Data.CONTENT_URI;
		String lsWhere;
		String[] lsParams;

		ArrayList<ContentProviderOperation> loOperations = new ArrayList<ContentProviderOperation>();

		// update name
		lsWhere = String.format("(%s = ?) and (%s = ?)", Data.CONTACT_ID, Data.MIMETYPE);
		// Selection rows are found by aggregate CONTACT_ID plus MIME type. If no StructuredName
		// row exists, this update simply matches nothing.
		lsParams = new String[]{
				String.valueOf(mId), StructuredName.CONTENT_ITEM_TYPE
		};
		loOperations.add(ContentProviderOperation
				.newUpdate(Data.CONTENT_URI)
				.withSelection(lsWhere, lsParams)
				.withValue(StructuredName.DISPLAY_NAME, aContact.getDisplayName())
				.withValue(StructuredName.FAMILY_NAME, aContact.getLastName())
				.withValue(StructuredName.GIVEN_NAME, aContact.getFirstName())
				.build());

		// update or insert the company
		String lsCompany = aContact.getCompany();
		if (TextUtils.isEmpty(mCompany)) {
			if (!TextUtils.isEmpty(lsCompany)) {
				loOperations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValue(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, getRawContactId())
						.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, lsCompany)
						.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, "")
						.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
						.build());
			}
		} else {
			// Only the work-type organization row is targeted, matching the type used when a
			// company is inserted; organization rows of other types are left alone.
			lsWhere = String.format("(%s = ?) and (%s = ?) and (%s = ?)", Data.CONTACT_ID, Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.TYPE);
			lsParams = new String[]{
					String.valueOf(mId), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, String.valueOf(ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
			};
			if (TextUtils.isEmpty(lsCompany)) {
				loOperation = ContentProviderOperation
						.newDelete(Data.CONTENT_URI)
						.withSelection(lsWhere, lsParams)
						.build();
				loOperations.add(loOperation);
			} else {
				loOperation = ContentProviderOperation
						.newUpdate(Data.CONTENT_URI)
						.withSelection(lsWhere, lsParams)
						.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, lsCompany)
						.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
						.build();
				loOperations.add(loOperation);
			}
		}

		// update or insert the email
		String lsEmail = aContact.getEmail();

		if (TextUtils.isEmpty(mEmail)) {
			if (!TextUtils.isEmpty(lsEmail)) {
				loOperations.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValue(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, getRawContactId())
						.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Email.DATA, lsEmail)
						.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME)
						.build());
			}
		} else {
			// Only home-type email rows are touched, the same type used for inserts here and in
			// newContactData.
			lsWhere = String.format("(%s = ?) and (%s = ?) and (%s = ?)", Data.CONTACT_ID, Data.MIMETYPE, Email.TYPE);
			lsParams = new String[]{
					String.valueOf(mId), ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, String.valueOf(ContactsContract.CommonDataKinds.Email.TYPE_HOME)
			};

			if (TextUtils.isEmpty(lsEmail)) {
				loOperations.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
						.withSelection(lsWhere, lsParams)
						.build());
			} else {
				loOperations.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
						.withSelection(lsWhere, lsParams)
						.withValue(ContactsContract.CommonDataKinds.Email.DATA, lsEmail)
						.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME)
						.build());
			}
		}

		// update or insert the sip address
		String lsSipAddress = aContact.getSipAddress();
		if (TextUtils.isEmpty(mSipAddress)) {
			if (!TextUtils.isEmpty(lsSipAddress)) {
				loOperations.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValue(ContactsContract.RawContacts.Entity.RAW_CONTACT_ID, getRawContactId())
						.withValue(ContactsContract.Data.MIMETYPE, PhoneNumber.EPhoneNumberType.eSipAddress.toString())
						.withValue(ContactsContract.Data.DATA1, lsSipAddress)
						.build());
			}
		} else {
			// The SIP row is matched by contact ID and the custom MIME type string alone, so every
			// such row under the contact is updated or deleted.
			lsWhere = String.format("(%s = ?) and (%s = ?)", Data.CONTACT_ID, Data.MIMETYPE);
			lsParams = new String[]{
					String.valueOf(mId), PhoneNumber.EPhoneNumberType.eSipAddress.toString()
			};
			if (TextUtils.isEmpty(lsSipAddress)) {
				loOperations.add(ContentProviderOperation
						.newDelete(ContactsContract.Data.CONTENT_URI)
						.withSelection(lsWhere, lsParams)
						.build());
			} else {
				loOperations.add(ContentProviderOperation
						.newUpdate(ContactsContract.Data.CONTENT_URI)
						.withSelection(lsWhere, lsParams)
						.withValue(ContactsContract.Data.DATA1, lsSipAddress)
						.build());
			}
		}

		// delete old phone numbers
		lsWhere = String.format("(%s = ?) and (%s = ?)", Data.CONTACT_ID, Data.MIMETYPE);
		lsParams = new String[] {
				String.valueOf(mId), Phone.CONTENT_ITEM_TYPE
		};
		String[] loColumns = new String[] {
				Phone._ID
		};
		// Existing phone rows are read now, before the batch runs. One delete per row _ID is
		// queued, so only rows present at this moment are removed and the inserts queued below
		// survive.
		Cursor loPhones = mContext.getContentResolver().query(loUri, loColumns, lsWhere, lsParams, null);
		int liIdColumn = loPhones.getColumnIndex(Phone._ID);
		lsWhere = String.format("%s = ?", Phone._ID);
		while (loPhones.moveToNext()) {
			lsParams = new String[] {
					String.valueOf(loPhones.getInt(liIdColumn))
			};
			loOperations.add(ContentProviderOperation
					.newDelete(Data.CONTENT_URI)
					.withSelection(lsWhere, lsParams)
					.build());
		}
		loPhones.close();

		// Every valid number from aContact is re-inserted against the raw contact ID. Empty
		// numbers and non-phone entries are skipped.
		for (PhoneNumber tPhoneNumber : aContact.getPhones()) {
			if ((tPhoneNumber.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber) && !TextUtils.isEmpty(tPhoneNumber.getNumber())) {
				if (tPhoneNumber.getSubType() == Phone.TYPE_CUSTOM) {
					loOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, getRawContactId())
							.withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, tPhoneNumber.getNumber())
							.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
							.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, tPhoneNumber.getSubtypeLabel())
							.build());
				} else {
					loOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, getRawContactId())
							.withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, tPhoneNumber.getNumber())
							.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, tPhoneNumber.getSubType())
							.build());
				}
			}
		}

		// update photo
		if (aContact.isPhotoChanged()) {
			// A changed photo without getHasPhoto means removal: the delete below is always
			// queued, and the insert is added only when a bitmap is taken here.
			Bitmap loPhoto = null;
			if (aContact.getHasPhoto()) {
				loPhoto = aContact.getPhoto();
			}

			lsWhere = String.format("(%s = ?) and (%s = ?)", Data.CONTACT_ID, Data.MIMETYPE);
			lsParams = new String[]{
					String.valueOf(mId), Photo.CONTENT_ITEM_TYPE
			};

			// delete the photo
			loOperations.add(ContentProviderOperation
					.newDelete(Data.CONTENT_URI)
					.withSelection(lsWhere, lsParams)
					.build());

			// Queued after the delete, so the batch removes the old photo row before inserting the
			// new one.
			if (loPhoto != null) {
				loOperations.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValue(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, getRawContactId())
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
						.withValue(Photo.PHOTO, getByteArray(loPhoto))
						.build());
			}
		}

		// lbReturnValue becomes true only when applyBatch completes without throwing. Softphones
		// and extension are written to ContactsDB only in that case.
		try {
			mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, loOperations);
			saveSoftphones(aContact);
			saveExtension(aContact);
			lbReturnValue = true;
			Log.d(ContactFullInfo.class.getSimpleName(), "Contact updated");
		} catch (RemoteException e) {
			Log.e(ContactFullInfo.class.getSimpleName(), "Error (1) adding contact.");
		} catch (OperationApplicationException e) {
			Log.e(ContactFullInfo.class.getSimpleName(), "Error (2) adding contact.");
		}
		Log.d(ContactFullInfo.class.getSimpleName(), "Contact added to system contacts.");
		return lbReturnValue;
	}

	/**
	 * Replaces the stored softphones: every softphone for mId is deleted first, then each
	 * non-empty number from aContact is inserted in list order. Duplicates are inserted as given.
	 */
	private void saveSoftphones(ContactFullInfo aContact) {
		ContactsDB loContactsDB = new ContactsDB(mContext);
		loContactsDB.deleteAllSoftphonesForUser(mId);
		for (PhoneNumber tSoftphone : aContact.getSoftphones()) {
			if (!TextUtils.isEmpty(tSoftphone.getNumber())) {
				loContactsDB.insertSoftphone(mId, tSoftphone.getNumber());
			}
		}
		loContactsDB.close();
	}

	/**
	 * An empty extension removes the stored one. Otherwise the extension is inserted with
	 * aContact's domain and account, and the account may come from presence through getAccountId.
	 */
	private void saveExtension(ContactFullInfo aContact) {
		ContactsDB loContactsDB = new ContactsDB(mContext);
		if (TextUtils.isEmpty(aContact.getExtension())) {
			loContactsDB.deleteExtension(mId);
		} else {
			loContactsDB.insertExtension(mId, aContact.getExtension(), aContact.getDomain(), aContact.getAccountId());
		}
		loContactsDB.close();
	}

	@Override
	public PhoneNumber getPhoneNumberData(String number) {
		PhoneNumber phone = super.getPhoneNumberData(number);
		if(phone == null) {
			for(PhoneNumber phoneTmp : mSoftphones) {
				if(phoneTmp.getNumber().equals(number)) {
					return phoneTmp;
				}
			}
		} else {
			return phone;
		}
		if(number.equals(mSipAddress)) {
			phone = new PhoneNumber();
			phone.setMainType(PhoneNumber.EPhoneNumberType.eSipAddress);
			phone.setSubType(-888);
			phone.setNumber(number);
			return phone;
		}
		return null;
	}
}
