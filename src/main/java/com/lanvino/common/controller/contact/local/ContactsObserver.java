package com.lanvino.common.controller.contact.local;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the device's contacts store and tells its listeners, on the main thread, each time the
 * contacts change. Registered while created through the constructor or register(), until
 * unregister().
 */
public class ContactsObserver extends ContentObserver
{
	/**
	 * Told each time a contact of the device's store is added, edited or deleted.
	 */
	public interface ContactsChangeListener
	{
		void onContactsChange();
	}

	private static final String LOG_TAG = "ContactsObserver";

	private Context mContext;
	private List<ContactsChangeListener> mListeners = new ArrayList<ContactsChangeListener>();

	public ContactsObserver(Context aContext)
	{
		// The main looper makes onChange, and so every listener, run on the main thread.
		super(new Handler(Looper.getMainLooper()));
		// The application context is kept so the observer holds no activity alive.
		mContext = aContext.getApplicationContext() != null ? aContext.getApplicationContext() : aContext;
		// true also reports changes below the contacts URI, e.g. to a single contact.
		mContext.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, this);
	}

	public static ContactsObserver register(Context aContext)
	{
		return new ContactsObserver(aContext);
	}

	public void unregister()
	{
		mContext.getContentResolver().unregisterContentObserver(this);
		synchronized (mListeners)
		{
			// Listeners are dropped as well; after unregister a new observer has to be made with
			// register().
			mListeners.clear();
		}
	}

	public void addContactsChangeListener(ContactsChangeListener aListener)
	{
		synchronized (mListeners)
		{
			// A listener added twice is told once.
			if (!mListeners.contains(aListener))
				mListeners.add(aListener);
		}
	}

	@Override
	public void onChange(boolean aSelfChange)
	{
		Log.d(LOG_TAG, "onChange()");
		List<ContactsChangeListener> lListeners;
		synchronized (mListeners)
		{
			// Listeners are called on a copy outside the lock, so one may add listeners or
			// unregister during its call.
			lListeners = new ArrayList<ContactsChangeListener>(mListeners);
		}
		for (ContactsChangeListener lListener : lListeners)
			lListener.onContactsChange();
	}
}
