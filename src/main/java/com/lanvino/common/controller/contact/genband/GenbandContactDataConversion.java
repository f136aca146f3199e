/*
 * Converts contact records between GenbandContactDataObject and the other contact shapes:
 * ContactFullInfo in both directions, SipBuddy and XmppBuddy into data objects, and a data object
 * back into an XmppBuddy. The two public ContactFullInfo builders share getContactFullInfo and
 * then set the list type, which getDataObject(ContactFullInfo) later maps back to ePab or eGab.
 * Phone numbers travel as PhoneNumber entries keyed by sub type, and the primary contact rides in
 * a softphone entry with sub type -999, so a conversion to ContactFullInfo and back restores it.
 * Buddy conversions mark the result as a subscribed buddy and pick a photo from presence or VCard
 * data.
 */
package com.lanvino.common.controller.contact.genband;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.IImCtrlEvents;

public class GenbandContactDataConversion
{

    /**
     * Presence is copied only for buddy contacts; for non-buddies the ContactFullInfo keeps
     * whatever presence it was created with.
     */
    public static ContactFullInfo getFriendsContactFullInfo( GenbandContactDataObject aGenbandContactDataObject )
    {
        ContactFullInfo loContactFullInfo = getContactFullInfo( aGenbandContactDataObject );
        loContactFullInfo.setType( ContactFullInfo.ContactFullInfoType.eGenbandFriends );
        if ( aGenbandContactDataObject.isBuddy() )
        {
            loContactFullInfo.setPresence( aGenbandContactDataObject.getPresence() );
            loContactFullInfo.setBuddyContact( true );
        }
        else
        {
            loContactFullInfo.setBuddyContact( false );
        }
        return loContactFullInfo;
    }

    public static ContactFullInfo getDirectoryContactFullInfo( GenbandContactDataObject aGenbandContactDataObject )
    {
        // The photo load is requested before conversion, so the getPhotoBitmap call inside
        // getContactFullInfo reads the photo in whatever state that request has reached.
        aGenbandContactDataObject.loadPhotoBitmapOnDifferentThread( null );
        ContactFullInfo loContactFullInfo = getContactFullInfo( aGenbandContactDataObject );
        loContactFullInfo.setType( ContactFullInfo.ContactFullInfoType.eGenbandDirectory );
        return loContactFullInfo;
    }

    private static ContactFullInfo getContactFullInfo( GenbandContactDataObject aGenbandContactDataObject )
    {
        ContactFullInfo loContactFullInfo = new ContactFullInfo();
        loContactFullInfo.setId( aGenbandContactDataObject.getId() );
        // The same name value becomes both the raw key and, further down, the nickname.
        loContactFullInfo.setRawKey( aGenbandContactDataObject.getName() );

        // the primary contact is stored as a softphone entry with sub type -999
        PhoneNumber lPhoneNumber = new PhoneNumber();
        lPhoneNumber.setMainType( PhoneNumber.EPhoneNumberType.ePhoneNumber );
        lPhoneNumber.setSubType( -999 );
        lPhoneNumber.setNumber( aGenbandContactDataObject.getPrimaryContact() );
        // This entry is added even when the primary contact is empty or null, so every converted
        // contact carries exactly one -999 softphone.
        loContactFullInfo.getSoftphones().add( lPhoneNumber );

        String loSip = aGenbandContactDataObject.getPrimaryContact();
        // Extension and domain are filled only for a non-empty address, leaving them at
        // ContactFullInfo's defaults otherwise.
        if ( !TextUtils.isEmpty( loSip ) )
        {
            IImCtrlEvents.SplittedAddress loSplittedAddress = new IImCtrlEvents.SplittedAddress( loSip );
            loContactFullInfo.setExtension( loSplittedAddress.Address );
            loContactFullInfo.setDomain( loSplittedAddress.Domain );
        }

        loContactFullInfo.setNickname( aGenbandContactDataObject.getName() );
        loContactFullInfo.setAccount( aGenbandContactDataObject.getAccountId() );
        loContactFullInfo.setDisplayName( aGenbandContactDataObject.getDisplayName() );

        // First and last names are overwritten only when non-empty, so blank source values never
        // replace the object's defaults.
        if ( !TextUtils.isEmpty( aGenbandContactDataObject.getFirstName() ) )
        {
            loContactFullInfo.setFirstName( aGenbandContactDataObject.getFirstName() );
        }
        if ( !TextUtils.isEmpty( aGenbandContactDataObject.getLastName() ) )
        {
            loContactFullInfo.setLastName( aGenbandContactDataObject.getLastName() );
        }
        // phone sub types: 1 home, 2 mobile, 3 business, 5 fax, 6 pager
        if ( !TextUtils.isEmpty( aGenbandContactDataObject.getMobile() ) )
        {
            // Example: a mobile value of "5551234" becomes a phone entry with sub type 2, which
            // getDataObject(ContactFullInfo) maps back through setMobile.
            loContactFullInfo.addPhone( PhoneNumber.EPhoneNumberType.ePhoneNumber, 2, null,
                    aGenbandContactDataObject.getMobile(), false, null );
        }
        if ( !TextUtils.isEmpty( aGenbandContactDataObject.getHomePhoneNumber() ) )
        {
            loContactFullInfo.addPhone( PhoneNumber.EPhoneNumberType.ePhoneNumber, 1, null, aGenbandContactDataObject
                    .getHomePhoneNumber(), false, null );
        }
        if ( !TextUtils.isEmpty( aGenbandContactDataObject.getBusinessPhoneNumber() ) )
        {
            loContactFullInfo.addPhone( PhoneNumber.EPhoneNumberType.ePhoneNumber, 3, null,
                    aGenbandContactDataObject.getBusinessPhoneNumber(), false, null );
        }
        if ( !TextUtils.isEmpty( aGenbandContactDataObject.getFax() ) )
        {
            loContactFullInfo.addPhone( PhoneNumber.EPhoneNumberType.ePhoneNumber, 5, null,
                    aGenbandContactDataObject.getFax(), false, null );
        }
        if ( !TextUtils.isEmpty( aGenbandContactDataObject.getPager() ) )
        {
            loContactFullInfo.addPhone( PhoneNumber.EPhoneNumberType.ePhoneNumber, 6, null,
                    aGenbandContactDataObject.getPager(), false, null );
        }

        // Email and photo are copied unconditionally, so a null in the source becomes a null here.
        loContactFullInfo.setEmail( aGenbandContactDataObject.getEmailAddress() );
        loContactFullInfo.setPhoto( aGenbandContactDataObject.getPhotoBitmap( null ) );

        return loContactFullInfo;
    }

