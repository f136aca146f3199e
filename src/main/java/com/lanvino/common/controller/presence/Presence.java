package com.lanvino.common.controller.presence;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Utils;

/**
 * The Presence data class. Holds the presence of a remote party, or the self presence
 * when no address is given.
 */
public class Presence {
	
	/**
	 * The Enum EPresenceStatus.
	 * Specifies the possible presence status states. 
	 */
	public enum EPresenceStatus {
	    eAvailable(0, "ic_presence_available", "pr_status_available"),
	    eAway(1, "ic_presence_away", "pr_status_away"),
	    eBusy(2, "ic_presence_busy", "pr_status_busy"),
	    eDoNotDisturb(3, "ic_presence_disturb", "pr_status_do_not_disturb"),
	    eOnThePhone(4, "ic_presence_on_phone", "pr_status_on_the_phone"),
	    /**
	     * Shares its icon with eOffline; only the text resource tells the two apart.
	     */
	    eAppearOffline(5, "ic_presence_offline", "pr_status_appear_offline"),
	    eOffline(6, "ic_presence_offline", "pr_status_offline"),
	    eUnknown(7, "ic_presence_unknown", "pr_status_unknown"),
	    eConnected(8, "ic_presence_connected", "pr_status_connected"),
	    eOutToLunch(9, "ic_presence_away", "pr_status_out_to_lunch"),
	    eBeRightBack(10, "ic_presence_away", "pr_status_be_right_back"),
	    eOnVacation(11, "ic_presence_busy", "pr_status_on_vacation"),
	    eOnHoliday(12, "ic_presence_busy", "pr_status_on_holiday"),
	    eIdle(13, "ic_presence_away", "pr_status_idle"),
	    /**
	     * Ids are not contiguous: 0 to 13, then 999 and 2000-range values. getEPresenceStatusById
	     * must list every id here, or a new constant falls back to eUnknown.
	     */
	    eOther(999, "ic_presence_other_undetermined", "pr_status_unknown"),
	    ePendingAuthorization(1999, "ic_presence_watch", "pr_status_pendingauth"),
	    eOfflinePending(2000, "ic_presence_pending_authorization", "pr_status_pendingauth"),
	    eOfflineForbidden(2001, "ic_presence_not_authorized", "pr_status_notauthorized"),
	    eIndeterminate(2002, "ic_presence_other_undetermined", "pr_status_undetermined");	
 
	    
	    /** Additional ID associated with each of the possible Presence status*/
		int mId;
		
		/** Associated presence image name*/
		String mImageResourceName;
		
		/** Associated resource string name*/
		String mResourceString;

		EPresenceStatus(int a_arg, String aImageResourceName, String aResourceString)
		{
			mId = a_arg;
			mImageResourceName = aImageResourceName;
			mResourceString = aResourceString;
		}
		
		public Drawable getIcon() 
		{
			// Research the resource of the associated image resource name
			return Utils.getResourceDrawable(mImageResourceName);
		}
		
		public int getIconResourceId()
		{
			return Utils.getResourceDrawableId(mImageResourceName);
		}
		
		public String getString() 
		{
			// Research the resource of the associated presence string
			return Utils.getResourceString(mResourceString);
		}

		public int getId() {
			return mId;
		}
		
		/* Returns the Enum element by its Id
		 */
		public static EPresenceStatus getEPresenceStatusById(int argId)
		{
			// Any id without a case, including negative ones, maps to eUnknown rather than
			// failing, so stored or received ids never produce null.
			EPresenceStatus lEPresenceStatus;
			
			switch (argId)
			{
				case 0:
					lEPresenceStatus = eAvailable;
					break;
				case 1:
					lEPresenceStatus = eAway;
					break;
				case 2:
					lEPresenceStatus = eBusy;
					break;
				case 3:
					lEPresenceStatus = eDoNotDisturb;
					break;
				case 4:
					lEPresenceStatus = eOnThePhone;
					break;
				case 5:
					lEPresenceStatus = eAppearOffline;
					break;
				case 6:
					lEPresenceStatus = eOffline;
					break;
				case 7:
					lEPresenceStatus = eUnknown;
					break;
				case 8:
					lEPresenceStatus = eConnected;
					break;
				case 9:
					lEPresenceStatus = eOutToLunch;
					break;
				case 10:
					lEPresenceStatus = eBeRightBack;
					break;
				case 11:
					lEPresenceStatus = eOnVacation;
					break;
				case 12:
					lEPresenceStatus = eOnHoliday;
					break;
				case 13:
					lEPresenceStatus = eIdle;
					break;
				case 999:
					lEPresenceStatus = eOther;
					break;
				case 1999:
					lEPresenceStatus = ePendingAuthorization;
					break;
				case 2000:
					lEPresenceStatus = eOfflinePending;
					break;
				case 2001:
					lEPresenceStatus = eOfflineForbidden;
					break;
				case 2002:
					lEPresenceStatus = eIndeterminate;
					break;
				default:
					lEPresenceStatus = eUnknown;
			}
			return lEPresenceStatus;
		}
	}
		

	
	private String mAddress;
	private String mAccountId;
	private EAccountType mAccountType;
    private String mUser;
    private String mDomain;
	private String mNickname;
	private Bitmap mImage;
	/**
	 * Copied by the copy constructor but never read or written elsewhere in this class.
	 */
	private EPresenceStatus mTempOfflineStatusSave;
	private EPresenceStatus mStatus;
	private boolean mSubscribed;
	private String mPresenceNote;
	
