/*
 * Keeps an in-memory, sorted copy of the device contacts and two native tries, one of display-name
 * words and one of phone-number forms, all built from the platform contacts provider. A reload
 * runs in ContactAsyncTask. It queries a contact cursor, turns it into a sorted ContactData list,
 * and rebuilds the name trie and the id map. On the main thread it then warms the photo cache and
 * calls handleContactsUpdated, which starts PhoneNumberAsyncTask to rebuild the phone-number trie
 * and its maps keyed by data row id. Change notifications from ContactsObserver are folded through
 * mUpdateComplete and mContactChanged so that a change arriving mid-reload triggers one more
 * reload. requestContactsUpdate is a second path: a LoadTask converts a cursor in the background,
 * merges friend entries and publishes the result into mContacts under lock.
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
import android.provider.ContactsContract;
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
 * Created with the app's IController and acts as its own events interface. Two load paths share
 * mContacts: ContactAsyncTask rebuilds the list inside the cursor loader, while LoadTask stages a
 * list in mContactsClone and publishes it under lock. Lookups by number need mPhoneNumbers, which
 * stays null until the first PhoneNumberAsyncTask finishes, so trie-based lookups made before then
 * return -1 or empty results.
 */
public class ContactsController extends RCtrlBase<IContactsCtrlObserver, IContactsCtrlEvents>
		implements ContactsObserver.ContactsChangeListener, IContactsCtrlEvents
{
	private final static String				LOG_TAG					= "ContactsController";
	
	/**
	 * Static, so every instance and the static getter share it; it stays null unless
	 * initContactAccount finds an account while the sync feature setting is on.
	 */
	private static NabSyncAccountUtil.ContactAccount			mContactAccount			= null;
	
	/**
	 * Static fallback bitmap that is loaded only on tablet builds; fillCacheMapForFirstNContacts
	 * stores it for contacts without a photo, so on other builds those cache entries hold null.
	 */
	private static  Bitmap		mDefaultAvatar;
	
	/**
	 * Current sorted contact list. Its positions are the values stored in mContactDisplayNames and
	 * the indices used by mContactIds and the photo queue, so it has to be replaced together with
	 * the trie. LoadTask keeps the same list object and refills it under lock, while the cursor
	 * loader assigns a new list.
	 */
	private ArrayList<ContactData>			mContacts;
	private ISettingsCtrlActions			mSettingsCtrl;
	private IController						mController;
	/**
	 * Cursor over the contacts last loaded; the cursor loader reuses it while it is open and
	 * non-empty, and onContactsChange, resortList and handleContactsUpdated set it to null to
	 * force a fresh query.
	 */
	private Cursor							mContactsCursor;
	/**
	 * Source of the first query in the cursor loader: the Contactables URI on API 18 and above,
	 * otherwise the generic Data URI.
	 */
	private Uri								mUri;
	private Context							mContext;
	private String 							mFilterText;
	private ContactsObserver				mObserver;
	
	/**
	 * Last scroll position seen by loadPhotos. -2 means none yet, and the initial fill with
	 * position -1 leaves it unchanged.
	 */
	private int								mLastPos				= -2;
	private LoadContactPhotoThread 			mLoadContactPhotoThread = null;
	
	private String mSortColumn = ContactsContract.Contacts.DISPLAY_NAME;
	/**
	 * Column read as each contact's display name in getSimpleContactDataFromBaseContactData. The
	 * cursor loader switches it between DISPLAY_NAME and the two sort-key columns according to
	 * ContactDisplayOrder, so the chosen column has to be in the cursor's projection.
	 */
	private String mDisplayColumn = ContactsContract.Contacts.DISPLAY_NAME;
	
	/**
	 * Friends keyed by full name, handed in by requestContactsUpdate; mergeWithFbFriends removes
	 * each entry it matches to a native contact.
	 */
	private Map<String, FacebookContactDataObject>	mFbFriends;
	
	/**
	 * Latest LoadTask. requestContactsUpdate cancels it before starting another, and
	 * LoadTask.onPostExecute replaces it when loading continues on the same cursor.
	 */
	private AsyncTask<Cursor, Void, List<ContactData>> mTask;
	/**
	 * Non-null while a phone-number rebuild runs, so handleContactsUpdated starts at most one at a
	 * time.
	 */
	private AsyncTask<Void, Void, Void> mPhoneNumberAsyncTask;
	/**
	 * Static thumbnail cache keyed by contact id, created with capacity 100 by loadPhotos(-1) or
	 * fillCacheMapForFirstNContacts; getCachedPhoto and the photo thread expect it to exist.
	 */
	private static CachedMap<Integer, Bitmap> mCachedMapOfContactPhotos;
	/**
	 * Background result of LoadTask, copied into mContacts by onPostExecute and then cleared.
	 */
	private ArrayList<ContactData> mContactsClone;
	/**
	 * Reported through areAllContactsSentToUI. LoadTask sets it true when the cursor is exhausted,
	 * the result is empty or the task is cancelled, and false while another chunk is scheduled.
	 */
	private boolean allContactsSentToUI;
	/**
	 * True when no ContactAsyncTask reload is pending; together with mContactChanged it turns
	 * notifications that arrive during a reload into a single follow-up reload in
	 * handleContactsUpdated.
	 */
	private boolean mUpdateComplete = true;
	private boolean mContactChanged = false;
	
	/**
	 * Word trie over display names whose values are positions in mContacts; createDisplayNameTrie
	 * rebuilds it.
	 */
	private TrieWrapperWrapper mContactDisplayNames = null;
	/**
	 * Parallel to the list the trie was built from: entry i is the contact id at position i, which
	 * lets searchContacts turn trie positions into ids.
	 */
	private int[] mContactIds = new int[0];
	/**
	 * Maps a contact id to its entry in the current list. getCachedContactById reads it, and the
	 * phone-number pair builders use it to avoid provider queries.
	 */
	private SparseArray<ContactData> mContactIdToContactData = new SparseArray<ContactData>();
	private String mSearchFilter = "";
	/**
	 * Set back to null on each requestContactsUpdate; deleteContactById removes the deleted
	 * contact from it when it is set.
	 */
	private ArrayList<ContactData> mSearchContacts;
	
	/**
	 * Phone-number trie keyed by the strings addPhoneNumber produces, each tagged with a flag; its
	 * values are phone data row ids. It stays null until the first getPhoneNumbers run.
	 */
	private TrieWrapperWrapper mPhoneNumbers = null;
	/**
	 * This map and the three below are keyed by data row id, except mContactIDToPhoneDataID, which
	 * is keyed by contact id. getPhoneNumbers rebuilds all four in full and assigns them right
	 * after mPhoneNumbers.
	 */
	private LongSparseArray<Integer> mPhoneDataIDToContactID = new LongSparseArray<Integer>();
	/**
	 * Each contact id lists the data row ids of its numbers: provider rows in cursor order, then
	 * softphone rows from the app database.
	 */
	private SparseArray<ArrayList<Long>> mContactIDToPhoneDataID = new SparseArray<ArrayList<Long>>();
	private LongSparseArray<Integer> mPhoneDataIDToSubtype = new LongSparseArray<Integer>();
	private LongSparseArray<String> mPhoneDataIDToLabel = new LongSparseArray<String>();
	
	/**
	 * Set true when a cursor load finishes, cleared by updateContactsInBackground, and settable
	 * from outside through setCursorLoaded.
	 */
	private boolean cursorLoaded = false;
	/**
	 * Monitor for mContacts, mContactsClone and the LoadTask callbacks; it is created at the end
	 * of the constructor.
	 */
	private Object lock;
	
	private boolean mUpdateInProgress = false;
	
	/**
	 * Chosen for each reload in ContactAsyncTask.doInBackground; it switches both the cursor
	 * projection and the grouping in convertCursorToList.
	 */
	private boolean mUsePhoneticNames = false;
	
	/**
	 * Work unit for the photo thread. add is a list position whose contact photo is loaded; remove
	 * is a list position whose photo is evicted first, or -1 for no eviction.
	 */
	private static class PhotoQueueItem{
		int add;
		int remove;
		public PhotoQueueItem(int add, int remove) {
			this.add = add;
			this.remove = remove;
		}
	}
	
	//Japanese Charts to support phonetic names sorting
	private final String mHiragana 	="\u3040\u3041\u3042\u3043\u3044\u3045\u3046\u3047\u3048\u3049\u304a\u304b\u304c\u304d\u304e\u304f\u3050\u3051\u3052\u3053\u3054\u3055\u3056\u3057\u3058\u3059\u305a\u305b\u305c\u305d\u305e\u305f\u3060\u3061\u3062\u3063\u3064\u3065\u3066\u3067\u3068\u3069\u306a\u306b\u306c\u306d\u306e\u306f\u3070\u3071\u3072\u3073\u3074\u3075\u3076\u3077\u3078\u3079\u307a\u307b\u307c\u307d\u307e\u307f\u3080\u3081\u3082\u3083\u3084\u3085\u3086\u3087\u3088\u3089\u308a\u308b\u308c\u308d\u308e\u308f\u3090\u3091\u3092\u3093\u3094\u3095\u3096\u3097\u3098\u3099\u309a\u309b\u309c\u309d\u309e\u309f";
	/**
	 * Used together with mHiragana and mHankakuKana: convertCursorToList checks the first
	 * character of a phonetic sort key against all three strings to choose between the kana group
	 * and the other phonetic group.
	 */
	private final String mKatakana	="\u30a0\u30a1\u30a2\u30a3\u30a4\u30a5\u30a6\u30a7\u30a8\u30a9\u30aa\u30ab\u30ac\u30ad\u30ae\u30af\u30b0\u30b1\u30b2\u30b3\u30b4\u30b5\u30b6\u30b7\u30b8\u30b9\u30ba\u30bb\u30bc\u30bd\u30be\u30bf\u30c0\u30c1\u30c2\u30c3\u30c4\u30c5\u30c6\u30c7\u30c8\u30c9\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf\u30d0\u30d1\u30d2\u30d3\u30d4\u30d5\u30d6\u30d7\u30d8\u30d9\u30da\u30db\u30dc\u30dd\u30de\u30df\u30e0\u30e1\u30e2\u30e3\u30e4\u30e5\u30e6\u30e7\u30e8\u30e9\u30ea\u30eb\u30ec\u30ed\u30ee\u30ef\u30f0\u30f1\u30f2\u30f3\u30f4\u30f5\u30f6\u30f7\u30f8\u30f9\u30fa\u30fb\u30fc\u30fd\u30fe\u30ff";
	private final String mHankakuKana="\uff61\uff62\uff63\uff64\uff65\uff66\uff67\uff68\uff69\uff6a\uff6b\uff6c\uff6d\uff6e\uff6f\uff70\uff71\uff72\uff73\uff74\uff75\uff76\uff77\uff78\uff79\uff7a\uff7b\uff7c\uff7d\uff7e\uff7f\uff80\uff81\uff82\uff83\uff84\uff85\uff86\uff87\uff88\uff89\uff8a\uff8b\uff8c\uff8d\uff8e\uff8f\uff90\uff91\uff92\uff93\uff94\uff95\uff96\uff97\uff98\uff99\uff9a\uff9b\uff9c\uff9d\uff9e\uff9f";

	/**
	 * Needs the controller's context and settings controller at construction. The default avatar
	 * is read only on tablet builds, and the contact account is resolved before this instance
	 * registers as a change listener. lock is created last, so nothing that uses it can run from
	 * inside the constructor.
	 */
	@SuppressLint("NewApi")
	public ContactsController(IController aController)
	{
		super();

		mContext = aController.getContext();
		mSettingsCtrl = aController.getSettingsCtrl().getEvents();
		mController = aController;
		mContactsCursor = null;
		mFilterText = "";
		
		// API levels below 18 read the Data URI; from 18 on, the Contactables URI is used.
		if (!Utils.isCompatible(18)) {
			mUri = ContactsContract.Data.CONTENT_URI;
		} else {
			mUri = ContactsContract.CommonDataKinds.Contactables.CONTENT_URI;
		}
		
		if (Utils.isTabletApp())
		{
			mDefaultAvatar = Utils.getResourceBitmapDrawable("contact_default_picture").getBitmap();
		}
		initContactAccount();
		
		mObserver = new ContactsObserver(mContext);
		mObserver.addContactsChangeListener(this);
		mContactsCursor = null;
		
		lock = new Object();
	}

	/**
	 * Resolves the static contact account only when the sync feature setting is on; otherwise the
	 * account keeps whatever value it already had.
	 */
	private void initContactAccount()
	{
		if (mSettingsCtrl.getBool(ESetting.FeatureRogersNabSync))
		{
			// A device-specific account is preferred; the lookup returns null when there is none.
			mContactAccount = NabSyncAccountUtil.getContactAccountForDevice(mContext);
			if(mContactAccount == null)
			{
				Log.e(LOG_TAG, "Could not find a device specific contact account.");

				AccountManager accMan = AccountManager.get(mContext);
				if(accMan != null)
				{
					// Falls back to the first account of type com.google. With no such account,
					// the account stays null and only a warning is logged.
					Account[] accounts = accMan.getAccountsByType("com.google");
					if(accounts.length == 0)
					{
						Log.w(LOG_TAG, "No Google accounts exist!");
					}
					else
					{
						mContactAccount = new NabSyncAccountUtil.ContactAccount();
						mContactAccount.name = accounts[0].name;
						mContactAccount.type = "com.google";
					}
				}
			}

			if(mContactAccount!=null)
			{
				Log.i(LOG_TAG, "Found contact account: name: " + mContactAccount.name + ", type: " + mContactAccount.type);
			}
		}
	}
	
	public static NabSyncAccountUtil.ContactAccount getContactAccount()
	{
		return mContactAccount;
	}	

	/**
	 * Reloads the thumbnail of one contact into the cache. Any existing entry is removed first so
	 * the fresh bitmap replaces it, and a contact without a photo stores null. Negative ids are
	 * skipped, and the cache must already exist.
	 */
	private void cachePhotoForScroll(int id) 
	{
		if(id >= 0) {
			if (getCachedPhoto(id) != null) {
				removePhotoFromCache(id);
			}
			mCachedMapOfContactPhotos.put(id, loadSmallPictureForContactId(id));
		}
	}
	
	private void removePhotoFromCache(int id) {
		mCachedMapOfContactPhotos.remove(Integer.valueOf(id));
	}
	
	/**
	 * Keeps the photo cache as a window around the scroll position by queueing one load and one
	 * eviction per call. Position -1 starts from scratch; any other value is compared with
	 * mLastPos to tell the scroll direction.
	 */
	@Override
	public void loadPhotos(int position)
	{
		PhotoQueueItem item = null;
		if (position == -1) {
			if (mCachedMapOfContactPhotos == null) {
				mCachedMapOfContactPhotos = new CachedMap<Integer, Bitmap>(100);
			}
			// Initial fill: positions 0 to min(size, 100) - 1 with no evictions, and a restart so
			// that an older queue is dropped.
			PhotoQueueItem[] items = new PhotoQueueItem[Math.min(mContacts.size(), 100)];
			for (int i=0; i<items.length; i++)
				items[i] = new PhotoQueueItem(i, -1);
			startThread(items, true);
		} else if ((mLastPos != -2) && (position <= mLastPos)) {
			mLastPos = position;
			if ((position >= 50) && (position + 50 < mContacts.size())) {
				item = new PhotoQueueItem(position - 50, position + 50);
			}
		} else {
			// Scrolling down, or the first call after -2: load position + 50 and evict position -
			// 50. For example, position 120 in 300 contacts gives add 170, remove 70.
			mLastPos = position;
			if ((position >= 50) && (position + 50 < mContacts.size())) {
				item = new PhotoQueueItem(position + 50, position - 50);
			}
		}
		if (item != null) {
			startThread(item);
		}
	}
	
	private void startThread(PhotoQueueItem[] items, boolean restart) {
		// The thread interrupts itself when its queue runs empty. An interrupted or finished
		// thread is replaced rather than fed, because it will not pick up new items.
		if ((mLoadContactPhotoThread != null) && (mLoadContactPhotoThread.isInterrupted() || !mLoadContactPhotoThread.isAlive())) 
			mLoadContactPhotoThread = null;
		
		if (mLoadContactPhotoThread == null) {
			mLoadContactPhotoThread = new LoadContactPhotoThread();
			mLoadContactPhotoThread.addToQueue(items);
			mLoadContactPhotoThread.start();
		} else if (restart) {
			// Restart path: the stop flag makes the old thread skip any item it has already taken,
			// its queue is cleared, and a fresh thread receives only the new items.
			mLoadContactPhotoThread.setShouldStopThread(true);
			mLoadContactPhotoThread.interrupt();
			mLoadContactPhotoThread.clearQueue();
			mLoadContactPhotoThread = null;
			mLoadContactPhotoThread = new LoadContactPhotoThread();
			mLoadContactPhotoThread.addToQueue(items);
			mLoadContactPhotoThread.start();
		} else {
			mLoadContactPhotoThread.addToQueue(items);
		}
	}
	
	/**
	 * Single-item variant used while scrolling. It never restarts; it only appends to a live
	 * thread or replaces a finished one.
	 */
	private void startThread(PhotoQueueItem item) {
		if ((mLoadContactPhotoThread != null) && (mLoadContactPhotoThread.isInterrupted() || !mLoadContactPhotoThread.isAlive())) 
			mLoadContactPhotoThread = null;
		
		if (mLoadContactPhotoThread == null) {
			mLoadContactPhotoThread = new LoadContactPhotoThread();
			mLoadContactPhotoThread.addToQueue(item);
			mLoadContactPhotoThread.start();
		} else {
			mLoadContactPhotoThread.addToQueue(item);
		}
	}
	
	/**
	 * Loads the contact list off the UI thread from the given cursor, or from mContactsCursor when
	 * none is given. The new list is staged in mContactsClone, and onPostExecute copies it into
	 * mContacts under lock. A conversion failure keeps the current list.
	 */
	private class LoadTask extends AsyncTask<Cursor, Void, List<ContactData>> {
		Cursor c;
		@Override
		protected List<ContactData> doInBackground(Cursor... params) {
			// A null argument means continue from the controller's own cursor.
			c = params[0];
			if (c == null) {
				c = mContactsCursor;
			}
			List<ContactData> lList;
			try {
				lList = convertCursorToList(c);
			} catch (Exception e){
				Log.e(LOG_TAG, "LoadTask: converting cursor to list failed", e);
				// On failure the current list is staged again so onPostExecute republishes it; the
				// empty return value then makes onPostExecute mark all contacts as sent.
				synchronized (lock) {
					mContactsClone = mContacts != null ? new ArrayList<ContactData>(mContacts) : new ArrayList<ContactData>();
				}
				lList = new ArrayList<ContactData>();
				return lList;
			}
			
			// Friend entries are merged in before staging, so the published list already holds
			// them in display-name order.
			lList = mergeWithFbFriends(lList);
			
			if(mContactsClone != null)
				mContactsClone.clear();
			
			mContactsClone = new ArrayList<ContactData>();
			mContactsClone.addAll(lList);
			
			return lList;
		}
		
		@Override
		protected void onCancelled(List<ContactData> result) {
			synchronized (lock) {
				
				if (mContacts != null )
					Log.e("LOG_TAG", "onCancelled: " + mContacts.size());
				
				if(mContactsClone != null) {
					mContactsClone.clear();
					mContactIdToContactData.clear();
					if (c != null && !c.isClosed()) {
						c.close();
					}
				}
				allContactsSentToUI = true;
				
				if (mContacts != null )
					Log.e("LOG_TAG", "after onCancelled: " + mContacts.size());
			}
		}
		
		@Override
		protected void onPostExecute(List<ContactData> result) {
			synchronized (lock) {
				if(mContacts != null) {
					// The list object is kept and refilled, so callers holding the reference from
					// getContacts see the new contents.
					mContacts.clear();
				} else {
					mContacts = new ArrayList<ContactData>();
				}
				
				if (mContactsClone != null) {
					mContacts.addAll(mContactsClone);
				}
				// The trie and the id map are built from the published list, so positions in the
				// trie match mContacts and both change only on the main thread.
				createDisplayNameTrie(mContacts);
				for (int i = 0; i < mContacts.size(); i++) {
					ContactData tData = mContacts.get(i);
					// The id map is not cleared here; entries for the new list overwrite older
					// ones with the same id.
					mContactIdToContactData.put(tData.getId(), tData);
				}
				Log.d("LOG_TAG", "onPostExecute: " + mContacts.size());
				
				if(mContactsClone != null)
					mContactsClone.clear();
				
				if (result.isEmpty()) {
					allContactsSentToUI = true;
				}
				// A closed or exhausted cursor ends loading. Otherwise a new LoadTask continues
				// from the cursor's current position, and the UI is told that more is coming.
				if (c != null) {
					if (c.isClosed() || c.isAfterLast()) {
						if (!c.isClosed()) {
							c.close();
						}
						allContactsSentToUI = true;
					} else {
						mTask = new LoadTask();
						mTask.execute(c);
						allContactsSentToUI = false;
					}
				}
				fireOnContactsLoaded();
			}
		}
	}
	
	/**
	 * Background loader that consumes PhotoQueueItems in FIFO order, evicting and loading cached
	 * thumbnails. The queue is read and cleared while holding the ContactsController monitor. Once
	 * the queue runs empty the thread ends, so startThread creates a new one for later work.
	 */
	private class LoadContactPhotoThread extends Thread
	{
		private ArrayList<PhotoQueueItem> queue = new ArrayList<PhotoQueueItem>();
		private boolean shouldStopThread;
		
		/**
		 * Appending clears the stop flag, so the thread processes items again after a restart
		 * request.
		 */
		public void addToQueue(PhotoQueueItem item) {
			queue.add(item);	
			shouldStopThread = false;
		}
		
		public void addToQueue(PhotoQueueItem[] items) {
			for (int i = 0; i<items.length; i++) {
				queue.add(items[i]);	
			}
			shouldStopThread = false;
		}
		
		public void clearQueue() {
			synchronized (ContactsController.this) {
				if (!queue.isEmpty()) {
					queue.clear();
				}	
			}
		}
		
		/**
		 * Removes from the head; callers hold the ContactsController monitor, the same one
		 * clearQueue takes.
		 */
		private PhotoQueueItem getFromQueue() {
			if (queue.size() == 0){
				return null;
			}
			PhotoQueueItem item = queue.get(0);
			queue.remove(0);
			return item;	
		}

		@Override
		public void run()
		{		
			// Each pass takes one item under the monitor and does the provider work outside it, so
			// clearQueue and other callers are not blocked during decoding.
			while (!isInterrupted()) {
				PhotoQueueItem item = null;
				synchronized (ContactsController.this) {
					item = getFromQueue();
					if (item == null) {
						// An empty queue ends the thread by interrupting itself; startThread sees
						// the interrupt and starts a new thread for later items.
						this.interrupt();
					}
				}
				// Positions are resolved against mContacts when the item is processed; the stop
				// flag and an empty list make the thread drop the item.
				if ((item != null) && !shouldStopThread && !mContacts.isEmpty()) {
					if (item.remove >= 0)
						removePhotoFromCache(mContacts.get(item.remove).getId());
					cachePhotoForScroll(mContacts.get(item.add).getId());
				}
			}
		}

		public void setShouldStopThread(boolean shouldStopThread)
		{
			this.shouldStopThread = shouldStopThread;
		}
	}
	
	/**
	 * Static read of the thumbnail cache. Ids of zero or below return null without touching the
	 * cache; other ids need the cache to have been created.
	 */
	public static Bitmap getCachedPhoto(int id) {
		if (id > 0) {
			return mCachedMapOfContactPhotos.get(id);
		}			
		return null;
	}
	
	/**
	 * Replaces the thumbnail cache with a new one of capacity 100 and decodes the photos of the
	 * first min(100, size) contacts right away on the calling thread. Contacts without a photo get
	 * the default avatar.
	 */
	public void fillCacheMapForFirstNContacts() {
		mCachedMapOfContactPhotos = new CachedMap<Integer, Bitmap>(100);
		try {
			//get contacts
			if (mContacts != null && mContacts.size() > 0) {
				//fill cache map for given n
				for (int i = 0; i < Math.min(100, mContacts.size()); i++) {
					int contactID = mContacts.get(i).getId();
					
					InputStream is = openPhoto(contactID);
					Bitmap bitmap;
					if (is != null)
					{
						// The decode options favour memory use: purgeable pixels, a shareable
						// input and a 32 KB temporary buffer.
						final BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inDither = false;
						opts.inPurgeable = true;
						opts.inInputShareable = true;
						opts.inTempStorage = new byte[32 * 1024];
						opts.inPreferQualityOverSpeed = false;
						bitmap = BitmapFactory.decodeStream(is, null, opts);
					}
					else
					{
						bitmap = mDefaultAvatar;
					}
					
					mCachedMapOfContactPhotos.put(contactID, bitmap);
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "fillCacheMapForFirstNContacts(): "+e);
		}
		
	}
	
	@Override
	public void shutDown() throws Throwable
	{
	}
	
	/**
	 * The controller serves as its own events interface.
	 */
	@Override
	public IContactsCtrlEvents getEvents()
	{
		return this;
	}

	///
	/// Contact change notification
	///
	public void notifyOnContactsChange() {
		fireOnContactListChanged();
	}
	
	///
	/// Get and search 
	///
	@Override
	public ContactDataBase getBaseContactById(int cid)
	{
		ContactDataBase loContactData = null;
		
		Cursor lCursor = getContactCursorByID(cid);
		try{
			if (lCursor != null && lCursor.moveToFirst())
			{
				loContactData = getBaseContactDataFromCursor(lCursor);
			}
		}
		finally{
			if (lCursor != null)
				lCursor.close();
		}	
		
		return loContactData;
	}
	
	/**
	 * Reads the current row of any contacts cursor into a ContactDataBase, moving to the first row
	 * when the cursor has not been positioned. It returns null for a null or empty cursor.
	 */
	public ContactDataBase getBaseContactDataFromCursor(Cursor aCursor) {
		ContactDataBase loContactData = null;
		int liContactId = 0;
		int liRawContactId = -1;
		if (aCursor != null && aCursor.getCount() > 0) {
			
			if (aCursor.getPosition() == -1){
				aCursor.moveToFirst();
			}
			
			//currently used cursors are based on different views, so we'd have to take into account
			//the way we access the contact id depending on the source being used
			int liContactIdColumn = aCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
			// Data-table cursors carry CONTACT_ID and RAW_CONTACT_ID; for cursors without
			// CONTACT_ID the _ID column is taken as the contact id.
			if (liContactIdColumn >= 0)
			{
				liContactId = aCursor.getInt(liContactIdColumn);
				// Any failure reading the raw contact id is only logged and leaves the value at
				// -1.
				try {
				liRawContactId = aCursor.getInt(aCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
				} catch (Exception e) {
					Log.d(LOG_TAG, e.toString());
				}
			}
			else
			{
				liContactId = aCursor.getInt(aCursor.getColumnIndex(ContactsContract.Data._ID));
			}
				
			loContactData = new ContactDataBase();
			loContactData.setId(liContactId);
			loContactData.setRawContactId(liRawContactId);
			
			loContactData.setDisplayName(aCursor.getString(aCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
			
			int liPhotoIdColumn = aCursor.getColumnIndex(ContactsContract.Data.PHOTO_ID);
			// hasPhoto is set only when the PHOTO_ID column exists, and is true when its value is
			// non-null.
			if (liPhotoIdColumn >= 0)
			{
				loContactData.setHasPhoto(aCursor.getString(aCursor.getColumnIndex(ContactsContract.Data.PHOTO_ID)) != null);
			}
	
		} else {
			Log.d(LOG_TAG, "Sent cursor is NULL or Empty");
		}
		
		return loContactData;
	}
	
	public ContactData getSimpleContactDataFromCursor(Cursor aCursor, ContactData data) {
		return getSimpleContactDataFromBaseContactData(aCursor, data);
	}

	/**
	 * Answers from the id map without a query; it returns null before any list has been loaded or
	 * for ids not in the current list.
	 */
	@Override
	public ContactData getCachedContactById(int id)
	{
		return mContactIdToContactData.get(id, null);
	}
	
	/**
	 * Two provider reads: the base row, then phones, SIP address, names, company and email in
	 * getContactDataFromBaseContactData. It returns null when the base row is missing.
	 */
	@Override
	public ContactData getContactById(int id)
	{
		ContactData loContactData = null;
		ContactDataBase loContactDataBase = getBaseContactById(id);
		loContactData = getContactDataFromBaseContactData(loContactDataBase);
		
		return loContactData;
	}
	
	/**
	 * Recursive binary search over mContacts by display name, ignoring case, on the inclusive
	 * range start..end. The list must be ordered the same way for the result to be right. It
	 * returns the index of any one matching entry, or -1; for example, in [Ann, Bob, Cal] the name
	 * "bob" probes index 1 and matches.
	 */
	private int searchContacts(String name, int start, int end){
		int pos = -1;
		if (start > end) {
			return pos;
		}
		pos = (start + end)/2;
		
		int val = -1;
		// A null display name compares as less than the target, so the search continues to the
		// right.
		if(mContacts.get(pos).getDisplayName() != null) {
			val = mContacts.get(pos).getDisplayName().compareToIgnoreCase(name);
		}
		
		if (val == 0){ // Contact found
			return pos;
		}
		if (val > 0 ) { // current contact is after searched
			pos = searchContacts(name, start, pos - 1);
		} else {
			pos = searchContacts(name, pos + 1, end);
		}
		
		return pos;
	}

	@Override
	public String getContactNameById(int id)
	{
		String loName = "";
		
		Cursor lCursor = getContactCursorByID(id);
		
		try{
			if (lCursor != null && lCursor.moveToFirst())
			{
				loName = lCursor.getString(lCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				
			}
		}
		finally {
			if (lCursor != null)
				lCursor.close();
		}

		return loName;
	}

	/**
	 * Reads CUSTOM_RINGTONE from the contact's row. The result is null for a negative id, a
	 * missing row or any query error.
	 */
	public String getRingTone(int id) {
		String ringtone = null;
		if (id < 0) {
			Log.e(LOG_TAG, "getRingTone: Invalid value of contact id " + id);
			return ringtone;
		}
		
		Uri lContactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);

		String loColumns[] = {                      
		        ContactsContract.Contacts.CUSTOM_RINGTONE
		    };
		
		Cursor rslt = null;
		try {
			ContentResolver cr = mContext.getContentResolver();
			rslt = cr.query(lContactUri, loColumns, null, null, null);

			if (rslt != null && rslt.moveToFirst()) {
				ringtone = rslt.getString(rslt.getColumnIndex(ContactsContract.Contacts.CUSTOM_RINGTONE));
			}
		} catch (Exception e) {
			// Nothing to do
		} finally {
			if (rslt != null) {
				rslt.close();
			}
		}

		return ringtone;
	}
	
	/**
	 * Returns the custom ringtone of the contact the number belongs to, or null if none is set.
	 */
	@Override
	public String getRingTone(String number) {
		// getContactID returns -1 for unknown numbers, which getRingTone(int) logs as invalid
		// before returning null.
		int cid = getContactID(number);
		return getRingTone(cid);
	}
	
	@Override
	public synchronized int getContactID(String number)
	{
		boolean showUriDomain = mSettingsCtrl.getBool(ESetting.ShowUriDomain);
		// number is trimmed before any null check, so callers must pass a non-null string.
		String numberWithDomain = new String(number.trim());
		String numberWithoutDomain = new String(number.trim());
		
		if(number != null && number.contains("@"))
		{		
			numberWithoutDomain = Utils.getPartBeforeAtSign(number);
		}
		
		String sanitizedNumberWithDomain = sanitizeNumber(numberWithDomain);
		String sanitizedNumberWithoutDomain = sanitizeNumber(numberWithoutDomain);
		
		int matchedId = -1;
		if(number != null && number.trim().length() > 0)
			number = number.trim();
		
		if (mPhoneNumbers != null)
		{	
			// A number the phone controller can parse is looked up by its lookup form, the form
			// addPhoneNumber tags with flag 4; otherwise the trimmed input is used.
			PhoneNumberData tData = mController.getPhoneCtrl().getEvents().getPhoneNumber(number);
			String lookupNumber = number;
			if (tData != null && tData.getCountryCode() > -1)
			{
				lookupNumber = tData.getLookupNumber();
			}
			
			c_vector_long results = mPhoneNumbers.lookup(lookupNumber, 4);
			for (int i=0; (results != null) && (results.size() > i); i++)
			{
				Integer tValue = mPhoneDataIDToContactID.get(results.get(i));
				if (tValue != null)
				{	
					matchedId = tValue;
					break;
				}
			}

			// The second try depends on ShowUriDomain: with domains hidden, the trimmed input
			// including any domain is tried; with domains shown, the part before the at sign is
			// tried.
			if (!showUriDomain && matchedId == -1)
			{
				results = mPhoneNumbers.lookup(numberWithDomain, 4);
				for (int i=0; (results != null) && (results.size() > i); i++)
				{
					Integer tValue = mPhoneDataIDToContactID.get(results.get(i));
					if (tValue != null)
					{	
						matchedId = tValue;
						break;
					}
				}
			}
			else if (showUriDomain && matchedId == -1)
			{
				results = mPhoneNumbers.lookup(numberWithoutDomain, 4);
				for (int i=0; (results != null) && (results.size() > i); i++)
				{
					Integer tValue = mPhoneDataIDToContactID.get(results.get(i));
					if (tValue != null)
					{	
						matchedId = tValue;
						break;
					}
				}
			}

							
			// The last tries use the sanitized forms, for example "+1 (555) 010-0000" becomes
			// "15550100000"; the form without the domain is tried only when domains are shown.
			if(matchedId  == -1)
			{
				//Try sanitized numbers that have been sanitized before inserting in lookup table
				results = mPhoneNumbers.lookup(sanitizedNumberWithDomain, 4);
				for (int i=0; (results != null) && (results.size() > i); i++)
				{
					Integer tValue = mPhoneDataIDToContactID.get(results.get(i));
					if (tValue != null)
					{
						matchedId = tValue;
						break;
					}
				}
				
				if (showUriDomain && matchedId == -1)
				{
					results = mPhoneNumbers.lookup(sanitizedNumberWithoutDomain, 4);
					for (int i=0; (results != null) && (results.size() > i); i++)
					{
						Integer tValue = mPhoneDataIDToContactID.get(results.get(i));
						if (tValue != null)
						{
							matchedId = tValue;
							break;
						}
					}
				}	
			}
		}

		return matchedId;
	}
	@Override
	public ArrayList<ContactDataPhoneNumberPair> getFormattedPhoneNumbersForContact(int cID)
	{
		return getPhoneNumbersForContact(cID, 2);
	}
	
	@Override
	public ArrayList<ContactDataPhoneNumberPair> getPhoneNumbersForContact(int cID)
	{
		return getPhoneNumbersForContact(cID, 4);
	}
	
	/**
	 * Builds one pair per string stored under the given flag for each data row id of the contact.
	 * Flag 2 yields the formatted form and 4 the lookup form, both as written by addPhoneNumber.
	 * The list is empty when the trie is not built or the contact has no numbers.
	 */
	private ArrayList<ContactDataPhoneNumberPair> getPhoneNumbersForContact(int cID, int flag)
	{
		ArrayList<ContactDataPhoneNumberPair> tPhoneList = new ArrayList<ContactDataPhoneNumberPair>();
		// The contact comes from the cache when present, else from a provider query; it may be
		// null for an unknown id.
		ContactData cd = mContactIdToContactData.get(cID, null);
		if (cd == null)
		{
			cd = getContactById(cID);
		}
		if (mPhoneNumbers != null)
		{
			ArrayList<Long> idList = mContactIDToPhoneDataID.get(cID);
			if (idList != null)
			{
				int idSize = idList.size();
				for (int z=0; z<idSize; z++)
				{
					Long dataID = idList.get(z);
					c_vector_char tList = mPhoneNumbers.get(dataID, flag);
					if (tList != null)
					{
						int tListSize = (int) tList.size();
						for (int i=0; i<tListSize; i++)
						{
							int subType = mPhoneDataIDToSubtype.get(dataID, 0);
							PhoneNumber tPhoneNumber = new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, subType, tList.get(i), false, mPhoneDataIDToLabel.get(dataID), dataID);
							tPhoneList.add(new ContactDataPhoneNumberPair(cd, tPhoneNumber));
						}
					}
				}
			}
		}

		return tPhoneList;
	}
	
	@Override
	public String getFormattedPhoneNumberForDataId(long dataId)
	{
		String number = null;
		if (mPhoneNumbers != null)
		{
			// Only the first formatted string for the data row is returned; null when the trie is
			// absent or holds none.
			c_vector_char tList = mPhoneNumbers.get(dataId, 2);
			if (tList != null && tList.size() > 0)
			{
				number = tList.get(0);
			}
		}
		return number;
	}
	
	@Override
	public ArrayList<ContactDataPhoneNumberPair> searchPhoneNumbers(String prefix, int limit)
	{
		ArrayList<ContactDataPhoneNumberPair> tPhoneList = new ArrayList<ContactDataPhoneNumberPair>();
		if (mPhoneNumbers != null)
		{
			c_vector_pair_long_char tList = mPhoneNumbers.prefixWithValue(prefix, 4, limit);
			for (int i = 0; i<tList.size(); i++)
			{
				tPhoneList.add(createContactDataPhoneNumberPair(Long.valueOf(tList.get(i).getFirst()), PhoneNumber.EPhoneNumberType.ePhoneNumber));
			}
	
			// Remaining room: with limit 10 and 3 hits, the second pass asks for at most 7.
			int i = limit - tPhoneList.size();
			if (i >= 1)
			{
				String tPrefix = prefix;
				// charAt(0) needs a non-empty prefix. Keypad letters are converted to digits only
				// when the prefix starts with a digit, and then every character other than a
				// letter or digit is stripped.
				if (Character.isDigit(tPrefix.charAt(0)))
				{
					tPrefix = PhoneNumberUtils.convertKeypadLettersToDigits(tPrefix);
				}
				tPrefix = PhoneNumberUtils.stripNonAlphaDigits(tPrefix);
				if (tPrefix.length() > 0)
				{
					c_vector_pair_long_char tList1 = mPhoneNumbers.prefixWithValue(tPrefix, -8, i);
					for (int tIndex = 0; tIndex < tList1.size(); tIndex++)
					{
						tPhoneList.add(createContactDataPhoneNumberPair(Long.valueOf(tList1.get(tIndex).getFirst()), PhoneNumber.EPhoneNumberType.ePhoneNumber));
					}
				}
			}
		}
		return tPhoneList;
	}
	
	/**
	 * Builds a pair for a data row id from the phone maps, using the first formatted string as the
	 * number. It returns null only for a null id.
	 */
	private ContactDataPhoneNumberPair createContactDataPhoneNumberPair(Long dataID, PhoneNumber.EPhoneNumberType aType)
	{
		ContactDataPhoneNumberPair pair = null;
		if (dataID != null)
		{
			int subType = mPhoneDataIDToSubtype.get(dataID, 0);
			String number = null;
			c_vector_char phonenumberList = mPhoneNumbers.get(dataID, 2);
			if (phonenumberList != null && phonenumberList.size() > 0)
			{
				number = phonenumberList.get(0);
			}
			String label = mPhoneDataIDToLabel.get(dataID);
			PhoneNumber tPhoneNumber = new PhoneNumber(aType, subType, number, false, label, dataID);
			// An unmapped data id gives contact id -1. getContactById(-1) returns null because the
			// id cursor is not queried for negative ids, so the pair then holds a null contact.
			int contactId = mPhoneDataIDToContactID.get(dataID, -1);
			ContactData tContact = mContactIdToContactData.get(contactId, null);
			if (tContact == null)
			{
				tContact = getContactById(contactId);
			}
			pair = new ContactDataPhoneNumberPair(tContact, tPhoneNumber);
		}
		return pair;
	}
	
	@Override
	public PhoneNumber getDefaultPhoneNumberForContact(ContactFullInfo aContact)
	{
		PhoneNumber ret = null;
		if (mPhoneNumbers != null && aContact.containsPrimaryNumber())
		{
			c_vector_long res = mPhoneNumbers.lookup(aContact.getPrimaryNumber(), -1);
			for (int i = 0; (res != null) && (res.size() > i); i++)
			{
				long dataId = res.get(i);
				if (mPhoneDataIDToContactID.get(dataId, -1) == aContact.getId())
				{
					ret = getPhoneNumberFromDataId(dataId);
					break;
				}
			}
		}
		ArrayList<Long> phoneIds = mContactIDToPhoneDataID.get(aContact.getId());
		if (ret == null && phoneIds != null && phoneIds.size() > 0)
		{
			ret = getPhoneNumberFromDataId(phoneIds.get(0));
		}
		return ret;
	}
	
	/**
	 * Uses the string tagged 1, the number as stored in the provider, and returns null when the
	 * trie holds none for this data row.
	 */
	private PhoneNumber getPhoneNumberFromDataId(long dataId)
	{
		int subType = mPhoneDataIDToSubtype.get(dataId, 0);
		String number = null;
		c_vector_char res = mPhoneNumbers.get(dataId, 1);
		if (res != null && res.size() > 0)
		{
			number = res.get(0);
		}
		return number != null ? new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, subType, number, false, mPhoneDataIDToLabel.get(dataId), dataId) : null;
	}
	
	@Override
	public ContactDataBase getBaseContactDataForNumber(String aNumber)
	{
		// An unknown number gives -1, which yields a null result.
		int cid = getContactID(aNumber);
		return getBaseContactById(cid);
	}
	
	@Override
	public ContactData getContactByNumber(String aNumber)
	{
		int cid = getContactID(aNumber);
		if (cid == -1 && aNumber != null && aNumber.length() > 1) 
		{
			if (aNumber.startsWith("+"))
			{
				cid = getContactID(aNumber.substring(1));
			}
			else
			{
				cid = getContactID("+" + aNumber);
			}
		}
		
		return getContactById(cid);
	}
	
	@Override
	public boolean deleteContactById(int id)
	{
		Log.d(LOG_TAG, "deleteContactById(" + id + ")");
		ContentResolver cr = mContext.getContentResolver();
		Uri personUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
		
		boolean success = true;
		try
		{
			int deletedCount = cr.delete(personUri, null, null);
			
			// A provider delete of zero rows makes the result false, but the local cleanup below
			// still runs.
			success &= deletedCount > 0;
			
			ContactsDB lContactDB = new ContactsDB(mContext);
			try
			{
				lContactDB.deleteAllSoftphonesForUser(id);
				lContactDB.deleteExtension(id);
			}
			finally
			{
				Log.d(LOG_TAG, "deleteContactById() - close database");
				
				lContactDB.close();
			}
			
			// The in-memory lists are trimmed right away, so the contact disappears before the
			// background reload finishes.
			if(mContacts != null)
			{
				ListIterator<ContactData> iter = mContacts.listIterator();
				while (iter.hasNext())
				{
					ContactData cd = iter.next();
					if (cd.getId() == id)
					{
						mContacts.remove(cd);
						break;
					}
				}
				Log.e("LOG_TAG", "delete: " + mContacts.size());
			}
			
			if(mSearchContacts != null)
			{
				ListIterator<ContactData> iter = mSearchContacts.listIterator();
				while (iter.hasNext())
				{
					ContactData cd = iter.next();
					if (cd.getId() == id)
					{
						mSearchContacts.remove(cd);
						break;
					}
				}
			}
			
			fireOnContactDeleted();
			
			updateContactsInBackground();
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Unable to delete contact, id = " + id, e);
			success = false;
		}

		return success;
	}
	
	@Override
	public String getExtensionAndDomainForUser(int cid)
	{
		// Opens the app's contact database for each call and closes it in the finally block.
		ContactsDB lContactDB = new ContactsDB(mContext);
		try
		{
			return lContactDB.getExtensionWithDomainForUser(cid);
		}
		finally
		{
			lContactDB.close();
		}
	}
	
	/**
	 * Returns the cached contacts cursor, or builds a new one together with the list, the name
	 * trie and the id map. The result may be null when nothing matches. ContactAsyncTask calls it
	 * off the main thread.
	 */
	public Cursor getCursorBriaContacts(String asFilterText)
	{
		Log.d(LOG_TAG, "getCursorBriaContacts() - Started");
		
		// A closed or empty cursor counts as absent, so an empty contact set is queried again on
		// every call.
		if ((mContactsCursor != null) && (mContactsCursor.isClosed() || mContactsCursor.getCount() < 1))
		{
			mContactsCursor = null;
		}
        
		if (mContactsCursor == null)
		{
			Log.d(LOG_TAG, "getCursorBriaContacts() - Before loading cursor");
			mContactsCursor = getCursorBriaContacts_new();
			Log.d(LOG_TAG, "getCursorBriaContacts() - After loading cursor");
			
			// List, trie and id map are rebuilt together from the new cursor; the trie is built
			// from a shallow copy whose order matches mContacts.
			mContacts = convertCursorToList(mContactsCursor);
            
            ArrayList<ContactData> cloneCollection = getClonedContacts(mContacts);
            
            Log.d(LOG_TAG, "getCursorBriaContacts() -a After converting cursor to list");
             
            createDisplayNameTrie(cloneCollection);
			
			// Clearing the id map first keeps deleted contacts from lingering in it.
			mContactIdToContactData.clear();
			for (int i = 0; i < cloneCollection.size(); i++)
			{
				ContactData tData = cloneCollection.get(i);
				mContactIdToContactData.put(tData.getId(), tData);
			}
		}
         
		Log.d(LOG_TAG, "getCursorBriaContacts() - Finished");
		
		return mContactsCursor;
	}
	
	/**
	 * Shallow copy: the new list holds the same ContactData objects.
	 */
	private ArrayList<ContactData> getClonedContacts(ArrayList<ContactData> original)
	{
	    return (ArrayList<ContactData>)original.clone();
	}

	@Override
	public String getFilterText()
	{
		return mFilterText;
	}

	@Override
	public void setFilterText(String filterText)
	{
		mFilterText = filterText;
		
	}
	
	/**
	 * Reads the contact id from the _ID column. When that column is absent, only API levels below
	 * 14 try CONTACT_ID; otherwise the result stays -1.
	 */
	public int getContactIDFromCursorColumnFaster(Cursor cursor)
	{
		int id = -1, columnIndex;
		columnIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
		if (columnIndex == -1) {
			if (Utils.isCompatible(14)) {
				columnIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
			} else {
				columnIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
			}
		}	
		if (columnIndex != -1)
		{
			id = cursor.getInt(columnIndex);
		}
		return id;
	}
	
	@Override
	public ArrayList<ContactIDPhoneNumberPair> getListOfIdsByPhoneNumber(String number)
	{
		ArrayList<ContactIDPhoneNumberPair> retList = new ArrayList<ContactIDPhoneNumberPair>();
		if (mPhoneNumbers != null)
		{
			PhoneNumberData tData = mController.getPhoneCtrl().getEvents().getPhoneNumber(number);
			if (tData != null && tData.getCountryCode() > -1)
			{
				number = tData.getLookupNumber();
			}
			c_vector_long results = mPhoneNumbers.lookup(number, 4);
			if (results != null && results.size() > 0)
			{
				for (int i = 0; i < results.size(); i++)
				{
					long did = results.get(i);
					Integer cid = mPhoneDataIDToContactID.get(did);
					if (cid != null)
					{
						c_vector_char tList = mPhoneNumbers.get(did, 4);
						if (tList != null && tList.size() > 0)
						{
							retList.add(new ContactIDPhoneNumberPair(cid.intValue(), number));
						}
					}
				}
			}
		}

		return retList;
	}
	
	@Override
	public int getNumberOfContactsByPhoneNumber(String number)
	{
		int retval = 0;
		
		if (mPhoneNumbers != null)
		{
			retval = getListOfIdsByPhoneNumber(number).size();
		}
		else
		{
			boolean found = false;
			int newId;
			Cursor cur;

			List<Integer> ids = new ArrayList<Integer>();

			// Fallback without the trie: the provider's phone lookup is walked row by row, and
			// each contact id is counted once.
			cur = getCursorByNumber(number);
			if (cur != null)
			{
				if (cur.moveToFirst())
				{
					newId = getContactIDFromCursorColumnFaster(cur);
					if (newId != -1)
					{
						retval++;
						ids.add(newId);
					}

					while (!cur.isLast())
					{
						cur.moveToNext();
						newId = getContactIDFromCursorColumnFaster(cur);
						if (newId != -1)
						{
							for (int i : ids)
							{
								if (i == newId)
								{
									found = true;
									break;
								}
							}

							if (!found)
							{
								retval++;
								ids.add(newId);
							}
						}
						found = false;
					}

					cur.close();
				}
				else
				{
					// The method moveToFirst returned false. No records in cursor.
					cur.close();
				}
			}
		}
		
		return retval;
	}
	
	/**
	 * Finds a contact matching both the given number and display name.
	 */
	@Override
	public ContactData getContactByNumberAndName(String number, String name)
	{
		ContactData retval = null;
		int pos = -1, location;
		if (mContacts == null)
		{
			retval = null;
		}
		else if (name == null)
		{
			retval = getContactByNumber(number);
		}
		else
		{
			// Binary search returns any index whose name matches ignoring case. The loops below
			// scan outward from it, forward first, while display names are equal case-sensitively;
			// for example, three "Sam" entries at 4, 5 and 6 with a hit at 5 are checked in the
			// order 5, 6, 4.
			pos = searchContacts(name, 0, mContacts.size()-1);
			
			//Check if contact found with exact number and name match
			boolean found = false;
			location = pos;

			if(pos >= 0)
			{
				int offset = 1; // we already checked the contact with index "pos"
				int arraySize = mContacts.size();

				if (matchNameAndNumber(number, pos))
				{
					found = true;
					location = pos;
				}
				else
				{
					//Contact not found at index, search around it, first from pos to after contact list end
					while( pos + offset < arraySize && mContacts.get(pos + offset).getDisplayName().compareTo(name) == 0)
					{
						if (matchNameAndNumber(number, pos + offset))
						{
							found = true;
							location = pos + offset;
							break;
						}
						offset++;
					}
					if (!found)
					{
						offset = 1;// we already checked the contact with index "pos"

						//Contact not found at index, search around it, then from pos to before beginning of contact list
						while( pos - offset >= 0 && mContacts.get(pos - offset).getDisplayName().compareTo(name) == 0)
						{
							if (matchNameAndNumber(number, pos - offset))
							{
								found = true;
								location = pos - offset;
								break;
							}
							offset++;
						}
					}
				}
			}
			if (found)
			{		
				// The match is returned as a fresh provider read, not as the list entry.
				retval = getContactById(mContacts.get(location).getId());
			}
		}
		
		return retval;
	}

	/**
	 * Decides whether the contact at a list position owns the given number. Each call re-reads the
	 * contact from the provider. A missing contact never matches.
	 */
	private boolean matchNameAndNumber(String number, int pos)
	{
		boolean matched = false;
		ContactData loContactData;
		loContactData =  getContactById(mContacts.get(pos).getId());

		if (loContactData == null)
			matched = false;
		else
		{
			// Without the trie, exact string equality against the stored phones and softphones
			// decides.
			if (mPhoneNumbers == null)
			{	
				// Create full contact info
				ContactFullInfo loFullInfo = new ContactFullInfo(loContactData);
				// Check all phone numbers.
				for (PhoneNumber phone : loContactData.getPhones())
				{
					if (phone.getNumber().equals(number))
					{
						return true;
					}
				}
				for (PhoneNumber phone : loFullInfo.getSoftphones())
				{
					if (phone.getNumber().equals(number))
					{
						return true;
					}
				}
			}
			else
			{
				ArrayList<Long> idList = mContactIDToPhoneDataID.get(loContactData.getId());
				if (idList != null)
				{
					for (int idIndex = 0; idIndex < idList.size(); idIndex++ )
					{
						c_vector_char res = mPhoneNumbers.get(idList.get(idIndex), 4);
						if (res != null)
						{
							// With the trie, the input is converted to its lookup form when it can
							// be parsed and compared with the contact's strings tagged 4.
							PhoneNumberData tNumber = mController.getPhoneCtrl().getEvents().getPhoneNumber(number);
							if (tNumber.getCountryCode() > -1)
							{
								number = tNumber.getLookupNumber();
							}
							for (int i=0; i<res.size(); i++)
							{
								if (number.equals(res.get(i)))
								{
									return true;
								}
							}
						}
					}
				}
			}
		}
		return matched;
	}

	///
	/// Helper Methods
	///   
	
	public static int getContactIdFromRawContactId(Uri aUri)
	{
		int liReturnValue = -1;
		
		Cursor loCursor = Utils.getContext().getContentResolver().query(aUri, new String[] { ContactsContract.RawContacts.CONTACT_ID }, null, null, null);
		try
		{
			if (loCursor.moveToFirst())
			{
				int liIndex = loCursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
				liReturnValue = loCursor.getInt(liIndex);
			}
		}
		finally
		{
			if (loCursor != null)
				loCursor.close();
		}
		
		return liReturnValue;
	}
	
	/**
	 * Returns the id of the first raw contact row for the contact, or -1 when there is none.
	 */
	public static int getRawContactIdFromContactId(int aContactId)
	{
		int liReturnValue = -1;
		
		Cursor loCursor = Utils.getContext().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] { ContactsContract.RawContacts._ID },"contact_id = ? ",new String[]{String.valueOf(aContactId)},null);
		try
		{
			if (loCursor.moveToFirst())
			{
				int liIndex = loCursor.getColumnIndex(ContactsContract.RawContacts._ID);
				liReturnValue = loCursor.getInt(liIndex);
			}
		}
		finally
		{
			if (loCursor != null)
				loCursor.close();
		}
			
		return liReturnValue;
	}
	
	/**
	 * Static thumbnail read: decodes the PHOTO blob from the contact's photo directory, returning
	 * null when there is no row or no blob.
	 */
	public static Bitmap loadSmallPictureForContactId(int aContactId)
	{
		Bitmap loReturnValue = null;
		
		Uri loBitmapUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, aContactId), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		Cursor loImageCursor = Utils.getContext().getContentResolver().query(loBitmapUri, new String[] { ContactsContract.Contacts.Photo.PHOTO }, null, null, null);
		
		if (loImageCursor != null)
		{
			try
			{
				if (loImageCursor.moveToFirst())
				{
					int liPhotoColumn = loImageCursor.getColumnIndex(ContactsContract.Contacts.Photo.PHOTO);
					byte[] loImageData = loImageCursor.getBlob(liPhotoColumn);
					
					if (loImageData != null)
					{
						loReturnValue = BitmapFactory.decodeByteArray(loImageData, 0, loImageData.length);
					}
				}
			}
			finally
			{
				if (loImageCursor != null)
					loImageCursor.close();
			}
		}
		
		return loReturnValue;
	}
	
	@TargetApi(14)
	public static Bitmap loadLargePictureForContactId(int aContactId)
	{
		Bitmap bitmap;

		if (Utils.getApiLevel() < 14)
		{
			bitmap = loadSmallPictureForContactId(aContactId);
		}
		else
		{
		
		Uri displayPhotoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, aContactId), ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
		
		InputStream inputStream = null;
		try
		{
			// A contact without a display photo makes opening the descriptor fail, which leads to
			// the thumbnail fallback.
			AssetFileDescriptor fd = Utils.getContext().getContentResolver().openAssetFileDescriptor(displayPhotoUri, "r");
			inputStream = fd.createInputStream();
			bitmap = BitmapFactory.decodeStream(inputStream);
		}
		catch (IOException e)
		{
			Log.w(LOG_TAG, "#1 trying to recover from next exception (photoUri=" + displayPhotoUri + "): " + e.getLocalizedMessage());
			bitmap = loadSmallPictureForContactId(aContactId);
		}
		// Any other failure while opening the photo stream falls back to the small picture
		catch (Throwable t)
		{
			Log.w(LOG_TAG, "#2 trying to recover from next exception (photoUri=" + displayPhotoUri + "): " + t.getLocalizedMessage());
			bitmap = loadSmallPictureForContactId(aContactId);
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
					Log.e(LOG_TAG, "#3 exception during closing InputStream", e);
				}
			}
		}
		
		}
		
		return bitmap;
	}

    @TargetApi(11)
    public InputStream openPhoto(long contactId) {
         Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
         Uri photoSrcUri = Uri.withAppendedPath(photoUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

         Cursor cursor = mContext.getContentResolver().query(photoSrcUri,
              new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
         if (cursor == null) {
             return null;
         }
         try {
             if (cursor.moveToFirst()) {
                  byte[] data = cursor.getBlob(0);
                  if (data != null) {
                    return new ByteArrayInputStream(data);
                  }
             }
         }
         finally {
            cursor.close();
         }
         return null;
    }
	
	@Override
	public ContactData getContactFullName(ContactDataBase cDataBase){
		
		ContactData cData = new ContactData(cDataBase);		
		
		Cursor cursor = getStNameCursorByContactID(cDataBase.getId());
		if(cursor != null && cursor.moveToFirst()) {
			String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
			cData.setFirstName(name);
			name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
			cData.setLastName(name);
		}
		if (cursor != null)
			cursor.close();
		
		return cData;		
	}
	
	/**
	 * Fills a ContactData from the current cursor row under lock, creating one when none is
	 * passed. A closed cursor returns the contact unchanged. The name fields and sort keys come
	 * from one of three sources: phonetic names, the provider's sort-key columns on API 11 and
	 * above, or structured names on older levels.
	 */
	private ContactData getSimpleContactDataFromBaseContactData(Cursor aCursor, ContactData loContact) {
		if (loContact == null) {
			loContact = new ContactData();
		}
		
		synchronized (lock) {
			if(aCursor.isClosed()) {
				return loContact;
			}
			int liContactId = 0;
			int liRawContactId = -1;
			if (aCursor != null && aCursor.getCount() > 0) {
				
				if (aCursor.getPosition() == -1){
					aCursor.moveToFirst();
				}
				
				int liContactIdColumn = aCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
				if (liContactIdColumn >= 0)
				{
					liContactId = aCursor.getInt(liContactIdColumn);
					try {
						liRawContactId = aCursor.getInt(aCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
					} catch (Exception e) {
						Log.d(LOG_TAG, e.toString());
					}
				}
				else
				{
					liContactId = aCursor.getInt(aCursor.getColumnIndex(ContactsContract.Data._ID));
				}
					
				loContact.setId(liContactId);
				loContact.setRawContactId(liRawContactId);
				
				// The display name is read from mDisplayColumn, which may be a sort-key column, so
				// the shown name follows ContactDisplayOrder.
				loContact.setDisplayName(aCursor.getString(aCursor.getColumnIndex(mDisplayColumn)));
				
				int liPhotoIdColumn = aCursor.getColumnIndex(ContactsContract.Data.PHOTO_ID);
				if (liPhotoIdColumn >= 0)
				{
					loContact.setHasPhoto(aCursor.getString(aCursor.getColumnIndex(ContactsContract.Data.PHOTO_ID)) != null);
				}
				else
				{
					// Cursors without a PHOTO_ID column mark the contact as having a photo.
					loContact.setHasPhoto(true);
				}
		
			} else {
				Log.d(LOG_TAG, "Sent cursor is NULL or Empty");
			}
			
			// Phonetic mode. It needs a cursor with the structured and phonetic name columns, as
			// built by getCursorWithFirstName; any failure is only logged.
			if (mUsePhoneticNames)
			{
				if(loContact != null)
				{
				loContact.setFirstName("");
				loContact.setLastName("");
				if(aCursor != null) {
					try{
						if(aCursor.getCount() > 0) {
							if(aCursor.getPosition() == -1) {
								aCursor.moveToFirst();
							}
							
							//Set first and last name
							String firstName = aCursor.getString(aCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
							loContact.setFirstName(firstName);
							String lastName = aCursor.getString(aCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
							loContact.setLastName(lastName);
							String phoneticFirstName = aCursor.getString(aCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME));
							String phoneticLastName = aCursor.getString(aCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME));
							
							// For example, phonetic given "Ken" and family "Mori" give primary
							// "Ken Mori" and alternative "Mori, Ken". With only one phonetic part,
							// both keys equal that part. Without phonetic parts the real given and
							// family names are used the same way, and hasPhoneticName stays unset.
							if ((phoneticLastName != null && !phoneticLastName.isEmpty()) && 
									(phoneticFirstName != null && !phoneticFirstName.isEmpty()))
							{	
								//Names present
								loContact.setSortKeyPrimary(phoneticFirstName + " " + phoneticLastName);
								loContact.setSortKeyAlternative(phoneticLastName + ", " + phoneticFirstName);	
								loContact.setHasPhoneticName(true);
							}
							else if ((phoneticFirstName != null && !phoneticFirstName.isEmpty()))
							{
								//only first name
								loContact.setSortKeyPrimary(phoneticFirstName);
								loContact.setSortKeyAlternative(phoneticFirstName);	
								loContact.setHasPhoneticName(true);
							}
							else if ((phoneticLastName != null && !phoneticLastName.isEmpty()))
							{
								//only last name
								loContact.setSortKeyPrimary(phoneticLastName);
								loContact.setSortKeyAlternative(phoneticLastName);	
								loContact.setHasPhoneticName(true);
							}
							else if ((lastName != null && !lastName.isEmpty()) && (firstName != null && !firstName.isEmpty()))
							{
								//first + last names
								loContact.setSortKeyPrimary(firstName + " " + lastName);
								loContact.setSortKeyAlternative(lastName + ", " + firstName);		
							}
							else if ((firstName != null && !firstName.isEmpty()))
							{
								//only first name
								loContact.setSortKeyPrimary(firstName);
								loContact.setSortKeyAlternative(firstName);		
							}
							else
							{
								loContact.setSortKeyPrimary(lastName);
								loContact.setSortKeyAlternative(lastName);	
							}	
						}
					}
					catch(Exception e)
					{
						Log.d(LOG_TAG, "exception: " + e.toString());
					}
				}
				}
			}
			else if (Utils.isCompatible(11))	
			{
				loContact.setFirstName("");
				loContact.setLastName("");
				
				if ( aCursor.getColumnIndex(ContactsContract.Contacts.SORT_KEY_PRIMARY)  >= 0) {
					loContact.setSortKeyPrimary(aCursor.getString(aCursor.getColumnIndex(ContactsContract.Contacts.SORT_KEY_PRIMARY)));
				}
				if (aCursor.getColumnIndex(ContactsContract.Contacts.SORT_KEY_ALTERNATIVE)  >= 0) {
					String altSortKey = aCursor.getString(aCursor.getColumnIndex(ContactsContract.Contacts.SORT_KEY_ALTERNATIVE));
	
					if (altSortKey == null) {
						altSortKey = "";
					}
					
					loContact.setSortKeyAlternative(altSortKey);
					
					// The alternative key is split on commas: "Doe, Jane" gives last "Doe" and
					// first "Jane"; "Doe, Jane, Q" gives first "Jane Q". A key without a comma
					// becomes the first name and leaves the last name empty.
					String[] names = altSortKey.split(",");
					if (names.length == 0) {
						loContact.setFirstName("");
						loContact.setLastName("");
					}
					else if (names.length == 1) {
						loContact.setFirstName(names[0].trim());
					}
					else {
						String firstName = "";
						loContact.setLastName(names[0].trim());

						for (int i = 1; i < names.length; i++)
						{
							if (i > 1)
								firstName = firstName.concat(" ");
							firstName = firstName.concat(names[i].trim());
						}
						loContact.setFirstName(firstName);
					}
				}
			}
			else {
				if(loContact != null) {
					loContact.setFirstName("");
					loContact.setLastName("");
					if(aCursor != null) {
						try{
							if(aCursor.getCount() > 0) {
								if(aCursor.getPosition() == -1) {
									aCursor.moveToFirst();
								}
								String firstName = aCursor.getString(aCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
								loContact.setFirstName(firstName);
								String lastName = aCursor.getString(aCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
								loContact.setLastName(lastName);
								if ((lastName != null && !lastName.isEmpty()) && (firstName != null && !firstName.isEmpty()))
								{
									loContact.setSortKeyPrimary(firstName + " " + lastName);
									loContact.setSortKeyAlternative(lastName + ", " + firstName);		
								}
								else if ((firstName != null && !firstName.isEmpty()))
								{
									loContact.setSortKeyPrimary(firstName);
									loContact.setSortKeyAlternative(firstName);		
								}
								else
								{
									loContact.setSortKeyPrimary(lastName);
									loContact.setSortKeyAlternative(lastName);	
								}	
							}
						}
						catch(Exception e)
						{
							Log.d(LOG_TAG, "exception: " + e.toString());
						}
					}
				}
			}
			// The lookup URI combines the contact id with the row's LOOKUP_KEY value.
			Uri uri = ContactsContract.Contacts.getLookupUri(loContact.getId(), aCursor.getString(aCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)));
			
			loContact.setLookupUri(uri);
		}

		return loContact;
	}

	/**
	 * Expands a base contact into a full ContactData with separate provider queries for phones,
	 * SIP address, structured name, company and email. A null input gives null. When a name row
	 * exists, missing names become empty strings.
	 */
	private ContactData getContactDataFromBaseContactData(ContactDataBase aContactDataBase)
	{
		ContactData loContact = null;
		if(aContactDataBase != null)
		{
			int liContactId = aContactDataBase.getId();
			
			loContact = new ContactData(aContactDataBase);
			
			// The phone list is filled in place; null here only means the phone cursor could not
			// be opened.
			if (getPhoneNumbersForContactID(liContactId, loContact.getPhones()) == null)
			{
				Log.w(LOG_TAG, "No phones found for contact ID " + liContactId);
			}
			
			Cursor loCursor = null;
			try
			{
				final String ADDR_COL = ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS;
				//sip addresses
				loCursor = getSipAddressCursorByContactID(liContactId);
				if (loCursor != null)
				{
					final int ADDR_IDX = loCursor.getColumnIndex(ADDR_COL);
					if (loCursor.moveToFirst())
					{
						final String address = loCursor.getString(ADDR_IDX);
						if (!TextUtils.isEmpty(address)) 
						{
							loContact.setSipAddress(address);
						}
					}
				}
				if (loCursor != null)
					loCursor.close();
				// The SIP cursor is closed and cleared before the name cursor is reused; the
				// finally block closes whichever cursor is still open.
				loCursor = null;
				
				//first name and last name
				loCursor = getStNameCursorByContactID(liContactId);
				if(loCursor != null && loCursor.moveToFirst()) {
					String name = loCursor.getString(loCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
					if((name != null) && ! name.isEmpty()){
						loContact.setFirstName(name);
					}
					else{
						loContact.setFirstName("");
					}
					name = loCursor.getString(loCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
					if((name != null) && ! name.isEmpty()){
						loContact.setLastName(name);
					}
					else{
						loContact.setLastName("");
					}
				}
				
				String lsCompany = getOrganizationForContactId(liContactId);
				loContact.setCompany(lsCompany);
				
				String lsEmail = getEmailForContactId(liContactId);
				loContact.setEmail(lsEmail);
			}
			finally
			{
				if (loCursor != null)
					loCursor.close();
			}
		}
		
		return loContact;
	}
	
	/**
	 * Queries the Data table for CONTACT_ID rows using the where clause from PhoneNumber; any
	 * query error yields null.
	 */
	private Cursor getDataCursorByPhoneNumber(Context aContext, String aNumber) {
		String lsWhereCondition = PhoneNumber.get_FIND_BY_PHONE(aNumber);
		Uri lUri = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "");
		String loColumns[] = { ContactsContract.Data.CONTACT_ID };

		Cursor lCursor = null;
		try {
			lCursor = aContext.getContentResolver().query(lUri, loColumns,
					lsWhereCondition, null, null);
		} catch (Exception e) {

		}

		if (lCursor == null) {
			Log.d(LOG_TAG, "getDataCursorByPhoneNumber, Cursor is null");
		}

		return lCursor;
	}
	
	/**
	 * Returns the Data rows of one contact with id, raw id, display name and photo id, or null for
	 * a negative id.
	 */
	private synchronized Cursor getContactCursorByID(long id) {
		Cursor cur = null;
		if (id < 0) {
			return cur;
		}

		String lsWhere = String.format("%s = ?", ContactsContract.Data.CONTACT_ID);
		String lsParams[] = { Long.valueOf(id).toString() };
		boolean isDeleted = false;
		String loColumns[] = { 	ContactsContract.Data.CONTACT_ID,
				ContactsContract.Data.RAW_CONTACT_ID,
				ContactsContract.Data._ID,
				ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
				ContactsContract.Data.PHOTO_ID};
		
		try {
			cur = mContext.getContentResolver().
					query(ContactsContract.Data.CONTENT_URI, loColumns, lsWhere, lsParams, null);
		} catch(Exception e) {
			if(isDeleted)
				cur.close();
			cur = null;
		}
		
		// If the projected query failed, it is retried with all columns.
		if (cur == null) {
			cur = mContext.getContentResolver().
					query(ContactsContract.Data.CONTENT_URI, null, lsWhere, lsParams, null); 
		}

		return cur;
	}
	
	/**
	 * Phone rows of one contact ordered by data row id, or null for a negative id or a failed
	 * query.
	 */
	private Cursor getPhoneCursorByContactID(long cid) {
		Cursor cursor = null;
		
		if( cid >= 0){
		
			String loColumns[] = {  ContactsContract.Data._ID, // Row ID
									ContactsContract.CommonDataKinds.Phone.TYPE,
									ContactsContract.CommonDataKinds.Phone.NUMBER,
									ContactsContract.CommonDataKinds.Phone.LABEL
								};
		
			try {
			cursor = mContext.getContentResolver()
					.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI ,
							loColumns, 
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID +"=" + cid, 
							null, 
							ContactsContract.Data._ID);
			} catch (Exception e) {
				
			}
		}  
		
		return cursor;
	}
	
	/**
	 * Structured-name rows of one contact with given and family name, or null for a negative id or
	 * a failed query.
	 */
	private Cursor getStNameCursorByContactID(long cid){
		Cursor cursor = null;
		
		if(cid < 0 ){
			return cursor;
		}
		
		StringBuilder selectionBuider = new StringBuilder();
		selectionBuider.append(ContactsContract.Data.CONTACT_ID + "=" + cid);
		selectionBuider.append(" AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'");
		
		final String[] loColumns = {	ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
										ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME
									};
		try {
			cursor = mContext.getContentResolver()
					.query(ContactsContract.Data.CONTENT_URI ,
							loColumns,
							selectionBuider.toString(),
							null,
							ContactsContract.Data._ID );
		} catch (Exception e)
		{
			
		}
		
		return cursor;
	}
	
	/**
	 * Company from the contact's first organization row; an empty string when there is none or the
	 * query fails.
	 */
	private String getOrganizationForContactId(long aContactId) 
	{
		String lsReturnValue = "";

		String lsWhere = String.format("(%s = ?) and (%s = ?)", ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE);
		String[] loParams = new String[] { String.valueOf(aContactId), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };
		String loColumns[] = { ContactsContract.CommonDataKinds.Organization.COMPANY };
		
		Cursor loCursor = null;
		try
		{
			loCursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, loColumns, lsWhere, loParams, null);
			
			if (loCursor != null && loCursor.moveToFirst())
			{
				lsReturnValue = loCursor.getString(loCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (loCursor != null)
				loCursor.close();
		}

		return lsReturnValue;
	}
	
	/**
	 * Email from the contact's first email row ordered by TYPE; an empty string when there is none
	 * or the query fails.
	 */
	private String getEmailForContactId(long aContactId) 
	{
		String lsReturnValue = "";

		String lsWhere = String.format("(%s = ?) and (%s = ?)", ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE);
		String[] loParams = new String[] { String.valueOf(aContactId), ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE };
		String loColumns[] = { ContactsContract.CommonDataKinds.Email.DATA };
		
		Cursor loCursor = null;
		try
		{
			loCursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
					loColumns, lsWhere, loParams, ContactsContract.CommonDataKinds.Email.TYPE);
			
			if (loCursor != null && loCursor.moveToFirst())
			{
				lsReturnValue = loCursor.getString(loCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (loCursor != null)
				loCursor.close();
		}

		return lsReturnValue;
	}
	
	/**
	 * SIP address rows of one contact, or null below API 9, for a negative id or when the query
	 * fails.
	 */
	private Cursor getSipAddressCursorByContactID(long cid) {
		Cursor cursor = null;
		
		if (cid < 0 || !Utils.isCompatible(9))
		{	
			return cursor;
		}
	
		StringBuilder selectionBuider = new StringBuilder();
		selectionBuider.append(ContactsContract.CommonDataKinds.SipAddress.CONTACT_ID + "=" + cid);
		selectionBuider.append(" AND " + ContactsContract.CommonDataKinds.SipAddress.MIMETYPE + " = " + PhoneNumber.EPhoneNumberType.eSipAddress.getPhoneNumberType());

		final String loColumns[] = {  ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS,
										ContactsContract.CommonDataKinds.SipAddress.TYPE,
										ContactsContract.CommonDataKinds.SipAddress.LABEL
									};
	
		try {
			cursor = mContext.getContentResolver()
						.query(ContactsContract.Data.CONTENT_URI ,
							loColumns,
							selectionBuider.toString(),
							null,
							ContactsContract.Data._ID );
		} catch (Exception e) {
			
		}
		
		return cursor;
	}
	
	/**
	 * Two-step query that returns one structured-name row per contact matching the selection.
	 * First the row ids are collected, keeping one per contact. Then those rows are read with name
	 * columns, plus phonetic columns in phonetic mode. It returns null when nothing matches or the
	 * second query fails.
	 */
	private Cursor getCursorWithFirstName(String selec) {
		Cursor loReturnValue = null;
		
		final StringBuilder stringBuilder2 = new StringBuilder();

		Cursor ids = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data._ID }, selec + " AND " 
						+ ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'", null, ContactsContract.Data.CONTACT_ID + " COLLATE LOCALIZED ASC");
		if (!ids.moveToFirst())
			{
			Log.w(LOG_TAG, "No any raw contact found that matches the criterion.");
			if (ids != null)
				ids.close();

			loReturnValue = null;
			}

		else
			{
			try
			{
				// Rows arrive ordered by contact id, so comparing with the previous id keeps the
				// first row of each contact; for example, rows (7, 40), (7, 41), (9, 55) give
				// "40,55".
				long prevID = -1;
				
				int rawid_IDX = ids.getColumnIndex(ContactsContract.Data.CONTACT_ID);
				int rawcid = ids.getColumnIndex(ContactsContract.Data._ID);
				
				do 
				{
					long cid = ids.getLong(rawid_IDX);
					
					if (cid != prevID)
					{
						prevID = cid;
						long id = ids.getLong(rawcid);
						
						stringBuilder2.append(id).append(",");
					}
				}
				while (ids.moveToNext());
			}
			finally
			{
				if (ids != null)
					ids.close();
			}
	
			String groupInStatement = "";
	
			if (stringBuilder2.length() > 0)
			{
				// The trailing comma is dropped before the list goes into the IN clause.
				groupInStatement = stringBuilder2.substring(0, stringBuilder2.length() - 1);
			}
			
			StringBuilder selec2 = new StringBuilder(ContactsContract.Data._ID + " in (" + groupInStatement + ")");
			
			
			try
			{
				String loColumns[] = null;
				
				// Phonetic mode adds the phonetic given and family name columns that
				// getSimpleContactDataFromBaseContactData reads.
				if (mUsePhoneticNames)
				{	
					 loColumns = new String[] {
							ContactsContract.Data._ID, // Row ID
							ContactsContract.Data.CONTACT_ID,
							ContactsContract.Data.RAW_CONTACT_ID,
							ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,// name
							ContactsContract.CommonDataKinds.Phone.PHOTO_ID, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
							ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
							ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,// name
							ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
							ContactsContract.Contacts.LOOKUP_KEY };			
				}
				else
				{
					loColumns = new String[] {
							ContactsContract.Data._ID, // Row ID
							ContactsContract.Data.CONTACT_ID,
							ContactsContract.Data.RAW_CONTACT_ID,
							ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,// name
							ContactsContract.CommonDataKinds.Phone.PHOTO_ID, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
							ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, ContactsContract.Contacts.LOOKUP_KEY };
					
				}	

				loReturnValue = mContext.getContentResolver().query(
						ContactsContract.Data.CONTENT_URI, loColumns,
						selec + " AND " + selec2 + " AND "
								+ ContactsContract.Data.MIMETYPE + "='"
								+ ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'", null,
								null);
			} catch (Exception e) {
				Log.w(LOG_TAG, "Query failed - " + e);
				if (loReturnValue != null)
				{
					loReturnValue.close();
				}
				
				loReturnValue = null;
			}
		}
		return loReturnValue;	
		
	}
	
	
	/**
	 * Builds the main contacts cursor in two steps. First it collects the distinct contact ids
	 * from the data rows behind mUri. Then it queries those contacts with a projection that suits
	 * the API level and sort mode, and sets mDisplayColumn to match. It returns null when no data
	 * rows match.
	 */
	@TargetApi(11)
	private Cursor getCursorBriaContacts_new() {

		Cursor loReturnValue = null;
		Log.d(LOG_TAG, "start");
		String lsWhereCondition = PhoneNumber.get_WHERE_WITH_NO_FILTER();

		String loColumns[] = { ContactsContract.Data._ID, ContactsContract.Data.CONTACT_ID };
		Uri lUri = mUri;

		Cursor dataCursor = mContext.getContentResolver().query(lUri,
				loColumns, lsWhereCondition, null, ContactsContract.Data._ID );
		
		if(dataCursor == null)
		{
			cursorLoaded = true;
			return loReturnValue;
		}

		// No matching rows: returns null but still marks the cursor as loaded.
		if (!dataCursor.moveToFirst()) {
			Log.w(LOG_TAG, "No any raw contact found that matches the criterion.");
			if (dataCursor != null)
				dataCursor.close();
			
			cursorLoaded = true;
			return loReturnValue; 
		} else {
					
			
			 StringBuilder stringBuilder2 = new StringBuilder();
			try {
				
				HashMap<Long, Integer> mMap = new HashMap<Long, Integer>();
				int rawid_IDX = dataCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
				
				long cid;
				// Collects each contact id once, in data row id order, into a comma list for the
				// IN clause.
				do {
					cid = dataCursor.getLong(rawid_IDX);
					if (!mMap.containsKey(cid))
					{
						mMap.put(cid, 0);
						stringBuilder2.append(cid).append(",");
					}}
				while (dataCursor.moveToNext());
			} finally {
				if (dataCursor != null)
					dataCursor.close();
							
			}

			String groupInStatement = "";

			if (stringBuilder2.length() > 0) {
				groupInStatement = stringBuilder2.substring(0,
						stringBuilder2.length() - 1);
			}

			StringBuilder selec = new StringBuilder(ContactsContract.Data._ID + " in (" + groupInStatement + ")");
			Log.d(LOG_TAG, "mSettingsCtrl.getInt(ESetting.ContactSortOrder): " + mSettingsCtrl.getInt(ESetting.ContactSortOrder));
			
				// Below API 11, and in phonetic mode, structured-name rows are used; their
				// projection has DISPLAY_NAME but no sort-key columns.
				if(!Utils.isCompatible(11))
				{
					//==================== Get contact cursor sorted by first name ===========
					mSortColumn = ContactsContract.Contacts.DISPLAY_NAME;
					mDisplayColumn = ContactsContract.Contacts.DISPLAY_NAME;
					loReturnValue = getCursorWithFirstName(ContactsContract.Data.CONTACT_ID + " in ("+ groupInStatement +")");
					cursorLoaded = true;
				}
				else
				{					
					if (mUsePhoneticNames)
					{
						//===================== Phonetic sorting needs the structured names
						mSortColumn = ContactsContract.Contacts.DISPLAY_NAME;
						mDisplayColumn = ContactsContract.Contacts.DISPLAY_NAME;
						// Unlike the other branches, this one leaves cursorLoaded unchanged.
						loReturnValue = getCursorWithFirstName(ContactsContract.Data.CONTACT_ID + " in ("+ groupInStatement +")");
					}
			
					else
					{
						//	====================== Get sorted Contacts cursor ==================================
						mSortColumn = ContactsContract.Contacts.SORT_KEY_PRIMARY;
						// ContactSortOrder 2 selects the alternative key. For display,
						// ContactDisplayOrder 1 selects the primary key and any other value the
						// alternative key.
						if (mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 2)
						{
							mSortColumn = ContactsContract.Contacts.SORT_KEY_ALTERNATIVE;
						}
						
						mDisplayColumn = ContactsContract.Contacts.SORT_KEY_ALTERNATIVE;
						if (mSettingsCtrl.getInt(ESetting.ContactDisplayOrder) == 1)
						{
							mDisplayColumn = ContactsContract.Contacts.SORT_KEY_PRIMARY;
						}
						String alternativeColumns[];
						boolean isDeleted = false;
						
						if (!isDeleted){
							alternativeColumns = new String[] {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data._ID, 
																ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.PHOTO_ID, 
																ContactsContract.Contacts.SORT_KEY_PRIMARY, ContactsContract.Contacts.SORT_KEY_ALTERNATIVE,
																ContactsContract.Contacts.LOOKUP_KEY};
							
							try{
								// On the Contacts table _ID is the contact id, so the IN list of
								// contact ids built above selects one row per contact.
								loReturnValue = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI ,
										alternativeColumns, selec.toString(), null, null);
							}catch(Exception e){
								Log.w(LOG_TAG, "Query failed1 - "+e);
								if(isDeleted)
								{
									loReturnValue.close();
								}
								loReturnValue = null;
							}
						}
						
						// Each fallback queries the same rows with fewer columns; without
						// CONTACT_ID, getSimpleContactDataFromBaseContactData reads the contact id
						// from _ID.
						if(loReturnValue == null)
						{
							alternativeColumns = new String[] {ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.PHOTO_ID, 
									ContactsContract.Contacts.SORT_KEY_PRIMARY,ContactsContract.Contacts.SORT_KEY_ALTERNATIVE, "lookup"};
							
							try{
								loReturnValue = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, alternativeColumns, 
										selec.toString(), null, null);
								}catch(Exception e){
									Log.w(LOG_TAG, "Query failed2 - "+e);
									if(loReturnValue !=null)
									{
										loReturnValue.close();
									}
									loReturnValue = null;
								}
						}
						
						if(loReturnValue == null){
							String columns[] = {ContactsContract.Data._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.PHOTO_ID, ContactsContract.Contacts.SORT_KEY_PRIMARY,ContactsContract.Contacts.SORT_KEY_ALTERNATIVE, "lookup"};
							
							try{
								loReturnValue = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, columns, 
										selec.toString(), null, null);
								}catch(Exception e){
									Log.w(LOG_TAG, "Query failed3 - "+e);
									if(loReturnValue != null)
									{
										loReturnValue.close();
									}
									loReturnValue = null;
								}
						}
						cursorLoaded = true;
						Log.d(LOG_TAG, "finish");
						//	======================= Get sorted contacts cursor END ==============================
					}
					
				}
				
		}
		return loReturnValue;
		}
	
	/**
	 * Returns the contact ids of SIP address rows whose raw-contact display name is present and
	 * not empty; an id can repeat when a contact has several such rows. It returns null below API
	 * 9 and an empty list when the query fails.
	 */
	private ArrayList<Integer> getSipAddressCursor() {
		Cursor lCursor = null;
		ArrayList<Integer> ids = new ArrayList<Integer>();
		
		if (Utils.isCompatible(9)) {

			StringBuilder selectionBuider = new StringBuilder();
			selectionBuider.append(ContactsContract.CommonDataKinds.SipAddress.MIMETYPE + " = " + PhoneNumber.EPhoneNumberType.eSipAddress.getPhoneNumberType());
			selectionBuider.append(" AND ");
			selectionBuider.append("(" + ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY + " IS NOT NULL)");
			selectionBuider.append(" AND ");
			selectionBuider.append("(" + ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY + "<> '')");

			final String loColumns[] = {ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS, ContactsContract.Data.CONTACT_ID};

			try {
				lCursor = mContext.getContentResolver().query(
						ContactsContract.Data.CONTENT_URI,
						loColumns, selectionBuider.toString(), null,
						ContactsContract.Data.CONTACT_ID);
			} catch (Exception e) {

			}
			
			if (lCursor != null && lCursor.moveToFirst()) {
				ids.add(lCursor.getInt(lCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID)));
				
				while (lCursor.moveToNext()) {
					ids.add(lCursor.getInt(lCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID)));
				}
				
				lCursor.close();
			}
			
		} else {
			ids = null;
		}
		
		return ids;
	}

	/**
	 * Turns every cursor row into a ContactData and returns them sorted. In phonetic mode the rows
	 * are split into three groups that are sorted separately and joined. On API 18 and above,
	 * contacts that have softphones in the app database or SIP addresses are added when the cursor
	 * did not already include them.
	 */
	private ArrayList<ContactData> convertCursorToList(Cursor contactCursor) {

		Log.d(LOG_TAG, "convertCursorToList start");
		ArrayList<ContactData> lList = new ArrayList<ContactData>();
		ArrayList<ContactData> lPhonetic = new ArrayList<ContactData>();
		ArrayList<ContactData> lAlphaPhonetic = new ArrayList<ContactData>();
		ArrayList<ContactData> lNoPhonetic = new ArrayList<ContactData>();

		if (contactCursor != null && contactCursor.moveToFirst()) {
			// First row
			ContactData loConData = getSimpleContactDataFromCursor(contactCursor,
					null);
			if (mUsePhoneticNames)
			{
				if (loConData.getHasPhoneticName())
				{
					// A phonetic contact whose sort key starts with a character found in none of
					// the three tables joins the alphabetic group, and a kana-initial one joins
					// the kana group. The key is not empty here, because hasPhoneticName is set
					// only when a phonetic part was present.
					if (!mHiragana.contains(loConData.getSortKeyPrimary().substring(0, 1)) && 
							!mKatakana.contains(loConData.getSortKeyPrimary().substring(0, 1)) && 
							!mHankakuKana.contains(loConData.getSortKeyPrimary().substring(0, 1)))
					{
						lAlphaPhonetic.add(loConData);
					}
					else
					{
						lPhonetic.add(loConData);
					}	
				}
				else
				{
					
					lNoPhonetic.add(loConData);
				}						
			}
			else
			{
				lList.add(loConData);
			}
					
			
			while (contactCursor.moveToNext()) {
				// Other rows
				loConData = getSimpleContactDataFromCursor(contactCursor, null);
								
				if (mUsePhoneticNames)
				{
					if (loConData.getHasPhoneticName())
					{
						if (!mHiragana.contains(loConData.getSortKeyPrimary().substring(0, 1)) && 
								!mKatakana.contains(loConData.getSortKeyPrimary().substring(0, 1)) && 
								!mHankakuKana.contains(loConData.getSortKeyPrimary().substring(0, 1)))
						{
							lAlphaPhonetic.add(loConData);
						}
						else
						{
							lPhonetic.add(loConData);
						}
					}
					else
					{
						
						lNoPhonetic.add(loConData);
					}	
				}
				else
				{
				
					lList.add(loConData);
				}
			}
		}

		if (Utils.isCompatible(18)) {
			int[] ids = loadSoftPhoneNumbers();
			if (ids != null) {
				ContactsDB loContactsDB = new ContactsDB(mContext);
				
				for (int i = 0; i < ids.length; i++) {
					ContactData conData = getContactById(ids[i]);
					boolean alreadyThere = false;
					// Both an equals-based contains and an id scan guard against adding the same
					// contact twice.
					if (conData != null && (!lList.contains(conData)) && (!lPhonetic.contains(conData)) 
							&& (!lAlphaPhonetic.contains(conData)) && (!lNoPhonetic.contains(conData)))
					{
						
						for (ContactData cd : lList)
				        {
				            if (cd.getId() == conData.getId())
				            	alreadyThere = true;
				        }
						for (ContactData cd : lPhonetic)
				        {
				            if (cd.getId() == conData.getId())
				            	alreadyThere = true;
				        }
						for (ContactData cd : lAlphaPhonetic)
				        {
				            if (cd.getId() == conData.getId())
				            	alreadyThere = true;
				        }
						for (ContactData cd : lNoPhonetic)
				        {
				            if (cd.getId() == conData.getId())
				            	alreadyThere = true;
				        }
						
						if (!alreadyThere)
						{
							// Added contacts get their sort keys from their own data. Primary is
							// the display name. Alternative is "Last, First", for example "Lee,
							// Ann", or the display name when there is no last name.
							conData.setSortKeyPrimary(conData.getDisplayName());
							if (conData.getLastName() == null || conData.getLastName().isEmpty())
								conData.setSortKeyAlternative(conData.getDisplayName());
							else
								conData.setSortKeyAlternative(conData.getLastName() + ", " + conData.getFirstName());
							
							if (mUsePhoneticNames)
							{
								if (conData.getHasPhoneticName())
								{
									if (!mHiragana.contains(conData.getSortKeyPrimary().substring(0, 1)) && 
											!mKatakana.contains(conData.getSortKeyPrimary().substring(0, 1)) && 
											!mHankakuKana.contains(conData.getSortKeyPrimary().substring(0, 1)))
									{
										lAlphaPhonetic.add(conData);
									}
									else
									{
										lPhonetic.add(conData);
									}
								}
								else
								{
									
									lNoPhonetic.add(conData);
								}	
							}
							else
							{
							
								lList.add(conData);
							}
							
						}
					}
				}
				
				Log.d(LOG_TAG, "convertCursorToList() - close database");
				
				loContactsDB.close();
			}

			
			ArrayList<Integer> sipAddressIds = getSipAddressCursor();
			if (sipAddressIds != null) {
				ContactsDB loContactsDB = new ContactsDB(mContext);
				
				for (int i = 0; i < sipAddressIds.size(); i++) {
					ContactData conData = getContactById(sipAddressIds.get(i).intValue());
					boolean alreadyThere = false;
					if (conData != null && (!lList.contains(conData)) && (!lPhonetic.contains(conData)) 
							&& (!lAlphaPhonetic.contains(conData)) && (!lNoPhonetic.contains(conData)))
					{
						
						for (ContactData cd : lList)
				        {
				            if (cd.getId() == conData.getId())
				            	alreadyThere = true;
				        }
						for (ContactData cd : lPhonetic)
				        {
				            if (cd.getId() == conData.getId())
				            	alreadyThere = true;
				        }
						for (ContactData cd : lAlphaPhonetic)
				        {
				            if (cd.getId() == conData.getId())
				            	alreadyThere = true;
				        }
						for (ContactData cd : lNoPhonetic)
				        {
				            if (cd.getId() == conData.getId())
				            	alreadyThere = true;
				        }
						
						if (!alreadyThere)
						{
							conData.setSortKeyPrimary(conData.getDisplayName());
							// For contacts added from SIP addresses, the alternative key is always
							// built from last and first name.
							conData.setSortKeyAlternative(conData.getLastName() + ", " + conData.getFirstName());
							
							if (mUsePhoneticNames)
							{
								if (conData.getHasPhoneticName())
								{
									if (!mHiragana.contains(conData.getSortKeyPrimary().substring(0, 1)) && 
											!mKatakana.contains(conData.getSortKeyPrimary().substring(0, 1)) && 
											!mHankakuKana.contains(conData.getSortKeyPrimary().substring(0, 1)))
									{
										lAlphaPhonetic.add(conData);
									}
									else
									{
										lPhonetic.add(conData);
									}
								}
								else
								{
									
									lNoPhonetic.add(conData);
								}	
							}
							else
							{
							
								lList.add(conData);
							}
						}
					}
				}
				
				Log.d(LOG_TAG, "convertCursorToList() - close database 2");
				
				loContactsDB.close();
			}
		}

		// Sort contacts according to the default user setting.
		// Sort contacts list
		Log.d(LOG_TAG, "convertCursorToList list created");
		// Phonetic groups are joined in the order kana-initial, other phonetic, no phonetic name.
		// ContactSortOrder 1 sorts by the primary key; any other value sorts by the alternative
		// key.
		if (mUsePhoneticNames)
		{
			Log.d(LOG_TAG, "convertCursorToList lPhonetic.size(): " + lPhonetic.size());
			Log.d(LOG_TAG, "convertCursorToList lAlphaPhonetic.size(): " + lAlphaPhonetic.size());
			Log.d(LOG_TAG, "convertCursorToList lNoPhonetic.size(): " + lNoPhonetic.size());
			
			if(lPhonetic.size() > 1)
				sortContactsList(lPhonetic, 0, lPhonetic.size() - 1, mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 1);//by first name
			
			if(lAlphaPhonetic.size() > 1)
				sortContactsList(lAlphaPhonetic, 0, lAlphaPhonetic.size() - 1, mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 1);
			
			if(lNoPhonetic.size() > 1)
				sortContactsList(lNoPhonetic, 0, lNoPhonetic.size() - 1, mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 1);
			
			lList.addAll(lPhonetic);
			lList.addAll(lAlphaPhonetic);
			lList.addAll(lNoPhonetic);
			
			Log.d(LOG_TAG, "convertCursorToList lList.size(): " + lList.size());
		}
		else
		{
			Log.d(LOG_TAG, "convertCursorToList lList.size(): " + lList.size());
			
			if(lList.size() > 1)
				sortContactsList(lList, 0, lList.size() - 1, mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 1);//by first name
		}
		
		return lList;
	}
	
    /**
     * Top-down merge sort over the inclusive range low..high; for example, 0..4 splits into 0..2
     * and 3..4, which are merged by sort.
     */
    private void sortContactsList(List<ContactData> list, int low, int high, boolean sort)
    {
        if (low < high)
        {
            int middle = low + (high - low) / 2;
            sortContactsList(list, low, middle, sort);
            sortContactsList(list, middle + 1, high, sort);
            sort(list, low, middle, high, sort);
        }
    }

    /**
     * Merges the sorted halves low..middle and middle+1..high through a helper list, by the
     * primary key when sort is true and by the alternative key otherwise, ignoring case.
     */
    private void sort(List<ContactData> contacts, int low, int middle, int high, boolean sort) 
    {
    	ArrayList<ContactData> helper = new ArrayList<ContactData>();
    	int i = low, j = middle + 1, val;	
    	while (i <= middle && j <= high)
    	{  		
    		if (sort)
    		{	
    			// A null key on the left is taken first; otherwise a null key on the right is
    			// taken first, so null keys end up at the front. On equal keys the right-hand
    			// element is taken first.
    			if (contacts.get(i).getSortKeyPrimary() == null)
    				val = -1;
    			else if (contacts.get(j).getSortKeyPrimary() == null)
    				val = 1;	
    			else
    				val = contacts.get(i).getSortKeyPrimary().compareToIgnoreCase(contacts.get(j).getSortKeyPrimary());
    			
    			if ( val < 0 )
    			{
    				 helper.add(contacts.get(i++));
    			}
    			else if (val >= 0)
    			{
    				 helper.add(contacts.get(j++));
    			}
    		}
    		else
    		{
    			if (contacts.get(i).getSortKeyAlternative() == null)
    				val = -1;
    			else if (contacts.get(j).getSortKeyAlternative() == null)
    				val = 1;
    			else
    				val = contacts.get(i).getSortKeyAlternative().compareToIgnoreCase(contacts.get(j).getSortKeyAlternative());
    		
    			if ( val < 0 )
    			{
    				 helper.add(contacts.get(i++));	
    	    			
       			}
    			else if (val >= 0)
    			{
    				 helper.add(contacts.get(j++));
    			}
    		}
    	}
    	
    	// Leftover right-hand elements are already in their final slots, so only the left
    	// remainder is copied before helper is written back from low.
    	while (i <= middle)
    	{
    		helper.add(contacts.get(i++));
    	}
    	
    	for (int x = 0; x< helper.size(); x++)
    	 {
    		 contacts.set(x+low, helper.get(x));
    	 }
    }
    
	/**
	 * Finds provider rows for a number through the platform phone lookup, falling back to a Data
	 * table query when the lookup yields no cursor. Unless ShowUriDomain is on, any domain after
	 * the at sign is cut off first. A blank number returns null.
	 */
	private Cursor getCursorByNumber(String number) {
		
		Cursor result = null;
		boolean showUriDomain = mSettingsCtrl.getBool(ESetting.ShowUriDomain);
		
		if(!showUriDomain)
		{
			int liRemoveFrom = number.indexOf("@");
			if (liRemoveFrom > 0)
			{
				number = (String) number.subSequence(0, liRemoveFrom);
			}
		}
		
		Log.d(LOG_TAG, "getCursorByNumber " + number);

		if (number == null || number.trim().length() <= 0)
			return result;

		number = number.trim();

		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		
			ContentResolver cr = mContext.getContentResolver();
			String[] loColumns = { ContactsContract.PhoneLookup._ID,
					ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME };
			
			try {
				result = cr.query(uri, loColumns, null, null,
						null);
			} catch (Exception e) {
			}
			
			if (result == null) {
				result = getDataCursorByPhoneNumber(mContext, number);
			}
		
		return result;
	}
	
	///
	/// Notifications & Events
	///
	   
	private void fireOnContactListChanged() 
	{
		// Each fire method wraps one observer callback in an INotificationAction and passes it to
		// notifyObserver from the base class.
		notifyObserver(new INotificationAction<IContactsCtrlObserver>()
		{
			@Override
			public void execute(IContactsCtrlObserver aObserver)
			{
				aObserver.onContactListChanged();
			}
		});
	}
	
	private void fireOnContactsLoaded() 
	{
		notifyObserver(new INotificationAction<IContactsCtrlObserver>()
		{
			@Override
			public void execute(IContactsCtrlObserver aObserver)
			{
				aObserver.onContactsLoaded();
			}
		});
	}
	
	private void fireOnPhoneNumberListUpdated() 
	{
		notifyObserver(new INotificationAction<IContactsCtrlObserver>()
		{
			@Override
			public void execute(IContactsCtrlObserver aObserver)
			{
				aObserver.onPhoneNumberListUpdated();
			}
		});
	}
	
	private void fireOnContactDeleted()
	{
		notifyObserver(new INotificationAction<IContactsCtrlObserver>()
		{
			@Override
			public void execute(IContactsCtrlObserver aObserver)
			{
				aObserver.onContactDeleted();
			}
		});
	}

	/**
	 * Returns the subtype label of the contact's first number that matches the given one, or an
	 * empty string. Candidates are the contact's regular phone numbers, its softphones and its SIP
	 * address, in that order.
	 */
	@Override
	public String getPhoneTypeForNumber(String number, int id)
	{
		String numberType = "";

		ContactData contactData = getContactById(id);
		ContactFullInfo contact = new ContactFullInfo(contactData);

		ArrayList<PhoneNumber> phonesList = new ArrayList<PhoneNumber>();

		Iterator<PhoneNumber> iterator = contact.getPhones().iterator();
		while (iterator.hasNext())
		{
			PhoneNumber tPhone = iterator.next();
			if (tPhone.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber)
			{
				phonesList.add(tPhone);
			}
		}

		iterator = contact.getSoftphones().iterator();
		while (iterator.hasNext())
		{
			PhoneNumber tPhone = iterator.next();
			phonesList.add(tPhone);
		}

		if (!TextUtils.isEmpty(contact.getSipAddress()))
		{
			PhoneNumber phone = new PhoneNumber();
			phone.setMainType(PhoneNumber.EPhoneNumberType.eSipAddress);
			phone.setSubType(0);
			phone.setNumber(contact.getSipAddress());

			phonesList.add(phone);
		}

		// Addresses with an at sign are compared as exact strings. Others are formatted and
		// sanitized on both sides first, so differently punctuated forms of one number match.
		if (number.contains("@"))
		{
			for (int i = 0; i < phonesList.size(); i++)
			{
				PhoneNumber phoneTmp = phonesList.get(i);
				if (TextUtils.isEmpty(phoneTmp.getNumber()))
				{
					continue;
				}
				String numberTmp = phoneTmp.getNumber();

				if (number.equals(numberTmp))
				{
					PhoneNumber phoneFromLog = phonesList.get(i);
					numberType = phoneFromLog.getSubTypeString();
					return numberType;
				}
			}

		}
		else
		{
			IPhoneCtrlEvents lPhoneCtrl = mController.getPhoneCtrl().getEvents();
			String sanitizedFormattedNumber = Validator.getSanitizedPhoneNumber(lPhoneCtrl.getFormattedNumber(number, true));

			for (int i = 0; i < phonesList.size(); i++)
			{
				PhoneNumber phoneTmp = phonesList.get(i);
				if (TextUtils.isEmpty(phoneTmp.getNumber()))
				{
					continue;
				}
				String numberTmp = Validator.getSanitizedPhoneNumber(lPhoneCtrl.getFormattedNumber(phoneTmp.getNumber(), true));

				if (sanitizedFormattedNumber.equals(numberTmp))
				{
					PhoneNumber phoneFromLog = phonesList.get(i);
					numberType = phoneFromLog.getSubTypeString();
					return numberType;
				}
			}
		}

		return numberType;
	}
	
	/**
	 * Fills the given list, clearing it first, or a new list, with the contact's non-empty phone
	 * numbers. When the cursor cannot be opened it returns null and leaves the list untouched.
	 */
	private List<PhoneNumber> getPhoneNumbersForContactID(long cid, List<PhoneNumber> lPhones)
	{
		Cursor loCursor = getPhoneCursorByContactID(cid);
		
		if(loCursor == null)
		{
			Log.e(LOG_TAG, " Cursor null!");
			return null;
		}

		if (lPhones == null) {
			lPhones = new ArrayList<PhoneNumber>();
		} else {
			lPhones.clear();
		}
		
		try
		{
		
			int DATAID_IDX = loCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
			int TYPE_IDX = loCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
			int ADDR_IDX = loCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			int LABEL_IDX = loCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
			
			while (loCursor.moveToNext())
			{
				final String address = loCursor.getString(ADDR_IDX);
				if (!TextUtils.isEmpty(address))
				{
					int type = loCursor.getInt(TYPE_IDX);
					long dataId = loCursor.getLong(DATAID_IDX);
					String label = null;
					// The free-text label is read only for type 0, the platform's custom phone
					// type.
					if (type == 0)
					{
						label = loCursor.getString(LABEL_IDX);
					}
					
					lPhones.add(new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber,
							type, address, false, label, dataId ));
				}
			}
		}
		finally
		{
			if (loCursor != null)
				loCursor.close();
		}
		
		return lPhones;
	}

	/**
	 * Drops the cached cursor and starts a reload right away, without checking mUpdateComplete.
	 */
	@Override
	public void resortList() {
		mContactsCursor = null;
		new ContactAsyncTask().execute("");
		mUpdateComplete = false;
	}

	/**
	 * Unlike onContactsChange, it keeps mContactsCursor, so the reload reuses the cached cursor
	 * and list unless that cursor is closed or empty.
	 */
	@Override
	public void updateContactsInBackground()
	{
		if (mUpdateComplete) {
			cursorLoaded = false;
			new ContactAsyncTask().execute("");
			mUpdateComplete = false;
		} else {
			Log.d(LOG_TAG, "updateContactsInBackground::Contacts currently being updated, update again when completed");
			mContactChanged = true;
		} 
	}
	
	/**
	 * Called by ContactsObserver. It forces a fresh query, or, when a reload is already pending,
	 * flags that another one is needed.
	 */
	@Override
	public void onContactsChange() {
		if (mUpdateComplete) {
			Log.d(LOG_TAG, "Contacts changed, update cursor");
			mContactsCursor = null;
			new ContactAsyncTask().execute("");
			mUpdateComplete = false;
		} else {
			Log.d(LOG_TAG, "Contacts currently being updated, update again when completed");
			mContactChanged = true;
		}
	}

	/**
	 * Runs on the main thread after a reload. If a change arrived meanwhile, the result is
	 * discarded and a new reload starts. Otherwise the cursor is published, observers are
	 * notified, and a phone-number rebuild starts unless one is running.
	 */
	private void handleContactsUpdated(final Cursor result) {
		if (mContactChanged) {
			Log.d(LOG_TAG, "handleContactsUpdated::Contacts changed during AsyncTask, update cursor again");
			mContactsCursor = null;
			new ContactAsyncTask().execute("");
			mUpdateComplete = false;
			mContactChanged = false;
		} else {
			Log.d(LOG_TAG, "handleContactsUpdated, notify contacts change");
			mContactsCursor = result;
			notifyOnContactsChange();
			mUpdateComplete = true;
			cursorLoaded = true;
			
			if (mPhoneNumberAsyncTask == null) {
				mPhoneNumberAsyncTask = new PhoneNumberAsyncTask().execute();
			}
		}
	}
	
	/**
	 * Returns a cursor over all phone and SIP address data rows with number, type, label, DATA4
	 * and mimetype; null when the query fails.
	 */
	private Cursor loadPhoneNumbers()
	{
		String lsWhereCondition = "(" + ContactsContract.Data.MIMETYPE + " = " + PhoneNumber.EPhoneNumberType.ePhoneNumber.getPhoneNumberType() + ")" + " OR (" + ContactsContract.Data.MIMETYPE + " = " +
		PhoneNumber.EPhoneNumberType.eSipAddress.getPhoneNumberType() + ")";
		
		Uri lUri = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, ""); 
		String loColumns[] = { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL, ContactsContract.Data.DATA4, ContactsContract.Data.MIMETYPE};

		Cursor lCursor = null;
		try
		{
			lCursor = mContext.getContentResolver().query(lUri, loColumns, lsWhereCondition, null, null); 
		}
		catch (Exception e)
		{

		}

		if (lCursor == null)
		{
			Log.d(LOG_TAG, "loadPhoneNumbers, Cursor is null");
		}

		return lCursor;
	}
	
    /**
     * Parses the comma-separated contact ids returned by the app database. It returns null when
     * that string is empty.
     */
    private int[] loadSoftPhoneNumbers()
    {
    	ContactsDB loContactsDB = new ContactsDB(mContext);
    	
    	int[] ids = null;
	    // Get soft list
	    String whereCond = loContactsDB.getUserIdsWithSoftphones();
	    
		if (!whereCond.isEmpty())
		{
			String[] idStrings = whereCond.split(",");
			ids = new int[idStrings.length];
			for (int i = 0; i < idStrings.length; i++)
			{
				ids[i] = Integer.parseInt(idStrings[i]);
			}
		}
		
		Log.d(LOG_TAG, "loadSoftPhoneNumbers() - close database");
		
        loContactsDB.close();
		
		return ids;
    }
	
	/**
	 * Rebuilds the phone-number trie and its four maps from every phone and SIP row and from the
	 * softphones in the app database. Each string form from addPhoneNumber is keyed to its data
	 * row id. It runs in PhoneNumberAsyncTask, and when no cursor is available the current
	 * structures are kept.
	 */
	private void getPhoneNumbers()
	{
		Cursor lCursor = loadPhoneNumbers();
		
		c_vector_long tIDList = new c_vector_long();
		c_vector_char tNumberList = new c_vector_char();
		c_vector_int tFlagList = new c_vector_int();
		
		if (lCursor == null)
		{
			Log.d(LOG_TAG, "sortPhoneNumbers, Cursor is null");
		}
		else
		{
			int cdid = lCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
			int ccid = lCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
			int cdata1 = lCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			int ctype = lCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
			int clabel = lCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
			int cdata4 = lCursor.getColumnIndex(ContactsContract.Data.DATA4);
			int cmimetype = lCursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
			
			LongSparseArray<Integer> tPhoneDataIDToContactID = new LongSparseArray<Integer>();
			SparseArray<ArrayList<Long>> tContactIDToPhoneDataID = new SparseArray<ArrayList<Long>>();
			LongSparseArray<Integer> tPhoneDataIDToSubtype = new LongSparseArray<Integer>();
			LongSparseArray<String> tPhoneDataIDToLabel = new LongSparseArray<String>();

			while (lCursor.moveToNext())
			{
				long did = lCursor.getLong(cdid);
				int cid = lCursor.getInt(ccid);
				String data1 = lCursor.getString(cdata1);
				int type = lCursor.getInt(ctype);
				String label = lCursor.getString(clabel);
				String data4 = lCursor.getString(cdata4);
				String mimetype = lCursor.getString(cmimetype);
				
				// A row is mapped when it has a number, or when it is not a phone row and has
				// DATA4. Phone rows add only their number to the trie; other rows also add DATA4.
				if (!TextUtils.isEmpty(data1) || (!TextUtils.isEmpty(data4) && !mimetype.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)))
				{
					tPhoneDataIDToContactID.put(did, cid);
					
					ArrayList<Long> tList = tContactIDToPhoneDataID.get(cid);
					if (tList == null)
					{
						tList = new ArrayList<Long>(1);
						tContactIDToPhoneDataID.put(cid, tList);
					}
					tList.add(Long.valueOf(did));
					
					tPhoneDataIDToSubtype.put(did, type);
					if (!TextUtils.isEmpty(label))
					{
						tPhoneDataIDToLabel.put(did, label);
					}
				}
				
				addPhoneNumber(data1, did, tIDList, tNumberList, tFlagList);
				
				if(!mimetype.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE))
				{
					addPhoneNumber(data4, did, tIDList, tNumberList, tFlagList);
				}
			} 
			
			ContactsDB lContactDB = new ContactsDB(mContext);
			try
			{
				ArrayList<ContactDataPhoneNumberPair> softphoneList = lContactDB.getAllSoftphones();
				for (int i = 0; i<softphoneList.size(); i++)
				{
					ContactDataPhoneNumberPair tData = softphoneList.get(i);
					String phone = tData.phoneNumber.getNumber();
					long did = tData.phoneNumber.getDataId();
					int cid = tData.contactData.getId();
					// Softphones of contacts that no longer exist are deleted from the app
					// database instead of being indexed.
					if(getContactById(cid)== null)
					{
						lContactDB.deleteAllSoftphonesForUser(cid);
						lContactDB.deleteExtension(cid);
						
					}
					else
					{
					if (!TextUtils.isEmpty(phone))
					{
						tPhoneDataIDToContactID.put(did, cid);
						
						ArrayList<Long> tList = tContactIDToPhoneDataID.get(cid);
						if (tList == null)
						{
							tList = new ArrayList<Long>(1);
							tContactIDToPhoneDataID.put(cid, tList);
						}
						tList.add(Long.valueOf(did));
						
						tPhoneDataIDToSubtype.put(did, tData.phoneNumber.getSubType());
						if (!TextUtils.isEmpty(tData.phoneNumber.getSubtypeLabel()))
						{
							tPhoneDataIDToLabel.put(did, tData.phoneNumber.getSubtypeLabel());
						}
						
						addPhoneNumber(phone, did, tIDList, tNumberList, tFlagList);
					}
				}
				}
			}
			finally
			{
				Log.d(LOG_TAG, "getPhoneNumbers() - close database - " + tNumberList.size());
				
				lContactDB.close();
			}
			
			// Everything was built in locals; assigning it here means lookups use the previous set
			// until the new one is complete.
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
	 * Adds the forms of one number to the trie vectors, each tagged with a flag. The raw string
	 * gets 1. A number the phone controller can parse also gets formatted 2, lookup 4, country
	 * code plus national plus extension 8, national plus extension 16, subscriber plus extension
	 * 32, and the bare extension 64. For example, country code 1, national 5550100 and extension
	 * 12 give "15550100X12" under 8.
	 */
	private void addPhoneNumber(String data, long id, c_vector_long tIDList, c_vector_char tNumberList, c_vector_int tFlagList)
	{
		if (!TextUtils.isEmpty(data))
		{
			tIDList.add(id);
			tNumberList.add(data, data.length());
			tFlagList.add(1);

			PhoneNumberData tData = mController.getPhoneCtrl().getEvents().getPhoneNumber(data);
			if (tData != null && tData.getCountryCode() > -1)
			{
				String extension = "";
				if (!TextUtils.isEmpty(tData.getExtension()))
				{
					extension = "X" + tData.getExtension();
				}
				
				String formattedNumber = PhoneNumberUtils.getFormattedNumber(tData);
				tIDList.add(id);
				tNumberList.add(formattedNumber, formattedNumber.length());
				tFlagList.add(2);
				
				String lookupNumber = tData.getLookupNumber();
				tIDList.add(id);
				tNumberList.add(lookupNumber, lookupNumber.length());
				tFlagList.add(4);
				
				String fullNumber = tData.getCountryCode() + tData.getNationalSignificantNumber() + extension;
				tIDList.add(id);
				tNumberList.add(fullNumber, fullNumber.length());
				tFlagList.add(8);
				
				String nationalNumberWithExt = tData.getNationalSignificantNumber() + extension;
				tIDList.add(id);
				tNumberList.add(nationalNumberWithExt, nationalNumberWithExt.length());
				tFlagList.add(16);
				
				String subscriberNumberWithExt = tData.getSubscriberNumber() + extension;
				tIDList.add(id);
				tNumberList.add(subscriberNumberWithExt, subscriberNumberWithExt.length());
				tFlagList.add(32);
				
				if (!TextUtils.isEmpty(tData.getExtension()))
				{
					String extensionNumber = tData.getExtension();
					tIDList.add(id);
					tNumberList.add(extensionNumber, extensionNumber.length());
					tFlagList.add(64);
				}
			}
			else
			{
				// An unparsed number is stored sanitized under both 4 and 2, so lookup and
				// formatted queries still find it; for example "(555) 01-00" becomes "5550100".
				String sanitized = sanitizeNumber(data);
				
				tIDList.add(id);
				tNumberList.add(sanitized, sanitized.length());
				tFlagList.add(4);
				
				tIDList.add(id);
				tNumberList.add(sanitized, sanitized.length());
				tFlagList.add(2);
			}				
		}
	}
	
	/**
	 * Removes plus signs, spaces, dashes and parentheses. A string containing none of them is
	 * returned as it is; for example "+1 (555) 010-0000" becomes "15550100000".
	 */
	private String sanitizeNumber(String number)
	{
		StringBuilder res = new StringBuilder(number.length());
		
		if (number.indexOf("+") >= 0 || number.indexOf(" ") >= 0 || number.indexOf("-") >= 0 || number.indexOf("(") >= 0 || number.indexOf(")") >= 0)
		{
			for (int i =0; i<number.length(); i++)
			{
				if (number.substring(i, i+1).compareTo("+") != 0 && number.substring(i, i+1).compareTo(" ") != 0 && number.substring(i, i+1).compareTo("-") != 0 && number.substring(i, i+1).compareTo("(") != 0 && number.substring(i, i+1).compareTo(")") != 0)
				{
					res = res.append(number.substring(i, i+1));
				}
			}
		
		number = res.toString();
		}
		
		return number;
	}
	
	/**
	 * Splits the filter into lowercase words and keeps only the contacts whose name words include
	 * a prefix match for every filter word. It returns their ids in list order; for example, "jo
	 * sm" keeps "John Smith" but drops "John Doe". Without a name trie the result is empty.
	 */
	@Override
	public int[] searchContacts(final String filterText) {
		
		int[] ret;
		
		if (mContactDisplayNames == null) {
			ret = new int[0];
		} else {
			String[] filter = filterText.trim().toLowerCase(Locale.getDefault()).split("[ ]+");
			
			int size = mContacts.size();
			boolean[] results = new boolean[size];
			boolean[] tResults = new boolean[size];
			
			Arrays.fill(results, true);
			
			int retSize = size;
			int tSize;
			// results holds the running AND over words; retSize counts how many positions are
			// still true, so the output array is sized exactly.
			for (int z=0; z<filter.length; z++) {
				if (z > 0)
					Arrays.fill(tResults, false);
				c_vector_long tList = mContactDisplayNames.prefix(filter[z], 2, -1);
				tSize = (int) tList.size();
				long[] tArray = new long[tSize];
				tList.getArray(tArray);
				for (int i=0; i<tSize; i++) {
					int index = (int) tArray[i];
					// Positions at or beyond the current list size are ignored, since the trie may
					// have been built from a different list than mContacts.
					if (index < size)
						tResults[index] = true;
				}
				for (int i=0; i<size; i++) {
					if (results[i] && (!tResults[i]))
						retSize--;
					results[i] &= tResults[i];
				}
			}
			ret = new int[retSize];
			int counter = 0;
			for (int i=0; (i<size) && (counter < retSize); i++) {
				if (results[i])
					ret[counter++] = mContactIds[i];
			}
		}
		return ret;
	}
	
	/**
	 * Cancels any unfinished LoadTask, resets search state, stores the friend map and starts a new
	 * LoadTask on the given cursor, or on mContactsCursor when it is null. The new task is created
	 * under lock.
	 */
	@Override
	public void requestContactsUpdate(Cursor c, Map<String, FacebookContactDataObject> fbFriends)
	{
		Log.d(LOG_TAG, "requestContactsUpdate");
		if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
			mTask.cancel(true);
		}
		mSearchFilter = "";
		mSearchContacts = null;
		synchronized (lock){
			while (mTask != null && mTask.isCancelled() && mTask.getStatus() == AsyncTask.Status.FINISHED) {
					try {
						// wait releases lock while it waits, so a LoadTask callback that needs
						// lock can run in between.
						lock.wait(50);
					} catch (InterruptedException e) {
						Log.d(LOG_TAG, "interupted while waiting task cancelation");
					}
			}
			mFbFriends = fbFriends;
			mContactIdToContactData.clear();
			allContactsSentToUI = false;
			mTask = new LoadTask();
			mTask.execute(c);
		}
		
	}
	
	/**
	 * Indexes each display name as lowercase words split on spaces, each word keyed to the
	 * contact's list position with flag 2; for example, "Mary Ann Lee" adds "mary", "ann" and
	 * "lee" for the same position. mContactIds is refilled in parallel, and contacts without a
	 * name keep their id slot but add no words.
	 */
	private void createDisplayNameTrie(List<ContactData> aList) {
		long startTime = (new Date()).getTime();
		c_vector_long tIDList = new c_vector_long();
		c_vector_char tNameList = new c_vector_char();
		c_vector_int tFlagList = new c_vector_int();

		
		int  size = aList.size();
		mContactIds = new int[size];
		for (int i = 0; i < size; i++) {
			ContactData aContact = aList.get(i);
			mContactIds[i] = aContact.getId();
			String name = aContact.getDisplayName();
			if ((name == null) || TextUtils.isEmpty(name))
				continue;
			String[] tArray = name.toLowerCase(Locale.getDefault()).split("[ ]+");
			for (int z=0; z<tArray.length; z++)
			{
				if (TextUtils.isEmpty(tArray[z]))
					continue;
				tIDList.add(i);
				tNameList.add(tArray[z], tArray[z].length());
				tFlagList.add(2);
			}
		}
		TrieWrapperWrapper tempContactDisplayNames = new TrieWrapperWrapper();
		tempContactDisplayNames.set(tIDList, tNameList, tNameList, tFlagList);
		mContactDisplayNames = tempContactDisplayNames;
		
		Log.v(LOG_TAG, "Finished loading display names (" + tNameList.size() + "). Took " + ((new Date()).getTime() - startTime));
	}

	/**
	 * Returns the live list under lock; the lock covers only the read, so callers iterate while
	 * LoadTask may refill the same object. Size changes are logged once each through
	 * mPrevContactSize.
	 */
	@Override
	public Collection<? extends ContactData> getContacts() {
		synchronized (lock) {
			if (mContacts != null && mPrevContactSize != mContacts.size()) { 
				Log.e("ContactsController", "getContacts: " + mContacts.size());
				mPrevContactSize = mContacts.size();
			}
				
			return mContacts;
		}
	}
	
	/**
	 * Last size logged by getContacts; -1 means nothing logged yet.
	 */
	int mPrevContactSize = -1;

	@Override
	public int getNumberOfContacts() {
	 int number = 0;
	
			// Returns 0 while no list has been loaded.
			synchronized (lock) {
	
			if (mContacts != null) {
				number = mContacts.size();
			 }
			return number;
		}
	}
	
	/**
	 * Finds the first list entry with the id that is not a friend-only entry. It builds friend
	 * data only when that entry has a friend uid, otherwise it returns null.
	 */
	@Override
	public FacebookContactDataObject getFacebookDataByContactId(int aContactId) {
		FacebookContactDataObject object = null;
		if (mContacts != null) {
			for (ContactData data: mContacts) {
				if ((data.getId() == aContactId) && !data.isFacebookOnly()) {
					if (data.getFacebookUid() != null) {
						 object = new FacebookContactDataObject(data.getFacebookUid(), data.getFirstName(), data.getLastName(), data.getFacebookLink());
					}
					break;
				}
			}
		}
		return object;
	}
	
	/**
	 * Marks native contacts that match a friend and merges the remaining friends in as friend-only
	 * entries, in display-name order, ignoring case. It runs only when the friend map is non-empty
	 * and the user is logged in; otherwise the input comes back unchanged. The friend map is
	 * modified in place.
	 */
	private List<ContactData> mergeWithFbFriends(List<ContactData> nativeContacts) {
		if (mFbFriends != null && !mFbFriends.isEmpty() && mController.getFacebookCtrl().getEvents().isLoggedIn()) {
			//remove entries from mFbFriends if entry exist in object, set mIsFacebookMerged flag to true and add to contact
			ListIterator<ContactData> nativeIterator = (ListIterator)nativeContacts.listIterator();
			ContactData lNative;
			List<ContactData> result = new ArrayList<ContactData>();
			while (nativeIterator.hasNext()) {
				lNative =nativeIterator.next();
				String name;
				if (lNative.getFirstName() != null && lNative.getLastName() != null) {
					name = lNative.getFirstName() + " " + lNative.getLastName();
				} else {
					name = lNative.getDisplayName();
				}
				// Natives match friends by "First Last" when both names are set, else by display
				// name. A matched friend is removed from mFbFriends, so only unmatched friends
				// become separate entries.
				FacebookContactDataObject lFbFriend = mFbFriends.get(name);
				if (lFbFriend != null) {
					lNative.setIsFacebookMerged(true);
					lNative.setFacebookLink(lFbFriend.getLink());
					lNative.setFacebookUid(lFbFriend.getId());
					mFbFriends.remove(name);
				}
			}
			
			List<ContactData> fbList;
			boolean sortOrder = false;
			if (mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 1) {
				sortOrder = true;
			}
			fbList = sortFBFriends(sortOrder);
			ListIterator<ContactData> fbIterator = ((ListIterator)fbList.listIterator());
			
			nativeIterator =  nativeContacts.listIterator();		
			
			// One current element is held from each list while they are walked. An empty friend
			// list returns the natives with their merge flags, and an empty native list returns
			// the friend list.
			if (nativeIterator.hasNext()) {
				ContactData fbContact;
				ContactData nativeContact;
				if (fbIterator.hasNext()) {
					//merge fb and native lists. Fb have non local/display name sorting
					fbContact = fbIterator.next();
					nativeContact = nativeIterator.next();
				} else {
					return nativeContacts;
				}
				boolean finish = false;
				while ( nativeIterator.hasNext() && fbIterator.hasNext()){
					int val;
					if (nativeContact.getDisplayName() == null) {
						val = 0;
					}
					else if (fbContact.getDisplayName() == null) {
						val = 1;
					}
					else {
						val = nativeContact.getDisplayName().toLowerCase().compareTo(fbContact.getDisplayName().toLowerCase());
					}
						// A null native name compares as equal and a null friend name as greater,
						// so in both cases the native is taken first.
						if (val <= 0) {
							result.add(nativeContact);
							nativeContact = nativeIterator.next();
						} else {
							result.add(fbContact);
							fbContact = fbIterator.next();
						}			
				}
				// Friends are used up: the held friend is placed before the first native that
				// sorts after it, and the remaining natives follow. finish records that both held
				// elements have been written.
				while (nativeIterator.hasNext()) {
					int val;
					if (nativeContact.getDisplayName() == null) {
						val = 0;
					}
					else if (fbContact.getDisplayName() == null) {
						val = 1;
					}
					else {
						val = nativeContact.getDisplayName().toLowerCase().compareTo(fbContact.getDisplayName().toLowerCase());
					}
					if (val <= 0) {
						result.add(nativeContact);
						nativeContact = nativeIterator.next();
					} else {
						result.add(fbContact);
						finish = true;
					}
					if (finish) {
						while (nativeIterator.hasNext()) {
							result.add(nativeContact);
							nativeContact = nativeIterator.next();
						}
						result.add(nativeContact);
						
					}		
				}
				// Natives are used up: the mirror case, where the held native is placed before the
				// first friend that sorts after it.
				while(fbIterator.hasNext()) {
					int val;
					if (nativeContact.getDisplayName() == null) {
						val = 0;
					}
					else if (fbContact.getDisplayName() == null) {
						val = 1;
					}
					else {
						val = nativeContact.getDisplayName().toLowerCase().compareTo(fbContact.getDisplayName().toLowerCase());
					}
					if (val <= 0) {
						result.add(nativeContact);
						finish = true;
					} else {
						result.add(fbContact);
						fbContact = fbIterator.next();
					}
					if (finish) {
						while (fbIterator.hasNext()) {
							result.add(fbContact);
							fbContact = fbIterator.next();
						}
						result.add(fbContact);
					}
				}
				// If neither drain loop placed both held elements, they are written here in order.
				if (!finish){
					int val;
					if (nativeContact.getDisplayName() == null) {
						val = 0;
					}
					else if (fbContact.getDisplayName() == null) {
						val = 1;
					}
					else {
						val = nativeContact.getDisplayName().toLowerCase().compareTo(fbContact.getDisplayName().toLowerCase());
					}
					if (val <= 0) {
						result.add(nativeContact);
						result.add(fbContact);
					} else {
						result.add(fbContact);
						result.add(nativeContact);
					}
				}
				nativeContacts = result;
			} else {
				nativeContacts = fbList;
			}
		}
		
		return nativeContacts;
	}
	
	/**
	 * Builds friend-only ContactData from the friends left in mFbFriends, with the display name
	 * "First Last" when ContactDisplayOrder is 1 and "Last, First" otherwise, and sorts them by
	 * name.
	 */
	private List<ContactData> sortFBFriends(boolean sortOrder) {
		Map<String, FacebookContactDataObject> tempFriends = mFbFriends;
		Iterator<Map.Entry<String, FacebookContactDataObject>> fbIterator = tempFriends.entrySet().iterator();
		List<ContactData> fbList = new ArrayList<ContactData>();
		while(fbIterator.hasNext()) {
			FacebookContactDataObject lFbFriend = fbIterator.next().getValue();
			ContactData loFBContact = new ContactData();
			loFBContact.setFirstName(lFbFriend.getFirstName());
			loFBContact.setLastName(lFbFriend.getLastName());
			if (mSettingsCtrl.getInt(ESetting.ContactDisplayOrder) == 1) {
				loFBContact.setDisplayName(lFbFriend.getFirstName() + " " + lFbFriend.getLastName());
			} else {
				loFBContact.setDisplayName(lFbFriend.getLastName() + ", " + lFbFriend.getFirstName());
			}
			loFBContact.setIsFacebookOnly(true);
			loFBContact.setFacebookUid(lFbFriend.getId());
			loFBContact.setFacebookLink(lFbFriend.getLink());
			fbList.add(loFBContact);	
		}
		mergesortFB(0, fbList.size() - 1, fbList, sortOrder);
		return fbList;
	}
	
	 private void mergesortFB(int low, int high, List<ContactData> contacts, boolean sort)
	    {
	        // Check if low is smaller than high, if not then the array is sorted
	        if (low < high)
	        {
	            // Get the index of the element which is in the middle
	            int middle = low + (high - low) / 2;
	            // Sort the left side of the array
	            mergesortFB(low, middle, contacts, sort);
	            // Sort the right side of the array
	            mergesortFB(middle + 1, high, contacts, sort);
	            // Combine them both
	            mergeFB(low, middle, high, contacts, sort);
	        }
	    }

	    /**
	     * Merges two sorted halves, by first name then last name when sort is true and by last
	     * name then first name otherwise, ignoring case. When both names are equal the left
	     * element goes first, which keeps the order stable. Both names must be non-null.
	     */
	    private void mergeFB(int low, int middle, int high, List<ContactData> contacts, boolean sort) 
	    {
	    	ArrayList<ContactData> helper = new ArrayList<ContactData>();
	    	int i = low, j = middle + 1;	
	    	while (i <= middle && j <= high)
	    	{
	    		if (sort)
	    		{
	    			int val = contacts.get(i).getFirstName().compareToIgnoreCase(contacts.get(j).getFirstName());
	    			if ( val < 0 )
	    			{
	    				 helper.add(contacts.get(i++));
	    	    		
	    			}
	    			else if (val > 0)
	    			{
	    				 helper.add(contacts.get(j++));
	    			}
	    			else
	    			{
	    				if (contacts.get(i).getLastName().compareToIgnoreCase(contacts.get(j).getLastName()) <= 0)
	    				{
	    					helper.add(contacts.get(i++));
	    				}
	    				else
	    				{
		    				 helper.add(contacts.get(j++));
	    				}
	    			}
	    		}
	    		else
	    		{
	    			int val = contacts.get(i).getLastName().compareToIgnoreCase(contacts.get(j).getLastName());
	    			if ( val < 0 )
	    			{
	    				 helper.add(contacts.get(i++));
	    	    		
	    			}
	    			else if (val > 0)
	    			{
	    				 helper.add(contacts.get(j++));
	    			}
	    			else
	    			{
	    				if (contacts.get(i).getFirstName().compareToIgnoreCase(contacts.get(j).getFirstName()) <= 0)
	    				{
	    					helper.add(contacts.get(i++));
	    				}
	    				else
	    				{
		    				 helper.add(contacts.get(j++));
	    				}
	    			}
	    		}
	    	}
	    	while (i <= middle)
	    	{
	    		helper.add(contacts.get(i++));
	    	}
	    	
	    	for (int x = 0; x< helper.size(); x++)
	    	 {
	    		 contacts.set(x+low, helper.get(x));
	    	 }
	    }

	@Override
	public boolean isCursorLoaded() {
		return cursorLoaded;
	}

	@Override
	public void setCursorLoaded(boolean isLoaded) {
		cursorLoaded = isLoaded;
	}

	@Override
	public Cursor getExistingCursor() {
		return mContactsCursor;
	}

	 /**
	  * Runs getPhoneNumbers off the main thread and, when it is done, tells observers and clears
	  * mPhoneNumberAsyncTask so the next handleContactsUpdated can start another rebuild.
	  */
	 private class PhoneNumberAsyncTask extends AsyncTask<Void, Void, Void> {

		 private long startTime;
		 
		 @Override
		 protected Void doInBackground(Void... params) {
			 Log.d(LOG_TAG, "PhoneNumberAsyncTask doInBackground started");
			 startTime = (new Date()).getTime();
			 getPhoneNumbers();
			 return null;
		 }

		 @Override
		 protected void onPostExecute(Void result) {
			 Log.d(LOG_TAG, "PhoneNumberAsyncTask Finished. Took " + ((new Date()).getTime() - startTime));
			 fireOnPhoneNumberListUpdated();
			 mPhoneNumberAsyncTask = null;
		 }
	 }

	/**
	 * Reload task. Off the main thread it picks the name mode, stops the photo thread and loads
	 * the contacts cursor, list and name trie. On the main thread it restarts photo loading and
	 * hands the cursor to handleContactsUpdated.
	 */
	private class ContactAsyncTask extends AsyncTask<String, Void, Cursor> {

		@Override
		protected Cursor doInBackground(String... params) {
			mUpdateInProgress = true;
			// Two specific device models always use phonetic sorting; on other devices the
			// UsePhoneticSorting setting decides, read again for every reload.
			if (Utils.getDevice().getModel() == Device.EModel.KindleFireHDX89_3rdGen  || Utils.getDevice().getModel() == Device.EModel.KindleFireHDX7_3rdGen)
			{
				mUsePhoneticNames = true;
			}
			else
			{
				mUsePhoneticNames = mSettingsCtrl.getBool(ESetting.UsePhoneticSorting);
			}
			
			Log.d(LOG_TAG, "ContactAsyncTask doInBackground started");
			// Stop photo loading thread;
			if (mLoadContactPhotoThread != null)
			{
				Log.d(LOG_TAG, "Stop Photo Loading thread on contact loading. Restart after loading finished");
				
				mLoadContactPhotoThread.setShouldStopThread(true);
				mLoadContactPhotoThread.interrupt();
				mLoadContactPhotoThread.clearQueue();
				mLoadContactPhotoThread = null;
			}
			
			return getCursorBriaContacts(params[0]);
		}
		
		@Override
		protected void onPostExecute(final Cursor result) {
			// The result is handled on the main thread, where handleContactsUpdated and the photo
			// setup change shared state.
			Threading.executeOnMainThread(new Runnable()
			{

				@Override
				public void run()
				{
					Log.d(LOG_TAG, "ContactAsyncTask - onPostExecute started");
					// We need to fill photo cache map first before passing contact lists 
					//start photo load
					if(Utils.isTabletApp())
					{
						// Tablet builds decode the first 100 photos right here; other builds queue
						// them for the background photo thread.
						fillCacheMapForFirstNContacts();
					}
					else
					{
						loadPhotos(-1);
					}
					
					// mUpdateInProgress is cleared before handleContactsUpdated, which may start
					// another reload that sets it again.
					mUpdateInProgress = false;
					handleContactsUpdated(result);
				}
			});
		}
    }

	@Override
	public void setAllContactsSentToUI(boolean isSent) {
		allContactsSentToUI = isSent;
	}
	
	@Override
	public boolean areAllContactsSentToUI() {
		return allContactsSentToUI;
	}

	@Override
	public boolean isUpdateInProgress() {
		return mUpdateInProgress;
	}

	@Override
	public void loadPhotos(int position, boolean reload)
	{
		loadPhotos(position);
	}

}
