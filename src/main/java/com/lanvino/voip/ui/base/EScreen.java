/*
 * Enumerates the app's screens, giving each a numeric id, the BaseScreen class that implements it
 * (or null when no class is linked) and a flag for whether its instance should be cached. A static
 * block indexes every constant by id so that getScreenByID can turn a stored id, such as the one
 * in a ScreenKey, back into the constant. Ids are grouped by hundreds for each area: phone in the
 * 100s, contacts 200s, call log 300s, IM 400s, more 500s and helper screens 600. Constants built
 * with the two-argument constructor do not cache their instance.
 */
package com.lanvino.voip.ui.base;

import android.util.SparseArray;

import com.lanvino.voip.ui.calllog.CallLogDetailsScreen;
import com.lanvino.voip.ui.calllog.CallLogMainScreen;
import com.lanvino.voip.ui.contact.AddXMPPBuddy;
import com.lanvino.voip.ui.contact.BWContactListScreen;
import com.lanvino.voip.ui.contact.BuddyListScreen;
import com.lanvino.voip.ui.contact.ContactListScreen;
import com.lanvino.voip.ui.contact.ContactsEditScreen;
import com.lanvino.voip.ui.contact.ContactsViewScreen;
import com.lanvino.voip.ui.contact.GBAllContactListScreen;
import com.lanvino.voip.ui.contact.GBDirectoryContactListScreen;
import com.lanvino.voip.ui.contact.GBFriendsContactListScreen;
import com.lanvino.voip.ui.contact.GBFriendsEditScreen;
import com.lanvino.voip.ui.contact.LdapContactListScreen;
import com.lanvino.voip.ui.contact.LdapContactsViewScreen;
import com.lanvino.voip.ui.contact.ViewVCardBuddy;
import com.lanvino.voip.ui.customWebview.CustomWebViewScreen;
import com.lanvino.voip.ui.im.ImConversationScreen;
import com.lanvino.voip.ui.im.ImListScreen;
import com.lanvino.voip.ui.im.ImSmsScreen;
import com.lanvino.voip.ui.im.ImStatusChangeScreen;
import com.lanvino.voip.ui.im.ImVCardScreen;
import com.lanvino.voip.ui.more.AccountTemplateSelectMoreScreen;
import com.lanvino.voip.ui.more.AccountsMoreScreen;
import com.lanvino.voip.ui.more.HelpMoreScreen;
import com.lanvino.voip.ui.more.InAppBillingPremiumFeaturesMoreScreen;
import com.lanvino.voip.ui.more.LicenseMoreScreen;
import com.lanvino.voip.ui.more.MainMoreScreen;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.ui.phone.AddCallPhoneScreen;
import com.lanvino.voip.ui.phone.IdlePhoneScreen;
import com.lanvino.voip.ui.phone.InCall;
import com.lanvino.voip.ui.phone.InCallAndHold;
import com.lanvino.voip.ui.phone.InCallVideoPhoneScreen;
import com.lanvino.voip.ui.phone.InConference;
import com.lanvino.voip.ui.phone.IncomingCallPhoneScreen;
import com.lanvino.voip.ui.phone.OutgoingCallPhoneScreen;
import com.lanvino.voip.ui.phone.QuickStartInCallPhoneScreen;
import com.lanvino.voip.ui.phone.QuickStartPhoneScreen;

public enum EScreen {
    /**
     * Entries with a null class have an id and can be looked up, but link no screen class.
     */
    DummyScreen(-1, null),
    MainScreen(0, null),
    MainActivity(10, null),
    NavigationScreen(50, NavigationScreen.class),
    DetailsScreen(51, null),
    // PHONE SCREENS
    PhoneBaseScreen(99, null),
    IdlePhoneScreen(100, IdlePhoneScreen.class),
    AddCallPhoneScreen(103, AddCallPhoneScreen.class),
    /**
     * The explicit false matches the two-argument default, so this video screen is not cached.
     */
    InCallVideoPhoneScreen(104, InCallVideoPhoneScreen.class, false),
    IncomingCallPhoneScreen(105, IncomingCallPhoneScreen.class),
    OutgoingCallPhoneScreen(106, OutgoingCallPhoneScreen.class),
    CallEnded(107, null),
    eQuickStart(108, QuickStartPhoneScreen.class),
    eQuickStartInCall(109, QuickStartInCallPhoneScreen.class),