	/**
	 * @param a_address must incorporate also domain, e.g. user@host.example, to properly distinguish between different presences with the same username.
	 * 			A null address creates the self presence.
	 */
	public Presence(String a_address, Account a_account)
	{
		// Runs before the self or remote branch is chosen, because that choice reads mAddress;
		// user and domain are also filled from the same call.
		setAddress(a_address);
		mPresenceNote = "";
		mImage = null;
		//Self Presence
		if (mAddress == null)
		{
			//Self presence is by default considered subscribed
			mSubscribed = true;
			mStatus = EPresenceStatus.eAvailable;
		}
		//Remote Party Presence
		else
		{
			//Associate the presence with the account id and type. Set "Offline" status by default for the remote presence.
			if(a_account != null)
			{
				// The account nickname, not an internal id, becomes the account id of this
				// presence. With a null account both id and type stay null.
				mAccountId = a_account.getNickname();
				mAccountType = a_account.getType();
			}
	
			mSubscribed = false;
			mStatus = EPresenceStatus.eOffline;
		}
	}
	
	/**
	 * Copy constructor
	 */
	public Presence(Presence toBeCopied) 
	{
		this.mAddress = toBeCopied.mAddress;
		this.mAccountId = toBeCopied.mAccountId;
		this.mAccountType = toBeCopied.mAccountType; 
		this.mUser = toBeCopied.mUser;  
		this.mDomain = toBeCopied.mDomain;  
		this.mNickname = toBeCopied.mNickname;  
		this.mImage = toBeCopied.mImage;  
		this.mTempOfflineStatusSave = toBeCopied.mTempOfflineStatusSave;  
		this.mStatus = toBeCopied.mStatus;  
		this.mSubscribed = toBeCopied.mSubscribed;
		this.mPresenceNote = toBeCopied.mPresenceNote;
		
	}
	
	public boolean isPresenceEqual(Presence a_presence)
	{
		//Compare the objects by their addresses. Note that account id is ignored (this means that two identical addresses using two different accounts of the same type will be considered the same)
		String lAddress = a_presence.getAddress();

		// Throws NullPointerException when called on the self presence, whose address is null. A
		// null argument also throws, since its address is read first.
		return mAddress.equals(lAddress);
	}
	
	/**
	 * @return Whether the represented presence is in offline or unknown state
	 */
	public boolean isStatusOffline()
    {
		// Narrower than isOfflineOrUnknown: eOfflineForbidden and eOfflinePending are not counted
		// as offline here, so the two checks can disagree for the same status.
		return (mStatus == EPresenceStatus.eOffline
				|| mStatus == EPresenceStatus.eAppearOffline
				|| mStatus == EPresenceStatus.eUnknown
				|| mStatus == EPresenceStatus.ePendingAuthorization);
    }

	/**
	 * @return EPresenceStatus of this presence
	 */
	public EPresenceStatus getStatus()
    {
        // The eUnknown default is overwritten at once, so a null mStatus is returned as null.
        EPresenceStatus lReturnStatus = EPresenceStatus.eUnknown;
        
        lReturnStatus = mStatus;
        
        return lReturnStatus;
    }

	
	/**
	 * Sets the status.
	 *
	 * @param a_status the new status
	 */
	public void setStatus(EPresenceStatus a_status)
    {
       
    	mStatus = a_status;
    }
	
