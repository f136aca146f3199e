/*
 * Keeps an in-memory, sorted list of the device's contacts, built from the Android contacts
 * provider and a local softphone database, and answers lookups by contact id, phone number and
 * name. A provider change or an explicit call starts ContactAsyncTask, which queries the contact
 * ids, turns the cursor into a sorted list and builds a word index over the display names. When
 * that task completes on the main thread it starts PhoneNumberAsyncTask, which rebuilds the
 * phone-number index and its data-id maps and then swaps them in together. LoadTask converts the
 * stored cursor again, merges FB friends into the list and copies the result into mContacts in
 * place while holding lock. A single background thread fills a static bitmap cache around the list
 * position the caller reports.
 */
package com.lanvino.common.controller.contact.local;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.SparseArray;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.contact.facebook.FacebookContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactDataBase;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.nabsync.NabSyncAccountUtil;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.suainterface.TrieWrapperWrapper;
import com.lanvino.common.suainterface.jni.PhoneNumberData;
import com.lanvino.common.suainterface.jni.c_vector_char;
import com.lanvino.common.suainterface.jni.c_vector_int;
import com.lanvino.common.suainterface.jni.c_vector_long;
import com.lanvino.common.suainterface.jni.c_vector_pair_long_char;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.device.Device;
import com.lanvino.common.util.phone.PhoneNumberUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

/**
 * The controller is also its own event interface, since getEvents returns this. It listens to
 * ContactsObserver so that provider changes start a reload. Three monitors are in use: lock guards
 * mContacts and mContactsClone; convertLock keeps cursor conversions and name-index rebuilds from
 * overlapping; the instance monitor covers the photo queue, getContactID and getContactCursorByID.
 */
public class ContactsController_new extends RCtrlBase<IContactsCtrlObserver, IContactsCtrlEvents> implements  ContactsObserver.ContactsChangeListener, IContactsCtrlEvents {
	private final static String	TAG						= "ContactsController_new";
	/**
	 * This value caps the photo cache and the number of positions queued by a full photo reload.
	 * With the window of 50 on each side used in loadPhotos, a reload in the middle of the list
	 * fills exactly 100 slots.
	 */
	private final static int	LIMIT_FOR_CACHED_PHOTO				= 100;
	/**
	 * Only the first character of a phonetic contact's primary sort key is tested against
	 * mHiragana, mKatakana and mHankakuKana. A hit in any of the three puts the contact in the
	 * first phonetic group; a miss puts it in the second.
	 */
	private final String	mHiragana				= "\u3040\u3041\u3042\u3043\u3044\u3045\u3046\u3047\u3048\u3049\u304a\u304b\u304c\u304d\u304e\u304f\u3050\u3051\u3052\u3053\u3054\u3055\u3056\u3057\u3058\u3059\u305a\u305b\u305c\u305d\u305e\u305f\u3060\u3061\u3062\u3063\u3064\u3065\u3066\u3067\u3068\u3069\u306a\u306b\u306c\u306d\u306e\u306f\u3070\u3071\u3072\u3073\u3074\u3075\u3076\u3077\u3078\u3079\u307a\u307b\u307c\u307d\u307e\u307f\u3080\u3081\u3082\u3083\u3084\u3085\u3086\u3087\u3088\u3089\u308a\u308b\u308c\u308d\u308e\u308f\u3090\u3091\u3092\u3093\u3094\u3095\u3096\u3097\u3098\u3099\u309a\u309b\u309c\u309d\u309e\u309f";

	private final String	mKatakana				= "\u30a0\u30a1\u30a2\u30a3\u30a4\u30a5\u30a6\u30a7\u30a8\u30a9\u30aa\u30ab\u30ac\u30ad\u30ae\u30af\u30b0\u30b1\u30b2\u30b3\u30b4\u30b5\u30b6\u30b7\u30b8\u30b9\u30ba\u30bb\u30bc\u30bd\u30be\u30bf\u30c0\u30c1\u30c2\u30c3\u30c4\u30c5\u30c6\u30c7\u30c8\u30c9\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf\u30d0\u30d1\u30d2\u30d3\u30d4\u30d5\u30d6\u30d7\u30d8\u30d9\u30da\u30db\u30dc\u30dd\u30de\u30df\u30e0\u30e1\u30e2\u30e3\u30e4\u30e5\u30e6\u30e7\u30e8\u30e9\u30ea\u30eb\u30ec\u30ed\u30ee\u30ef\u30f0\u30f1\u30f2\u30f3\u30f4\u30f5\u30f6\u30f7\u30f8\u30f9\u30fa\u30fb\u30fc\u30fd\u30fe\u30ff";

	private final String	mHankakuKana			= "\uff61\uff62\uff63\uff64\uff65\uff66\uff67\uff68\uff69\uff6a\uff6b\uff6c\uff6d\uff6e\uff6f\uff70\uff71\uff72\uff73\uff74\uff75\uff76\uff77\uff78\uff79\uff7a\uff7b\uff7c\uff7d\uff7e\uff7f\uff80\uff81\uff82\uff83\uff84\uff85\uff86\uff87\uff88\uff89\uff8a\uff8b\uff8c\uff8d\uff8e\uff8f\uff90\uff91\uff92\uff93\uff94\uff95\uff96\uff97\uff98\uff99\uff9a\uff9b\uff9c\uff9d\uff9e\uff9f";
	
	/**
	 * This field is static so getContactAccount can be read without an instance. Each constructor
	 * overwrites it when the sync feature setting is on and leaves it untouched when the setting
	 * is off.
	 */
	private static NabSyncAccountUtil.ContactAccount mContactAccount = null;
	
	private Context				mContext;
	private ISettingsCtrlActions m_SettingsCtrl;
	private IController			mController;
	private Cursor				mContactsCursor;
	private String				mFilterText;
	/**
	 * The value -2 means no scroll position has been recorded yet. It is kept apart from -1, which
	 * loadPhotos treats as a request to queue the first contacts of the list.
	 */
	private int					mLastPos				= -2;
	/**
	 * When set, the next loadPhotos call replaces the whole photo cache and then clears this flag.
	 */
	private boolean				mReloadPhotos			= false;
	private LoadContactPhotoThread		mLoadContactPhotoThread	= null;
	/**
	 * Each contact's display name is read from this column during conversion.
	 * getCursorBriaContacts_new sets it before it returns the cursor, so it holds the right column
	 * by the time convertCursorToList reads rows.
	 */
	private String 	mDisplayColumn = Phone.DISPLAY_NAME;
	/**
	 * Source of the first contact-id query. It is the Data table below API 18 and the Contactables
	 * view from API 18.
	 */
	private Uri	mUri;
	private ContactsObserver	mObserver;
	/**
	 * mUpdateComplete and mContactChanged together merge change notifications. While a
	 * ContactAsyncTask runs, further changes only set mContactChanged, and handleContactsUpdated
	 * then starts one more run instead of one per change.
	 */
	private boolean				mUpdateComplete			= true;
	private boolean				mContactChanged			= false;
	private ArrayList<ContactData>	mSearchContacts;
	/**
	 * This is the list that getContacts hands out. LoadTask.onPostExecute refills it in place with
	 * clear and addAll, so a caller holding the collection sees the new contents. mContactsClone
	 * is LoadTask's staging copy.
	 */
	private ArrayList<ContactData>	mContacts;
	private ArrayList<ContactData>	mContactsClone;
	
	/**
	 * Maps each lower-cased word of a display name to the contact's position in the converted
	 * list, not to its id. mContactIds turns such a position back into a contact id.
	 */
	private TrieWrapperWrapper mContactDisplayNames = null;
	private int[] mContactIds = new int[0];
	private SparseArray<ContactData> mContactIdToContactData = new SparseArray<ContactData>();

	/**
	 * Holds every form of every known number, tagged with the flag values written in
	 * addPhoneNumber and keyed by data id. The four maps below translate a data id to its contact,
	 * subtype and label, and a contact to its data ids. getPhoneNumbers replaces all five
	 * together.
	 */
	private TrieWrapperWrapper mPhoneNumbers = null;
	private LongSparseArray<Integer> mPhoneDataIDToContactID = new LongSparseArray<Integer>();
	private SparseArray<ArrayList<Long>> mContactIDToPhoneDataID = new SparseArray<ArrayList<Long>>();
	private LongSparseArray<Integer> mPhoneDataIDToSubtype = new LongSparseArray<Integer>();
	private LongSparseArray<String> mPhoneDataIDToLabel = new LongSparseArray<String>();
	private AsyncTask<Void, Void, List<ContactData>> mTask;
	/**
	 * lock guards the contact lists and the LoadTask state. convertLock serialises
	 * convertCursorToList together with the name-index rebuild that follows it.
	 */
	private Object lock;
	private Object convertLock;
	private Map<String, FacebookContactDataObject> mFbFriends;
	private boolean cursorLoaded = false;
	/**
	 * Tells the UI whether LoadTask has delivered everything. It is set when a load ends with an
	 * empty result, an exhausted or closed cursor, or a cancellation.
	 */
	private boolean allContactsSentToUI;
	private AsyncTask<Void, Void, Void> mPhoneNumberAsyncTask;
	private boolean mUpdateInProgress = false;
	/**
	 * Both fields are static, so the photo cache and the default avatar are shared by every
	 * instance and read by the static getCachedPhoto.
	 */
	private static Bitmap mDefaultAvatar;
	private static CachedMap<Integer, Bitmap> mCachedMapOfContactPhotos;
	/**
	 * ContactAsyncTask sets this before each load. It switches the conversion to given, family and
	 * phonetic name columns and to three-group ordering.
	 */
	private boolean mUsePhoneticNames = false;
	
	@SuppressLint("NewApi")
	public ContactsController_new(IController aController) {
		mContext = aController.getContext();
		m_SettingsCtrl = aController.getSettingsCtrl().getEvents();
		mController = aController;
		mContactsCursor = null;
		mFilterText = "";
		// The Contactables view exists from API 18. Older devices query the generic Data table
		// with the same where clause.
		if (!Utils.isCompatible(18))
			mUri = ContactsContract.Data.CONTENT_URI;
		else
			mUri = ContactsContract.CommonDataKinds.Contactables.CONTENT_URI;

		// The default avatar is loaded only for tablet builds. fillCacheMapForFirstNContacts,
		// which runs only on tablets, stores it for contacts without a photo.
		if(Utils.isTabletApp()) {
			mDefaultAvatar = Utils.getResourceBitmapDrawable("contact_default_picture").getBitmap();
		}
		initContactAccount();
		mObserver = new ContactsObserver(mContext);
		// Registering here means every provider change reaches onContactsChange for the life of
		// this controller.
		mObserver.addContactsChangeListener(this);
		mContactsCursor = null;
		lock = new Object();
		convertLock = new Object();
	}

	/**
	 * Looks up the contact account when Nab/Sync is enabled.
	 */
	private void initContactAccount() {
		// The account lookup runs only when the sync feature setting is on. The device-specific
		// account is tried first, then the first account of type com.google.
		if(m_SettingsCtrl.getBool(ESetting.FeatureRogersNabSync)) {
			mContactAccount = NabSyncAccountUtil.getContactAccountForDevice(mContext);
			if(mContactAccount == null) {
				Log.e(TAG, "Could not find a device specific contact account.");
				// fall back to first available google account
				AccountManager accMan = AccountManager.get(mContext);
				if(accMan != null) {
					// accounts[0] is taken as is. With two accounts of that type, the one listed
					// first by AccountManager wins.
					Account[] accounts = accMan.getAccountsByType("com.google");
					if(accounts.length == 0) {
						Log.w(TAG, "No Google accounts exist!");
					}else {
						mContactAccount = new NabSyncAccountUtil.ContactAccount();
						mContactAccount.name = accounts[0].name;
						mContactAccount.type = "com.google";
					}
				}
			}
			if(mContactAccount != null) {
				Log.i(TAG, "Found contact account: name: " + mContactAccount.name + ", type: " + mContactAccount.type);
			}
		}
	}
	
	/**
	 * Getter for contact account
	 */
	public static NabSyncAccountUtil.ContactAccount getContactAccount() {
		return mContactAccount;
	}

	/**
	 * Ids below 0 are skipped. An existing entry is removed and loaded again, so the cache always
	 * gets a fresh bitmap, and a contact without a photo stores the null from
	 * loadSmallPictureForContactId. mCachedMapOfContactPhotos must already exist, which loadPhotos
	 * and fillCacheMapForFirstNContacts ensure.
	 */
	private void cachePhotoForScroll(int contactID) {
		if (contactID >= 0) {
			if (getCachedPhoto(contactID) != null)
				removePhotoFromCache(contactID);
			mCachedMapOfContactPhotos.put(contactID, loadSmallPictureForContactId(contactID));
		}
	}

	private void removePhotoFromCache(int contactID) {
		mCachedMapOfContactPhotos.remove(contactID);
	}

	/**
	 * Sets the reload flag first so that the single-argument loadPhotos rebuilds the whole cache
	 * on this call.
	 */
	public void loadPhotos(int pos, boolean reload) {
		mReloadPhotos = reload;
		loadPhotos(pos);
	}

	/**
	 * Chooses which list positions to load or evict. A reload or pos -1 queues up to 100 positions
	 * and restarts the loader. Any other pos is a scroll step that queues one position 50 rows
	 * ahead in the scroll direction and evicts the one 50 rows behind.
	 */
	public void loadPhotos(int pos) {
		PhotoQueueItem[] items = null;
		PhotoQueueItem item = null;
		int important = 50;
		int maxCached = LIMIT_FOR_CACHED_PHOTO;
		if (mReloadPhotos) {
			mCachedMapOfContactPhotos = new CachedMap<Integer, Bitmap>(maxCached);
			// The queue length is min(size, 100). For 30 contacts it is 30, and the pos < 50
			// branch then fills positions 0 to 29.
			items = new PhotoQueueItem[Math.min(mContacts.size(), maxCached)];
			if (pos < important) {
				for (int i = 0; i < items.length; i++) {
					items[i] = new PhotoQueueItem(i, -1);
				}
			} else if (pos + important > mContacts.size()) {
				int startPos = mContacts.size() - items.length;
				for (int i = 0; i < items.length; i++) {
					items[i] = new PhotoQueueItem(startPos + i, -1);
				}
			} else {
				for (int i = 0; i < important; i++) {
					items[i] = new PhotoQueueItem(pos - important + i, -1);
					items[i + important] = new PhotoQueueItem(pos + i, -1);
				}
			}
			startThread(items, true);
			mReloadPhotos = false;
		} else if (pos == -1) {
			// Pos -1 keeps an existing cache and only queues the first positions. ContactAsyncTask
			// uses it after each load on non-tablet builds.
			if (mCachedMapOfContactPhotos == null)
				mCachedMapOfContactPhotos = new CachedMap<Integer, Bitmap>(maxCached);
			items = new PhotoQueueItem[Math.min(mContacts.size(), maxCached)];
			for (int i = 0; i < items.length; i++) {
				items[i] = new PhotoQueueItem(i, -1);
			}
			startThread(items, true);
		} else {
			// Moving forward from 250 to 300 with 1000 contacts queues add 350 and remove 250.
			// Moving back to 280 queues add 230 and remove 330. Positions within 50 of either end
			// queue nothing.
			if (mLastPos == -2 || pos > mLastPos) {
				mLastPos = pos;
				if (pos >= important && pos + important < mContacts.size())
					item = new PhotoQueueItem(pos + important, pos - important);
			} else {
				mLastPos = pos;
				if (pos >= important && pos + important < mContacts.size())
					item = new PhotoQueueItem(pos - important, pos + important);
			}
			if (item != null)
				startThread(item);
		}
	}

	/**
	 * The loader interrupts itself once its queue is empty, so an interrupted or dead thread is
	 * treated as finished and replaced. With clear set, pending work is dropped and a fresh thread
	 * starts on the new items.
	 */
	private void startThread(PhotoQueueItem[] items, boolean clear) {
		if(mLoadContactPhotoThread!=null && (mLoadContactPhotoThread.isInterrupted() || !mLoadContactPhotoThread.isAlive())){
			mLoadContactPhotoThread=null;
		}
		if (mLoadContactPhotoThread == null) {
			mLoadContactPhotoThread = new LoadContactPhotoThread();
			mLoadContactPhotoThread.addToQueue(items);
			mLoadContactPhotoThread.start();
		} else if (clear) {
			// The stop flag is set before the interrupt, so the old thread skips an item it has
			// already taken from its queue.
			mLoadContactPhotoThread.setShouldStopThread(true);
			mLoadContactPhotoThread.interrupt();
			mLoadContactPhotoThread.clearQueue();
			mLoadContactPhotoThread = null;

			mLoadContactPhotoThread = new LoadContactPhotoThread();
			mLoadContactPhotoThread.addToQueue(items);
			mLoadContactPhotoThread.start();
		} else
			mLoadContactPhotoThread.addToQueue(items);
	}