    /**
     * The three active-call screens are cached, unlike the incoming and outgoing call screens
     * above them.
     */
    InCall(110, InCall.class, true),
    InCallAndHold(111, InCallAndHold.class, true),
    InConference(112, InConference.class, true),

    // CONTACTS SCREENS
    BuddyListScreen(200, BuddyListScreen.class, true),
    eEditContacts(201, ContactsEditScreen.class),
    eAddXMPPBuddy(202, AddXMPPBuddy.class),
    eViewVCard(203, ViewVCardBuddy.class),
    AllContacts(204, ContactListScreen.class, true),
    GBAllContacts(205, GBAllContactListScreen.class, true),
    ViewContacts(207, ContactsViewScreen.class, true),
    eBWContactListScreen(208, BWContactListScreen.class),
    eGBFriendsContactListScreen(209, GBFriendsContactListScreen.class),
    eGBDirectoryContactListScreen(212, GBDirectoryContactListScreen.class),
    eEditGBFriendScreen(213, GBFriendsEditScreen.class),
    eViewLdapContact(216, LdapContactsViewScreen.class),
    eLdapContactListScreen(217, LdapContactListScreen.class),


    // COMM LOG SCREENS
    CommLogMainScreen(300, CallLogMainScreen.class, true),
    CommLogDetailScreen2(301, CallLogDetailsScreen.class, true),


    // IM SCREENS
    ImSessionScreen(400, ImListScreen.class, true),
    ImConversationScreen(401, ImConversationScreen.class),
    ImStatusChangeScreen(402, ImStatusChangeScreen.class),
    ImSmsScreen(403, ImSmsScreen.class),
    ImVCardScreen(404, ImVCardScreen.class),

    // MORE SCREENS
    MainMoreScreen(500, MainMoreScreen.class, true),
    HelpMoreScreen(501, HelpMoreScreen.class),
    AccountsMoreScreen2(502, AccountsMoreScreen.class),
    LicenseMoreScreen(503, LicenseMoreScreen.class),
    /**
     * UpgradeToPremium and G729LicenceKey reuse LicenseMoreScreen's class under their own ids, so
     * one class serves three entries that differ only by id.
     */
    UpgradeToPremium(504, LicenseMoreScreen.class),
    InAppBillingPremiumFeaturesMoreScreen(505, InAppBillingPremiumFeaturesMoreScreen.class),
    AccountTemplateSelectMoreScreen(506, AccountTemplateSelectMoreScreen.class),
    G729LicenceKey(507, LicenseMoreScreen.class),

    //HELPERS SCREENS
    CustomWebViewScreen(600, CustomWebViewScreen.class, true),

    ;


    /**
     * Keyed by screen id; the ids are distinct, so each constant gets its own slot and no entry is
     * overwritten.
     */
    private static SparseArray<EScreen> mScreens = new SparseArray<EScreen>();
    private static SparseArray<Class<?>> mScreenClasses = new SparseArray<Class<?>>();

    static {
        EScreen[] values = EScreen.values();
        for (EScreen screen : values) {
            mScreens.put(screen.getScreenID(), screen);
            mScreenClasses.put(screen.getScreenID(), screen.getScreenClass());
        }
    }

    private int _screenID;
    private Class<?> _screenClass;
    /**
     * Stays false for constants made with the two-argument constructor, since boolean fields
     * default to false.
     */
    private boolean _cacheScreenInstance;

    EScreen(int screenID, Class<?> screenClass) {
        this._screenClass = screenClass;

        _screenID = screenID;
    }

    EScreen(int screenID, Class<?> screenClass, boolean cacheScreenInstance) {
        _screenID = screenID;
        this._screenClass = screenClass;
        _cacheScreenInstance = cacheScreenInstance;
    }

    public Class<?> getScreenClass() {
        return _screenClass;
    }


    public int getScreenID() {
        return _screenID;
    }

    public boolean cacheScreenInstance() {
        return _cacheScreenInstance;
    }

    /**
     * SparseArray.get returns null for an id that no constant has, for example 102, so callers
     * must handle null.
     */
    public static EScreen getScreenByID(int screenId) {
        return mScreens.get(screenId);
    }
}