    /**
     * Reverse of getContactFullInfo; a ContactFullInfo of any type other than the two Genband
     * types leaves the new object's type at its default.
     */
    public static GenbandContactDataObject getDataObject( ContactFullInfo aContactFullInfo )
    {
        GenbandContactDataObject loGenbandContactDataObject = new GenbandContactDataObject();
        if ( aContactFullInfo.getType() == ContactFullInfo.ContactFullInfoType.eGenbandFriends )
        {
            loGenbandContactDataObject.setType( GenbandContactDataObject.ContactType.ePab );
        }
        else if ( aContactFullInfo.getType() == ContactFullInfo.ContactFullInfoType.eGenbandDirectory )
        {
            loGenbandContactDataObject.setType( GenbandContactDataObject.ContactType.eGab );
        }
        loGenbandContactDataObject.setName( aContactFullInfo.getNickname() );
        loGenbandContactDataObject.setAccountId( aContactFullInfo.getAccountId() );
        loGenbandContactDataObject.setFirstName( aContactFullInfo.getFirstName() );
        loGenbandContactDataObject.setLastName( aContactFullInfo.getLastName() );
        loGenbandContactDataObject.setEmailAddress( aContactFullInfo.getEmail() );

        // Each matching sub type overwrites the field, so the last entry wins: two sub-type-2
        // phones "111" then "222" leave the mobile as "222". Entries with any sub type outside 1,
        // 2, 3, 5 and 6 are dropped.
        for ( PhoneNumber loPhoneNumber : aContactFullInfo.getPhones() )
        {
            switch ( loPhoneNumber.getSubType() )
            {
            case 1:
                loGenbandContactDataObject.setHomePhoneNumber( loPhoneNumber.getNumber() );
                break;

            case 3:
                loGenbandContactDataObject.setBusinessPhoneNumber( loPhoneNumber.getNumber() );
                break;

            case 2:
                loGenbandContactDataObject.setMobile( loPhoneNumber.getNumber() );
                break;

            case 5:
                loGenbandContactDataObject.setFax( loPhoneNumber.getNumber() );
                break;

            case 6:
                loGenbandContactDataObject.setPager( loPhoneNumber.getNumber() );
                break;

            default:
                break;
            }
        }

        // Only the -999 softphone written by getContactFullInfo is read back; other softphones are
        // ignored.
        for ( PhoneNumber loPhoneNumber : aContactFullInfo.getSoftphones() )
        {
            switch ( loPhoneNumber.getSubType() )
            {
            case -999:
                loGenbandContactDataObject.setPrimaryContact( loPhoneNumber.getNumber() );
                break;

            default:
                break;
            }
        }

        // Id, display name, extension, domain and photo are not carried back into the data object
        // by this method.
        loGenbandContactDataObject.setBuddy( aContactFullInfo.isBuddyContact() );
        loGenbandContactDataObject.setPresence( aContactFullInfo.getPresence() );

        return loGenbandContactDataObject;
    }

