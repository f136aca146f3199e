/*
 * Full contact record on top of ContactDataBase: names, company, phone numbers, extension, SIP
 * address, email and Facebook state. Every constructor goes through init, which clears the number
 * and Facebook fields and starts an empty phone list. The two display-name methods each return the
 * first non-empty value from a fixed order of fields, and getDisplayNameForAutocompleteSource
 * gives a score for the kind of field the autocomplete name came from.
 */
package com.lanvino.common.controller.contact.local.data;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class ContactData extends ContactDataBase
{
	protected String            mFirstName;
	protected String            mLastName;
	protected String            mCompany;
	protected Uri				mLookupUri;;
	protected String            mPrimaryNumber; // Number with most priority in autocompleted display
	protected String			mExtension;
	protected String			mSipAddress;
	protected String			mEmail;
	
	/**
	 * getPhones returns this list itself, so changes a caller makes go straight into the contact.
	 */
	protected ArrayList<PhoneNumber>    mPhones;
	protected boolean                   mIsFacebookMerged;
	protected boolean					mIsFacebookOnly;
	protected String                    mFacebookUid;
	protected String					mFacebookLink;
	
	/**
	 * First name, last name, company and lookup URI are not reset here; on a new object they stay
	 * null until set.
	 */
	@Override
	protected void init( int id, int rawId, String displayName ) 
	{
		super.init( id, rawId, displayName );
		mPrimaryNumber  = null;
		mExtension 		= null;
		mSipAddress		= null;
		mEmail = null;
		mPhones			= new ArrayList<PhoneNumber>();
		mIsFacebookMerged = false;
		mIsFacebookOnly = false;
		mFacebookUid = null;
		mFacebookLink = null;
	}

	public ContactData() 
	{  
	    init( -1, -1, null );
	}

	public ContactData( int id, int rawId, String displayName ) 
	{  
	    init( id, rawId, displayName );
	}
	
	/**
	 * Copies only the id, raw id and display name; the photo and sort keys are left as init sets
	 * them. base.getRawContactId() may look up the raw id first.
	 */
	public ContactData( ContactDataBase base )
	{
		init(base.getId(), base.getRawContactId(), base.getDisplayName() );
	}
	
	public String getFirstName() 
	{
		return mFirstName;
	}
	public void setFirstName( String firstName ) 
	{
		this.mFirstName = firstName;
	}

	public void setCompany( String company ) 
	{
		this.mCompany = company;
	}
	public String getCompany()
	{
		return this.mCompany;
	}
	
	public String getLastName() 
	{
		return mLastName;
	}
	public void setLookupUri( Uri uri ) 
	{
		this.mLookupUri = uri;
	}

	public void setLastName( String lastName ) 
	{
		this.mLastName = lastName;
	}
	
	public boolean containsPrimaryNumber()
	{
	    return mPrimaryNumber != null;
	}

	public boolean containsNonEmptyPrimaryNumber()
	{
	    return PhoneNumber.isNonEmptyNumber( mPrimaryNumber );
	}
	
	public String getPrimaryNumber() 
	{
		return mPrimaryNumber;
	}
	
	/**
	 * The two extension checks differ: this one only tests for a null or empty string, the next
	 * one uses the rule in PhoneNumber.isNonEmptyNumber.
	 */
	public boolean containsExtension()
	{
	    return !TextUtils.isEmpty( mExtension );
	}

	public boolean containsNonEmptyExtension()
	{
	    return PhoneNumber.isNonEmptyNumber( mExtension );
	}

	public String getExtension() 
	{
		return mExtension;
	}

	public void setExtension( String extension ) 
	{
		this.mExtension = extension;
	}
	
	public void setSipAddress( String sipAddress )
	{
		this.mSipAddress = sipAddress;
	}
	
	public String getSipAddress()
	{
		return this.mSipAddress;
	}	
	
	public void setEmail(String email)
	{
		this.mEmail = email;
	}
	
	public String getEmail()
	{
		return this.mEmail;
	}
	
	public ArrayList<PhoneNumber> getPhones() 
	{
	    return mPhones;
	}
	
	public int getPhoneCount() 
	{
	    return mPhones.size();
	}
	
	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to getPhoneCount() - 1.
	 */
	public final PhoneNumber getPhone( int index )
	{
	    return mPhones.get( index );
	}
	
	public void clearPhones()
	{
	    mPhones.clear();
	}
	
	public void addPhone( PhoneNumber phone )
	{
	    mPhones.add( phone );
	}

	public void addPhone(PhoneNumber.EPhoneNumberType aType, 
			int aSubType, 
			String aSubtypeLable, 
			String aNumber,
            boolean isExtension, 
			Long dataId)
	{
		// Passes the arguments in the order the PhoneNumber constructor takes them, with the label
		// after the extension flag.
		mPhones.add(new com.lanvino.common.controller.contact.local.data.PhoneNumber(aType, aSubType, aNumber, isExtension, aSubtypeLable, dataId));
	}

	/**
	 * Order: display name, then primary number, then extension, then the first stored phone;
	 * company and email are not used here.
	 */
	public String getDisplayNameForUI()
	{
		String output = "";
	
		if (containsNonEmptyDisplayName())
		{
			output = mDisplayName;
		}
		else if (containsNonEmptyPrimaryNumber())
		{
			output = mPrimaryNumber;	
		}
		else if (containsNonEmptyExtension())
		{
			output = mExtension;
		}
		else if (getPhoneCount() > 0)
		{
			output = getPhone(0).getNumber();	
		}
		
		// The first stored phone may return a null number, so null is turned into "" before trim
		// is called.
		if (output == null)
		{
			output = "";
		}
		
		// Strip a leading '|' from the name
		if (output.trim().startsWith("|"))
		{
			output = output.trim().substring(1).trim(); 
		}
		return output;
	}
	
	/**
	 * Unlike the UI name, company comes right after the display name, email is the last choice
	 * before "", and no bar is stripped.
	 */
	public String getDisplayNameForAutocomplete()
	{
		String name;
			
		name =  !TextUtils.isEmpty( mDisplayName ) ?
				mDisplayName :
				!TextUtils.isEmpty( mCompany ) ?
				mCompany :
				PhoneNumber.isNonEmptyNumber( mPrimaryNumber ) ?
				mPrimaryNumber :
				PhoneNumber.isNonEmptyNumber( mExtension ) ?
				mExtension : 
				mPhones.size() > 0 ?
				mPhones.get( 0 ).getNumber(): !TextUtils.isEmpty( mEmail ) ?
				mEmail: "";	
		
				return name;
		
	}
	
	/**
	 * Follows the same order as getDisplayNameForAutocomplete: display name 40, company 30, any
	 * number 20, email 10, nothing 0; a contact with only a company and an email scores 30.
	 */
	public int getDisplayNameForAutocompleteSource()
	{
		int	source;
		source = !TextUtils.isEmpty( mDisplayName ) ? 
					40 :
					!TextUtils.isEmpty( mCompany ) ? 
					30 :
					( PhoneNumber.isNonEmptyNumber( mPrimaryNumber ) || 
					PhoneNumber.isNonEmptyNumber( mExtension ) || 
					mPhones.size() > 0 )?
					20:
					!TextUtils.isEmpty( mEmail ) ? 
					10 :
					0 ;
		return source;
	}
	
	public boolean isFacebookMerged() 
    {
        return mIsFacebookMerged;
    }

	public void setIsFacebookMerged(boolean aIsMerged)
    {
        mIsFacebookMerged = aIsMerged;
    }

	public void setIsFacebookOnly(boolean aIsOnly)
	{
		mIsFacebookOnly = aIsOnly;
	}

	public boolean isFacebookOnly()
	{
		return mIsFacebookOnly;
	}

	public String getFacebookUid()
    {
        return mFacebookUid;
    }

	public void setFacebookUid(String aUid)
    {
        mFacebookUid = aUid;
    }

	public String getFacebookLink()
	{
		return mFacebookLink;
	}

	public void setFacebookLink(String aLink)
	{
		mFacebookLink = aLink;
	}
	
	/**
	 * Needs an exact string match with a stored number, with no normalising, and returns the first
	 * match or null.
	 */
	public PhoneNumber getPhoneNumberData(String number)
	{
		for(PhoneNumber n : mPhones)
		{
			if(n.getNumber().equals(number))
			{
				return n;
			}
		}
		return null;
	}
}
