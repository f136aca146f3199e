/*
 * Keeps the navigation tabs and turns a tab selection into the screen shown in the details
 * container. onTabSelected records the chosen tab and picks a screen for it, usually the last
 * screen saved for that tab's screen group, with fallbacks that depend on settings and pending
 * requests. setSelectedTab changes the selection from code and tells the attached observer,
 * passing along whether a screen should be shown. TabDescriptor instances report notification
 * changes back through the same observer, of which only one is held.
 */
package com.lanvino.voip.ui.navigation;

import android.graphics.drawable.Drawable;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.customcontrols.navigation.INavigationControlDataModel;
import com.lanvino.voip.ui.customcontrols.navigation.INavigationControlDataModelObserver;
import com.lanvino.voip.ui.customcontrols.navigation.INavigationDescriptor;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NavigationScreenDataModel implements INavigationControlDataModel {

    private MainActivity _mainActivity;
    private List<INavigationDescriptor> _tabs = new ArrayList<>();
    /**
     * Null until the first selection; setSelectedTab accepts any request while this is null.
     */
    private TabDescriptor _selectedTab;
    private INavigationControlDataModelObserver _observer;

    public NavigationScreenDataModel(MainActivity mainActivity) {
        _mainActivity = mainActivity;
    }

    @Override
    public List<INavigationDescriptor> getTabDescriptors() {
        return _tabs;
    }

    public TabDescriptor getSelectedTab() {
        return _selectedTab;
    }

    @Override
    public void onTabSelected(INavigationDescriptor tab) {
        // Cast assumes every descriptor passed in is a TabDescriptor; any other implementation
        // throws ClassCastException here.
        _selectedTab = (TabDescriptor)tab;

        EScreen screen = null;
        // Read before branching, but only the Phone branch uses it, passing it to
        // showPhoneScreens.
        IPhoneUIEvents.EPhoneUIState phoneUIState = _mainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().getPhoneUIState();

        if (_selectedTab.getTab().ordinal() == ENavigation.Phone.ordinal()) {
            // Screen stays null here, so the showScreen call at the end is skipped and
            // MainActivity does the display itself.
            _mainActivity.showPhoneScreens(phoneUIState);
        } else if (_selectedTab.getTab().ordinal() == ENavigation.Contacts.ordinal()) {
            ScreenStateStorage.ScreenKey latestSavedScreen = _mainActivity.getScreenManager().getScreenPerGroup(EScreenGroup.Contact);
            int pendingRequests = _mainActivity.getUIController().getBuddyUICBase().getUICtrlEvents().getNewRequestsCount();

            // A saved screen is restored only when there are no pending requests. With a saved
            // AllContacts screen and 2 pending requests, the user lands on BuddyListScreen, or on
            // eGBFriendsContactListScreen when genbandEnabled is on.
            if (latestSavedScreen != null && pendingRequests == 0) {
                screen = EScreen.getScreenByID(latestSavedScreen.getScreenClassId());
            } else {
                if (pendingRequests > 0) {
                    if (_mainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().genbandEnabled()) {
                        screen = EScreen.eGBFriendsContactListScreen;
                    } else {
                        screen = EScreen.BuddyListScreen;
                    }
                } else {
                    if (_mainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().genbandEnabled()) {
                        screen = EScreen.GBAllContacts;
                    } else {
                        screen = EScreen.AllContacts;
                    }
                }
            }

            // Fall back to all contacts when the LDAP list is chosen but LDAP is disabled
            if ((screen.getScreenID() == EScreen.eLdapContactListScreen.getScreenID())
                    && !_mainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.LdapEnabled)) {
                screen = EScreen.AllContacts;
            }
        } else if (_selectedTab.getTab().ordinal() == ENavigation.CallLog.ordinal()) {
            ScreenStateStorage.ScreenKey latestSavedScreen = _mainActivity.getScreenManager().getScreenPerGroup(EScreenGroup.CallLog);

            if (latestSavedScreen != null) {
                screen = EScreen.getScreenByID(latestSavedScreen.getScreenClassId());
            } else {
                screen = EScreen.CommLogMainScreen;
            }
        } else if (_selectedTab.getTab().ordinal() == ENavigation.Im.ordinal()) {
            ScreenStateStorage.ScreenKey latestSavedScreen = _mainActivity.getScreenManager().getScreenPerGroup(EScreenGroup.Im);

            if (latestSavedScreen != null) {
                screen = EScreen.getScreenByID(latestSavedScreen.getScreenClassId());
                boolean isSmsEnabled = _mainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.Sms);
                boolean isImpsEnabled = _mainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ImPresence);

                // A saved SMS screen is not restored while the Sms setting is off; the session
                // list is shown instead.
                if (screen == EScreen.ImSmsScreen && !isSmsEnabled) {
                    screen = EScreen.ImSessionScreen;
                } else if (screen == EScreen.ImConversationScreen) {
                    // A saved conversation is checked only when at least one of the two settings
                    // is off; the type of the last session decides. A last session of type eSMS
                    // with Sms off, or eIM with ImPresence off, falls back to ImSessionScreen,
                    // while an eIM session with only Sms off is restored.
                    if (!isSmsEnabled || !isImpsEnabled) {
                        ImSession lastSession = _mainActivity.getUIController().getImUICBase().getUICtrlEvents().getLastIMSession();
                        ImSession.ESessionType sessionType = lastSession.getSessionType();
                        if ((sessionType == ImSession.ESessionType.eIM && !isImpsEnabled) || (sessionType == ImSession.ESessionType.eSMS && !isSmsEnabled)) {
                            screen = EScreen.ImSessionScreen;
                        }
                    }
                }
            } else {
                screen = EScreen.ImSessionScreen;
            }
        } else if (_selectedTab.getTab().ordinal() == ENavigation.More.ordinal()) {
            ScreenStateStorage.ScreenKey latestSavedScreen = _mainActivity.getScreenManager().getScreenPerGroup(EScreenGroup.Settings);

            if (latestSavedScreen != null) {
                screen = EScreen.getScreenByID(latestSavedScreen.getScreenClassId());
            } else {
                screen = EScreen.MainMoreScreen;
            }
        }

        // Null for the Phone tab and for any tab value none of the branches match.
        if (screen != null) {
            _mainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, screen);
        }
    }

    @Override
    public void attachDataModelObserver(INavigationControlDataModelObserver observer) {
        _observer = observer;
    }

    public void setTabs(ArrayList<INavigationDescriptor> tabDescriptors) {
        // Keeps the caller's list itself, not a copy, so later changes the caller makes show up in
        // getTabDescriptors.
        _tabs = tabDescriptors;
    }

    /**
     * Does nothing when no observer is attached, and such changes are not replayed on a later
     * attach.
     */
    private void onTabDescriptorChanged(TabDescriptor tabDescriptor) {
        if (_observer != null) {
            _observer.onTabDescriptorChanged(tabDescriptor);
        }
    }

    public void setSelectedTab(ENavigation eNavigaionTab, boolean triggerShowScreen) {
        TabDescriptor tabdesc = getTabDescriptor(eNavigaionTab);
        // With a selection present, the tab must exist in _tabs; when triggerShowScreen is true it
        // must also differ from the current one. If Contacts is selected, setSelectedTab(Contacts,
        // true) does nothing, while setSelectedTab(Contacts, false) still notifies the observer
        // with false.
        if (_selectedTab == null || (tabdesc != null && (!triggerShowScreen || tabdesc.getTab() != _selectedTab.getTab()))) {
            _selectedTab = tabdesc;
            if (_observer != null) {
                _observer.onSelectedTabChanged(_selectedTab, triggerShowScreen);
            }
        }
    }

    public void setSelectedTab(ENavigation eNavigaionTab) {
       // Defaults to showing the screen, so selecting the current tab again is ignored.
       setSelectedTab(eNavigaionTab, true);
    }

    /**
     * Linear search by enum identity, returning the first match, or null when the tab is not in
     * the list, as before setTabs.
     */
    public TabDescriptor getTabDescriptor(ENavigation eNavigaionTab) {
        TabDescriptor tab;
        for (INavigationDescriptor itab : _tabs) {
            tab = (TabDescriptor)itab;
            if (tab.getTab() == eNavigaionTab) {
                return tab;
            }
        }
        return null;
    }

    /**
     * Inner class rather than static, so setNotification can reach the outer observer through
     * onTabDescriptorChanged.
     */
    public class TabDescriptor implements INavigationDescriptor {

        private ENavigation mTab;
        /**
         * Resolved through ColoringHelper each time getIcon is called, not cached in the
         * descriptor.
         */
        private int[] mIconResId;
        private EScreen mTabScreen;
        private boolean mVisible;
        private String mNotification;
        /**
         * Starts empty; getCustomViews returns this same map, so callers add their entries to it
         * directly.
         */
        private HashMap<Integer, Integer> mCustomViews;

        public TabDescriptor(ENavigation tab, int[] iconResId, EScreen tabScreen, boolean visible) {
            this.mTab = tab;
            this.mIconResId = iconResId;
            this.mTabScreen = tabScreen;
            this.mVisible = visible;
            this.mNotification = null;
            mCustomViews = new HashMap<Integer, Integer>();
        }

        public ENavigation getTab() {
            return mTab;
        }

        @Override
        public Drawable getIcon() {
            return ColoringHelper.colorNavigationIcon(mIconResId);
        }

        @Override
        public String getNotification() {
            return mNotification;
        }

        @Override
        public HashMap<Integer, Integer> getCustomViews() {
            return mCustomViews;
        }

        @Override
        public boolean isVisible() {
            return mVisible;
        }

        public void setNotification(String notification) {
            // Notifies the observer on every call, even when the text is unchanged; null is the
            // starting value.
            mNotification = notification;
            onTabDescriptorChanged(this);
        }
    }
}
