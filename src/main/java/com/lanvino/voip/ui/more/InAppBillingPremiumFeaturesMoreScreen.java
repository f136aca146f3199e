/*
 * Shows the in-app premium features that can be bought, marks the ones already owned and starts
 * purchases. The constructor gets the license and billing controllers, registers as a billing
 * observer, reads billing support once and builds the list adapter. The adapter calls back into
 * isAvailableForPurchase, isPurchased and purchase for filtering, drawing and clicks. Billing
 * state changes redraw the list, and onDestroy detaches the observer that the constructor
 * attached.
 */
package com.lanvino.voip.ui.more;

import android.support.v7.app.MediaRouteButton;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlActions;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlObserver;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;
import com.facebook.android.R;

public class InAppBillingPremiumFeaturesMoreScreen extends MoreBaseScreen
        implements IBillingUiCtrlObserver
{
    private static final String LOG_TAG = "InAppBillingMoreScreen";
    private ListView mListView;
    private InAppBillingPremiumFeaturesMoreScreenListAdapter mMoreScreenListAdapter;
    /**
     * Read only once, in the constructor, so purchase and isBillingSupported report the support
     * state from when the screen was built.
     */
    private boolean mBillingSupported;
    private ILicenseUiCtrlActions mLicenceUiCtrl;
    private IBillingUiCtrlActions mBillingUiCtrl;

    public InAppBillingPremiumFeaturesMoreScreen(MainActivity parent)
    {
        super(parent);

        mLicenceUiCtrl = parent.getUIController().getLicenseUICBase().getUICtrlEvents();
        mBillingUiCtrl = parent.getUIController().getBillingUICBase().getUICtrlEvents();
        // From here until onDestroy detaches it, this screen receives onItemPurchasedStateChange
        // callbacks.
        parent.getUIController().getBillingUICBase().getObservable().attachObserver(this);

        mBillingSupported = mBillingUiCtrl.isBillingSupported();

        mListView = (ListView)getScreenLayout().findViewById(R.id.lvMainMore);

        // The adapter calls back into this screen, so the controllers above must be assigned
        // before the first synchronizeViewWithData.
        mMoreScreenListAdapter = new InAppBillingPremiumFeaturesMoreScreenListAdapter(parent, this);
        mMoreScreenListAdapter.synchronizeViewWithData();
        // The adapter serves as the data source, the tap listener and the context-menu listener.
        mListView.setOnItemClickListener(mMoreScreenListAdapter);
        mListView.setOnCreateContextMenuListener(mMoreScreenListAdapter);
        mListView.setAdapter(mMoreScreenListAdapter);

        TextView tvHeader = (TextView)getScreenLayout().findViewById(R.id.tvHeader_MoreMainScreen);
        tvHeader.setText(LocalString.getStr(R.string.tPremiumFeatures));

        // These logs go through isPurchased, which needs mLicenceUiCtrl and mBillingUiCtrl already
        // set.
        Log.d(LOG_TAG, "g729 purchased: " + isPurchased(EInAppBillingPremiumFeaturesMoreScreenItemType.eG729Codec));
        Log.d(LOG_TAG, "IMPS feature purchased: " + isPurchased(EInAppBillingPremiumFeaturesMoreScreenItemType.eIMPS));

        Utils.applyFontsToAllChildViews(getScreenLayout(), true);

        //Logout button not needed here
        getScreenLayout().findViewById(R.id.tvLogoutButton_MainMoreScreen).setVisibility(View.GONE);
    }

    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.more_main_screen;
    }

    @Override
    public EScreen getScreen()
    {
        return EScreen.InAppBillingPremiumFeaturesMoreScreen;
    }

    @Override
    public EScreenGroup getScreenGroup()
    {
        return EScreenGroup.Settings;
    }


    @Override
    protected void onCreate()
    {
        super.onCreate();

        // Filters the items again against the current feature settings, then tells the list to
        // redraw.
        mMoreScreenListAdapter.synchronizeViewWithData();
        mMoreScreenListAdapter.notifyDataSetChanged();
    }

    /**
     * Hides the navigation screen while this screen is shown, and onStop shows it again. The cast
     * button is visible only when both FeatureChromecast and ChromecastEnabled are true, and it
     * then takes its route selector from the cast controller.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        ((NavigationScreen)getMainActivity().getScreenManager().
                getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();

        MediaRouteButton chromecastButton = (MediaRouteButton) getScreenLayout().findViewById( R.id.media_route_button );

        if( getSettingsUICtrl().getBool( ESetting.FeatureChromecast ) && getSettingsUICtrl().getBool( ESetting.ChromecastEnabled ))
        {
            chromecastButton.setVisibility( View.VISIBLE );
            chromecastButton.bringToFront();
            chromecastButton.setRouteSelector( getMainActivity().getUIController().getCastUICBase().getUICtrlEvents().getMediaRouteSelector() );
        }
        else
            chromecastButton.setVisibility( View.GONE );
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        ((NavigationScreen)getMainActivity().getScreenManager().
                getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
    }

    @Override
    protected void onDestroy()
    {
        // Detaching before the base teardown balances the attach in the constructor, so the
        // billing observable stops calling this screen.
        getMainActivity().getUIController().getBillingUICBase().getObservable().detachObserver(this);

        super.onDestroy();
    }

    @Override
    protected void onRefresh()
    {
        // Rebuilds the item list from the feature settings before the base refresh runs.
        mMoreScreenListAdapter.synchronizeViewWithData();

        super.onRefresh();
    }

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState screenState)
    {

    }

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState screenState)
    {

    }

    @Override
    protected void mapColoringViews()
    {
        super.mapColoringViews();

        // The header background and its text both follow ColorNavBar, with the text in Inverse
        // mode so it contrasts with the background.
        addColorViewMapping(R.id.rlHeader_MoreMainScreen, null, ESetting.ColorNavBar);
        addColorViewMapping(R.id.tvHeader_MoreMainScreen, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
        addColorViewMapping(R.id.lvMainMore, null, ESetting.ColorSelection);
    }

    public boolean isBillingSupported()
    {
        return mBillingSupported;
    }

    /**
     * Maps the screen's item type to its billing item and passes it to the billing controller with
     * the main activity. When billing was unsupported at construction, a long toast is shown
     * instead. A type not listed in the switch does nothing.
     */
    public void purchase(EInAppBillingPremiumFeaturesMoreScreenItemType item)
    {
        if (mBillingSupported)
        {
            switch (item)
            {
                case eG729Codec:
                    mBillingUiCtrl.purchase(EBillingItem.G729Codec, getMainActivity());
                    break;
                case eIMPS:
                    mBillingUiCtrl.purchase(EBillingItem.IMPSFeature, getMainActivity());
                    break;
                case eBW:
                    mBillingUiCtrl.purchase(EBillingItem.BroadWorksFeature, getMainActivity());
                    break;
                case eVideo:
                    mBillingUiCtrl.purchase(EBillingItem.VideoFeature, getMainActivity());
                    break;
                case eAMRWB:
                    mBillingUiCtrl.purchase(EBillingItem.AMRWBCodec, getMainActivity());
                    break;
            }
        }
        else
        {
            CustomToast.makeCustText(getMainActivity(), R.string.tInAppBillingNotSupported, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * An item can be bought only when its feature flag in settings is true, and false is returned
     * for any type not listed. The adapter leaves unavailable items out of the list.
     */
    public boolean isAvailableForPurchase(EInAppBillingPremiumFeaturesMoreScreenItemType item)
    {
        boolean isAvailable = false;
        switch (item)
        {
            case eG729Codec:
                isAvailable = getSettingsUICtrl().getBool(ESetting.FeatureG729);
                break;
            case eIMPS:
                isAvailable = getSettingsUICtrl().getBool(ESetting.FeatureImps);
                break;
            case eBW:
                isAvailable = getSettingsUICtrl().getBool(ESetting.FeatureBroadWorks);
                break;
            case eVideo:
                isAvailable = getSettingsUICtrl().getBool(ESetting.FeatureVideo);
                break;
            case eAMRWB:
                isAvailable = getSettingsUICtrl().getBool(ESetting.FeatureAmrwb);
                break;
        }
        return isAvailable;
    }

    /**
     * Ownership is looked up in different places: G729 through the license controller, BW through
     * the billing controller, and IMPS, Video and AMRWB through checkAppFeature on the settings.
     * Any other type counts as not purchased.
     */
    public boolean isPurchased(EInAppBillingPremiumFeaturesMoreScreenItemType item)
    {
        boolean isPurchased = false;
        switch (item)
        {
            case eG729Codec:
                isPurchased = mLicenceUiCtrl.isLicensed(ELicenseType.eG729License);
                break;
            case eIMPS:
                isPurchased = getSettingsUICtrl().checkAppFeature(ESetting.FeatureImps);
                break;
            case eBW:
                isPurchased = mBillingUiCtrl.isPurchased( EBillingItem.BroadWorksFeature );
                break;
            case eVideo:
                isPurchased = getSettingsUICtrl().checkAppFeature(ESetting.FeatureVideo);
                break;
            case eAMRWB:
                isPurchased = getSettingsUICtrl().checkAppFeature(ESetting.FeatureAmrwb);
                break;
        }
        return isPurchased;
    }

    /**
     * Ignores which item changed and its new state. It redraws every row, and getView asks
     * isPurchased again, but the set of listed items is not rebuilt here.
     */
    @Override
    public void onItemPurchasedStateChange(EBillingItem item, boolean purchased)
    {
        mMoreScreenListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBillingNotificationPending()
    {

    }
}