	/**
	 * Single-item variant used while scrolling. It never clears pending work; it appends to the
	 * live thread or starts a new one.
	 */
	private void startThread(PhotoQueueItem item) {
		if(mLoadContactPhotoThread!=null && (mLoadContactPhotoThread.isInterrupted() || !mLoadContactPhotoThread.isAlive())){
			mLoadContactPhotoThread=null;
		}
		if (mLoadContactPhotoThread == null) {
			mLoadContactPhotoThread = new LoadContactPhotoThread();
			mLoadContactPhotoThread.addToQueue(item);
			mLoadContactPhotoThread.start();
		} else
			mLoadContactPhotoThread.addToQueue(item);
	}

	/**
	 * An add or remove value is a position in mContacts, not a contact id. A remove of -1, as used
	 * by every full reload, evicts nothing.
	 */
	private static class PhotoQueueItem {
		int	add;
		int	remove;

		public PhotoQueueItem(int add, int remove) {
			this.add = add;
			this.remove = remove;
		}
	}

	/**
	 * Processes queued positions one at a time and ends itself by interrupting once the queue is
	 * empty. startThread then sees a dead or interrupted thread and creates a new one.
	 */
	private class LoadContactPhotoThread extends Thread {
		private ArrayList<PhotoQueueItem>	queue	= new ArrayList<PhotoQueueItem>();
		private boolean						shouldStopThread;

		/**
		 * Adding work resets the stop flag, so a thread flagged earlier processes the new items.
		 */
		public void addToQueue(PhotoQueueItem item) {
			queue.add(item);
			setShouldStopThread(false);
		}

		public void addToQueue(PhotoQueueItem[] items) {
			for (int i = 0; i < items.length; i++) {
				queue.add(items[i]);
			}
			setShouldStopThread(false);
		}

		/**
		 * This method and getFromQueue lock on the outer controller, the same monitor that the
		 * synchronized getContactID and getContactCursorByID use.
		 */
		public void clearQueue() {
			synchronized (ContactsController_new.this) {
				if (!queue.isEmpty())
					queue.clear();
			}
		}

		/**
		 * Takes items from the front, so positions are handled in the order they were queued.
		 * Callers hold the controller monitor.
		 */
		private PhotoQueueItem getFromQueue() {
			PhotoQueueItem item = null;
			if (queue.size() == 0)
				item = null;
			else {
				item = queue.get(0);
				queue.remove(0);
			}
			return item;
		}

		@Override
		public void run() {
			while (!isInterrupted()) {
				PhotoQueueItem item = null;
				ContactData contact = null;
				synchronized (ContactsController_new.this) {
					item = getFromQueue();
					// The self-interrupt ends the while loop on its next check. An empty queue
					// therefore stops the thread instead of spinning.
					if (item == null)
						interrupt();
				}
				// When the stop flag is set or mContacts is empty, dequeued items are dropped
				// without loading, so the queue still drains and the thread ends.
				if (item != null && !shouldStopThread && !mContacts.isEmpty()) {
					// The eviction runs before the load, so a scroll step keeps the cache near its
					// 100-entry size.
					if (item.remove >= 0) {
						contact = mContacts.get(item.remove);
						if (contact != null)
							removePhotoFromCache(contact.getId());
					}
					contact = mContacts.get(item.add);
					if (contact != null)
						cachePhotoForScroll(contact.getId());
				}
			}
		}

		public void setShouldStopThread(boolean shouldStopThread) {
			this.shouldStopThread = shouldStopThread;
		}
	}

	public void shutDown() throws Throwable {
	}

	public IContactsCtrlEvents getEvents() {
		return this;
	}

	/**
	 * This is the ContactsObserver-side name for notifying observers that the contact list
	 * changed. handleContactsUpdated calls it after a successful load.
	 */
	public void notifyOnContactsChange() {
		fireOnContactListChanged();
	}

	/**
	 * Gets a contact from the contacts database.
	 * 
	 * @param id
	 *            - ID of contact to be returned.
	 */
	public ContactDataBase getBaseContactById(int id) {
		ContactDataBase loContactData = null;
		Cursor lCursor = null;
		lCursor = getContactCursorByID(id);
		if (lCursor != null) {
			try {
				if (lCursor.moveToFirst()) {
					loContactData = getBaseContactDataFromCursor(lCursor);
				}
			} finally {
				lCursor.close();
			}
		}
		return loContactData;
	}

	/**
	 * Works with cursors from either the Data table or the Contacts table. A CONTACT_ID column
	 * marks a Data cursor, whose raw contact id is also read; otherwise _ID is the contact id and
	 * the raw id stays -1. A cursor still before its first row is moved to the first row, and an
	 * empty or null cursor gives null.
	 */
	public ContactDataBase getBaseContactDataFromCursor(Cursor aCursor) {
		ContactDataBase loContactData = null;
		if (aCursor != null && aCursor.getCount() > 0) {
			if (aCursor.getPosition() == -1) {
				aCursor.moveToFirst();
			}
			int liContactId;
			int liRawContactId = -1;
			int liContactIdColumn = aCursor.getColumnIndex(Phone.CONTACT_ID);
			if (liContactIdColumn >= 0) {
				liContactId = aCursor.getInt(liContactIdColumn);
				try {
					// A missing RAW_CONTACT_ID column makes getColumnIndex return -1, and the read
					// that follows throws. The exception is logged and the raw id stays -1.
					liRawContactId = aCursor.getInt(aCursor.getColumnIndex(Phone.RAW_CONTACT_ID));
				} catch (Exception e) {
					Log.d(TAG, e.toString());
				}

			} else {
				liContactId = aCursor.getInt(aCursor.getColumnIndex(BaseColumns._ID));
			}
			loContactData = new ContactDataBase();
			loContactData.setId(liContactId);
			loContactData.setRawContactId(liRawContactId);
			loContactData.setDisplayName(aCursor.getString(aCursor.getColumnIndex(Phone.DISPLAY_NAME)));
			int liPhotoIdColumn = aCursor.getColumnIndex(Phone.PHOTO_ID);
			// A contact has a photo when its PHOTO_ID is non-null. When the column is absent, the
			// hasPhoto field is left at its default.
			if (liPhotoIdColumn >= 0) {
				loContactData.setHasPhoto(aCursor.getString(aCursor.getColumnIndex(Phone.PHOTO_ID)) != null);
			}
		} else
			Log.d(TAG, "Sent cursor is NULL or Empty");
		return loContactData;
	}

	/**
	 * Reads only the id map filled by the loaders and makes no provider query. It returns null
	 * before the first load or for an unknown id.
	 */
	public ContactData getCachedContactById(int id) {
		ContactData c = mContactIdToContactData.get(id, null);
		return c;
	}

	/**
	 * Makes two rounds of provider queries, one for the base row and one for phones, SIP address,
	 * names, company and email. An id below 0 or one with no data rows gives null.
	 */
	public ContactData getContactById(int id) {
		ContactDataBase loContactDataBase = getBaseContactById(id);
		ContactData loContactData = getContactDataFromBaseContactData(loContactDataBase);
		return loContactData;
	}

	/**
	 * This searches mContacts by display name, ignoring case, within the inclusive range
	 * start..end: the middle, then the lower half, then the upper half, as the list is ordered by
	 * sort key and not by that name. It returns one matching index, not necessarily the first, or
	 * -1 when there is no match.
	 */
	private int searchContacts(String name, int start, int end) {
		if (start > end)
			return -1;

		int pos = (start + end) / 2;
		int val = -1;
		// A null display name leaves val at -1, so that position counts as a mismatch and the
		// search goes on in both halves.
		if(mContacts.get(pos).getDisplayName()!=null)
			val =  mContacts.get(pos).getDisplayName().compareToIgnoreCase(name);

		if (val != 0) {
			int lower = searchContacts(name, start, pos - 1);
			pos = lower >= 0 ? lower : searchContacts(name, pos + 1, end);
		}
		return pos;
	}

	/**
	 * Returns an empty string, not null, when the id is negative or has no data rows.
	 */
	public String getContactNameById(int id) {
		String name = "";
		Cursor lCursor = null;
		lCursor = getContactCursorByID(id);
		if (lCursor != null) {
			try {
				if (lCursor.moveToFirst())
					name = lCursor.getString(lCursor.getColumnIndex(Phone.DISPLAY_NAME));
			} finally {
				lCursor.close();
			}
		}
		return name;
	}

	/**
	 * Reads the contact's custom ringtone setting. The result is null for a negative id, for a
	 * contact without a custom ringtone or when the query fails, because the exception is
	 * swallowed.
	 */
	public String getRingTone(int id) {
		String loReturnStr = null;

		if (id < 0) {
			Log.e(TAG, "getRingTone: Invalid value of contact id " + id);
			return loReturnStr;
		}
		Uri lContactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
		String[] loColumns = { Contacts.CUSTOM_RINGTONE };
		Cursor rslt = null;
		try {
			rslt = mContext.getContentResolver().query(lContactUri, loColumns, null, null, null);
			if (rslt != null && rslt.moveToFirst()) {
				loReturnStr = rslt.getString(rslt.getColumnIndex(Contacts.CUSTOM_RINGTONE));
			}
		} catch (Exception e) {
		} finally {
			if (rslt != null)
				rslt.close();
		}
		return loReturnStr;
	}

	/**
	 * An unknown number maps to id -1, which the overload rejects before querying, so the result
	 * is null.
	 */
	public String getRingTone(String number) {
		int cid = getContactID(number); // turn the phone number into a contact
										// id
		return getRingTone(cid);
	}

	/**
	 * Tries each form of the number against the phone-number index in order until a data id maps
	 * to a contact. The order is the normalised lookup form, then the raw form with the domain
	 * (setting off) or without it (setting on), then the sanitised form with the domain, and
	 * finally, with the setting on, the sanitised form without it. number must be non-null, since
	 * it is trimmed on the first lines. The result is -1 until PhoneNumberAsyncTask has built the
	 * index.
	 */
	public synchronized int getContactID(String number) {
		boolean showUriDomain = m_SettingsCtrl.getBool(ESetting.ShowUriDomain);
		String numberWithDomain = new String(number.trim());
		String numberWithoutDomain = new String(number.trim());
		if (number != null) {
			if (number.contains("@"))
				numberWithoutDomain = Utils.getPartBeforeAtSign(number);
		}

		String sanitizedNumberWithDomain = sanitizeNumber(numberWithDomain);
		String sanitizedNumberWithoutDomain = sanitizeNumber(numberWithoutDomain);
		int contactId = -1;
		if (number != null)
			if (number.trim().length() > 0)
				number = number.trim();

		if (mPhoneNumbers != null) {
			PhoneNumberData tData = mController.getPhoneCtrl().getEvents().getPhoneNumber(number);
			String s;
			// The phone controller's lookup form is used only when it parsed a country code.
			// Otherwise the trimmed input is searched as given.
			if (tData == null || tData.getCountryCode() <= -1)
				s = number;
			else
				s = tData.getLookupNumber();
			c_vector_long results;
			// Flag 4 selects the entries stored as lookup numbers in addPhoneNumber, including the
			// sanitised copy stored for numbers without a country code.
			results = mPhoneNumbers.lookup(s, 4);
			for (int i = 0; results != null && results.size() > i; i++) {
				Integer tValue;
				tValue = mPhoneDataIDToContactID.get(results.get(i));

				if (tValue != null) {
					contactId = tValue;
					break;
				}
			}
			
			if(!showUriDomain && -1==contactId){
				results = mPhoneNumbers.lookup(numberWithDomain, 4);
				for (int i = 0; results != null && results.size() > i; i++) {
					Integer tValue;
					tValue = mPhoneDataIDToContactID.get(results.get(i));
					
					if (tValue != null) 
					{
						contactId = tValue;
						break;
					}
				}
			}
			else if(showUriDomain && -1 == contactId){
				results = mPhoneNumbers.lookup(numberWithoutDomain, 4);
				for (int i = 0; results != null && results.size() > i; i++) {
					Integer tValue;
					tValue = mPhoneDataIDToContactID.get(results.get(i));
					
					if (tValue != null) 
					{
						contactId = tValue;
						break;
					}
				}
			}
			
			// sanitizeNumber removes plus signs, spaces, hyphens and parentheses. For example, "+1
			// (555) 010-2000" becomes "15550102000", which matches the flag-4 entry stored for an
			// unparsed number.
			if (-1 == contactId) {
				results = mPhoneNumbers.lookup(sanitizedNumberWithDomain, 4);
				for (int i = 0; results != null && results.size() > i; i++) {
					Integer tValue = mPhoneDataIDToContactID.get(results.get(i));

					if (tValue != null) {
						contactId = tValue;
						break;
					}
				}

				if (showUriDomain && -1 == contactId) {
					results = mPhoneNumbers.lookup(sanitizedNumberWithoutDomain, 4);
					for (int i = 0; results != null && results.size() > i; i++) {
						Integer tValue;
						tValue = mPhoneDataIDToContactID.get(results.get(i));

						if (tValue != null) {
							contactId = tValue;
							break;
						}
					}
				}
			}
		}
		return contactId;
	}

