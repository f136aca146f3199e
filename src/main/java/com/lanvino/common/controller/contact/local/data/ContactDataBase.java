/*
 * Basic contact record: id, raw contact id, display name, sort keys and a small photo that is
 * filled in when needed. The raw id and the photo are fetched through the contacts controller only
 * when first requested and the id is positive, then kept on the object. getPhotoAsync passes the
 * work to AsyncPhotoLoader, which writes the loaded photo and the has-photo flag back onto this
 * object.
 */
package com.lanvino.common.controller.contact.local.data;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lanvino.common.controller.contact.local.ContactsController;
import com.lanvino.common.controller.contact.local.ContactsController_new;

import java.lang.ref.WeakReference;

public class ContactDataBase 
{
	protected int               mId;
	private int                 mRawContactId;
	        
	protected String    		mDisplayName;
	private Bitmap              mPhoto;
	/**
	 * Starts true so the first getPhotoAsync call tries a load; AsyncPhotoLoader sets it false
	 * when no photo exists, and later calls then skip queueing.
	 */
	protected boolean			mHasPhoto = true;
	protected boolean			mPhotoChanged = false;
	
	protected String            mSortKeyPrimary;
	protected String            mSortKeyAlternative;
	protected boolean			mHasPhoneticName = false;
	/**
	 * Selects ContactsController_new instead of ContactsController for each lookup this class
	 * makes.
	 */
	private boolean useNewContactController = true;
	
	protected void init( int id, int rawId, String displayName ) 
	{
	    mId = id;
	    mRawContactId = rawId;
	    mDisplayName = displayName;
	    mPhoto       = null;
	    mSortKeyAlternative = null;
	    mSortKeyPrimary = null;
	}

	public int getId() 
	{
		return mId;
	}

	public int getRawContactId() 
	{
		// A raw id of zero or less is looked up when the id is positive; if the lookup also
		// returns zero or less, the next call asks again.
		if(( mRawContactId <= 0 ) && ( mId > 0 ))
		{
		    // On-Demand loading of raw contact id.
		    if(!useNewContactController)
		    	mRawContactId = ContactsController.getRawContactIdFromContactId( mId );
		    else
		    	mRawContactId = ContactsController_new.getRawContactIdFromContactId( mId );
		}
		return mRawContactId;
	}
	
	public void setId( int id ) 
	{
		this.mId = id;
	}

	public void setRawContactId( int rawId ) 
	{
		this.mRawContactId = rawId;
	}
	
	public boolean containsNonEmptyDisplayName() 
	{
		return ( !TextUtils.isEmpty( mDisplayName ) );
	}
	
	public String getDisplayName() 
	{
		return mDisplayName;
	}
	public void setDisplayName( String displayName ) 
	{
		this.mDisplayName = displayName;
	}
	
	public boolean getHasPhoto()
	{
	    return mHasPhoto;
	}
	
	public void setHasPhoto( boolean hasPhoto )
	{
	    this.mHasPhoto = hasPhoto;
	}

	public Bitmap getPhoto() 
	{
	    // A loaded photo is kept; a null result means the controller is asked again on every call.
	    if( mPhoto == null && mId > 0) 
	    {
	    	if(!useNewContactController)
	    		mPhoto = ContactsController.loadSmallPictureForContactId( mId );
	    	else
	    		mPhoto = ContactsController_new.loadSmallPictureForContactId( mId );
	    }
	    
	    return mPhoto;
	}
	
	public void getPhotoAsync(ImageView iv) 
	{
		// The tag is set before any early return so that loads already queued for a contact this
		// view used to show will fail their tag check and be skipped.
		iv.setTag(mId);
		if (!getHasPhoto()) {
			return;
		}
		if (mPhoto != null) {
			iv.setImageBitmap(mPhoto);
		} else if (mId > 0) {
			AsyncPhotoLoader.queueWork(new WeakReference<ImageView>(iv), new WeakReference<ContactDataBase>(this));
		}
	}

	/**
	 * Unlike getPhoto, this replaces mPhoto with the controller's cached value, null included,
	 * whenever the id is positive.
	 */
	public Bitmap getCachedPhoto()
	{
	    if( mId > 0 )
	    {
	    	if(!useNewContactController)
	    		mPhoto = ContactsController.getCachedPhoto( mId );
	    	else
	    		mPhoto = ContactsController_new.getCachedPhoto( mId );
	    }
	    
	    return mPhoto;
	}

	/**
	 * The large photo is not stored; when none is found the small photo from getPhoto is returned
	 * instead.
	 */
	public Bitmap getLargePhoto() 
	{
	    Bitmap hiResPhoto = null;
	    
	    if( mId > 0 ) 
	    {
	    	if(!useNewContactController)
	    		hiResPhoto = ContactsController.loadLargePictureForContactId( mId );
	    	else
	    		hiResPhoto = ContactsController_new.loadLargePictureForContactId( mId );
	    }
	    
	    if( hiResPhoto == null )
	    {
	        hiResPhoto = getPhoto();
	    }
	    
		return hiResPhoto;
	}
	
	public void setPhoto( Bitmap photo ) 
	{
	    this.mPhoto = photo;
	}
	
	public Uri getPhotoURI()
	{
		// For id 42 this gives ContactsContract.Contacts.CONTENT_URI followed by /42/photo.
		return Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mId), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY); 
	}
	
	public boolean isPhotoChanged()
	{
		return mPhotoChanged;
	}

	public void setPhotoChanged(boolean aPhotoChanged) 
	{
		this.mPhotoChanged = aPhotoChanged;
	}

	
	public String getSortKeyPrimary() 
	{
		return mSortKeyPrimary;
	}
	public void setSortKeyPrimary( String sortKey ) 
	{
		this.mSortKeyPrimary = sortKey;
	}

	public String getSortKeyAlternative() 
	{
		return mSortKeyAlternative;
	}
	public void setSortKeyAlternative( String sortKey ) 
	{    
		this.mSortKeyAlternative = sortKey;
	}

	public boolean getHasPhoneticName() {
		return mHasPhoneticName;
	}

	public void setHasPhoneticName(boolean flag) {
		this.mHasPhoneticName = flag;
	}
}