    /**
     * A SIP buddy's display name goes into the first name with an empty last name, and the result
     * is always marked as a subscribed buddy of type eSip.
     */
    public static GenbandContactDataObject getDataObject( SipBuddy aSipBuddy )
    {
        GenbandContactDataObject loGenbandContactDataObject = new GenbandContactDataObject();
        loGenbandContactDataObject.setType( GenbandContactDataObject.ContactType.eSip );
        loGenbandContactDataObject.setId( aSipBuddy.getContactId() );
        loGenbandContactDataObject.setAccountId( aSipBuddy.getAccount() );
        loGenbandContactDataObject.setBuddy( true );
        loGenbandContactDataObject.setFirstName( aSipBuddy.getDisplayName() );
        loGenbandContactDataObject.setLastName( "" );
        loGenbandContactDataObject.setPrimaryContact( aSipBuddy.getImAddress() );
        loGenbandContactDataObject.setPresence( aSipBuddy.getPresence() );
        // The presence just set is only marked as subscribed when the buddy has one.
        if ( loGenbandContactDataObject.getPresence() != null )
        {
            loGenbandContactDataObject.getPresence().setSubscription( true );
        }
        loGenbandContactDataObject.setSubscribed( true );
        // The photo comes only from the presence image; without one the data object's photo is
        // left untouched.
        if ( aSipBuddy.getPresence() != null && aSipBuddy.getPresence().getImage() != null )
        {
            loGenbandContactDataObject.setPhotoBitmap( aSipBuddy.getPresence().getImage() );
        }

        return loGenbandContactDataObject;
    }

    /**
     * A VCard is attached only when the data object has a photo, using the primary contact as jid
     * and the first name as formatted name.
     */
    public static XmppBuddy getXmppBuddy( GenbandContactDataObject aGenbandContactDataObject )
    {
        XmppBuddy loXmppBuddy = new XmppBuddy();
        loXmppBuddy.setAccount( aGenbandContactDataObject.getAccountId() );
        loXmppBuddy.setDisplayName( aGenbandContactDataObject.getFirstName() );
        loXmppBuddy.setImAddress( aGenbandContactDataObject.getPrimaryContact() );
        loXmppBuddy.setPresence( aGenbandContactDataObject.getPresence() );
        loXmppBuddy.setDisplayName( aGenbandContactDataObject.getFirstName() );

        if ( aGenbandContactDataObject.getPhotoBitmap( null ) != null )
        {
            VCard loVCard = new VCard();
            loVCard.setJid( aGenbandContactDataObject.getPrimaryContact() );
            loVCard.setAvatar( aGenbandContactDataObject.getPhotoBitmap( null ) );
            loVCard.setFormattedName( aGenbandContactDataObject.getFirstName() );
            loXmppBuddy.setVCard( loVCard );
        }
        return loXmppBuddy;
    }

    /**
     * Mirrors getDataObject(SipBuddy) for XMPP, except that the contact id is not set and the
     * photo may also come from the VCard.
     */
    public static GenbandContactDataObject getDataObject( XmppBuddy aXmppBuddy )
    {
        GenbandContactDataObject loGenbandContactDataObject = new GenbandContactDataObject();
        loGenbandContactDataObject.setAccountId( aXmppBuddy.getAccount() );
        loGenbandContactDataObject.setType( GenbandContactDataObject.ContactType.eXmpp );
        loGenbandContactDataObject.setBuddy( true );
        loGenbandContactDataObject.setFirstName( aXmppBuddy.getDisplayName() );
        loGenbandContactDataObject.setLastName( "" );
        loGenbandContactDataObject.setPrimaryContact( aXmppBuddy.getImAddress() );
        loGenbandContactDataObject.setPresence( aXmppBuddy.getPresence() );
        if ( loGenbandContactDataObject.getPresence() != null )
        {
            loGenbandContactDataObject.getPresence().setSubscription( true );
        }
        loGenbandContactDataObject.setSubscribed( true );

        Bitmap loBitmap = null;
        if ( aXmppBuddy.getPresence() != null )
        {
            loBitmap = aXmppBuddy.getPresence().getImage();
        }
        // A present VCard takes precedence over the presence image: its avatar replaces the
        // earlier value, and if that avatar is null, setPhotoBitmap is skipped.
        if ( aXmppBuddy.getVCard() != null )
        {
            loBitmap = aXmppBuddy.getVCard().getAvatar();
        }
        if ( loBitmap != null )
        {
            loGenbandContactDataObject.setPhotoBitmap( loBitmap );
        }

        return loGenbandContactDataObject;
    }

}
