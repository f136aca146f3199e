/*
 * Holds one contact's details for the contact and directory lists, and sorts, compares and copies
 * them. getDisplayName builds the shown label from first name, last name and name, in the order
 * set by Utils.mDisplayOrder. compareTo orders contacts by the keys that Utils.getContactSortOrder
 * selects. The photo is fetched lazily from photoURL on a new thread. When the load finishes, it
 * either refreshes a list adapter on the main thread or wakes a caller blocked in getPhotoBitmap
 * on this object's monitor.
 */
package com.lanvino.common.controller.contact.genband;

import android.graphics.Bitmap;
import android.widget.BaseAdapter;

import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.GenbandUtils;

public class GenbandContactDataObject implements Comparable<GenbandContactDataObject> {

	// Needed to track progresses of the GetPhotoBitmap Threads. 
	static int numOfGetPhotoBitmapThreads = 0;

	/**
	 * The source the contact came from; it is set by the full constructor, setType or clone, and
	 * equals compares it by identity.
	 */
	public enum ContactType {
		ePab, // Personal Address Book
		eGab, // Global Address Book
		eSip,
		eXmpp
	}

	/**
	 * Stays -1 until the full constructor, setId or clone gives it a value; equals and hashCode
	 * both use it.
	 */
	private int id = -1;
	private String accountId = null; // ContextId in case of Personal Address Book

	private ContactType type = null;
	
	/**
	 * Set before a load thread starts and cleared when it ends, so a call made while a load is
	 * pending starts no second thread; getPhotoBitmap also reads it to decide whether to wait.
	 */
	private boolean loadingPhotoInProgress = false;

	/**
	 * Starts false in both constructors and changes only through setSubscribed or clone; equals
	 * and hashCode ignore it.
	 */
	private boolean subscribed;
	private String name; // either contact name or stranger URI they're all stored here
	private boolean buddy; // indicates whether the object is a buddy that is recognized
						    // by presence.services

	private String businessPhoneNumber;
	private String emailAddress;
	private String fax;
	private String firstName;
	private String homePhoneNumber;
	private String lastName;
	private String mobile;
	private String pager;

	/**
	 * A null or empty URL means loadPhotoBitmapOnDifferentThread never starts a load.
	 */
	private String photoURL;
	/**
	 * Filled by the background load or by setPhotoBitmap; it is left out of equals, hashCode and
	 * toString.
	 */
	private Bitmap photoBitmap;
	private String primaryContact;

	/**
	 * clone replaces this with a new copy of the source's presence or with null, depending on its
	 * flag.
	 */
	private Presence presence;
	private String sopiObjectString;

	/**
	 * The contact fields start as empty strings, while name, type, accountId and presence stay
	 * null and id stays -1.
	 */
	public GenbandContactDataObject() {
		subscribed = false;

		businessPhoneNumber = "";
		emailAddress = "";
		fax = "";
		firstName = "";
		homePhoneNumber = "";
		lastName = "";
		mobile = "";
		pager = "";

		photoURL = "";
		primaryContact = "";
	}

	/**
	 * Values are stored as given, without null checks; the photo bitmap and subscription start
	 * empty and are filled later.
	 */
	public GenbandContactDataObject(ContactType type, String name, int id, String accountId,
	        boolean buddy, String businessPhoneNumber, String emailAddress, String fax, String firstName, String homePhoneNumber,
	        String lastName, String mobile, String pager, String photoURL, String primaryContact) {

		this.type = type;
		
		this.id = id;	
		this.accountId = accountId;	
		this.name = name;

		this.buddy = buddy;

		this.businessPhoneNumber = businessPhoneNumber;
		this.emailAddress = emailAddress;
		this.fax = fax;
		this.firstName = firstName;
		this.homePhoneNumber = homePhoneNumber;
		this.lastName = lastName;
		this.mobile = mobile;
		this.pager = pager;
		this.photoURL = photoURL;
		this.photoBitmap = null;
		this.primaryContact = primaryContact;
		this.subscribed  = false;
		this.sopiObjectString = null;

	}

