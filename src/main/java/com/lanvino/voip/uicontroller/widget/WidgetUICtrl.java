/*
 * Pushes one flag, whether the IM presence or SMS features are usable, to the app widget provider
 * by explicit broadcast. The constructor registers with the settings UI controller and at once
 * sends an update-at-start broadcast; after that, only settings changes touching ImPresence or Sms
 * send a settings-changed broadcast. Both broadcasts carry the same extra, which putSettingsExtra
 * builds from the settings controller's current values. The account callbacks do nothing.
 */
package com.lanvino.voip.uicontroller.widget;

import android.content.Intent;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.widget.SmartphoneAppWidgetProvider;

import java.util.Set;

/**
 * The UiController that informs the app widget about settings relevant to it.
 */

public class WidgetUICtrl extends SpecUICtrl< IWidgetUICtrlObserver, IWidgetUICtrlActions, IWidgetUICtrlActions.EWidgetUICtrlState >
                          implements IUIBaseType.Widget, IAccountsUiCtrlObserver, ISettingsUiObserver, IWidgetUICtrlActions, IWidgetUICtrlObserver
{
    /**
     * Settings events interface used to read feature and setting values; null after shutdown.
     */
    private ISettingsUiCtrlActions mSettingsUICtrl;
    private UIController mUIController;
    

    public WidgetUICtrl( UIController aUIController, IRealCtrlBase<IControllerObserver,IController> aCtrl )
    {
        super();
        mSettingsUICtrl = aUIController.getSettingsUICBase().getUICtrlEvents();
        mUIController = aUIController;
        // Registered here and detached in onUiCtrlShutDown, which then clears the fields.
        aUIController.getSettingsUICBase().getObservable().attachObserver(this);
        
        // Runs last because it reads both fields assigned above; the widget thus gets the current
        // flag as soon as the controller exists.
        updateAtStart();
        
    }
    
    //-----------------------------------------------------
    //---to ----------> RealController ---------------------
    //-----------------------------------------------------
    
    @Override
    public IWidgetUICtrlActions getUICtrlEvents(){
        return this;
    }
       
    @Override
    public void onUiCtrlShutDown(){
        mUIController.getSettingsUICBase().getObservable().detachObserver(this);
        // Cleared after the detach above, which still needs mUIController; no update method may
        // run after this.
        mSettingsUICtrl=null;
        mUIController=null;
    }
    
    @Override
    public void onRCShuttingDown( IRealCtrlBase< ? extends IRealCtrlObserver, ? > aRealCtrl ){}
        
    //-----------------------------------------------------
    //---from --------> mSettingsUICtrl -------------------
    //-----------------------------------------------------
                
    @Override
    public void onSettingsChanged( Set<ESetting> aChangedSettings )
    {
        // Other changed settings, including FeatureImps alone, send nothing; a set holding
        // ImPresence or Sms triggers one broadcast however many settings changed.
        if(aChangedSettings.contains(ESetting.ImPresence) || aChangedSettings.contains(ESetting.Sms)){
            updateFromSettings();
        }               
    }
    
    //-----------------------------------------------------
    //---from --------> IAccountsUiCtrlObserver -----------
    //-----------------------------------------------------

    @Override
    public void onAccountStatusChanged( Account aAccount, EAccountStatus newAccountStatus, int aErrorCode, String aErrorMsg )  { }

    @Override
    public void onAccountVMNumberChanged( VoiceMail aVoiceMail ) { }

    @Override
    public void onAccountChangedDeletedOrAdded( Account aAccount ) {}

    @Override
    public void onPrimaryAccountChanged( Account aPrimaryAccount ) {}

    //------------------------------------------------------
    //---broadcast intent to widget ---------------------
    //------------------------------------------------------

    private void updateFromSettings()
    {
        // Targets the provider class explicitly so the broadcast goes to that receiver; its action
        // differs from the one used by updateAtStart.
        Intent intent = new Intent( mUIController.getContext(), SmartphoneAppWidgetProvider.class );
        intent.setAction( "ACTION_WIDGET_SMP_SETTINGS_CHANGED" );
        putSettingsExtra(intent);
        mUIController.getContext().sendBroadcast( intent );
    }
    
    //------------------------------------------------------
    //---actual put of new data to the intent -------------
    //------------------------------------------------------
    private Intent putSettingsExtra(Intent intent){
        boolean isIMPSFeatureAllowed = mSettingsUICtrl.checkAppFeature( ESetting.FeatureImps );
        
        boolean isIMPresenceEnabled = mSettingsUICtrl.getBool( ESetting.ImPresence );
        boolean isSMSEnabled = mSettingsUICtrl.getBool( ESetting.Sms );

        // The flag is true only when the feature is allowed and at least one of the two settings
        // is on: allowed, presence off and SMS on gives true, while not allowed gives false
        // whatever the settings.
        if (isIMPSFeatureAllowed && (isIMPresenceEnabled||isSMSEnabled)){
            intent.putExtra( "IMPSFeature", true );
        } else {
            intent.putExtra( "IMPSFeature", false );
        }
        
        // Returns the same intent it filled; callers ignore the result.
        return intent;
    }
            
    private void updateAtStart()
    {
        Intent intent = new Intent( mUIController.getContext(), SmartphoneAppWidgetProvider.class );
        // Uses a different action from updateFromSettings but carries the same IMPSFeature extra.
        intent.setAction( "ACTION_WIDGET_SMP_UPDATE_AT_START" );
        putSettingsExtra(intent);
        
        mUIController.getContext().sendBroadcast( intent );
    }
}
