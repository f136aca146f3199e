/*
 * Shows the list of configured accounts with a Facebook sign-in footer, and swaps it for an
 * empty-state layout when there are no accounts, no Facebook session and adding accounts is
 * allowed. The constructor registers this screen with the accounts, Facebook and settings
 * observables and wires the views. onDestroy detaches it from all three, so the two must stay
 * paired. Each time the screen is shown, onStart refreshes the list adapter, the add-account
 * controls and the layouts, and the observer callbacks repeat parts of that refresh as accounts,
 * login state or settings change. Adding an account either launches the details activity directly
 * or opens a template chooser.
 */
package com.lanvino.voip.ui.more;

import android.content.Intent;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.AccountDetailsAct;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.base.ScreenManager;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.accounts.EAccountAction;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlEvents;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.facebook.android.R;
import com.facebook.model.GraphUser;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class AccountsMoreScreen extends MoreBaseScreen implements View.OnClickListener, IAccountsUiCtrlObserver, IFacebookUiCtrlObserver , ISettingsUiObserver {
    private final static String LOG_TAG = "AccountsMoreScreen";
    private ViewGroup mHasAccountsLayout;
    private ViewGroup mNoAccountsLayout;
    private ListView mListView;
    private View mIvAddAccount;
    private AccountsListAdapter mListAdapter;

    private View mSocialFacebookLayout;
    private ImageView mSocialFacebookCheckbox;
    /**
     * Obtained once in the constructor and used for login checks, login and logout. onStart and
     * onFacebookLoginStateChanged instead fetch the controller through the UI controller on each
     * call.
     */
    private IFacebookUiCtrlEvents mFacebookController;
    private Button mBtnAddAccountEmptyView;

    public AccountsMoreScreen(MainActivity mainActivity) {
        super(mainActivity);
        getMainActivity().getUIController().getAccountsUICBase().getObservable().attachObserver(this);
        getMainActivity().getUIController().getFacebookUICBase().getObservable().attachObserver(this);
        mFacebookController = getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents();
        // Only the AppFeatures group is subscribed, so onSettingsChanged sees changes from that
        // group alone.
        getSettingsUICtrl().attachObserver(this, new ESettingGroup[] { ESettingGroup.AppFeatures });

        mHasAccountsLayout = (ViewGroup) getScreenLayout().findViewById(R.id.Accounts_hasAccountsLayout);
        mNoAccountsLayout = (ViewGroup) getScreenLayout().findViewById(R.id.Accounts_noAccountsLayout);

        mListView = ((ListView) getScreenLayout().findViewById(R.id.lvAccounts_Accounts));
        View faceBookV = View.inflate(getMainActivity(), R.layout.more_accounts_2_facebook, null);
        // The footer is added before setAdapter, because older ListView versions reject footers
        // added after an adapter is set. Passing false makes the footer row not selectable.
        mListView.addFooterView(faceBookV, null, false);

        mIvAddAccount = getScreenLayout().findViewById(R.id.ivAddAccount_Accounts);
        mIvAddAccount.setOnClickListener(this);
        // This only sets the initial state; updateAddAccountButton, run from onStart, sets
        // clickability again from the same flag and from the account limit.
        if (getSettingsUICtrl().getBool(ESetting.FeatureHideAddAccountButton)) {
            mIvAddAccount.setClickable(false);
            mIvAddAccount.setFocusable(false);
        }
        mListAdapter=new AccountsListAdapter(mainActivity);
        mListView.setAdapter(mListAdapter);
        // The adapter handles both item taps and long-press context menus for the rows.
        mListView.setOnItemClickListener(mListAdapter);
        mListView.setOnCreateContextMenuListener(mListAdapter);
        
        TextView tvCloud = (TextView) getScreenLayout().findViewById(R.id.tvCloud_AccountsEmptyScreen);
        tvCloud.setText(LocalString.getStr(R.string.tThereAreNoActiveAccounts, LocalString.getStr(R.string.tAddAccount)));
        String deviceModel = Utils.getDeviceModel();
        Log.d(LOG_TAG, "Device model: " + deviceModel);
        String[] problematicModels = {"GT-I9505","GT-I9500","PN0711000","PN0714000","PN0710000","PN0712000","PN0720000","PN0740000","HTC One"};
        // The model string is trimmed and then matched exactly, case-sensitively, against the
        // list. A null model skips the check and keeps the layout's text size.
        if(deviceModel != null && Arrays.asList(problematicModels).contains(deviceModel.trim())){
        	tvCloud.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }
       
        mBtnAddAccountEmptyView=((Button) getScreenLayout().findViewById(R.id.btnAddAccount));
        mBtnAddAccountEmptyView.setOnClickListener(this);

        mSocialFacebookLayout = getScreenLayout().findViewById(R.id.Accounts_SocialFacebookLayout);
        mSocialFacebookCheckbox = (ImageView) getScreenLayout().findViewById(R.id.Accounts_ivSocialFacebookCheckbox);
        mSocialFacebookCheckbox.setOnClickListener(this);
        // Sets the initial checkbox image from the current login state.
        if (mFacebookController.isLoggedIn()) {
            mSocialFacebookCheckbox.setImageResource(R.drawable.check_box_selected);
        } else {
            mSocialFacebookCheckbox.setImageResource(R.drawable.check_box_unselected);
        }
    }
    
    @Override
    protected int getLayoutResourceId() {
        return R.layout.more_accounts_2;
    }
    @Override
    public EScreen getScreen() {
        return EScreen.AccountsMoreScreen2;
    }
    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.Settings;
    }
    @Override
    protected void onCreate() {
        super.onCreate();
    }
    @Override
    protected void onStart() {
        super.onStart();
        // The adapter is resynchronized with the account data before notifyDataSetChanged, so the
        // list redraws from the current accounts.
        mListAdapter.synchronizeViewWithData();
        updateAddAccountButton();
        mListAdapter.notifyDataSetChanged();
        // The empty layout needs all three conditions: zero accounts, the add button not hidden,
        // and no Facebook login. For example, with no accounts but an active Facebook session, the
        // accounts layout stays shown. onFacebookLoginStateChanged uses the same test and must
        // stay in step with it.
        if ((getAccountsUICtrl().getAccountsSize() == 0) && !getSettingsUICtrl().getBool(ESetting.FeatureHideAddAccountButton) && !getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents().isLoggedIn()) {
            showNoAccountsLayout();
        } else {
            hideNoAccountsLayout();
        }

        if (getSettingsUICtrl().getBool(ESetting.FeatureFacebook)) {
            showSocialFacebook();
        } else {
            hideSocialFacebook();
        }

        ((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
        Utils.applyFontsToAllChildViews(mHasAccountsLayout, true);
        Utils.applyFontsToAllChildViews(mNoAccountsLayout, false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Resets to the accounts layout and brings back the navigation screen that onStart hid.
        hideNoAccountsLayout();
        ((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
    }

    protected void onDestroy() {
        getMainActivity().getUIController().getAccountsUICBase().getObservable().detachObserver(this);
        getMainActivity().getUIController().getFacebookUICBase().getObservable().detachObserver(this);
        getSettingsUICtrl().detachObserver(this);
        super.onDestroy();
    }

    protected void onRefresh() {
        super.onRefresh();
        recolorScreen();
    }
    
    @Override
    protected void mapColoringViews() {
        super.mapColoringViews();
        // Each mapping ties a view id to color settings. The title uses Inverse mode against the
        // nav bar color, and the empty-state button uses IconOnly.
        addColorViewMapping(R.id.accounts_topActionBar, null, ESetting.ColorNavBar);
        addColorViewMapping(R.id.accounts_title, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
        addColorViewMapping(R.id.ivAddAccount_Accounts, ESetting.ColorBrandDefault, ESetting.ColorBrandDefault);
        addColorViewMapping(R.id.lvAccounts_Accounts, null, ESetting.ColorSelection);
        addColorViewMapping(R.id.btnAddAccount, ESetting.ColorBrandDefault, ESetting.ColorBrandDefault, ColoringHelper.EColoringMode.IconOnly);
    }

    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.btnAddAccount:
        case R.id.ivAddAccount_Accounts:
            // Check that users count didn't exceed Accounts limit
            int accountsCnt = getAccountsUICtrl().getAccounts().size();
            int maxAccountCnt = getSettingsUICtrl().getInt(ESetting.MaxAccounts);
            // Example: with MaxAccounts 3 and three accounts, 3 >= 3, so a toast shows the
            // formatted limit and nothing is opened. updateAddAccountButton applies the same test
            // to the icon, so the two checks must agree.
            if(accountsCnt>=maxAccountCnt) {
                Log.d(LOG_TAG, "Max accounts number == "+maxAccountCnt);
                String str = String.format(LocalString.getStr(R.string.tNotPossibleToAddAccount), maxAccountCnt);
                CustomToast.makeCustText(getMainActivity(), str, Toast.LENGTH_LONG).show();
            } else {
                List<AccTemplate> accTemplates = getSettingsUICtrl().getAccountTemplates();
                // The direct path is taken only when the ITSP feature is off and exactly one
                // template exists. Otherwise, including when there are zero templates, the
                // template selection screen is shown.
                if(!getSettingsUICtrl().getBool(ESetting.FeatureItsp) && accTemplates.size() == 1) {
                    // there is just one account template
                    AccTemplate selectedAccountTemplate = accTemplates.get(0);
                    // The template is stored on the shared eCreateNew constant before the action
                    // is set, so whatever reads the action sees this template. Because it is an
                    // enum constant, it keeps the value for later uses as well.
                    EAccountAction.eCreateNew.setAccTemplate(selectedAccountTemplate);
                    getAccountsUICtrl().setAccountAction(EAccountAction.eCreateNew);
                    _launchAccountDetailsActivity();
                } else {
                    if (getMainActivity() != null) {
                        getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountTemplateSelectMoreScreen);
                    }
                }
            }
            break;

        case R.id.Accounts_ivSocialFacebookCheckbox:
            // Without the Facebook app, a toast is shown and the method returns without touching
            // the login state.
            if (!mFacebookController.isFacebookAppInstalled(getMainActivity())) {
                CustomToast.makeCustText(getMainActivity(), R.string.tFacebookNotInstalled, Toast.LENGTH_LONG).show();
                return;
            }
            // The checkbox image is not changed here; it is updated in
            // onFacebookLoginStateChanged.
            if (mFacebookController.isLoggedIn()) {
                mFacebookController.doLogout();
            } else {
                mFacebookController.doLogin(getMainActivity());
            }
            break;

        default:
            Log.e(LOG_TAG, "Unexpected button pressed on Accounts screen");
        }
    }


    /**
     * Back is handled in one of three ways: a pending force-to-idle flag, an empty Settings back
     * stack, or the base class. Every other key goes to the base class. handled starts as true, so
     * the first two branches report the key as consumed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ScreenManager sm = getMainActivity().getScreenManager();
            if (sm.getForceGoingBackToIdleScreen()) {
                // Shows the main More screen and then the idle phone screen, and clears the flag
                // so the next Back takes the normal route.
                sm.showScreen(EScreenContainer.DetailsScreen, EScreen.MainMoreScreen, false);
                sm.showScreen(EScreenContainer.DetailsScreen, EScreen.IdlePhoneScreen, false);
                sm.setForceGoingBackToIdleScreen(false);
            }
            else if(sm.getScreenBackStack(EScreenGroup.Settings).isEmpty()) {
                sm.showScreen(EScreenContainer.DetailsScreen, EScreen.MainMoreScreen, false);
            }
            else {
                handled = super.onKeyDown(keyCode, event);
            }
        }
        else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
    
    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState state) {
    }
    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState state) {
    }

    /**
     * The two layouts are toggled together here and in hideNoAccountsLayout, so exactly one of
     * them is left visible.
     */
    private void showNoAccountsLayout() {
        mHasAccountsLayout.setVisibility(View.GONE);
        mNoAccountsLayout.setVisibility(View.VISIBLE);
    }
    
    private void hideNoAccountsLayout() {
        mNoAccountsLayout.setVisibility(View.GONE);
        mHasAccountsLayout.setVisibility(View.VISIBLE);
    }
    
    private void showSocialFacebook() {
        mSocialFacebookLayout.setVisibility(View.VISIBLE);
    }
    
    private void hideSocialFacebook() {
        mSocialFacebookLayout.setVisibility(View.GONE);
    }
    
    private void _launchAccountDetailsActivity() {
        Intent accountIntent = new Intent().setClass(getMainActivity(), AccountDetailsAct.class);
        getMainActivity().startActivity(accountIntent);
    }

    private void updateAddAccountButton() {
        // The button is enabled only when the hide flag is off and the count is below MaxAccounts.
        // For example, with a limit of 2, one account gives the enabled icon and a visible
        // empty-view button, while two accounts give the disabled icon and a hidden button.
        int accountsCnt = getAccountsUICtrl().getAccounts().size();
        int maxAccountCnt = getSettingsUICtrl().getInt(ESetting.MaxAccounts);
        boolean hideAddaccount = getSettingsUICtrl().getBool(ESetting.FeatureHideAddAccountButton);

        if (!hideAddaccount && accountsCnt < maxAccountCnt) {
            ((ImageView) mIvAddAccount).setImageResource(R.drawable.icon_add);
            mIvAddAccount.setClickable(true);
            mIvAddAccount.setFocusable(true);
            mBtnAddAccountEmptyView.setVisibility(View.VISIBLE);
            
        } else {
            ((ImageView) mIvAddAccount).setImageResource(R.drawable.icon_add_disabled);
            mIvAddAccount.setClickable(false);
            mIvAddAccount.setFocusable(false);
            mBtnAddAccountEmptyView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onSettingsChanged(Set<ESetting> changedSettings) {
        // Only the hide-add-account flag matters here. The empty-state layout is not rechecked
        // until onStart or a Facebook login change.
        if (changedSettings.contains(ESetting.FeatureHideAddAccountButton)) {
            updateAddAccountButton();
        }
    }

    @Override
    public void onAccountStatusChanged(Account account, EAccountStatus newAccountStatus, int errorCode, String errorMessage) {
        Log.d(LOG_TAG, "onAccountStatusChanged(), accountNickname="+account.getNickname()+" status="+account.getAccountStatus());
        // Off the main thread the call is only logged; the adapter is still updated.
        if(!Utils.isMainThread()){
            Log.e(LOG_TAG, "unexpected case: this f-on is not called from main thread - possible application crash");
        }
        mListAdapter.synchronizeViewWithData();
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPrimaryAccountChanged(Account primaryAccount) {
        // A null primary account is logged but does not refresh the list.
        Log.d(LOG_TAG, "newPrimaryAccount(), newPrimaryAccountNickname="+ (primaryAccount == null ? "null" : primaryAccount.getNickname()));
        if(primaryAccount != null){
            mListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAccountChangedDeletedOrAdded(Account account) {
        Log.d(LOG_TAG, "onAccountChangedDeletedOrAdded(), accountNickname="+account.getNickname());
        if(!Utils.isMainThread()){
            Log.e(LOG_TAG, "unexpected case: this f-on is not called from main thread - possible application crash");
        }
        // refreshing Accounts screen - since the accounts are managed here!
        if (getMainActivity().getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen() == EScreen.AccountsMoreScreen2) {
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountsMoreScreen2, false);
        }
    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail voiceMail) {
    }

    @Override
    public void onFacebookLoginStateChanged() {
        // Same three-part test as onStart, run again because logging in or out can flip it without
        // any account change.
        if ((!getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents().isLoggedIn()) && (getAccountsUICtrl().getAccountsSize() == 0) && !getSettingsUICtrl().getBool(ESetting.FeatureHideAddAccountButton)) {
            showNoAccountsLayout();
        } else {
            hideNoAccountsLayout();
        }

        if (mFacebookController.isLoggedIn()) {
            mSocialFacebookCheckbox.setImageResource(R.drawable.check_box_selected);
        } else {
            mSocialFacebookCheckbox.setImageResource(R.drawable.check_box_unselected);
        }
    }

    /**
     * The remaining Facebook callbacks are not used by this screen.
     */
    @Override
    public void onFacebookFriendStatusChanged() {
    }

    @Override
    public void onFacebookFriendPictureChanged() {
    }

    @Override
    public void onFacebookPublishCompleted(FacebookController.FacebookPublishState state) {
    }

    public void onFacebookCurrentUserChanged(GraphUser mFacebookCurrentUser) {
    }
}