	/**
	 * Gets the real presence note.
	 *
	 * @return the real presence note
	 */
	public String getRealPresenceNote()
	{
        String lsReturnValue = "";
        // Turns a null note into an empty string, unlike getPresenceNote, which falls back to the
        // status text.
        if(!TextUtils.isEmpty(mPresenceNote))
		{
			lsReturnValue = mPresenceNote;
		}
        
        return lsReturnValue;
	}
	
	/**
	 * @return Presence (Status Message) note, or EPresenceStatus text if no presence note is set.
	 */
	public String getPresenceNote()
    {
		String lsReturnString = mPresenceNote;
		if(TextUtils.isEmpty(lsReturnString))
		{
			// A null or empty note shows the status text. setStatus(null) would make this throw.
			lsReturnString = mStatus.getString();
		}
    	
        return lsReturnString;
    }

	
	/**
	 * @param a_presence_note Presence (Status Message) note. Up to 64 characters.
	 */
	
	public void setPresenceNote(String a_presence_note)
    {
		mPresenceNote = a_presence_note;
		
		//Cut the tail of the too long status/presence messages
		final int liMessageLimit = 64;
		// Notes are truncated to 64 chars, e.g. a 70-char note keeps chars 0 to 63. Null is stored
		// as is and read as empty by both getters.
		if (mPresenceNote != null && mPresenceNote.length() > liMessageLimit)
		{
			mPresenceNote = mPresenceNote.substring(0, liMessageLimit);
		}
    }
	
	/**
	 * @return If this presence is subscribed. Self presence is subscribed by default.
	 */
	public boolean isSubscribed()
	{
	  return mSubscribed;
	}


	/**
	 * @param a_subscribed Whether this presence is subscribed
	 */
	public void setSubscription(boolean a_subscribed)
	{
		mSubscribed = a_subscribed;
	}


	/**
	 * @return The nickname of this Presence (by default it is the username part of the address)
	 */
	public String getNickname()
	{
		String lsReturnValue = mNickname;
		
		// Fallback order: explicit nickname, then the user part of the address, then the status
		// text, so the result is non-empty whenever the status string resolves.
		if(TextUtils.isEmpty(lsReturnValue))		//If a nickname is not explicitly set for this presence (mNickname is empty)
		{
			lsReturnValue = mUser;					//Returns by default the username part of the address
			
		}
		if(TextUtils.isEmpty(lsReturnValue))
		{
			  lsReturnValue = mStatus.getString();	//Nor mNickname, neither mUser can be displayed - then back to the lowest level and show something: the status String.
		}

		return lsReturnValue;
	}


	/**
	 * @param a_nickname the nickname of this presence
	 */
	public void setNickname(String a_nickname)
	{
    	mNickname = a_nickname;

	}
	
	
	/**
	 * Sets the address and splits it into user and domain parts.
	 *
	 * @param a_address the address of this presence
	 */

	public void setAddress(String a_address)
    {
    	mAddress = a_address;
    	
    	// Called with null for the self presence, so user and domain take whatever SplittedAddress
    	// gives for null.
    	IImCtrlEvents.SplittedAddress loSplittedAddress = new IImCtrlEvents.SplittedAddress(a_address);
    	
    	mUser = loSplittedAddress.Address;
    	mDomain = loSplittedAddress.Domain;
    }
	
	public String getAddress()
	{
		return mAddress;
	}

	public String getDomain()
	{
		return mDomain;
	}

	public Bitmap getImage()
	{
		return mImage;
	}


	public void setImage(Bitmap a_image)
	{
		mImage = a_image;
	}


	public String getAccountId()
	{
		return mAccountId;
	}
	

	public EAccountType getAccountType()
	{
		return mAccountType;
	}
	
	/** 
	 * @param status Presence to inspect
	 */
	public static boolean isOfflineOrUnknown(EPresenceStatus status) {
		// Also used for statuses that carry no Presence object; it counts both
		// authorization-related offline states, unlike isStatusOffline.
		return status == EPresenceStatus.eOffline
				|| status == EPresenceStatus.eAppearOffline
				|| status == EPresenceStatus.eOfflineForbidden
				|| status == EPresenceStatus.eOfflinePending
				|| status == EPresenceStatus.eUnknown
				|| status == EPresenceStatus.ePendingAuthorization;
	}
	
}