	/**
	 * Example with display order 2, first "Jo", last "Ng", name "jng": the result is "Ng Jo |
	 * jng"; any other order gives "Jo Ng | jng".
	 */
	public String getDisplayName() {
		String displayName;
		// display order 2: last name first
		if(Utils.mDisplayOrder == 2)
			displayName = (getLastName() + " " + getFirstName()).trim() + (getName()==null? "" : " | " + getName());
		else
			displayName = (getFirstName() + " " + getLastName()).trim() + (getName()==null? "" : " | " + getName());
		
		// With empty first and last names and a null name, the label is empty, so null is
		// returned. With name "", the label " | " trims to "|", so "" is returned.
		if(displayName == null || displayName.equals("") || displayName.trim().equals("|"))
			displayName = getName();
		
		// This covers empty first and last names with a name set: " | jng" loses its leading " |".
		if(displayName != null && displayName.startsWith(" | ")){
			displayName = displayName.substring(2);
		}
		return displayName;
	}

	public String getName() {
		return name;
	}

	public boolean isBuddy() {
		return buddy;
	}

	public String getBusinessPhoneNumber() {
		return businessPhoneNumber;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public String getFax() {
		return fax;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getHomePhoneNumber() {
		return homePhoneNumber;
	}

	public String getLastName() {
		return lastName;
	}

	public String getMobile() {
		return mobile;
	}

	public String getPager() {
		return pager;
	}

	public String getPhotoURL() {
		return photoURL;
	}

	/**
	 * If a bitmap is cached, it is returned at once. With an adapter, the load result shows up
	 * later through notifyDataSetChanged, so this call usually returns null. Without an adapter,
	 * the call blocks while a load is pending.
	 */
	public Bitmap getPhotoBitmap(final BaseAdapter aa) {
		if (photoBitmap != null)
			return photoBitmap;
		else {
			loadPhotoBitmapOnDifferentThread(aa);
			if (aa == null) {
				if (loadingPhotoInProgress) {
					try {
						// wait needs this object's monitor, and the loader calls notifyAll on the
						// same object.
						synchronized (this) {
							// The timeout caps the block at 5000 ms, so the call returns even if
							// no notify arrives while it waits; the result may still be null.
							wait(5000L);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			return photoBitmap;
		}
	}

	/**
	 * Acts only when there is no bitmap, photoURL is non-empty and no load is pending. It returns
	 * the bitmap as it is now, which is normally still null right after a thread starts.
	 */
	public Bitmap loadPhotoBitmapOnDifferentThread(final BaseAdapter aa) {

		if ((photoBitmap == null) && (photoURL != null) && (!photoURL.equals(""))) {
			if (!loadingPhotoInProgress) {
				loadingPhotoInProgress = true;

				final Runnable runnable = new Runnable() {
					public void run() {
						try {
							// If the fetch throws, the exception is swallowed and the bitmap stays
							// null.
							photoBitmap = GenbandUtils.getBitmapFromURL(photoURL);

							if (aa != null) {
								// Example: with 25 adapter-driven loads counted, the list
								// refreshes as the counter reaches 20, 10 and 0.
								numOfGetPhotoBitmapThreads--;
								// refresh the list when the last load finishes or every 10th one
								if (numOfGetPhotoBitmapThreads < 1 || (numOfGetPhotoBitmapThreads % 10) == 0)
									Threading.executeOnMainThread(new Runnable() {
										public void run() {
											// notifyDataSetChanged is posted to the main thread
											// because adapter changes belong on the Android UI
											// thread.
											aa.notifyDataSetChanged();
										}
									});
							}

						} catch (Exception e) {
						}
						// Cleared after both success and failure, so a failed load is tried again
						// on a later call.
						loadingPhotoInProgress = false;
						if (aa == null) {
							// The lock is the outer contact, not the Runnable, because
							// getPhotoBitmap waits on the contact.
							synchronized (GenbandContactDataObject.this) {
								GenbandContactDataObject.this.notifyAll();
							}
						}

					}
				};

				Thread thread = new Thread(runnable);
				// Only loads that have an adapter are counted, which matches the decrement that
				// runs only when aa is non-null.
				if (aa != null)
					numOfGetPhotoBitmapThreads++;
				thread.start();
			}

		}
		return photoBitmap;
	}

	public String getPrimaryContact() {
		return primaryContact;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setBuddy(boolean buddy) {
		this.buddy = buddy;
	}

	public void setBusinessPhoneNumber(String businessPhoneNumber) {
		this.businessPhoneNumber = businessPhoneNumber;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setHomePhoneNumber(String homePhoneNumber) {
		this.homePhoneNumber = homePhoneNumber;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setPager(String pager) {
		this.pager = pager;
	}

	public void setPrimaryContact(String primaryContact) {
		this.primaryContact = primaryContact;
	}

	public Presence getPresence() {
		return presence;
	}

	public void setPresence(Presence presence) {
		this.presence = presence;
	}

	public boolean isSubscribed() {
		return subscribed;
	}

	public void setSubscribed(boolean subscribed) {
		this.subscribed = subscribed;
	}

	/**
	 * All comparisons ignore case. Example with sort order 2: "Lee, Ann" against "Lee, Bo" ties on
	 * last name, then "Ann" before "Bo" gives a negative result.
	 */
	@Override
	public int compareTo(GenbandContactDataObject aItem) {

		int returnValue = 0;

		// sort order 2: by last name
		if (Utils.getContactSortOrder() == 2) {
			// When both last names are null, this key is skipped and counts as a tie.
			if (lastName != null || aItem.getLastName() != null) {
				returnValue = (lastName == null ? "" : lastName).compareToIgnoreCase(aItem.getLastName() == null ? "" : aItem.getLastName());
				if (returnValue != 0)
					return returnValue;
			}

			// A field that is null on one contact counts as empty there, so the order stays
			// consistent and Collections.sort cannot fail on it.
			if (firstName != null || aItem.getFirstName() != null) {				
				returnValue = (firstName == null ? "" : firstName).compareToIgnoreCase(aItem.getFirstName() == null ? "" : aItem.getFirstName());
				if (returnValue != 0)
					return returnValue;
			}
		} else {
			// Any sort order other than 2 compares first names before last names.
			if (firstName != null || aItem.getFirstName() != null) {
				returnValue = (firstName == null ? "" : firstName).compareToIgnoreCase(aItem.getFirstName() == null ? "" : aItem.getFirstName());
				if (returnValue != 0)
					return returnValue;
			}

			if (lastName != null || aItem.getLastName() != null) {
				returnValue = (lastName == null ? "" : lastName).compareToIgnoreCase(aItem.getLastName() == null ? "" : aItem.getLastName());
				if (returnValue != 0)
					return returnValue;
			}

		}
		// The final tie-break on name returns 0 when both names are null, so two contacts can
		// compare equal while equals reports them different.
		if (name != null || aItem.getName() != null) {
			returnValue = (name == null ? "" : name).compareToIgnoreCase(aItem.getName() == null ? "" : aItem.getName());
		}

		return returnValue;

	}

	/**
	 * Compares every contact field in a fixed order, ignoring case, and stops at the first one
	 * that differs; name, id, accountId and type play no part. A field that is null on this object
	 * is skipped. Example: two contacts that differ only by mobile "555" and "556" give a negative
	 * result.
	 */
	public int compareFull(GenbandContactDataObject aItem) {

		int returnValue = 0;

		if (businessPhoneNumber != null) {
			returnValue = businessPhoneNumber.compareToIgnoreCase(aItem.businessPhoneNumber);
			if (returnValue != 0)
				return returnValue;
		}

		if (emailAddress != null) {
			returnValue = emailAddress.compareToIgnoreCase(aItem.emailAddress);
			if (returnValue != 0)
				return returnValue;
		}

		if (fax != null) {
			returnValue = fax.compareToIgnoreCase(aItem.fax);
			if (returnValue != 0)
				return returnValue;
		}

		if (firstName != null) {
			returnValue = firstName.compareToIgnoreCase(aItem.firstName);
			if (returnValue != 0)
				return returnValue;
		}

		if (homePhoneNumber != null) {
			returnValue = homePhoneNumber.compareToIgnoreCase(aItem.homePhoneNumber);
			if (returnValue != 0)
				return returnValue;
		}

		if (lastName != null) {
			returnValue = lastName.compareToIgnoreCase(aItem.lastName);
			if (returnValue != 0)
				return returnValue;
		}

		if (mobile != null) {
			returnValue = mobile.compareToIgnoreCase(aItem.mobile);
			if (returnValue != 0)
				return returnValue;
		}

		if (pager != null) {
			returnValue = pager.compareToIgnoreCase(aItem.pager);
			if (returnValue != 0)
				return returnValue;
		}

		if (photoURL != null) {
			returnValue = photoURL.compareToIgnoreCase(aItem.photoURL);
			if (returnValue != 0)
				return returnValue;
		}

		if (primaryContact != null) {
			returnValue = primaryContact.compareToIgnoreCase(aItem.primaryContact);
			if (returnValue != 0)
				return returnValue;
		}

		// When all fields tie, a buddy sorts after a non-buddy: true against false gives 1, false
		// against true gives -1.
		if (buddy) {
			if (aItem.buddy)
				returnValue = 0;
			else
				returnValue = 1;
		} else {
			if (aItem.buddy)
				returnValue = -1;
			else
				returnValue = 0;
		}

		return returnValue;
	}

	/**
	 * Overwrites this object's fields with those of from; loadingPhotoInProgress is not copied.
	 */
	public void clone(GenbandContactDataObject from, boolean presenceIncluded) {

		this.id = from.id;
		this.accountId = from.accountId;

		this.type = from.type;
		 
		this.name = from.name;
		this.buddy = from.buddy;
		this.businessPhoneNumber = from.businessPhoneNumber;
		this.emailAddress = from.emailAddress;
		this.fax = from.fax;
		this.firstName = from.firstName;
		this.homePhoneNumber = from.homePhoneNumber;
		this.lastName = from.lastName;
		this.mobile = from.mobile;
		this.pager = from.pager;
		
		// When both hold the same URL reference, the source's bitmap is taken only if it has one
		// or this object has none, so a loaded image is kept. A different URL always takes the
		// source's bitmap, even null, so no image from the old URL stays.
		if (this.photoURL == from.photoURL){
			if (this.photoBitmap == null || from.photoBitmap != null){
				this.photoBitmap = from.photoBitmap;
			}
		} else {
			this.photoBitmap = from.photoBitmap;
		}
		this.photoURL = from.photoURL;
		
		this.primaryContact = from.primaryContact;
		
		this.subscribed = from.subscribed;
		
		// The presence is copied through Presence's copy constructor; otherwise it is cleared,
		// even when from has one.
		if (presenceIncluded && from.presence != null)
			this.presence = new Presence(from.presence);
		else
			this.presence = null;

	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public ContactType getType() {
		return type;
	}

	public void setType(ContactType type) {
		this.type = type;
	}

	public String getAccountId() {
		return accountId;
	}
	
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public void setPhotoBitmap(Bitmap photoBitmap) {
		this.photoBitmap = photoBitmap;
	}
	
	/**
	 * Uses the same fields as equals, so equal objects give equal hashes. subscribed, presence,
	 * photoBitmap and sopiObjectString do not affect it.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((accountId == null) ? 0 : accountId.hashCode());
		result = prime * result + (buddy ? 1231 : 1237);
		result = prime
				* result
				+ ((businessPhoneNumber == null) ? 0 : businessPhoneNumber
						.hashCode());
		result = prime * result
				+ ((emailAddress == null) ? 0 : emailAddress.hashCode());
		result = prime * result + ((fax == null) ? 0 : fax.hashCode());
		result = prime * result
				+ ((firstName == null) ? 0 : firstName.hashCode());
		result = prime
				* result
				+ ((homePhoneNumber == null) ? 0 : homePhoneNumber.hashCode());
		result = prime * result + id;
		result = prime * result
				+ ((lastName == null) ? 0 : lastName.hashCode());
		result = prime * result + (loadingPhotoInProgress ? 1231 : 1237);
		result = prime * result + ((mobile == null) ? 0 : mobile.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((pager == null) ? 0 : pager.hashCode());
		result = prime * result
				+ ((photoURL == null) ? 0 : photoURL.hashCode());
		result = prime
				* result
				+ ((primaryContact == null) ? 0 : primaryContact.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	/**
	 * Both objects must be of the same exact class, and every listed field must match; two null
	 * fields count as equal. subscribed, presence, photoBitmap and sopiObjectString are not
	 * compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GenbandContactDataObject other = (GenbandContactDataObject) obj;
		if (accountId == null) {
			if (other.accountId != null)
				return false;
		} else if (!accountId.equals(other.accountId))
			return false;
		if (buddy != other.buddy)
			return false;
		if (businessPhoneNumber == null) {
			if (other.businessPhoneNumber != null)
				return false;
		} else if (!businessPhoneNumber.equals(other.businessPhoneNumber))
			return false;
		if (emailAddress == null) {
			if (other.emailAddress != null)
				return false;
		} else if (!emailAddress.equals(other.emailAddress))
			return false;
		if (fax == null) {
			if (other.fax != null)
				return false;
		} else if (!fax.equals(other.fax))
			return false;
		if (firstName == null) {
			if (other.firstName != null)
				return false;
		} else if (!firstName.equals(other.firstName))
			return false;
		if (homePhoneNumber == null) {
			if (other.homePhoneNumber != null)
				return false;
		} else if (!homePhoneNumber.equals(other.homePhoneNumber))
			return false;
		if (id != other.id)
			return false;
		if (lastName == null) {
			if (other.lastName != null)
				return false;
		} else if (!lastName.equals(other.lastName))
			return false;
		if (loadingPhotoInProgress != other.loadingPhotoInProgress)
			return false;
		if (mobile == null) {
			if (other.mobile != null)
				return false;
		} else if (!mobile.equals(other.mobile))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (pager == null) {
			if (other.pager != null)
				return false;
		} else if (!pager.equals(other.pager))
			return false;
		if (photoURL == null) {
			if (other.photoURL != null)
				return false;
		} else if (!photoURL.equals(other.photoURL))
			return false;
		if (primaryContact == null) {
			if (other.primaryContact != null)
				return false;
		} else if (!primaryContact.equals(other.primaryContact))
			return false;
		if (type != other.type)
			return false;
		return true;
	}


	/**
	 * Prints every field except photoBitmap.
	 */
	@Override
	public String toString() {
		return "GenbandContactDataObject [id=" + id + ", accountId=" + accountId
				+ ", name=" + name + ", buddy=" + buddy + ", subscribed=" + subscribed 
				+ ", businessPhoneNumber=" + businessPhoneNumber + ", emailAddress="
				+ emailAddress + ", fax=" + fax + ", firstName=" + firstName
				+ ", homePhoneNumber=" + homePhoneNumber + ", lastName="
				+ lastName + ", mobile=" + mobile + ", pager=" + pager
				+ ", photoURL=" + photoURL + ", primaryContact="
				+ primaryContact + ", presence=" + presence
				+ ", sopiObjectString=" + sopiObjectString + ", type=" + type
				+ ", loadingPhotoInProgress=" + loadingPhotoInProgress + "]";
	}
}