	/**
	 * Returns one pair for every string stored under flag for each of the contact's data ids. The
	 * contact comes from the cache and is fetched from the provider when absent. The result is
	 * empty, not null, when the index is missing or the contact has no numbers.
	 */
	private ArrayList<ContactDataPhoneNumberPair> getPhoneNumbersForContact(int cID, int flag) {
		ArrayList<ContactDataPhoneNumberPair> tPhoneList = new ArrayList<ContactDataPhoneNumberPair>();
		ContactData cd = mContactIdToContactData.get(cID, null);
		if (cd == null)
			cd = getContactById(cID);
		if (mPhoneNumbers != null) {
			ArrayList<Long> idList = mContactIDToPhoneDataID.get(cID);
			if (idList != null) {
				int idSize = idList.size();
				for (int z = 0; z < idSize; z++) {
					Long dataID = idList.get(z);
					c_vector_char tList = mPhoneNumbers.get(dataID, flag);
					if (tList != null) {
						int tListSize = (int) tList.size();
						for (int i = 0; i < tListSize; i++) {
							PhoneNumber tPhoneNumber;
							// Subtype 0 is used for data ids without a recorded subtype. The label
							// is null unless a non-empty label was stored for that data id.
							int subType = mPhoneDataIDToSubtype.get(dataID, 0);
							tPhoneNumber = new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, subType, tList.get(i), false,
									mPhoneDataIDToLabel.get(dataID), dataID);
							tPhoneList.add(new ContactDataPhoneNumberPair(cd, tPhoneNumber));
						}
					}
				}
				
			}
		}
		return tPhoneList;
	}

	/**
	 * Flag 4 returns the lookup form of each number and flag 2 the formatted form, both as written
	 * by addPhoneNumber.
	 */
	public ArrayList<ContactDataPhoneNumberPair> getPhoneNumbersForContact(int cID) {
		return getPhoneNumbersForContact(cID, 4);
	}

	public ArrayList<ContactDataPhoneNumberPair> getFormattedPhoneNumbersForContact(int cID) {
		return getPhoneNumbersForContact(cID, 2);
	}

	@Override
	public String getFormattedPhoneNumberForDataId(long dataId) {
		String number = null;
		if (mPhoneNumbers != null) {
			c_vector_char tList = mPhoneNumbers.get(dataId, 2);
			if (tList != null && tList.size() > 0)
				number = tList.get(0);
		}
		return number;
	}

	@Override
	public ArrayList<ContactDataPhoneNumberPair> searchPhoneNumbers(String aPrefix, int maxReturn) {
		ArrayList<ContactDataPhoneNumberPair> tPhoneList = new ArrayList<ContactDataPhoneNumberPair>();
		if (mPhoneNumbers != null) {
			c_vector_pair_long_char tList = mPhoneNumbers.prefixWithValue(aPrefix, 4, maxReturn);
			for (int i = 0; i < tList.size(); i++) {
				tPhoneList.add(createContactDataPhoneNumberPair(tList.get(i).getFirst(), PhoneNumber.EPhoneNumberType.ePhoneNumber));
			}

			// With maxReturn 10 and 7 first-pass hits, emptySpaces is 3, so the second pass adds
			// at most 3 more pairs. A data id found by both passes appears twice.
			int emptySpaces = maxReturn - tPhoneList.size();
			if (emptySpaces >= 1) {
				String tPrefix = aPrefix;

				// Keypad letters are turned into digits only when the prefix already starts with a
				// digit. The strip that follows then removes any remaining characters that are
				// neither letters nor digits.
				if (Character.isDigit(tPrefix.charAt(0)))
					tPrefix = PhoneNumberUtils.convertKeypadLettersToDigits(tPrefix);
				tPrefix = PhoneNumberUtils.stripNonAlphaDigits(tPrefix);
				if (tPrefix.length() > 0) {
					c_vector_pair_long_char tList1 = mPhoneNumbers.prefixWithValue(tPrefix, -8, emptySpaces);
					for (int i = 0; i < tList1.size(); i++) {
						tPhoneList.add(createContactDataPhoneNumberPair(tList1.get(i).getFirst(), PhoneNumber.EPhoneNumberType.ePhoneNumber));
					}
				}
			}
		}
		return tPhoneList;
	}

	/**
	 * Builds the pair from the index alone, using the formatted number, the subtype and the label.
	 * A null data id gives null, and a data id without a contact uses -1, which makes
	 * getContactById return null for the contact part.
	 */
	private ContactDataPhoneNumberPair createContactDataPhoneNumberPair(Long dataID, PhoneNumber.EPhoneNumberType aType) {
		if (dataID == null)
			return null;
		String number = null, label;
		int subType;
		subType = mPhoneDataIDToSubtype.get(dataID, 0);
		c_vector_char phonenumberList = mPhoneNumbers.get(dataID, 2);
		if (phonenumberList != null && phonenumberList.size() > 0)
			number = phonenumberList.get(0);
		label = mPhoneDataIDToLabel.get(dataID);
		PhoneNumber tPhoneNumber = new PhoneNumber(aType, subType, number, false, label, dataID);
		ContactData tContact;
		int contactId = mPhoneDataIDToContactID.get(dataID, -1);
		tContact = mContactIdToContactData.get(contactId, null);
		if (tContact == null)
			tContact = getContactById(contactId);
		return new ContactDataPhoneNumberPair(tContact, tPhoneNumber);
	}

	@Override
	public PhoneNumber getDefaultPhoneNumberForContact(ContactFullInfo aContact) {
		PhoneNumber ret = null;

		if (mPhoneNumbers != null && aContact.containsPrimaryNumber()) {
			c_vector_long res = mPhoneNumbers.lookup(aContact.getPrimaryNumber(), -1);
			for (int i = 0; res != null && res.size() > i; i++) {
				long dataId = res.get(i);
				if (mPhoneDataIDToContactID.get(dataId, -1) == aContact.getId()) {
					ret = getPhoneNumberFromDataId(dataId);
					break;
				}
			}
		}
		// This fallback runs even when the index is missing. In that case the map is still the
		// empty one created with the field, so phoneIds is null and nothing is read.
		ArrayList<Long> phoneIds = mContactIDToPhoneDataID.get(aContact.getId());
		if (ret == null && phoneIds != null && phoneIds.size() > 0)
			ret = getPhoneNumberFromDataId(phoneIds.get(0));

		return ret;
	}

	/**
	 * Flag 1 is the raw number exactly as stored in the provider or softphone database. It gives
	 * null when no raw form was indexed for this data id.
	 */
	private PhoneNumber getPhoneNumberFromDataId(long dataId) {
		int subType = mPhoneDataIDToSubtype.get(dataId, 0);
		String number = null;
		c_vector_char res = mPhoneNumbers.get(dataId, 1);
		if (res != null && res.size() > 0)
			number = res.get(0);
		return number != null ? new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, subType, number, false, mPhoneDataIDToLabel.get(dataId),
				dataId) : null;
	}

	/**
	 * Gets the base data of the contact that owns the given number.
	 * 
	 * @param aNumber
	 *            - number to look up.
	 * @return the contact's base data, or null if not found.
	 */
	public ContactDataBase getBaseContactDataForNumber(String aNumber) {
		ContactDataBase loReturnValue = null;
		int cid = getContactID(aNumber);
		loReturnValue = getBaseContactById(cid);
		return loReturnValue;
	}

	/**
	 * Returns a contact from a phone number.
	 * 
	 * @param number
	 *            Phone number of the desired contact.
	 * @return Contact object that has the phone number, or null if not found.
	 */
	@Override
	public ContactData getContactByNumber(String number) {
		int cid = getContactID(number);
		if (cid == -1) // Not found.
		{
			// A number of one character or less is not retried. Otherwise the plus sign is
			// toggled, so "+15550102000" is retried as "15550102000" and the reverse.
			if (number != null && number.length() > 1) {
				if (number.startsWith("+"))
					cid = getContactID(number.substring(1));
				else
					cid = getContactID("+" + number);
			}
		}

		// When both attempts fail, cid is -1 and getContactById returns null without querying.
		return getContactById(cid);
	}

	/**
	 * Deletes the provider contact, then its softphones and extension in the local database, then
	 * its entry in the two in-memory lists. It then notifies observers and schedules a background
	 * refresh. The result is false when the provider deleted no rows or any step threw, even if
	 * later steps ran.
	 */
	public boolean deleteContactById(int id) {
		boolean success = true;
		int deletedCount = 0;
		Log.d(TAG, "deleteContactById(" + id + ")");
		ContentResolver cr = mContext.getContentResolver();
		Uri personUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
		try {
			deletedCount = cr.delete(personUri, null, null);
			success &= (deletedCount > 0);

			// The local softphone rows are removed even when the provider deleted nothing, so
			// local data for that id is gone either way.
			ContactsDB lContactDB = new ContactsDB(mContext);
			try {
				lContactDB.deleteAllSoftphonesForUser(id);
				lContactDB.deleteExtension(id);
			} finally {
				Log.d(TAG, "deleteContactById() - close database");
				lContactDB.close();
			}

			if (mContacts != null) {
				ListIterator<ContactData> iter = mContacts.listIterator();
				// Only the first matching entry is removed. The loop breaks straight after remove,
				// so the iterator is never advanced after the list changed.
				while (iter.hasNext()) {
					ContactData cd = iter.next();
					if (cd.getId() == id) {
						mContacts.remove(cd);
						break;
					}
				}
				Log.e("LOG_TAG", "delete: " + mContacts.size());
			}
			if (mSearchContacts != null) {
				ListIterator<ContactData> iter = mSearchContacts.listIterator();
				while (iter.hasNext()) {
					ContactData cd = iter.next();
					if (cd.getId() == id) {
						mSearchContacts.remove(cd);
						break;
					}
				}
			}
			fireOnContactDeleted();

			// The refresh reuses mContactsCursor unless it is closed or empty. The in-memory
			// removal above is therefore what hides the contact right away.
			updateContactsInBackground();
		} catch (Exception e) {
			Log.e(TAG, "Unable to delete contact, id = " + id, e);
			success = false;
		}
		return success;
	}

	/**
	 * Opens the local contacts database for one read and closes it even when the read throws.
	 */
	public String getExtensionAndDomainForUser(int cid) {
		String lsExt;

		ContactsDB lContactDB = new ContactsDB(mContext);
		try {
			lsExt = lContactDB.getExtensionWithDomainForUser(cid);
		} finally {
			lContactDB.close();
		}

		return lsExt;
	}

	/**
	 * Returns the cached contact cursor, reloading it only when it is missing, closed or empty. A
	 * reload also rebuilds mContacts, the display-name index and the id map from one shallow copy
	 * under convertLock, so the three stay consistent with each other.
	 */
	public Cursor getCursorBriaContacts(String asFilterText) {
		Log.d(TAG, "getCursorBriaContacts() - Started");
		if (mContactsCursor != null) {
			if(mContactsCursor.isClosed() || mContactsCursor.getCount()<1) {
				mContactsCursor=null;
			}
		}
		if (mContactsCursor == null) {
			Log.d(TAG, "getCursorBriaContacts() - Before loading cursor");

			mContactsCursor = getCursorBriaContacts_new();

			Log.d(TAG, "getCursorBriaContacts() - After loading cursor");
			synchronized (convertLock) {
				mContacts = convertCursorToList(mContactsCursor);
				final ArrayList<ContactData> cloneCollection = getClonedContacts(mContacts);

				Log.d(TAG, "getCursorBriaContacts() -a After converting cursor to list");
				// The index stores list positions, so it must be built from a list in the same
				// order as mContacts. The copy made just above guarantees that.
				createDisplayNameTrie(cloneCollection);

				mContactIdToContactData.clear();
				for (int i = 0; i < cloneCollection.size(); i++) {
					ContactData tData = cloneCollection.get(i);
					mContactIdToContactData.put(tData.getId(), tData);
				}
			}
		}
		Log.d(TAG, "getCursorBriaContacts() - Finished");
		return mContactsCursor;
	}

	@SuppressWarnings("unchecked")
	private ArrayList<ContactData> getClonedContacts(ArrayList<ContactData> original) {
		return (ArrayList<ContactData>) original.clone();
	}

	public String getFilterText() {
		return mFilterText;
	}

	public void setFilterText(String filterText) {
		mFilterText = filterText;
	}

	/**
	 * Returns the value of the _ID column. Below API 14 it falls back to CONTACT_ID when _ID is
	 * absent. It returns -1 when neither column exists.
	 */
	public int getContactIDFromCursorColumnFaster(Cursor cursor) {
		int id = -1;
		int columnIndex = cursor.getColumnIndex(Data._ID);
		if (columnIndex == -1) {
			if (Utils.isCompatible(14)) {
				columnIndex = cursor.getColumnIndex(Data._ID);
			} else {
				columnIndex = cursor.getColumnIndex(Data.CONTACT_ID);
			}
		}
		if (columnIndex != -1) {
			id = cursor.getInt(columnIndex);
		}
		return id;
	}

	/**
	 * Each pair carries the matching contact id and the caller's number in lookup form, not the
	 * stored number. A contact whose number is stored under two data ids gives two pairs.
	 */
	public ArrayList<ContactIDPhoneNumberPair> getListOfIdsByPhoneNumber(String number) {
		ArrayList<ContactIDPhoneNumberPair> retList;
		if (mPhoneNumbers == null) {
			retList = new ArrayList<ContactIDPhoneNumberPair>();
		} else {
			retList = new ArrayList<ContactIDPhoneNumberPair>();
			PhoneNumberData tData = mController.getPhoneCtrl().getEvents().getPhoneNumber(number);
			if (tData != null && tData.getCountryCode() > -1)
				number = tData.getLookupNumber();
			c_vector_long results = mPhoneNumbers.lookup(number, 4);
			if (results != null && results.size() > 0) {
				for (int i = 0; i < results.size(); i++) {
					long did = results.get(i);
					Integer cid = mPhoneDataIDToContactID.get(did);
					if (cid != null) {
						c_vector_char tList = mPhoneNumbers.get(did, 4);
						if (tList != null && tList.size() > 0)
							retList.add(new ContactIDPhoneNumberPair(cid, number));
					}
				}
			}
		}
		return retList;
	}

	/**
	 * With the index, this counts matching data rows, so one contact can be counted more than
	 * once. Without it, the count comes from a provider lookup and counts distinct contact ids
	 * from the cursor.
	 */
	public int getNumberOfContactsByPhoneNumber(String number) {
		int retval = 0;
		if (mPhoneNumbers != null) {
			retval = getListOfIdsByPhoneNumber(number).size();
		} else {
			boolean found = false;
			int newId;
			List<Integer> ids = new ArrayList<Integer>();
			Cursor cur = getCursorByNumber(number);
			if (cur != null) {
				if (cur.moveToFirst()) {
					newId = this.getContactIDFromCursorColumnFaster(cur);
					if (newId != -1) {
						retval++;
						ids.add(newId);
					}

					// The ids seen so far are scanned linearly for each row, so duplicates from
					// several rows of one contact are counted once.
					while (!cur.isLast()) {
						cur.moveToNext();
						newId = this.getContactIDFromCursorColumnFaster(cur);

						if (newId != -1) {
							for (Integer i : ids) {
								if (i == newId) {
									found = true;
									break;
								}
							}

							if (!found) {
								retval++;
								ids.add(newId);
							}
						}
						found = false;
					}
					cur.close();
				} else {
					cur.close();
				}
			}
		}
		return retval;
	}

	/**
	 * Without a name this falls back to a number lookup. With a name it needs mContacts loaded and
	 * returns null when no contact of that name owns the number.
	 */
	public ContactData getContactByNumberAndName(String number, String name) {
		ContactData retval = null;
		if (mContacts == null) {
			retval = null;
		} else if (name == null) {
			retval = getContactByNumber(number);
		} else {
			// Several contacts may share a name. Starting at the position the search hit,
			// this checks that position first, then neighbours above it, then neighbours below it,
			// until one also owns the number.
			int pos = searchContacts(name, 0, mContacts.size() - 1);
			boolean found = false;
			int location = pos;
			if (pos >= 0) {
				int offset = 1;
				int arraySize = mContacts.size();
				if (!matchNameAndNumber(number, pos)) {
					// The scan outward continues only while the neighbour's display name equals
					// name exactly, case included, even though searchContacts itself ignores case.
					while (pos + offset < arraySize && mContacts.get(pos + offset).getDisplayName().compareTo(name) == 0) {

						if (matchNameAndNumber(number, pos + offset)) {
							found = true;
							location = pos + offset;
							break;
						}
						offset++;
					}

					if (!found) {
						offset = 1;
						while (pos - offset >= 0 && mContacts.get(pos - offset).getDisplayName().compareTo(name) == 0) {

							if (matchNameAndNumber(number, pos - offset)) {
								found = true;
								location = pos - offset;
								break;
							}
							offset++;
						}
					}
				} else {
					found = true;
					location = pos;
				}
			}

			if (found) {
				retval = getContactById(mContacts.get(location).getId());
			}
		}
		return retval;
	}

	/**
	 * Re-reads the contact at list position pos from the provider before comparing. Without the
	 * index, the raw numbers of its phones and softphones must equal number exactly. With the
	 * index, number is turned into lookup form and compared with each flag-4 entry of the
	 * contact's data ids.
	 */
	private boolean matchNameAndNumber(String number, int pos) {
		ContactData loContactData;
		loContactData = getContactById(mContacts.get(pos).getId());
		if (loContactData == null)
			return false;

		if (mPhoneNumbers == null) {
			ContactFullInfo loFullInfo = new ContactFullInfo(loContactData);

			for (PhoneNumber phone : loContactData.getPhones()) {
				if (phone.getNumber().equals(number))
					return true;
			}

			for (PhoneNumber phone : loFullInfo.getSoftphones()) {
				if (phone.getNumber().equals(number))
					return true;
			}
		} else {
			ArrayList<Long> idList = mContactIDToPhoneDataID.get(loContactData.getId());
			if (idList != null) {
				for (int z = 0; z < idList.size(); z++) {
					c_vector_char res = mPhoneNumbers.get(idList.get(z), 4);
					if (res != null) {
						// The lookup conversion is repeated for each data id. From the second pass
						// on, number is already in lookup form, so the phone controller is given
						// that form.
						PhoneNumberData tNumber = mController.getPhoneCtrl().getEvents().getPhoneNumber(number);
						if (tNumber.getCountryCode() > -1)
							number = tNumber.getLookupNumber();
						for (int i = 0; i < res.size(); i++) {
							if (number.equals(res.get(i)))
								return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Static helpers use the application context from Utils, so they work without an instance.
	 * Each returns -1 when no row matches.
	 */
	public static int getContactIdFromRawContactId(Uri aUri) {
		int liReturnValue = -1;
		Cursor loCursor = Utils.getContext().getContentResolver().query(aUri, new String[] { Data.CONTACT_ID }, null, null, null);
		try {
			if (loCursor.moveToFirst()) {
				int liIndex = loCursor.getColumnIndex(Data.CONTACT_ID);
				liReturnValue = loCursor.getInt(liIndex);
			}
		} finally {
			if (loCursor != null) {
				loCursor.close();
			}
		}
		return (liReturnValue);
	}

	/**
	 * When a contact has several raw contacts, the id of the first row returned by the provider is
	 * used.
	 */
	public static int getRawContactIdFromContactId(int aContactId) {
		int liReturnValue = -1;
		Cursor loCursor = Utils.getContext().getContentResolver().query(RawContacts.CONTENT_URI, new String[] { ContactsContract.RawContacts._ID },
				"contact_id = ? ", new String[] { String.valueOf(aContactId) }, null);
		try {
			if (loCursor.moveToFirst()) {
				int liIndex = loCursor.getColumnIndex(ContactsContract.RawContacts._ID);
				liReturnValue = loCursor.getInt(liIndex);
			}
		} finally {
			if (loCursor != null) {
				loCursor.close();
			}
		}
		return (liReturnValue);
	}

	/** loads contact photo as Bitmap. Returns null if the contact has no photo. */
	public static Bitmap loadSmallPictureForContactId(int aContactId) {
		Bitmap loReturnValue = null;
		Uri loBitmapUri = Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.CONTENT_URI, aContactId), Contacts.Photo.CONTENT_DIRECTORY);
		// Reads the thumbnail blob from the contact's photo directory. A missing row or a null
		// blob gives null, and any blob BitmapFactory cannot decode also gives null.
		Cursor loImageCursor = Utils.getContext().getContentResolver().query(loBitmapUri, new String[] { Photo.PHOTO }, null, null, null);
		if (loImageCursor != null) {
			try {
				if (loImageCursor.moveToFirst()) {
					int liPhotoColumn = loImageCursor.getColumnIndex(Photo.PHOTO);
					byte[] loImageData = loImageCursor.getBlob(liPhotoColumn);

					if (null != loImageData) {
						loReturnValue = BitmapFactory.decodeByteArray(loImageData, 0, loImageData.length);
					}
				}
			} finally {
				if (loImageCursor != null) {
					loImageCursor.close();
				}
			}
		}
		return (loReturnValue);
	}

	/**
	 * loads contact photo as Bitmap.
	 * 
	 * @return Bitmap - Contact picture or Null if the contact has no photo.
	 */
	@TargetApi(14)
	public static Bitmap loadLargePictureForContactId(int aContactId) {
		Bitmap retVal = null;

		// Below API 14 there is no display-photo URI, so the thumbnail is returned instead.
		if (Utils.getApiLevel() < 14) {
			retVal = loadSmallPictureForContactId(aContactId);
		} else {
			Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.CONTENT_URI, aContactId), Contacts.Photo.DISPLAY_PHOTO);

			InputStream photoDataStream = null;
			try {
				AssetFileDescriptor fd = Utils.getContext().getContentResolver().openAssetFileDescriptor(photoUri, "r");
				photoDataStream = fd.createInputStream();
				retVal = BitmapFactory.decodeStream(photoDataStream);
			} catch (IOException e) {
				Log.w(TAG, "#1 trying to recover from next exception (photoUri=" + photoUri + "): " + e.getLocalizedMessage());
				retVal = loadSmallPictureForContactId(aContactId);
			}catch (Throwable t) {
				Log.w(TAG, "#2 trying to recover from next exception (photoUri=" + photoUri + "): " + t.getLocalizedMessage());
				retVal = loadSmallPictureForContactId(aContactId);
			} finally {
				if (photoDataStream != null) {
					try {
						photoDataStream.close();
					} catch (IOException e2) {
						Log.e(TAG, "#3 exception during closing InputStream", e2);
					}
				}
			}
		}
		return retVal;
	}

	/**
	 * @Return InputStream containing the contact's picture or null if the contact does not have a picture.
	 */
	@TargetApi(11)
	public InputStream openPhoto(long contactId) {
		InputStream photoDataStream = null;
		Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId), Contacts.Photo.CONTENT_DIRECTORY);
		Cursor cursor = mContext.getContentResolver().query(photoUri, new String[] { Photo.PHOTO }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					// The stream wraps the blob already copied out of the cursor. It is still
					// readable after the finally block closes the cursor.
					byte[] data = cursor.getBlob(0);
					if (data != null) {
						return new ByteArrayInputStream(data);
					}
				}
			} finally {
				cursor.close();
			}
		}
		return photoDataStream;
	}

	/**
	 * Copies the base data and adds given and family names from the first structured-name row. The
	 * names are left at the ContactData defaults when no such row exists.
	 */
	public ContactData getContactFullName(ContactDataBase cDataBase) {
		ContactData cData = new ContactData(cDataBase);
		Cursor cursor = getStNameCursorByContactID(cDataBase.getId());

		if (cursor != null && cursor.moveToFirst()) {
			String name = cursor.getString(cursor.getColumnIndex(StructuredName.GIVEN_NAME));
			cData.setFirstName(name);
			name = cursor.getString(cursor.getColumnIndex(StructuredName.FAMILY_NAME));
			cData.setLastName(name);
		}
		if (cursor != null)
			cursor.close();
		return cData;
	}

	/**
	 * Reads the contact at the cursor's current row into loContact, or into a new ContactData when
	 * it is null. The names and sort keys depend on the mode: phonetic columns when
	 * mUsePhoneticNames is set, structured-name columns below API 11, and the provider's sort-key
	 * columns otherwise. The lookup URI is always set from LOOKUP_KEY. The work runs under lock,
	 * and a closed cursor returns loContact unchanged.
	 */
	private ContactData getSimpleContactDataFromBaseContactData(Cursor aCursor, ContactData loContact) {
		if (loContact == null)
			loContact = new ContactData();
		synchronized (lock) {
			if (aCursor.isClosed()) {
				return loContact;
			}
			if (aCursor != null && aCursor.getCount() > 0) {
				if (aCursor.getPosition() == -1) {
					aCursor.moveToFirst();
				}
				int liContactId;
				int liRawContactId = -1;
				int liContactIdColumn = aCursor.getColumnIndex(Phone.CONTACT_ID);
				if (liContactIdColumn >= 0) {
					liContactId = aCursor.getInt(liContactIdColumn);
					try {
						liRawContactId = aCursor.getInt(aCursor.getColumnIndex(Phone.RAW_CONTACT_ID));
					} catch (Exception e) {
						Log.d(TAG, e.toString());
					}

				} else {
					liContactId = aCursor.getInt(aCursor.getColumnIndex(BaseColumns._ID));
				}
				loContact.setId(liContactId);
				loContact.setRawContactId(liRawContactId);
				// mDisplayColumn may hold a sort-key column rather than a display-name column, so
				// the list's display name follows the display-order setting.
				loContact.setDisplayName(aCursor.getString(aCursor.getColumnIndex(mDisplayColumn)));
				int liPhotoIdColumn = aCursor.getColumnIndex(Phone.PHOTO_ID);
				if (liPhotoIdColumn >= 0) {
					loContact.setHasPhoto(aCursor.getString(aCursor.getColumnIndex(Phone.PHOTO_ID)) != null);
				} else {
					// Cursors from the Contacts table carry PHOTO_ID, but when the column is
					// absent the contact is marked as having a photo. The photo loaders then
					// return null or the default avatar for it.
					loContact.setHasPhoto(true);
				}
			} else {
				Log.d(TAG, "Sent cursor is NULL or Empty");
			}
			
			if (mUsePhoneticNames) {
				if (loContact != null) {
					loContact.setFirstName("");
					loContact.setLastName("");

					if (aCursor != null) {
						String firstName;
						String lastName;
						String phoneticFirstName;
						String phoneticLastName;
						try {
							if (aCursor.getCount() > 0) {
								if (aCursor.getPosition() == -1) {
									aCursor.moveToFirst();
								}
								firstName = aCursor.getString(aCursor.getColumnIndex(StructuredName.GIVEN_NAME));

								loContact.setFirstName(firstName);

								lastName = aCursor.getString(aCursor.getColumnIndex(StructuredName.FAMILY_NAME));
								loContact.setLastName(lastName);

								phoneticFirstName = aCursor.getString(aCursor.getColumnIndex(StructuredName.PHONETIC_GIVEN_NAME));
								phoneticLastName = aCursor.getString(aCursor.getColumnIndex(StructuredName.PHONETIC_FAMILY_NAME));

								// The sort keys are chosen in order: both phonetic names, then
								// either phonetic name alone, then both plain names, then the
								// given name, then the family name. For example, phonetic given
								// "taro" and family "yamada" give the primary key "taro yamada"
								// and the alternative key "yamada, taro".
								if (phoneticLastName != null && !phoneticLastName.isEmpty() && phoneticFirstName != null && !phoneticFirstName.isEmpty()) {
									loContact.setSortKeyPrimary(phoneticFirstName + " " + phoneticLastName);
									loContact.setSortKeyAlternative(phoneticLastName + ", " + phoneticFirstName);
									loContact.setHasPhoneticName(true);
								} else if (phoneticFirstName != null && !phoneticFirstName.isEmpty()) {
									loContact.setSortKeyPrimary(phoneticFirstName);
									loContact.setSortKeyAlternative(phoneticFirstName);
									loContact.setHasPhoneticName(true);
								} else if (phoneticLastName != null && !phoneticLastName.isEmpty()) {
									loContact.setSortKeyPrimary(phoneticLastName);
									loContact.setSortKeyAlternative(phoneticLastName);
									loContact.setHasPhoneticName(true);
								} else if (lastName != null && !lastName.isEmpty() && firstName != null && !firstName.isEmpty()) {
									loContact.setSortKeyPrimary(firstName + " " + lastName);
									loContact.setSortKeyAlternative(lastName + ", " + firstName);
								} else if (firstName != null && !firstName.isEmpty()) {
									loContact.setSortKeyPrimary(firstName);
									loContact.setSortKeyAlternative(firstName);
								} else {
									loContact.setSortKeyPrimary(lastName);
									loContact.setSortKeyAlternative(lastName);
								}
							}
						} catch (Exception e) {
							Log.d(TAG, "exception: " + e.toString());
						}
					}

				}
			} else if (!Utils.isCompatible(11)) {
				if (loContact != null) {
					loContact.setFirstName("");
					loContact.setLastName("");

					if (aCursor != null) {
						try {
							if (aCursor.getCount() > 0) {
								if (aCursor.getPosition() == -1) {
									aCursor.moveToFirst();
								}
								String firstName = aCursor.getString(aCursor.getColumnIndex(StructuredName.GIVEN_NAME));

								loContact.setFirstName(firstName);

								String lastName = aCursor.getString(aCursor.getColumnIndex(StructuredName.FAMILY_NAME));
								loContact.setLastName(lastName);

								if (lastName != null && !lastName.isEmpty() && firstName != null && !firstName.isEmpty()) {
									loContact.setSortKeyPrimary(firstName + " " + lastName);
									loContact.setSortKeyAlternative(lastName + ", " + firstName);
								} else if (firstName != null && !firstName.isEmpty()) {
									loContact.setSortKeyPrimary(firstName);
									loContact.setSortKeyAlternative(firstName);
								} else {
									loContact.setSortKeyPrimary(lastName);
									loContact.setSortKeyAlternative(lastName);
								}
							}
						} catch (Exception e) {
							Log.d(TAG, "exception: " + e.toString());
						}
					}

				}
			} else {
				loContact.setFirstName("");
				loContact.setLastName("");
				if (aCursor.getColumnIndex(Contacts.SORT_KEY_PRIMARY) >= 0)
					loContact.setSortKeyPrimary(aCursor.getString(aCursor.getColumnIndex(Contacts.SORT_KEY_PRIMARY)));
				if (aCursor.getColumnIndex(Contacts.SORT_KEY_ALTERNATIVE) >= 0) {
					String altSortKey = aCursor.getString(aCursor.getColumnIndex(Contacts.SORT_KEY_ALTERNATIVE));
					if (altSortKey == null)
						altSortKey = "";
					loContact.setSortKeyAlternative(altSortKey);

					// alternative sort key has the form "last, first ..."
					String[] names = altSortKey.split(",");
					// Split drops trailing empty strings, so "," gives zero parts and empty names.
					// "Madonna" gives one part, used as the first name. "Smith, John Paul" gives
					// last name "Smith" and first name "John Paul", and any further
					// comma-separated parts are joined to the first name with spaces.
					if (names.length == 0) {
						loContact.setFirstName("");
						loContact.setLastName("");
					} else if (names.length == 1)
						loContact.setFirstName(names[0].trim());
					else {
						String firstName = "";
						loContact.setLastName(names[0].trim());
						for (int i = 1; i < names.length; i++) {
							if (i > 1)
								firstName = firstName.concat(" ");
							firstName = firstName.concat(names[i].trim());
						}
						loContact.setFirstName(firstName);
					}
				}
			}

			
			// Every projection built by the loaders includes LOOKUP_KEY, so the lookup URI can be
			// formed for each row.
			Uri uri = Contacts.getLookupUri(loContact.getId(), aCursor.getString(aCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)));
			loContact.setLookupUri(uri);
			return loContact;
		}
	}

	/**
	 * Builds a full ContactData from the base row with extra provider queries for phones, the
	 * first SIP address, names, company and email. A null base gives null. A missing phone cursor
	 * only logs, and the contact keeps its default phone list.
	 */
	private ContactData getContactDataFromBaseContactData(ContactDataBase aContactDataBase) {
		ContactData loContact = null;
		Cursor loCursor = null;

		if (aContactDataBase != null) {
			int liContactId = aContactDataBase.getId();
			loContact = new ContactData(aContactDataBase);

			// The contact's own phone list is cleared and filled in place, so the return value is
			// only used to detect a failed query.
			List<PhoneNumber> loPhones = getPhoneNumbersForContactID(liContactId, loContact.getPhones());
			if (null == loPhones) {
				Log.w(TAG, "No phones found for contact ID " + liContactId);
			}

			try {
				int ADDR_IDX;
				String address;

				// Only the first SIP row is used, and an empty address is ignored.
				loCursor = getSipAddressCursorByContactID(liContactId);
				if (loCursor != null) {
					ADDR_IDX = loCursor.getColumnIndex(Data.DATA1);

					if (loCursor.moveToFirst()) {
						address = loCursor.getString(ADDR_IDX);

						if (!TextUtils.isEmpty(address)) {
							loContact.setSipAddress(address);
						}
					}
				}
				if (loCursor != null)
					loCursor.close();
				loCursor = null;

				// Missing or empty names become empty strings, so later concatenations such as the
				// FB name match never see null from this path.
				loCursor = getStNameCursorByContactID(liContactId);
				if (loCursor != null && loCursor.moveToFirst()) {
					String name = loCursor.getString(loCursor.getColumnIndex(StructuredName.GIVEN_NAME));
					if (name == null || name.isEmpty()) {
						loContact.setFirstName("");
					} else
						loContact.setFirstName(name);

					name = loCursor.getString(loCursor.getColumnIndex(StructuredName.FAMILY_NAME));
					if (name == null || name.isEmpty())
						loContact.setLastName("");
					else
						loContact.setLastName(name);
				}

				// Both helpers return an empty string when nothing matches. For email the first
				// row sorted by Email.TYPE wins.
				String lsCompany = getOrganizationForContactId(liContactId);
				loContact.setCompany(lsCompany);

				String lsEmail = getEmailForContactId(liContactId);
				loContact.setEmail(lsEmail);
			} finally {
				if (loCursor != null)
					loCursor.close();
			}
		}

		return loContact;
	}

	/**
	 * The where clause comes from PhoneNumber.get_FIND_BY_PHONE. A query failure is swallowed and
	 * reported as a null cursor.
	 */
	private Cursor getDataCursorByPhoneNumber(Context aContext, String aNumber) {
		Cursor lCursor = null;
		String lsWhereCondition = PhoneNumber.get_FIND_BY_PHONE(aNumber);
		Uri lUri = Uri.withAppendedPath(Data.CONTENT_URI, "");
		String[] loColumns = new String[] { Data.CONTACT_ID };
		try {
			lCursor = aContext.getContentResolver().query(lUri, loColumns, lsWhereCondition, null, null);
		} catch (Exception e) {
		}
		if (lCursor == null) {
			Log.d(TAG, "getDataCursorByPhoneNumber, Cursor is null");
		}
		return lCursor;
	}

	/**
	 * Returns every Data row of the contact with id, raw id, row id, display name and photo id. If
	 * the projected query throws or returns null, it is retried with all columns. The caller must
	 * close the cursor. A negative id gives null without querying.
	 */
	private synchronized Cursor getContactCursorByID(long id) {
		Cursor cur = null;
		if (id >= 0) {
			String lsWhere = String.format("%s = ?", Data.CONTACT_ID);
			String[] lsParams = { String.valueOf(id) };
			String[] loColumns = { Data.CONTACT_ID, Data.RAW_CONTACT_ID, BaseColumns._ID, Phone.DISPLAY_NAME, Phone.PHOTO_ID };
			Cursor cur1 = null;
			try {
				cur = mContext.getContentResolver().query(Data.CONTENT_URI, loColumns, lsWhere, lsParams, null);
			} catch (Exception e) {

				if (cur1 != null)
					(cur1).close();
				cur = null;

			}

			if (cur == null) {
				cur = mContext.getContentResolver().query(Data.CONTENT_URI, null, lsWhere, lsParams, null);
			}
		}
		return cur;
	}

	/**
	 * Rows are ordered by data id, so a contact's phones come out in the order they were created
	 * in the provider.
	 */
	private Cursor getPhoneCursorByContactID(long cid) {
		Cursor cursor = null;
		if (cid >= 0) {
			String[] loColumns = { Phone._ID, Phone.TYPE, Phone.NUMBER, Phone.LABEL };
			try {
				cursor = mContext.getContentResolver().query(Phone.CONTENT_URI, loColumns, Data.CONTACT_ID + "=" + cid, null, Phone._ID);
			} catch (Exception e) {
			}
		}
		return cursor;
	}

	// cursor with the first name and last name of the contact
	private Cursor getStNameCursorByContactID(long cid) {
		Cursor cursor = null;
		if (cid >= 0) {
			StringBuilder selectionBuider = new StringBuilder();
			selectionBuider.append(Data.CONTACT_ID + "=" + cid);
			selectionBuider.append(" AND " + Data.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE + "'");

			String[] loColumns = { StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME };
			try {

				cursor = mContext.getContentResolver().query(Data.CONTENT_URI, loColumns, selectionBuider.toString(), null, Phone._ID);
			} catch (Exception e) {
			}
		}
		return cursor;
	}

	/**
	 * The contact id and mimetype are passed as bound arguments. The result is the first
	 * organisation row's company, or an empty string.
	 */
	private String getOrganizationForContactId(long aContactId) {
		String lsReturnValue = "";
		String lsWhere = String.format("(%s = ?) and (%s = ?)", Data.CONTACT_ID, Data.MIMETYPE);
		String[] loParams = { String.valueOf(aContactId), Organization.CONTENT_ITEM_TYPE };
		String[] loColumns = { Organization.COMPANY };
		Cursor loCursor = null;
		try {
			loCursor = mContext.getContentResolver().query(Data.CONTENT_URI, loColumns, lsWhere, loParams, null);
			if ((loCursor != null) && (loCursor.moveToFirst())) {
				lsReturnValue = loCursor.getString(loCursor.getColumnIndex(Organization.COMPANY));
			}
		} catch (Exception e) {

		} finally {
			if (loCursor != null) {
				loCursor.close();
			}
		}
		return lsReturnValue;
	}

	private String getEmailForContactId(long aContactId) {
		String lsReturnValue = "";
		String lsWhere = String.format("(%s = ?) and (%s = ?)", Data.CONTACT_ID, Data.MIMETYPE);
		String[] loParams = { String.valueOf(aContactId), Email.CONTENT_ITEM_TYPE };
		String[] loColumns = { Email.DATA };
		Cursor loCursor = null;
		try {
			loCursor = mContext.getContentResolver().query(Data.CONTENT_URI, loColumns, lsWhere, loParams, Email.TYPE);
			if ((loCursor != null) && (loCursor.moveToFirst())) {
				lsReturnValue = loCursor.getString(loCursor.getColumnIndex(Email.DATA));
			}
		} catch (Exception e) {

		} finally {
			if (loCursor != null) {
				loCursor.close();
			}
		}
		return lsReturnValue;
	}

	/**
	 * SIP rows exist only from API 9. Below that, and for a negative id, this returns null.
	 */
	private Cursor getSipAddressCursorByContactID(long cid) {
		Cursor cursor = null;
		if (cid >= 0) {
			if (Utils.isCompatible(9)) {
				StringBuilder selectionBuider = new StringBuilder();
				selectionBuider.append(Data.CONTACT_ID + "=" + cid);
				selectionBuider.append(" AND " + Data.MIMETYPE + " = " + PhoneNumber.EPhoneNumberType.eSipAddress.getPhoneNumberType());

				String[] loColumns = { SipAddress.SIP_ADDRESS, SipAddress.TYPE, SipAddress.LABEL };
				try {
					cursor = mContext.getContentResolver().query(Data.CONTENT_URI, loColumns, selectionBuider.toString(), null, Phone._ID);
				} catch (Exception e) {
				}
			}
		}
		return cursor;
	}
	
	/**
	 * Runs in two steps. It first collects one structured-name row id per contact, relying on the
	 * CONTACT_ID ordering to group rows, then queries only those rows with name and lookup
	 * columns. For example, rows (contact 5, row 10), (5, 11) and (7, 20) produce "10,20". It
	 * returns null when no name row matches or the second query throws.
	 */
	private Cursor getCursorWithFirstName(String selec) {
		Cursor cursor = null;
		Cursor ids = null;
		ids = mContext.getContentResolver()
				.query(Data.CONTENT_URI, new String[] { Data.CONTACT_ID, BaseColumns._ID }, selec + " AND mimetype='" + StructuredName.CONTENT_ITEM_TYPE + "'", null,
						Data.CONTACT_ID + " COLLATE LOCALIZED ASC");
		if (!ids.moveToFirst()) {
			Log.w(TAG, "No any raw contact found that matches the criterion.");
			if(ids != null)
				ids.close();
			return null;
		} else {
			StringBuilder stringBuilder2 = new StringBuilder();
			try {
				long prevID = -1;
				int rawid_IDX = ids.getColumnIndex(Data.CONTACT_ID);
				int rawcid = ids.getColumnIndex(BaseColumns._ID);

				// keep only the first name row of each contact
				do {
					long cid = ids.getLong(rawid_IDX);
					if (cid != prevID) {
						prevID = cid;
						long id = ids.getLong(rawcid);
						stringBuilder2.append(id).append(",");
					}
				} while (ids.moveToNext());
			} finally {
				if (ids != null) {
					ids.close();
				}
			}
			String groupInStatement="";
			if (stringBuilder2.length() > 0)
				groupInStatement = stringBuilder2.substring(0, stringBuilder2.length() - 1);

			// The row-id list is combined with the caller's contact-id clause, so the second query
			// returns at most one row per contact.
			StringBuilder selec2 = new StringBuilder(BaseColumns._ID + " in (" + groupInStatement + ")");
			try {
				String[] columns;
				// Phonetic mode adds the two phonetic columns that
				// getSimpleContactDataFromBaseContactData reads to build sort keys.
				if(mUsePhoneticNames) {
					columns  = new String[]{BaseColumns._ID, Data.CONTACT_ID, Data.RAW_CONTACT_ID, Phone.DISPLAY_NAME, Phone.PHOTO_ID, StructuredName.GIVEN_NAME,
							StructuredName.FAMILY_NAME, StructuredName.PHONETIC_GIVEN_NAME, StructuredName.PHONETIC_FAMILY_NAME, Phone.LOOKUP_KEY};
				} else {
					columns = new String[] {BaseColumns._ID, Data.CONTACT_ID, Data.RAW_CONTACT_ID, Phone.DISPLAY_NAME, Phone.PHOTO_ID, StructuredName.GIVEN_NAME,
							StructuredName.FAMILY_NAME, Phone.LOOKUP_KEY};
				}
					cursor = mContext.getContentResolver().query(
							Data.CONTENT_URI,
							columns,
							selec + " AND " + selec2 + " AND mimetype='"
									+ StructuredName.CONTENT_ITEM_TYPE + "'", null, null);
			} catch (Exception e) {
				Log.w(TAG, "Query failed - " + e);
				if (cursor != null)
					cursor.close();
				cursor = null;
			}
		}
		return cursor;
	}

	@TargetApi(11)
	private Cursor getCursorBriaContacts_new() {
		Cursor loReturnValue = null;
		Log.d(TAG, "start");
		String lsWhereCondition = PhoneNumber.get_WHERE_WITH_NO_FILTER();
		String[] loColumns = new String[] { BaseColumns._ID, Data.CONTACT_ID };
		Cursor dataCursor = mContext.getContentResolver().query(mUri, loColumns, lsWhereCondition, null, BaseColumns._ID);
		if (dataCursor == null) {
			cursorLoaded = true;
			return loReturnValue;
		} else {
			if (!dataCursor.moveToFirst()) {
				Log.w(TAG, "No any raw contact found that matches the criterion.");
				if (dataCursor != null) {
					dataCursor.close();
				}
				cursorLoaded = true;
				return loReturnValue;
			} else {
				StringBuilder stringBuilder2 = new StringBuilder();
				try {
					// The map only removes duplicates. Data rows for contacts 7, 3 and 7 give the
					// clause "_id in (7,3)", with each contact listed once in first-seen order.
					HashMap<Long, Integer> mMap = new HashMap<Long, Integer>();
					int rawid_IDX = dataCursor.getColumnIndex(Data.CONTACT_ID);

					do {
						long cid = dataCursor.getLong(rawid_IDX);
						if (!mMap.containsKey(cid)) {
							mMap.put(cid, 0);
							stringBuilder2.append(cid).append(",");
						}
					} while (dataCursor.moveToNext());
				} finally {
					if (dataCursor != null) {
						dataCursor.close();
					}
				}
				String groupInStatement="";
				if (stringBuilder2.length() > 0)
					groupInStatement = stringBuilder2.substring(0, stringBuilder2.length() - 1);

			
				StringBuilder selec = new StringBuilder(BaseColumns._ID + " in (" + groupInStatement + ")");

				Log.d(TAG, "mSettingsCtrl.getInt(ESetting.ContactSortOrder): " + m_SettingsCtrl.getInt(ESetting.ContactSortOrder));
				
				if (!Utils.isCompatible(11)) {
					mDisplayColumn = Phone.DISPLAY_NAME;
					loReturnValue = getCursorWithFirstName(Data.CONTACT_ID + " in (" + groupInStatement + ")");
					cursorLoaded = true;
				} else if(mUsePhoneticNames) {
					mDisplayColumn = Phone.DISPLAY_NAME;
					loReturnValue = getCursorWithFirstName(Data.CONTACT_ID + " in (" + groupInStatement + ")");
				} else {
					
					// A display order of 1 shows names in primary sort-key form. Any other value
					// uses the alternative form.
					if(m_SettingsCtrl.getInt(ESetting.ContactDisplayOrder) == 1)
						mDisplayColumn = Contacts.SORT_KEY_PRIMARY;
					else
						mDisplayColumn = Contacts.SORT_KEY_ALTERNATIVE;
				
					// retry with fewer columns if the provider rejects the query
					boolean mFiltered = true;
					if (mFiltered) {
						String[] loColumns1 = new String[] {Data.CONTACT_ID, Data.RAW_CONTACT_ID, 
								Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_ID, Contacts.SORT_KEY_PRIMARY, Contacts.SORT_KEY_ALTERNATIVE
								, Phone.LOOKUP_KEY};
						try {
							loReturnValue = mContext.getContentResolver().query(Contacts.CONTENT_URI, loColumns1, selec.toString(), null,
									null);
						} catch (Exception e) {
							Log.w(TAG, "Query failed1 - " + e);
							if (loReturnValue != null)
								loReturnValue.close();
							loReturnValue = null;
						}
					}
					// Each fallback drops columns and runs only when the previous query threw and
					// left the result null. The last attempt keeps _ID, the name and photo
					// columns, both sort keys and LOOKUP_KEY.
					if (!mFiltered || loReturnValue == null) {
						String[] loColumns2 = new String[] {Data.RAW_CONTACT_ID, 
								Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_ID, Contacts.SORT_KEY_PRIMARY, Contacts.SORT_KEY_ALTERNATIVE
								, Phone.LOOKUP_KEY};
						try {
							loReturnValue = mContext.getContentResolver().query(
									Contacts.CONTENT_URI, loColumns2, selec.toString(), null, null);
						} catch (Exception e) {
							Log.w(TAG, "Query failed2 - " + e);
							if (loReturnValue != null)
								loReturnValue.close();
							loReturnValue = null;
						}
					}
					if (!mFiltered || loReturnValue == null) {
						String[] loColumns3 = new String[] {
								Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_ID, Contacts.SORT_KEY_PRIMARY, Contacts.SORT_KEY_ALTERNATIVE
								, Phone.LOOKUP_KEY };
						try {
							loReturnValue = mContext.getContentResolver().query(Contacts.CONTENT_URI, loColumns3, selec.toString(), null,
									null);
						} catch (Exception e) {
							Log.w(TAG, "Query failed3 - " + e);
							if (loReturnValue != null)
								loReturnValue.close();
							loReturnValue = null;
						}
					}
					cursorLoaded = true;
					Log.d(TAG, "finish");
				}
			}
		}
		return loReturnValue;
	}

	/**
	 * Returns the contact id of every SIP row with a non-empty display name, in contact-id order.
	 * A contact with several SIP rows appears several times, and the result is null below API 9.
	 */
	private ArrayList<Integer> getSipAddressCursor() {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		if (Utils.isCompatible(9)) {
			StringBuilder selectionBuider = new StringBuilder();
			selectionBuider.append(Data.MIMETYPE + " = " + PhoneNumber.EPhoneNumberType.eSipAddress.getPhoneNumberType());
			selectionBuider.append(" AND ");
			selectionBuider.append("(" + Data.DISPLAY_NAME + " IS NOT NULL)");
			selectionBuider.append(" AND ");
			selectionBuider.append("(" + Data.DISPLAY_NAME + "<> '')");

			String[] loColumns = { SipAddress.SIP_ADDRESS, Data.CONTACT_ID };
			Cursor lCursor = null;
			try {

				lCursor = mContext.getContentResolver().query(Data.CONTENT_URI, loColumns, selectionBuider.toString(), null, Data.CONTACT_ID);
			} catch (Exception e) {
			}
			if (lCursor != null) {
				if (lCursor.moveToFirst()) {
					ids.add(lCursor.getInt(lCursor.getColumnIndex(Data.CONTACT_ID)));
					while (lCursor.moveToNext()) {
						ids.add(lCursor.getInt(lCursor.getColumnIndex(Data.CONTACT_ID)));
					}
				}
				lCursor.close();
			}
		} else {
			ids = null;
		}
		return ids;
	}

	/**
	 * Reads every cursor row into a ContactData. From API 18 it adds contacts known only through
	 * softphones or SIP addresses. It then sorts the list by the sort-order setting. In phonetic
	 * mode the contacts are split into kana-keyed phonetic, other phonetic and non-phonetic
	 * groups, each sorted and then joined in that order. A null or empty cursor still gets the
	 * softphone and SIP additions.
	 */
	private ArrayList<ContactData> convertCursorToList(Cursor contactCursor) {
		Log.d(TAG, "convertCursorToList start");
		ContactData loConData;
		ArrayList<ContactData> lList = new ArrayList<ContactData>();
		ArrayList<ContactData> lPhonetic = new ArrayList<ContactData>();
		ArrayList<ContactData> lAlphaPhonetic = new ArrayList<ContactData>();
		ArrayList<ContactData> lNoPhonetic = new ArrayList<ContactData>();
		if (contactCursor != null) {
			if (contactCursor.moveToFirst()) {
				loConData = getSimpleContactDataFromBaseContactData(contactCursor, null);

				// Only the first character of the primary key is tested, so the key must be
				// non-empty for every contact flagged as having a phonetic name.
				if (mUsePhoneticNames) {
					if (loConData.getHasPhoneticName())
					{
						// sort keys that do not start with kana go to the alphabetic group
						if (!mHiragana.contains(loConData.getSortKeyPrimary().substring(0,1))
								&& !mKatakana.contains(loConData.getSortKeyPrimary().substring(0,1))
								&& !mHankakuKana.contains(loConData.getSortKeyPrimary().substring(0,1))){
							lAlphaPhonetic.add(loConData);
						}else
							lPhonetic.add(loConData);
					
					}else
						lNoPhonetic.add(loConData);
				} else {
					lList.add(loConData);
				}

				while (contactCursor.moveToNext()) {
					loConData = getSimpleContactDataFromBaseContactData(contactCursor, null);
					if (mUsePhoneticNames) {
						if (loConData.getHasPhoneticName())
						{
							if (!mHiragana.contains(loConData.getSortKeyPrimary().substring(0,1))
									&& !mKatakana.contains(loConData.getSortKeyPrimary().substring(0,1))
									&& !mHankakuKana.contains(loConData.getSortKeyPrimary().substring(0,1))){
								lAlphaPhonetic.add(loConData);
							}else
								lPhonetic.add(loConData);
									
						}else
							lNoPhonetic.add(loConData);
					}else
						lList.add(loConData);
				}

			}
		}
		
		if (Utils.isCompatible(18)) // Add softphones to list
		{
			int[] ids = loadSoftPhoneNumbers();
			if (ids != null) {
				ContactsDB loContactsDB = new ContactsDB(mContext);
				for (int i = 0; i < ids.length; i++) {
					boolean alreadyThere = false;
					ContactData conData = getContactById(ids[i]);
					// contains relies on ContactData.equals. The id loops below then compare ids
					// directly, so a contact already present under an equal id is skipped either
					// way.
					if (conData != null && (lList.contains(conData)|| lPhonetic.contains(conData) || lAlphaPhonetic.contains(conData) || lNoPhonetic.contains(conData)))
						continue;
					Iterator<ContactData> iterator = lList.iterator();
					while (iterator.hasNext()) {
						ContactData cd = iterator.next();
						if(conData != null && cd.getId() == conData.getId()){
							alreadyThere = true;
							break;
						}
					}
					iterator = lPhonetic.iterator();
					while (iterator.hasNext()) {
						ContactData cd = iterator.next();
						if(conData != null && cd.getId() == conData.getId()){
							alreadyThere = true;
							break;
						}
					}
					iterator = lAlphaPhonetic.iterator();
					while (iterator.hasNext()) {
						ContactData cd = iterator.next();
						if(conData != null &&cd.getId() == conData.getId()){
							alreadyThere = true;
							break;
						}
					}
					iterator = lNoPhonetic.iterator();
					while (iterator.hasNext()) {
						ContactData cd = iterator.next();
						if(conData != null &&cd.getId() == conData.getId()){
							alreadyThere = true;
							break;
						}
					}
					if(alreadyThere)
						continue;
					// Added contacts get sort keys from their display name. The alternative key is
					// "last, first" only when a last name exists.
					if(conData!=null){
						conData.setSortKeyPrimary(conData.getDisplayName());
						if(conData.getLastName() == null || conData.getLastName().isEmpty())
							conData.setSortKeyAlternative(conData.getDisplayName());
						else
							conData.setSortKeyAlternative(conData.getLastName() + ", " + conData.getFirstName());
						if(mUsePhoneticNames) {
							if(conData.getHasPhoneticName()) {
								if (!mHiragana.contains(conData.getSortKeyPrimary().substring(0,1))
										&& !mKatakana.contains(conData.getSortKeyPrimary().substring(0,1))
										&& !mHankakuKana.contains(conData.getSortKeyPrimary().substring(0,1))){
									lAlphaPhonetic.add(conData);
								} else
									lPhonetic.add(conData);
							} else
								lNoPhonetic.add(conData);
						} else
							lList.add(conData);
					}
				}
				Log.d(TAG, "convertCursorToList() - close database");
				loContactsDB.close();
			}
			
			// SIP-only contacts go through the same duplicate checks. Their alternative key is
			// always "last, first", which getContactDataFromBaseContactData fills with empty
			// strings when names are missing.
			ArrayList<Integer> sipAddressIds = getSipAddressCursor();
			if (sipAddressIds != null ) {
				ContactsDB loContactsDB = new ContactsDB(mContext);
				for (int i = 0; i < sipAddressIds.size(); i++) {
					
					boolean alreadyThere = false;
					ContactData conData = getContactById(sipAddressIds.get(i));
					if (conData != null && (lList.contains(conData) || lPhonetic.contains(conData) || lAlphaPhonetic.contains(conData) || lNoPhonetic.contains(conData)) )
						continue;
					Iterator<ContactData> iterator = lList.iterator();
					while (iterator.hasNext()) {
						ContactData cd = iterator.next();
						if(conData != null && cd.getId() == conData.getId()){
							alreadyThere = true;
							break;
						}
					}
					iterator = lPhonetic.iterator();
					while (iterator.hasNext()) {
						ContactData cd = iterator.next();
						if(conData != null && cd.getId() == conData.getId()){
							alreadyThere = true;
							break;
						}
					}
					iterator = lAlphaPhonetic.iterator();
					while (iterator.hasNext()) {
						ContactData cd = iterator.next();
						if(conData != null && cd.getId() == conData.getId()){
							alreadyThere = true;
							break;
						}
					}
					iterator = lNoPhonetic.iterator();
					while (iterator.hasNext()) {
						ContactData cd = iterator.next();
						if(conData != null && cd.getId() == conData.getId()){
							alreadyThere = true;
							break;
						}
					}
					if(alreadyThere)
						continue;
					
					if(conData!=null){
						conData.setSortKeyPrimary(conData.getDisplayName());
						conData.setSortKeyAlternative(conData.getLastName() + ", " + conData.getFirstName());
						if(mUsePhoneticNames) {
							if(conData.getHasPhoneticName()) {
								if (!mHiragana.contains(conData.getSortKeyPrimary().substring(0,1))
										&& !mKatakana.contains(conData.getSortKeyPrimary().substring(0,1))
										&& !mHankakuKana.contains(conData.getSortKeyPrimary().substring(0,1))){
									lAlphaPhonetic.add(conData);
								} else
									lPhonetic.add(conData);
							}else
								lNoPhonetic.add(conData);
						} else
							lList.add(conData);
					}
				}
				Log.d(TAG, "convertCursorToList() - close database 2");
				loContactsDB.close();
			}
		}

		Log.d(TAG, "convertCursorToList list created");
		if (mUsePhoneticNames) {
			Log.d(TAG, "convertCursorToList lPhonetic.size(): " + lPhonetic.size());
			Log.d(TAG, "convertCursorToList lAlphaPhonetic.size(): " + lAlphaPhonetic.size());
			Log.d(TAG, "convertCursorToList lNoPhonetic.size(): " + lNoPhonetic.size());

			// Lists of zero or one entry are already sorted, so the merge sort is skipped. A sort
			// order of 1 sorts by the primary key, any other value by the alternative key.
			if (lPhonetic.size() > 1) {
				sortContactsList(lPhonetic, 0, lPhonetic.size() - 1, m_SettingsCtrl.getInt(ESetting.ContactSortOrder) == 1);
			}
			if (lAlphaPhonetic.size() > 1) {
				sortContactsList(lAlphaPhonetic, 0, lAlphaPhonetic.size() - 1, m_SettingsCtrl.getInt(ESetting.ContactSortOrder) == 1);
			}
			if (lNoPhonetic.size() > 1) {
				sortContactsList(lNoPhonetic, 0, lNoPhonetic.size() - 1, m_SettingsCtrl.getInt(ESetting.ContactSortOrder) == 1);
			}

			// The joined order puts kana-keyed phonetic contacts first, other phonetic contacts
			// next and contacts without phonetic names last.
			lList.addAll(lPhonetic);
			lList.addAll(lAlphaPhonetic);
			lList.addAll(lNoPhonetic);
			Log.d(TAG, "convertCursorToList lList.size(): " + lList.size());
		} else {
			Log.d(TAG, "convertCursorToList lList.size(): " + lList.size());

			if (lList.size() > 1) {
				sortContactsList(lList, 0, lList.size() - 1, m_SettingsCtrl.getInt(ESetting.ContactSortOrder) == 1);
			}
		}
		return lList;
	}

	/** mergesort. */
	private void sortContactsList(List<ContactData> list, int low, int high, boolean sort) {
		if (low < high) {
			// Get the index of the element which is in the middle
			int middle = low + (high - low) / 2;

			// Sort the left side of the array
			sortContactsList(list, low, middle, sort);
			// Sort the right side of the array
			sortContactsList(list, middle + 1, high, sort);

			// Combine them both
			sort(list, low, middle, high, sort);

		}
	}

	/**
	 * Merges the sorted runs [low..middle] and [middle+1..high]. On equal keys, or when the right
	 * key is null, the right-hand element goes first; a null left key goes first.
	 */
	private void sort(List<ContactData> contacts, int low, int middle, int high, boolean sort) {
		// Helper array
		ArrayList<ContactData> helper = new ArrayList<ContactData>();

		// Merge both parts into the helper array
		int i = low;
		int j = middle + 1;

		while (i <= middle && j <= high) {
			if (sort) {
				int val;
				if (contacts.get(i).getSortKeyPrimary() == null)
					val = -1;
				else if (contacts.get(j).getSortKeyPrimary() == null)
					val = 1;
				else
					val = contacts.get(i).getSortKeyPrimary().compareToIgnoreCase(contacts.get(j).getSortKeyPrimary());

				if (val < 0) {
					helper.add(contacts.get(i));
					i++;
				} else if (val >= 0) {
					helper.add(contacts.get(j));
					j++;
				}
			} else {
				int val;
				if (contacts.get(i).getSortKeyAlternative() == null)
					val = -1;
				else if (contacts.get(j).getSortKeyAlternative() == null)
					val = 1;
				else
					val = contacts.get(i).getSortKeyAlternative().compareToIgnoreCase(contacts.get(j).getSortKeyAlternative());

				if (val < 0) {
					helper.add(contacts.get(i));
					i++;
				} else if (val >= 0) {
					helper.add(contacts.get(j));
					j++;
				}
			}
		}
		// Leftover right-hand elements already sit at their final indexes, so only the left
		// remainder is copied. For example, [a,c | b,d] merges to a,b,c, and d stays at index 3.
		while (i <= middle) {
			helper.add(contacts.get(i));
			i++;
		}

		for (int x = 0; x < helper.size(); x++) {
			contacts.set(x + low, helper.get(x));
		}
	}

	/**
	 * Unless domains are shown, the part from "@" on is dropped, so "alice@host" is looked up as
	 * "alice". A blank number gives null. The PhoneLookup filter URI is tried first, then a Data
	 * query.
	 */
	private Cursor getCursorByNumber(String number) {
		Cursor result = null;

		boolean showUriDomain = m_SettingsCtrl.getBool(ESetting.ShowUriDomain);
		if (!showUriDomain) {
			int liRemoveFrom = number.indexOf("@");
			if (liRemoveFrom > 0) {
				number = (String) number.subSequence(0, liRemoveFrom);
			}
		}

		Log.d(TAG, "getCursorByNumber " + number);

		if (number != null) {
			if (number.trim().length() > 0) {
				number = number.trim();
				// The number is URI-encoded because it becomes a path segment of the filter URI.
				Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
				ContentResolver lRslv = mContext.getContentResolver();

				String[] loColumns = new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME };
				try {
					result = lRslv.query(uri, loColumns, null, null, null);
				} catch (Exception e) {
				}
				if (result == null) {
					result = getDataCursorByPhoneNumber(mContext, number);
				}
			}
		}
		return result;
	}

	/**
	 * Each fire method wraps one observer callback and delivers it to every registered observer
	 * through notifyObserver.
	 */
	private void fireOnContactListChanged() {
		notifyObserver(new INotificationAction<IContactsCtrlObserver>() {
			public void execute(IContactsCtrlObserver aObserver) {
				aObserver.onContactListChanged();
			}
		});
	}
	private void fireOnContactsLoaded() {
		notifyObserver(new INotificationAction<IContactsCtrlObserver>() {
			public void execute(IContactsCtrlObserver aObserver) {
				aObserver.onContactsLoaded();
			}
		});
	}
	
	private void fireOnPhoneNumberListUpdated() {
		notifyObserver(new INotificationAction<IContactsCtrlObserver>() {
			public void execute(IContactsCtrlObserver aObserver) {
				aObserver.onPhoneNumberListUpdated();
			}
		});
	}
	private void fireOnContactDeleted() {
		notifyObserver(new INotificationAction<IContactsCtrlObserver>() {
			public void execute(IContactsCtrlObserver aObserver) {
				aObserver.onContactDeleted();
			}
		});
	}

	/**
	 * Collects the contact's ordinary phones, softphones and SIP address, then returns the subtype
	 * text of the first one that matches number. An empty string means no match.
	 */
	public String getPhoneTypeForNumber(String number, int id) {

		String numberType = "";
		ContactData contactData = getContactById(id);
		ContactFullInfo contact = new ContactFullInfo(contactData);
		ArrayList<PhoneNumber> phonesList = new ArrayList<PhoneNumber>();

		for (PhoneNumber tPhone : contact.getPhones()) {
			if (tPhone.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber)
				phonesList.add(tPhone);
		}

		for (PhoneNumber tPhone : contact.getSoftphones()) {
			phonesList.add(tPhone);
		}

		if (!TextUtils.isEmpty(contact.getSipAddress())) {
			PhoneNumber phone = new PhoneNumber();
			phone.setMainType(PhoneNumber.EPhoneNumberType.eSipAddress);
			phone.setSubType(0);
			phone.setNumber(contact.getSipAddress());
			phonesList.add(phone);
		}

		// Addresses containing "@" are compared as exact strings. Other numbers are formatted by
		// the phone controller and sanitised on both sides, so differently punctuated forms of one
		// number match.
		if (number.contains("@")) {
			for (int i = 0; i < phonesList.size(); i++) {
				PhoneNumber phoneTmp = phonesList.get(i);
				if (!TextUtils.isEmpty(phoneTmp.getNumber())) {

					String numberTmp = phoneTmp.getNumber();
					if (number.equals(numberTmp)) {
						PhoneNumber phoneFromLog = phonesList.get(i);
						numberType = phoneFromLog.getSubTypeString();
						break;
					}

				}
			}
		} else {
			IPhoneCtrlEvents lPhoneCtrl = mController.getPhoneCtrl().getEvents();
			String sanitizedFormattedNumber = Validator.getSanitizedPhoneNumber(lPhoneCtrl.getFormattedNumber(number, true));
			for (int i = 0; i < phonesList.size(); i++) {
				PhoneNumber phoneTmp = phonesList.get(i);
				if (!TextUtils.isEmpty(phoneTmp.getNumber())) {

					String numberTmp = Validator.getSanitizedPhoneNumber(lPhoneCtrl.getFormattedNumber(phoneTmp.getNumber(), true));
					if (sanitizedFormattedNumber.equals(numberTmp)) {
						PhoneNumber phoneFromLog = phonesList.get(i);
						numberType = phoneFromLog.getSubTypeString();
						break;
					}
				}

			}
		}

		return numberType;
	}
	
	
	/**
	 * Fills lPhones, or a new list when it is null, with the contact's non-empty phone numbers
	 * ordered by data id. It returns null without touching lPhones when the query fails.
	 */
	private List<PhoneNumber> getPhoneNumbersForContactID(long cid, List<PhoneNumber> lPhones) {
		Cursor loCursor = getPhoneCursorByContactID(cid);
		if (loCursor == null) {
			Log.e(TAG, " Cursor null!");
			return null;
		}

		if (null == lPhones) {
			lPhones = new ArrayList<PhoneNumber>();
		} else {
			lPhones.clear();
		}

		try {
			int DATAID_IDX = loCursor.getColumnIndex(Phone._ID);
			int TYPE_IDX = loCursor.getColumnIndex(Phone.TYPE);
			int ADDR_IDX = loCursor.getColumnIndex(Phone.NUMBER);
			int LABEL_IDX = loCursor.getColumnIndex(Phone.LABEL);
			String address;
			int type;
			long dataId;
			String label;
			while (loCursor.moveToNext()) {
				address = loCursor.getString(ADDR_IDX);
				if (TextUtils.isEmpty(address)) {
					continue;
				}
				type = loCursor.getInt(TYPE_IDX);
				dataId = loCursor.getLong(DATAID_IDX);
				label = null;
				// A label is read only for custom-typed numbers. Standard types keep a null label.
				if (type == Phone.TYPE_CUSTOM)
					label = loCursor.getString(LABEL_IDX);

				lPhones.add(new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, type, address, false, label, dataId));
			}
		} finally {
			if (loCursor != null) {
				loCursor.close();
			}
		}

		return lPhones;
	}

	/**
	 * Clears the cached cursor and starts a reload even if one is already running, without
	 * checking mUpdateComplete.
	 */
	public void resortList() {
		mContactsCursor = null;
		new ContactAsyncTask().execute("");
		mUpdateComplete = false;
	}

	/**
	 * Does not clear mContactsCursor, so the reload reuses the existing cursor unless it is closed
	 * or empty. During a running update it only records that another pass is needed.
	 */
	public void updateContactsInBackground() {
		if (mUpdateComplete) {
			cursorLoaded = false;
			new ContactAsyncTask().execute("");
			mUpdateComplete = false;
		} else {
			Log.d(TAG, "updateContactsInBackground::Contacts currently being updated, update again when completed");

			mContactChanged = true;
		}
	}

	@Override
	public void onContactsChange() {
		if (mUpdateComplete) {
			Log.d(TAG, "Contacts changed, update cursor");
			mContactsCursor = null;
			new ContactAsyncTask().execute("");
			mUpdateComplete = false;
		} else {
			Log.d(TAG, "Contacts currently being updated, update again when completed");
			mContactChanged = true;
		}
	}

	/**
	 * Runs on the main thread when a ContactAsyncTask ends. If changes arrived meanwhile, it
	 * discards this result and starts one more load; otherwise it keeps the cursor, notifies
	 * observers and marks the update complete.
	 */
	private void handleContactsUpdated(Cursor result) {
		if (mContactChanged) {
			Log.d(TAG, "handleContactsUpdated::Contacts changed during AsyncTask, update cursor again");
			mContactsCursor = null;
			new ContactAsyncTask().execute("");
			mUpdateComplete = false;
			mContactChanged = false;
		} else {
			Log.d(TAG, "handleContactsUpdated, notify contacts change");
			mContactsCursor = result;
			notifyOnContactsChange();
			mUpdateComplete = true;
			cursorLoaded = true;
			// A running phone-number rebuild is not restarted. PhoneNumberAsyncTask.onPostExecute
			// clears this field so the next completed load can start another one.
			if(mPhoneNumberAsyncTask == null)
			mPhoneNumberAsyncTask = new PhoneNumberAsyncTask().execute();
		}
	}

	/**
	 * Selects phone and SIP rows with their id, contact, DATA1 to DATA4 and mimetype. A failed
	 * query is swallowed and reported as null.
	 */
	private Cursor loadPhoneNumbers() {
		Cursor lCursor = null;
		String lsWhereCondition = "(" + Data.MIMETYPE + " = " + PhoneNumber.EPhoneNumberType.ePhoneNumber.getPhoneNumberType() + ") OR (" + Data.MIMETYPE
				+ " = " + PhoneNumber.EPhoneNumberType.eSipAddress.getPhoneNumberType() + ")";
		Uri lUri = Uri.withAppendedPath(Data.CONTENT_URI, "");

		String[] loColumns = new String[] { Data._ID, Data.CONTACT_ID, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.MIMETYPE };

		try {
			lCursor = mContext.getContentResolver().query(lUri, loColumns, lsWhereCondition, null, null);
		} catch (Exception e) {
		}
		if (lCursor == null) {
			Log.d(TAG, "loadPhoneNumbers, Cursor is null");
		}
		return lCursor;
	}

	/**
	 * The database returns contact ids as one comma-separated string, and an empty string gives
	 * null. Integer.parseInt throws on any part that is not a plain integer.
	 */
	private int[] loadSoftPhoneNumbers() {
		int[] ids = null;
		ContactsDB loContactsDB = new ContactsDB(mContext);
		String whereCond = loContactsDB.getUserIdsWithSoftphones();
		if (!whereCond.isEmpty()) {
			String[] idStrings = whereCond.split(",");
			ids = new int[idStrings.length];
			for (int i = 0; i < idStrings.length; i++) {
				ids[i] = Integer.parseInt(idStrings[i]);
			}
		}
		Log.d(TAG, "loadSoftPhoneNumbers() - close database");
		loContactsDB.close();
		return ids;
	}

	/**
	 * Reads every phone and SIP row plus every stored softphone into parallel vectors and maps,
	 * then builds a new number index. The new index and all four maps replace the old ones only at
	 * the end, so readers never see a half-built set. A null provider cursor leaves everything
	 * unchanged.
	 */
	private void getPhoneNumbers() {
		
		Cursor lCursor = loadPhoneNumbers();
		
		c_vector_long tIDList = new c_vector_long();
		c_vector_char tNumberList = new c_vector_char();
		c_vector_int tFlagList = new c_vector_int();
		if (lCursor == null) {
			Log.d(TAG, "sortPhoneNumbers, Cursor is null");
		} else {

			int cdid = lCursor.getColumnIndex(Data._ID);
			int ccid = lCursor.getColumnIndex(Data.CONTACT_ID);
			int cdata1 = lCursor.getColumnIndex(Data.DATA1);
			int ctype = lCursor.getColumnIndex(Data.DATA2);
			int clabel = lCursor.getColumnIndex(Data.DATA3);
			int cdata4 = lCursor.getColumnIndex(Data.DATA4);
			int cmimetype = lCursor.getColumnIndex(Data.MIMETYPE);

			long did;
			int cid;
			String data1, label, data4, mimetype;
			int type;

			// The maps are built in local variables and assigned to the fields only after the
			// softphone pass.
			LongSparseArray<Integer> tPhoneDataIDToContactID = new LongSparseArray<Integer>();
			SparseArray<ArrayList<Long>> tContactIDToPhoneDataID = new SparseArray<ArrayList<Long>>();
			LongSparseArray<Integer> tPhoneDataIDToSubtype = new LongSparseArray<Integer>();
			LongSparseArray<String> tPhoneDataIDToLabel = new LongSparseArray<String>();
			while (lCursor.moveToNext()) {
				did = lCursor.getLong(cdid);
				cid = lCursor.getInt(ccid);
				data1 = lCursor.getString(cdata1);
				type = lCursor.getInt(ctype);
				label = lCursor.getString(clabel);
				data4 = lCursor.getString(cdata4);
				mimetype = lCursor.getString(cmimetype);

				// A row is mapped when DATA1 is non-empty, or when it is a non-phone (SIP) row
				// with a non-empty DATA4. SIP rows index both DATA1 and DATA4 under the same data
				// id.
				if (!TextUtils.isEmpty(data1) || (!TextUtils.isEmpty(data4) && !mimetype.equals(Phone.CONTENT_ITEM_TYPE))) {
					tPhoneDataIDToContactID.put(did, cid);

					ArrayList<Long> tList = tContactIDToPhoneDataID.get(cid);
					if (tList == null) {
						tList = new ArrayList<Long>(1);
						tContactIDToPhoneDataID.put(cid, tList);
					}
					tList.add(did);
					tPhoneDataIDToSubtype.put(did, type);
					if (!TextUtils.isEmpty(label))
						tPhoneDataIDToLabel.put(did, label);
				}
				addPhoneNumber(data1, did, tIDList, tNumberList, tFlagList);
				if (!mimetype.equals(Phone.CONTENT_ITEM_TYPE))
					addPhoneNumber(data4, did, tIDList, tNumberList, tFlagList);
			}

			ContactsDB lContactDB = new ContactsDB(mContext);
			try {// Add softphone numbers.

				// Softphones whose contact no longer exists are deleted from the local database.
				// The remaining ones are indexed under the data id stored with them.
				ArrayList<ContactDataPhoneNumberPair> softphoneList = lContactDB.getAllSoftphones();
				for (int i = 0; i < softphoneList.size(); i++) {
					ContactDataPhoneNumberPair tData = softphoneList.get(i);
					String phone = tData.phoneNumber.getNumber();
					did = tData.phoneNumber.getDataId();
					cid = tData.contactData.getId();
					// remove softphones for non-existing contacts.
					if (getContactById(cid) == null) {
						lContactDB.deleteAllSoftphonesForUser(cid);
						lContactDB.deleteExtension(cid);
					} else if (!TextUtils.isEmpty(phone)) {
						tPhoneDataIDToContactID.put(did, cid);

						ArrayList<Long> tList = tContactIDToPhoneDataID.get(cid);
						if (tList == null) {
							tList = new ArrayList<Long>(1);
							tContactIDToPhoneDataID.put(cid, tList);
						}
						tList.add(did);
						tPhoneDataIDToSubtype.put(did, tData.phoneNumber.getSubType());
						if (!TextUtils.isEmpty(tData.phoneNumber.getSubtypeLabel()))
							tPhoneDataIDToLabel.put(did, tData.phoneNumber.getSubtypeLabel());

						addPhoneNumber(phone, did, tIDList, tNumberList, tFlagList);
					}
				}
			} finally {
				Log.d(TAG, "getPhoneNumbers() - close database - " + tNumberList.size());
				lContactDB.close();
			}
			// The same name vector is passed for both string arguments of set.
			TrieWrapperWrapper tempPhoneNumbers = new TrieWrapperWrapper();
			tempPhoneNumbers.set(tIDList, tNumberList, tNumberList, tFlagList);
			mPhoneNumbers = tempPhoneNumbers;
			mPhoneDataIDToContactID = tPhoneDataIDToContactID;
			mContactIDToPhoneDataID = tContactIDToPhoneDataID;
			mPhoneDataIDToSubtype = tPhoneDataIDToSubtype;
			mPhoneDataIDToLabel = tPhoneDataIDToLabel;
			lCursor.close();
		}

	}

	/**
	 * Adds several entries for one number, all tagged with the data id. The raw number always goes
	 * under flag 1. A number with a parsed country code adds the formatted, lookup, international,
	 * national and subscriber forms, and the extension when present. Any other number adds its
	 * sanitised form under flags 4 and 2.
	 */
	private void addPhoneNumber(String data, long id, c_vector_long tIDList, c_vector_char tNumberList, c_vector_int tFlagList) {
		if (!TextUtils.isEmpty(data)) {
			tIDList.add(id);
			tNumberList.add(data, data.length());
			tFlagList.add(1);

			PhoneNumberData tData = mController.getPhoneCtrl().getEvents().getPhoneNumber(data);
			if (tData != null && tData.getCountryCode() > -1) {
				String extension = "";
				if (!TextUtils.isEmpty(tData.getExtension()))
					extension = "X" + tData.getExtension();

				String formattedNumber = PhoneNumberUtils.getFormattedNumber(tData);
				tIDList.add(id);
				tNumberList.add(formattedNumber, formattedNumber.length());
				tFlagList.add(2); // FORMATTED

				String lookupNumber = tData.getLookupNumber();
				tIDList.add(id);
				tNumberList.add(lookupNumber, lookupNumber.length());
				tFlagList.add(4); // LOOKUPNUMBER

				String internationalNumber = tData.getCountryCode() + tData.getNationalSignificantNumber() + extension;
				tIDList.add(id);
				tNumberList.add(internationalNumber, internationalNumber.length());
				tFlagList.add(8); // INTERNATIONAL

				String nationalSignificantNumber = tData.getNationalSignificantNumber() + extension;
				tIDList.add(id);
				tNumberList.add(nationalSignificantNumber, nationalSignificantNumber.length());
				tFlagList.add(16); // NATIONAL

				String subscriberNumber = tData.getSubscriberNumber() + extension;
				tIDList.add(id);
				tNumberList.add(subscriberNumber, subscriberNumber.length());
				tFlagList.add(32); // SUBSCRIPTION

				if (!TextUtils.isEmpty(tData.getExtension())) {
					String extension1 = tData.getExtension();
					tIDList.add(id);
					tNumberList.add(extension1, extension1.length());
					tFlagList.add(64); // EXTENSION
				}
			} else {
				
				// The unparsed path stores the same sanitised string twice. "555-0100" is stored
				// raw under flag 1 and as "5550100" under flags 4 and 2.
				String s = sanitizeNumber(data);
				tIDList.add(id);
				tNumberList.add(s, s.length());
				tFlagList.add(4); // LOOKUPNUMBER

				tIDList.add(id);
				tNumberList.add(s, s.length());
				tFlagList.add(2); // FORMATTED
			}
		}
	}

	/**
	 * Removes plus signs, spaces, hyphens, parentheses, and returns the input unchanged when none
	 * is present. For example, "+44 (20) 7946-0000" becomes "442079460000".
	 */
	private String sanitizeNumber(String number) {
		StringBuilder res = new StringBuilder(number.length());
		if (number.indexOf("+") >= 0 || number.indexOf(" ") >= 0 || number.indexOf("-") >= 0 || number.indexOf("(") >= 0 || number.indexOf(")") >= 0) {
			for (int i = 0; i < number.length(); i++)
				if (number.substring(i, i + 1).compareTo("+") == 0 ||number.substring(i, i + 1).compareTo(" ") == 0
						|| number.substring(i, i + 1).compareTo("-") == 0  || number.substring(i, i + 1).compareTo("(") == 0 
						|| number.substring(i, i + 1).compareTo(")") == 0 ) {

				} else
					res = res.append(number.substring(i, i + 1));
			number = res.toString();
		}
		return number;
	}

	/**
	 * Treats the filter as lower-cased words separated by spaces and returns the contact ids whose
	 * display name has a word starting with every filter word, in list order. It returns an empty
	 * array before the first index build.
	 */
	public int[] searchContacts(String filterText) {
		int[] ret = null;
		if (mContactDisplayNames == null) {
			ret = new int[0];
		} else {
			String[] filter = filterText.trim().toLowerCase(Locale.getDefault()).split("[ ]+");
			int size = mContacts.size();
			// results starts true for every position, and retSize counts how many are still true.
			// With 4 contacts, "jo" hitting positions 0 and 2 and "sm" hitting 2 and 3, only
			// position 2 survives and retSize ends at 1.
			boolean[] results = new boolean[size];
			boolean[] tResults = new boolean[size];
			Arrays.fill(results, true);
			int retSize = size;
			for (int z = 0; z < filter.length; z++) {
				if (z > 0)
					Arrays.fill(tResults, false);

				c_vector_long tList = mContactDisplayNames.prefix(filter[z], 2, -1);
				int tSize = (int) tList.size();
				long[] tArray = new long[tSize];
				tList.getArray(tArray);
				int i;
				for (i = 0; i < tSize; i++) {
					int index = (int) tArray[i];
					// Positions at or beyond the current list size are ignored. This covers an
					// index built from a longer list than mContacts now holds.
					if (index < size)
						tResults[index] = true;
				}

				for (i = 0; i < size; i++) {
					if (results[i] && !tResults[i])
						retSize--;
					results[i] &= tResults[i];
				}
			}

			ret = new int[retSize];
			int counter = 0;
			// Positions are turned back into contact ids through mContactIds, which was filled
			// together with the name index.
			for (int i = 0; i < size && counter < retSize; i++)
				if (results[i])
					ret[counter++] = mContactIds[i];
		}
		return ret;
	}

	/**
	 * The cursor and friends arguments are not read. The FB friends are fetched again inside
	 * requestContactsUpdate.
	 */
	public void requestContactsUpdate(Cursor c, Map<String, FacebookContactDataObject> fbFriends){
		requestContactsUpdate();
	}
	/**
	 * Starts a LoadTask only when none exists or the last one has finished; otherwise the call
	 * does nothing. Before starting, it clears the id map, fetches the FB friends with an empty
	 * filter and marks the UI as not fully loaded.
	 */
	public void requestContactsUpdate() {
		Log.d(TAG, "requestContactsUpdate");
		if (mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED) {
			mSearchContacts = null;
			synchronized (lock) {
			// lock.wait releases lock during each 50 ms wait, so onCancelled and the other holders
			// of lock can run meanwhile.
			while (mTask!=null && mTask.isCancelled() && mTask.getStatus() == AsyncTask.Status.FINISHED) {
				try {
					lock.wait(50);
				} catch (InterruptedException e) {
					Log.d(TAG, "interupted while waiting task cancelation");
				}
			}
			mFbFriends = mController.getFacebookContactCtrl().getEvents().getFilteredFbFriends("");
			mContactIdToContactData.clear();
			allContactsSentToUI = false;
			mTask = new LoadTask();
			mTask.execute();
			}
		}
	}
	
	/**
	 * Converts mContactsCursor into a list on a worker thread, merges FB friends, rebuilds the
	 * name index and the id map, and stages the result in mContactsClone. onPostExecute publishes
	 * that result into mContacts.
	 */
	private class LoadTask extends AsyncTask<Void, Void, List<ContactData>>
	{
		Cursor c;
		@Override
		protected List<ContactData> doInBackground(Void... params) {
			c = mContactsCursor;
			List<ContactData> lList;
			// The conversion and the index rebuild share convertLock with getCursorBriaContacts,
			// so the two never build the name index at the same time.
			synchronized (convertLock) {

				try {
					lList = convertCursorToList(c);
				} catch (Exception e) {					
					Log.e(TAG, "LoadTask: converting cursor to list failed", e);
					synchronized (lock) {
						// On a failed conversion the staging list receives a copy of the current
						// contacts. onPostExecute then puts the same contacts back rather than
						// emptying the list.
						mContactsClone = mContacts != null ? new ArrayList<ContactData>(mContacts) : new ArrayList<ContactData>();
					}
					lList = new ArrayList<ContactData>();
					return lList;
				}
				
				// The index is built from the merged list, so positions returned by searchContacts
				// line up with mContacts after publishing.
				lList = mergeWithFbFriends(lList);
				createDisplayNameTrie(lList);
			}
			for (int i = 0; i < lList.size(); i++) {
				ContactData tData = lList.get(i);
				mContactIdToContactData.put(tData.getId(), tData);
			}
			if (mContactsClone != null)
				mContactsClone.clear();
			mContactsClone = new ArrayList<ContactData>();				
			mContactsClone.addAll(lList);
			
			return lList;
		}
		@Override
		protected void onCancelled(List<ContactData> result) {
			synchronized (lock) {
				if(mContacts!=null){
					Log.e("LOG_TAG", "onCancelled: " + mContacts.size());
				}
				if(mContactsClone != null){
					mContactsClone.clear();
					mContactIdToContactData.clear();
					if(c != null && !c.isClosed()){
						c.close();
					}
				}
				allContactsSentToUI =true; 
				if (mContacts != null){
					Log.e("LOG_TAG", "after onCancelled: " + mContacts.size());
				}
			}
		}
		@Override
		protected void onPostExecute(List<ContactData> result) {
			synchronized (lock) {
				if(mContacts!=null)
					mContacts.clear();
				else
					mContacts = new ArrayList<ContactData>();
				mContacts.addAll(mContactsClone);

				Log.d(TAG, "onPostExecute: " + mContacts.size());

				if (mContactsClone != null)
					mContactsClone.clear();
				
				if (result.isEmpty()) {
					allContactsSentToUI = true;
				}
				// The conversion reads the cursor to its end, so after a normal run the cursor is
				// past its last row, and it is closed here.
				if (c != null) {
					if (c.isClosed() || c.isAfterLast()) {

						if (!c.isClosed()){
							c.close();
						}
						allContactsSentToUI = true;
					} else {

						mTask = new LoadTask();
						mTask.execute();
						allContactsSentToUI = false;
					}
				}
				Threading.executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						fireOnContactsLoaded();
						
					}
				});
			}
		}
	}
	

	/**
	 * Splits each non-empty display name into lower-cased words separated by spaces and indexes
	 * every non-empty word under the contact's position with flag 2. For example, "Ann Lee" at
	 * position 4 adds "ann" and "lee", both pointing to 4.
	 */
	private void createDisplayNameTrie(List<ContactData> aList) {
		long startTime = new Date().getTime();
		c_vector_long tIDList = new c_vector_long();
		c_vector_char tNameList = new c_vector_char();
		c_vector_int tFlagList = new c_vector_int();

		ContactData aContact;
		String name;
		int size = aList.size();
		// mContactIds is replaced in the same call, so positions in the new index and ids in this
		// array always come from the same list.
		mContactIds = new int[size];
		for (int i = 0; i < size; i++) {
			aContact = aList.get(i);
			mContactIds[i] = aContact.getId();
			name = aContact.getDisplayName();
			if (name != null && !TextUtils.isEmpty(name)) {
				String[] tArray = name.toLowerCase(Locale.getDefault()).split("[ ]+");

				// index every word of the display name under the list position
				for (int z = 0; z < tArray.length; z++)
					if (!TextUtils.isEmpty(tArray[z])) {
						tIDList.add(i);
						tNameList.add(tArray[z], tArray[z].length());
						tFlagList.add(2);
					}
			}

		}

		TrieWrapperWrapper tempContactDisplayNames = new TrieWrapperWrapper();
		tempContactDisplayNames.set(tIDList, tNameList, tNameList, tFlagList);
		mContactDisplayNames = tempContactDisplayNames;
		Log.v(TAG, "Finished loading display names (" + tNameList.size() + "). Took " + (new Date().getTime() - startTime));
	}

	/**
	 * Returns the live mContacts list, not a copy, and null before the first load. The size is
	 * logged only when it differs from the last size seen.
	 */
	public Collection<? extends ContactData> getContacts() {
		synchronized (lock) {
			if(mContacts != null){
				if(mPrevContactSize != mContacts.size()){
					Log.e(TAG,"getContacts: " + mContacts.size());
					mPrevContactSize = mContacts.size();
				}
			}
			return mContacts;
		}
	}
	
	int mPrevContactSize = -1;
	
	/**
	 * Returns 0 before the first load.
	 */
	public int getNumberOfContacts() {
		int number = 0;
		synchronized (lock) {
			if(mContacts != null){
				number = mContacts.size();
			}
			return number;
		}
	}
	
	/**
	 * Only the first contact with that id that is not FB-only is considered. It returns null when
	 * that contact has no FB uid or when no such contact exists.
	 */
	public FacebookContactDataObject getFacebookDataByContactId(int aContactId) {
		FacebookContactDataObject object = null;
		if (mContacts != null) {
			for (ContactData data : mContacts) {
				if (data.getId() == aContactId && !data.isFacebookOnly()) {
					if (data.getFacebookUid() != null) {
						object = new FacebookContactDataObject(data.getFacebookUid(), data.getFirstName(), data.getLastName(),
								data.getFacebookLink());
					}
					break;
				}
			}
		}
		return object;
	}
	/**
	 * Merges Native contacts with FB friends.
	 * @param nativeContacts
	 * @return FB friends merged with native contacts.
	 */
	private List<ContactData> mergeWithFbFriends(List<ContactData> nativeContacts) {
		// The merge runs only when there are FB friends and the FB controller reports a login.
		// Otherwise the native list is returned unchanged.
		if(mFbFriends != null && !mFbFriends.isEmpty() && mController.getFacebookCtrl().getEvents().isLoggedIn()) {


			ListIterator<ContactData> nativeIterator = nativeContacts.listIterator();
			List<ContactData> result = new ArrayList<ContactData>();
			FacebookContactDataObject lFbFriend;
			ContactData lNative;
			while(nativeIterator.hasNext()) {
				lNative = nativeIterator.next();
				String name;
				// A native contact matches a friend entry keyed by "first last", or by display
				// name when either name is null. Each matched friend is removed from mFbFriends,
				// so only unmatched friends become FB-only entries.
				if(lNative.getFirstName()!= null && lNative.getLastName()!=null)
					name = lNative.getFirstName()+" "+lNative.getLastName();
				else
					name = lNative.getDisplayName();
				lFbFriend = mFbFriends.get(name);
				if(lFbFriend!=null){
					lNative.setIsFacebookMerged(true);
					lNative.setFacebookLink(lFbFriend.getLink());
					lNative.setFacebookUid(lFbFriend.getId());
					mFbFriends.remove(name);
				}
			}

			boolean sortOrder=false;
			if(m_SettingsCtrl.getInt(ESetting.ContactSortOrder)==1)
				sortOrder = true;
			
			// The FB-only list is sorted by first then last name when the sort-order setting is 1,
			// and by last then first name otherwise.
			List<ContactData> fbList = sortFBFriends(sortOrder);
			ListIterator<ContactData> fbIterator = fbList.listIterator();
			nativeIterator = nativeContacts.listIterator();
			// With no native contacts the result is just the FB list. With no FB-only entries the
			// native list is returned with the merge flags set.
			if(!nativeIterator.hasNext()){
				nativeContacts = fbList;
			} else if (fbIterator.hasNext()){
				ContactData fbContact = fbIterator.next();
				ContactData nativeContact = nativeIterator.next();
				int val;
				boolean finish=false;
				// Does a two-way merge by lower-cased display name, with one current element held
				// from each side. A null native name places the native element first, and a null
				// FB name places the FB element first. For example, native [Ann, Cy] and FB [Bo]
				// give Ann, Bo, Cy.
				while(nativeIterator.hasNext() && fbIterator.hasNext()) {
					if(nativeContact.getDisplayName()==null)
						val= 0;
					else if(fbContact.getDisplayName()==null)
						val=1;
					else
						val = nativeContact.getDisplayName().toLowerCase(Locale.getDefault()).compareTo(fbContact.getDisplayName().toLowerCase(Locale.getDefault()));
					
					if(val<=0){
						result.add(nativeContact);
						nativeContact = nativeIterator.next();
					}else {
						result.add(fbContact);
						fbContact = fbIterator.next();
					}
				}
				// Once a comparison places the held FB element, finish is set and the remaining
				// native elements are copied in order.
				while(nativeIterator.hasNext()){
					if(nativeContact.getDisplayName()==null)
						val= 0;
					else if(fbContact.getDisplayName()==null)
						val=1;
					else
						val = nativeContact.getDisplayName().toLowerCase(Locale.getDefault()).compareTo(fbContact.getDisplayName().toLowerCase(Locale.getDefault()));
					
					if(val<=0){
						result.add(nativeContact);
						nativeContact = nativeIterator.next();
					}else {
						result.add(fbContact);
						finish=true;
					}
					if(finish){
						while(nativeIterator.hasNext()){
							result.add(nativeContact);
							nativeContact = nativeIterator.next();
						}
						result.add(nativeContact);
					}
				}
				// Mirrors the native tail. Once the held native element is placed, the remaining
				// FB elements follow in order.
				while(fbIterator.hasNext()){
					if(nativeContact.getDisplayName()==null)
						val= 0;
					else if(fbContact.getDisplayName()==null)
						val=1;
					else
						val = nativeContact.getDisplayName().toLowerCase(Locale.getDefault()).compareTo(fbContact.getDisplayName().toLowerCase(Locale.getDefault()));
					
					if(val<=0){
						result.add(nativeContact);
						finish=true;
					}
					else {
						result.add(fbContact);
						fbContact = fbIterator.next();
					}
					if(finish){
						while(fbIterator.hasNext()){
							result.add(fbContact);
							fbContact = fbIterator.next();
						}
						result.add(fbContact);
					}
				}
				// When neither tail loop placed its final element, the last native and FB elements
				// are compared and appended in order.
				if(!finish){
					if(nativeContact.getDisplayName()==null)
						val= 0;
					else if(fbContact.getDisplayName()==null)
						val=1;
					else
						val = nativeContact.getDisplayName().toLowerCase(Locale.getDefault()).compareTo(fbContact.getDisplayName().toLowerCase(Locale.getDefault()));
					
					if(val<=0){
						result.add(nativeContact);
						result.add(fbContact);
					}
					else {
						result.add(fbContact);
						result.add(nativeContact);
					}
				}
				nativeContacts = result;
			}
		}
		return nativeContacts;
	}
	
	/**
	 * Builds one FB-only ContactData per remaining friend. Its display name is "first last" when
	 * the display order is 1 and "last, first" otherwise. The list is then sorted in place, and an
	 * empty map gives an empty list.
	 */
	private List<ContactData> sortFBFriends(boolean sortOrder){
		FacebookContactDataObject lFbFriend;
		Map<String, FacebookContactDataObject> tempFriends = mFbFriends;
		Iterator<Map.Entry<String, FacebookContactDataObject>> fbIterator = tempFriends.entrySet().iterator();
		
		List<ContactData> fbList = new ArrayList<ContactData>();
		while(fbIterator.hasNext()) {
			lFbFriend = fbIterator.next().getValue();
			ContactData loFBContact = new ContactData();
			loFBContact.setFirstName(lFbFriend.getFirstName());
			loFBContact.setLastName(lFbFriend.getLastName());
			if(m_SettingsCtrl.getInt(ESetting.ContactDisplayOrder)==1)
				loFBContact.setDisplayName(lFbFriend.getFirstName()+" "+lFbFriend.getLastName());
			else
				loFBContact.setDisplayName(lFbFriend.getLastName()+", "+lFbFriend.getFirstName());
			loFBContact.setIsFacebookOnly(true);
			loFBContact.setFacebookUid(lFbFriend.getId());
			loFBContact.setFacebookLink(lFbFriend.getLink());
			fbList.add(loFBContact);
		}
		mergesortFB(0, fbList.size()-1, fbList, sortOrder);
		return fbList;
	}

	/**
	 * Sorts contacts[low..high] inclusive in place. An empty list calls it with high -1, and
	 * nothing is done.
	 */
	private void mergesortFB(int low, int high, List<ContactData> contacts, boolean sort) {
		if(low < high) {
			int middle = low + (high-low)/2;
			
			mergesortFB(low, middle, contacts, sort);
			mergesortFB(middle+1, high, contacts, sort);
			
			mergeFB(low, middle, high, contacts, sort);
		}
	}
	/**
	 * First and last names must be non-null, since they are compared directly. Ties on both names
	 * keep the left element first, so equal entries keep their order.
	 */
	private void mergeFB(int low, int middle, int high, List<ContactData> contacts, boolean sort) {
		ArrayList<ContactData> helper = new ArrayList<ContactData>();
		
		int i = low;
		int j = middle + 1;
		
		while (i<=middle && j<=high) {
			if(sort){
				int val = contacts.get(i).getFirstName().compareToIgnoreCase(contacts.get(j).getFirstName());
				if(val<0){
					helper.add(contacts.get(i));
					i++;
				}
				else if(val>0){
					helper.add(contacts.get(j));
					j++;
				}
				else {
				if(contacts.get(i).getLastName().compareToIgnoreCase(contacts.get(j).getLastName()) <=0){
					helper.add(contacts.get(i));
					i++;
				}
				else {
					helper.add(contacts.get(j));
					j++;
				}
				}
			}
			else{
				int val =contacts.get(i).getLastName().compareToIgnoreCase(contacts.get(j).getLastName());
				if(val<0){
					helper.add(contacts.get(i));
					i++;
				}
				else if(val>0){
					helper.add(contacts.get(j));
					j++;
				}
				else {
				if(contacts.get(i).getFirstName().compareToIgnoreCase(contacts.get(j).getFirstName()) <=0) {
					helper.add(contacts.get(i));
					i++;
				}
				else {
					helper.add(contacts.get(j));
					j++;
				}
				}
			}
		}
		// As in sort, the right-hand remainder is already in place, so only the left remainder is
		// copied back.
		while (i<=middle) {
			helper.add(contacts.get(i));
			i++;
		}
		for(int x = 0; x < helper.size(); x++) {
			contacts.set(x+low, helper.get(x));
		}
	}
	/**
	 * The loaders set these flags. Callers read them to know whether the cursor exists and whether
	 * LoadTask has delivered every contact.
	 */
	public boolean isCursorLoaded() {
		return cursorLoaded;
	}

	public void setCursorLoaded(boolean isLoaded) {
		cursorLoaded = isLoaded;
	}

	public Cursor getExistingCursor() {
		return mContactsCursor;
	}

	public void setAllContactsSentToUI(boolean isSent) {
		allContactsSentToUI = isSent;
	}

	public boolean areAllContactsSentToUI() {
		return allContactsSentToUI;
	}
	
	public boolean isUpdateInProgress() {
		return mUpdateInProgress;
	}
	
	/**
	 * Rebuilds the phone-number index off the main thread. onPostExecute notifies observers and
	 * clears mPhoneNumberAsyncTask, which allows the next completed load to start another rebuild.
	 */
	private class PhoneNumberAsyncTask extends AsyncTask<Void, Void, Void> {

		private long startTime;
		
		@Override
		protected Void doInBackground(Void... params) {
			Log.d(TAG, "PhoneNumberAsyncTask doInBackground started");
			startTime = new Date().getTime();
			getPhoneNumbers();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Log.d(TAG, "PhoneNumberAsyncTask Finished. Took " + (new Date().getTime() - startTime));
			fireOnPhoneNumberListUpdated();
			mPhoneNumberAsyncTask = null;
		}

	}

	/**
	 * Loads the contact cursor in the background, first stopping the photo loader so it does not
	 * read mContacts while the list is rebuilt. On completion it refills the photo cache and hands
	 * the cursor to handleContactsUpdated.
	 */
	private class ContactAsyncTask extends AsyncTask<String, Void, Cursor> {

		@Override
		protected Cursor doInBackground(String... params) {
			mUpdateInProgress = true;
			// Two specific device models always use phonetic sorting. Every other device follows
			// the phonetic-sorting setting.
			if(Utils.getDevice().getModel() == Device.EModel.KindleFireHDX89_3rdGen || Utils.getDevice().getModel() == Device.EModel.KindleFireHDX7_3rdGen)
				mUsePhoneticNames = true;
			else
				mUsePhoneticNames = m_SettingsCtrl.getBool(ESetting.UsePhoneticSorting);
			Log.d(TAG, "ContactAsyncTask doInBackground started");
			// The running photo thread is stopped and its queue cleared. The cache is rebuilt
			// after the load in onPostExecute.
			if(mLoadContactPhotoThread != null) {
				Log.d(TAG, "Stop Photo Loading thread on contact loading. Restart after loading finished");
				mLoadContactPhotoThread.setShouldStopThread(true);
				mLoadContactPhotoThread.interrupt();
				mLoadContactPhotoThread.clearQueue();
				mLoadContactPhotoThread = null;
			}
			// params[0] is the filter text. Every caller in this class passes an empty string.
			return getCursorBriaContacts(params[0]);
		}

		@Override
		protected void onPostExecute(final Cursor result) {
			Threading.executeOnMainThread(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "ContactAsyncTask - onPostExecute started");
					// Tablets decode the first contacts' photos right away with the default avatar
					// as fallback. Other builds queue the first positions for the background
					// loader.
					if(Utils.isTabletApp()) {
						fillCacheMapForFirstNContacts();
					}else {
						loadPhotos(-1);
					}
					// mUpdateInProgress is cleared before handleContactsUpdated, which may start
					// another ContactAsyncTask that sets it again.
					mUpdateInProgress = false;
					handleContactsUpdated(result);
				}
			});
		}

	}

	/**
	 * Replaces the cache with bitmaps for the first 100 contacts, or fewer when the list is
	 * shorter. The stored thumbnails are decoded without dithering, and contacts without a photo
	 * get the default avatar. Any exception stops the filling and leaves the entries cached so
	 * far.
	 */
	public void fillCacheMapForFirstNContacts() {
		mCachedMapOfContactPhotos = new CachedMap<Integer, Bitmap>(LIMIT_FOR_CACHED_PHOTO);
		InputStream is;
		Bitmap bitmap;
		int contactID;
		try {
			if (mContacts != null && mContacts.size() > 0) {
				for (int i = 0; i < Math.min(LIMIT_FOR_CACHED_PHOTO, mContacts.size()); i++) {
					contactID = mContacts.get(i).getId();
					is = openPhoto(contactID);
					if (is != null) {
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inDither = false; // Disable Dithering mode
						opts.inPurgeable = true; // Tell to gc that whether it
													// needs free memory, the
													// Bitmap can be cleared
						opts.inInputShareable = true; // Which kind of reference
														// will be used to
														// recover the Bitmap
														// data after being
														// clear, when it will
														// be used in the future
						opts.inTempStorage = new byte[32 * 1024];
						opts.inPreferQualityOverSpeed = false;
						
						bitmap = BitmapFactory.decodeStream(is, null, opts);
					} else {
						// mDefaultAvatar is set only in tablet builds. This method is called from
						// ContactAsyncTask only on tablets, where the avatar exists.
						bitmap = mDefaultAvatar;
					}
					mCachedMapOfContactPhotos.put(contactID, bitmap);	
				}

			}
		} catch (Exception e) {
			Log.e(TAG, "fillCacheMapForFirstNContacts(): " + e);
		}
	}

	/**
	 * Returns null for an id of 0 or below, before any cache exists, or when the id has no entry.
	 * A contact cached without a photo also returns null.
	 */
	public static Bitmap getCachedPhoto(int id) {
		Bitmap bmp = null;
		if (id > 0 && mCachedMapOfContactPhotos != null) {
			bmp = mCachedMapOfContactPhotos.get(id);
		}
		return bmp;
	}
}
