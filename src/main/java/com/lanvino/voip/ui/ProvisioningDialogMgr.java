/*
 * Turns provisioning login-state changes and errors from the provisioning UI controller into
 * dialogs over the main activity. These are a login or onboarding dialog, a blocking progress
 * dialog, a cover dialog that hides the activity, and alert popups.
 * _showDialogAccordingToLoginState decides which dialogs to show or dismiss for each state. A
 * change that arrives while the activity is stopped only sets a flag, and onMainActStart replays
 * it later. Settings read through the settings UI controller choose between the plain login dialog
 * and CCS onboarding. The constructor attaches this object as an observer, and destroy dismisses
 * every dialog, detaches it and drops its references.
 */
package com.lanvino.voip.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.provisioning.EProvisioningError;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.http.CookieUtils;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.EActivityState;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.android.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProvisioningDialogMgr implements IProvisioningUiCtrlObserver
{
	/**
	 * Holds the last options dialog built, so getProvisioningLoginOptionsDialog can return it;
	 * each call to showProvisioningLoginOptionsDialog replaces it.
	 */
	private AlertDialog mProvisioningLoginOptionsDialog;
	/**
	 * Set when a login-state change arrives while the main activity is stopped; onMainActStart
	 * then replays the controller's current state and clears it, and showRegeventDialog defers its
	 * popup while it is set.
	 */
	private boolean mbProvisLoginStateChangedWhenMainActWasStopped = false;
	/**
	 * The one current login dialog, either a ProvisDialog or a CcsOnboardingProvisDialog;
	 * _dismissLoginDialog sets it to null only if it was showing.
	 */
	private ProvisDialogBase mLoginDialog;
	/**
	 * Reset to true each time the LoggedOut state is handled; only setIsShowEmergencyPopUp clears
	 * it.
	 */
	private boolean mIsShowEmergencyPopUp = true;
	private ProgressDialog mProgressDialogOnboarding;
	private Dialog mRegEventPopup = null;
	/**
	 * Records a regevent popup that could not be shown yet; onMainActStart shows it after
	 * replaying a deferred login state.
	 */
	private boolean mbShowRegeventDialog = false;
	private HideMainActDlg mHideMainActDlg;
	private ProgressDialog mProgressDialog;
	private IProvisioningUiCtrlActions mProvUiCtrl;
	/**
	 * Starts as LoggedOut so that external onboarding can be chosen for the very first login
	 * dialog.
	 */
	private EProvisioningLoginState mPrevLoginState;
	private ISettingsUiCtrlActions mSettingsUiCtrl;
	private MainActivity mMainActivity;
	
	/**
	 * Both UI controllers are stored before attaching as an observer, since the callbacks use them
	 * right away.
	 */
	public ProvisioningDialogMgr(MainActivity mainActivity)
	{
		mMainActivity = mainActivity;
		mSettingsUiCtrl = mainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		mProvUiCtrl = mainActivity.getUIController().getProvisioningUICBase().getUICtrlEvents();
		mPrevLoginState = EProvisioningLoginState.LoggedOut;
		_attachToProvUiCtrl();
		Log.d("ProvisDlgMgr", "ProvisioningDialogMgr created") ;
	}
	
	/**
	 * Returns the cached dialog unless forceNew is set or none exists. Example: with
	 * ExternalOnboarding on, previous state LoggedOut and no dialog, rememberMe true with username
	 * "bob" gives a ProvisDialog, while rememberMe false gives onboarding. The result can be null,
	 * so callers check it.
	 */
	private ProvisDialogBase getLoginDialog(boolean forceNew)
	{
		if(mLoginDialog == null || forceNew) 
		{ 
			// Computed before _dismissLoginDialog can clear mLoginDialog, so external onboarding
			// is offered only for a first dialog after a LoggedOut state.
			boolean bDoExternalOnboarding = mSettingsUiCtrl.getBool(ESetting.ExternalOnboarding)
				&& (EProvisioningLoginState.LoggedOut == mPrevLoginState)
				&& (mLoginDialog == null);

			boolean bTruncatedOnboardingInProgress = (mLoginDialog != null) 
				&& (mLoginDialog instanceof CcsOnboardingProvisDialog)
				&& ((CcsOnboardingProvisDialog)mLoginDialog).isTruncated();

			// A truncated onboarding dialog survives even a forced rebuild, so a logout does not
			// interrupt it.
			if(bTruncatedOnboardingInProgress) return mLoginDialog;
			
			_dismissProgressDialog();
			_dismissLoginDialog(false);
			boolean bForceOnboarding = mSettingsUiCtrl.getBool(ESetting.OnboardingForce);
			boolean bOnboardingInProgress = mSettingsUiCtrl.getBool(ESetting.OnboardingInProgress);
			boolean rememberMe = mSettingsUiCtrl.getBool(ESetting.ProvisioningRememberPassword);
			String usrname = mSettingsUiCtrl.getStr(ESetting.ProvisioningUsername);
			String pswd = mSettingsUiCtrl.getStr(ESetting.ProvisioningPassword);

			if(bForceOnboarding  
				|| bOnboardingInProgress
				|| (bDoExternalOnboarding && !(rememberMe && (!usrname.isEmpty() || !pswd.isEmpty()))) )
			{
				// doOnboarding assigns mLoginDialog itself, unless the activity is finishing.
				doOnboarding(false, null);
			}	
			else 
				mLoginDialog = new ProvisDialog(mMainActivity, this);
		}
		
		return mLoginDialog;
	}
	
	/**
	 * Shows the CCS onboarding dialog.
	 * @param truncated - whether the truncated onboarding flow is used.
	 */
	public void doOnboarding(boolean truncated, Map<String, String> parameters)
	{
		// If a truncated onboarding dialog already exists, it is kept and the new request is
		// ignored, so a repeated truncated-onboarding error does not restart it.
		if ( mLoginDialog != null )
		{
			mLoginDialog.setError(""); // remove friendly message and turn back to empty dialog

			if( mLoginDialog instanceof CcsOnboardingProvisDialog && ((CcsOnboardingProvisDialog)mLoginDialog).isTruncated() )
			{
				return;
			}

		}
		// A null map becomes an empty one, so the dialog always receives parameters.
		if( parameters == null) parameters = new HashMap<String, String>();

		_dismissProgressDialog();
		_dismissProgressDialogForOnboarding();
		_dismissLoginDialog(false); 
		
		// Old dialogs are dismissed before this check, so a finishing activity is left with no
		// provisioning dialogs on screen.
		if(mMainActivity.isFinishing()){
			Log.w("ProvisDlgMgr", "a try to avoid the crash due to destroying activity");
			return;
		}
		
		mLoginDialog = new CcsOnboardingProvisDialog(mMainActivity, this, truncated, parameters);
		_showDlg(mLoginDialog);
		// Stays true until _dismissLoginDialog(false) dismisses an onboarding dialog; while it is
		// true, getLoginDialog keeps choosing onboarding.
		mSettingsUiCtrl.set(ESetting.OnboardingInProgress, true);
		((NavigationScreen)mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
	}

	/**
	 * Reads the controller's current state rather than a stored one, which is what lets
	 * onMainActStart replay changes that were deferred.
	 */
	public void doProvisioningLogin()
	{
		Log.d("ProvisDlgMgr", "called ProvisionigDialogMgr::doProvisioningLogin()");
		_showDialogAccordingToLoginState(mProvUiCtrl.getLoginState());
	}
	
	public void setIsShowEmergencyPopUp(boolean val){
		
		mIsShowEmergencyPopUp = val;
	}
	
	/**
	 * Only LoggedIn, LoggedOut and TryingToLogin change dialogs; any other state only updates
	 * mPrevLoginState.
	 */
	private void _showDialogAccordingToLoginState(EProvisioningLoginState aLoginState)
	{
		Log.d("ProvisDlgMgr", "ProvisDialogMgr::_showDialogAccordingToLoginState() aLoginState="+aLoginState+" mainActState="+mMainActivity.getUIController().getMainActivityState()) ;
		
		// Logged in: clear every blocking dialog, bring back navigation, then run the post-login
		// popups and screens.
		if(aLoginState == EProvisioningLoginState.LoggedIn)
		{
			if(mLoginDialog!=null){
				mLoginDialog.setError(""); // remove friendly message and turn back to empty dialog
			}
			_dismissLoginDialog(false);
			_dismissProgressDialog();
			_dismissHideMainActDlg();
			((NavigationScreen)mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();

			if((mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureEmergencyPopUp)
				|| mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureWebPopUp))
				&& mIsShowEmergencyPopUp)
			{
				mMainActivity.showEmergencyPopUp();
			}
			
			if( !mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureProvisioning) &&
					mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getAccountsSize() < 1 )
			{
				// in case of provisioning if expected behaviour was not set(FeatureProvisioning is false) 
				// and there are no accounts created, shows the main setting screen.
				mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.MainMoreScreen );
			}
			
			// With FeatureProvisioningOnce on, provisioning is switched off after the first
			// successful login.
			if(mSettingsUiCtrl.getBool(ESetting.FeatureProvisioningOnce))
			{
				mSettingsUiCtrl.set(ESetting.FeatureProvisioning, false);
			}
			if(mSettingsUiCtrl.getBool(ESetting.EulaShowAfterLogin)){
				mMainActivity.showEulaDialog(false);
			}
		}
		else if(aLoginState == EProvisioningLoginState.LoggedOut)
		{
			    // Logged out: the cover dialog goes up first, so the main activity stays hidden
			    // behind the rebuilt login dialog.
			    mIsShowEmergencyPopUp = true;
			
				_showDlg(_getHideMainActDlg());
				_dismissProgressDialog();
				ProvisDialogBase loginDialog = getLoginDialog(true);
				if(loginDialog != null) loginDialog.refresh();
				_showDlg(loginDialog);
				((NavigationScreen)mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
				// clean mainactivity's phone UI.
				mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.IdlePhoneScreen, false);
				
				// The save call must run before removeAllCookies and revertCookies after it; both
				// are keyed by the same onboarding URL.
				BriaVoipService.Instance().GetController().getProvisioningCtrl().getEvents().saveAllCookies(BriaVoipService.Instance().GetController().getProvisioningCtrl().getEvents().getCcsOnboardingURL(), mMainActivity.getApplicationContext());
				CookieUtils.removeAllCookies();
				BriaVoipService.Instance().GetController().getProvisioningCtrl().getEvents().revertCookies(BriaVoipService.Instance().GetController().getProvisioningCtrl().getEvents().getCcsOnboardingURL(), mMainActivity.getApplicationContext());
				
			}
		else if(aLoginState == EProvisioningLoginState.TryingToLogin)
		{
			// While logging in, the non-cancelable progress dialog replaces the login dialog over
			// the cover dialog.
			_showDlg(_getHideMainActDlg());
			_dismissLoginDialog(false);
			_showDlg(getProgressDialog());
			((NavigationScreen)mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen(); 
		}
		
		// Recorded for every state, including states that change no dialog.
		mPrevLoginState = aLoginState;
	}
	
	private Dialog _getHideMainActDlg()
	{
		if(mHideMainActDlg==null) mHideMainActDlg = new HideMainActDlg(mMainActivity);
		
		return mHideMainActDlg;
	}
	
	/**
	 * Acts only on a showing dialog, so a dialog that was built but is hidden stays cached. When
	 * shuttingDown is true (from destroy), OnboardingInProgress is left set, so onboarding resumes
	 * on the next start.
	 */
	private void _dismissLoginDialog(boolean shuttingDown)
	{
		if( (mLoginDialog!=null) && (mLoginDialog.isShowing()) )
		{
			if (!shuttingDown)
			{
				if (mLoginDialog instanceof CcsOnboardingProvisDialog)
					mSettingsUiCtrl.set(ESetting.OnboardingInProgress, false);
			}
			mLoginDialog.dismiss();
			// The cover dialog goes away together with the login dialog.
			_dismissHideMainActDlg();
			mLoginDialog = null;
		}
	}
	
	private void _dismissProgressDialog()
	{
		if((mProgressDialog!=null)&&(mProgressDialog.isShowing())) mProgressDialog.dismiss();
	}
	
	private void _dismissHideMainActDlg()
	{
		if((mHideMainActDlg!=null)&&(mHideMainActDlg.isShowing())) mHideMainActDlg.dismiss();
	}
	
	private void _dismissProgressDialogForOnboarding()
	{
		if((mProgressDialogOnboarding!=null)&&(mProgressDialogOnboarding.isShowing())) mProgressDialogOnboarding.dismiss();
	}
	
	public void showProgressDialogForOnboarding()
	{
		Log.d("ProvisDlgMgr", "called ProvisionigDialogMgr::showProgressDialogForOnboarding()"); 
		_showDlg(getProgressDialogForOnboarding());	
	}
	
	public void dismissProgressDialogForOnboarding()
	{
		Log.d("ProvisDlgMgr", "called ProvisionigDialogMgr::dismissProgressDialogForOnboarding()"); 
		_dismissProgressDialogForOnboarding();
	}
	
	/**
	 * Dialogs are dismissed and the observer is detached before mMainActivity is nulled, because
	 * detaching needs the activity; most methods dereference it, so none should be called after
	 * this.
	 */
	public void destroy()
	{
		_dismissLoginDialog(true);
		_dismissProgressDialog();
		_dismissHideMainActDlg();
		_dismissProgressDialogForOnboarding();
		
		_detachFromProvUiCtrl();
		
		mMainActivity = null;
		mSettingsUiCtrl = null;
		mProvUiCtrl = null;
		mLoginDialog=null;
		mProgressDialog = null;
	}
	
	/**
	 * Built once and reused; since it cannot be cancelled, only a later state change or an error
	 * dismisses it, and search requests are swallowed.
	 */
	private Dialog getProgressDialog()
	{
		if(mProgressDialog==null)
		{
			mProgressDialog = new ProgressDialog(mMainActivity){
				@Override
				public boolean onSearchRequested() {
					// do nothing. 
					return false;
				}
			};
	
			mProgressDialog.setMessage(LocalString.getStr(R.string.tWaitingOnServerResponse));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
		}
		
		return mProgressDialog;
	}
	
	/**
	 * Created once, but its title and message are set again on every call, so they match the
	 * current dialog: truncated onboarding or full onboarding.
	 */
	private Dialog getProgressDialogForOnboarding()
	{
		if(mProgressDialogOnboarding==null)
		{
			mProgressDialogOnboarding = new ProgressDialog(mMainActivity){
				@Override
				public boolean onSearchRequested() {
					// do nothing. 
					return false;
				}
			};
		}
		
		if( mLoginDialog !=null && mLoginDialog instanceof CcsOnboardingProvisDialog && ((CcsOnboardingProvisDialog)mLoginDialog).isTruncated() )
		{
			mProgressDialogOnboarding.setMessage(LocalString.getStr(R.string.tTruncatedOnboardingDelayMsg));
			mProgressDialogOnboarding.setTitle(LocalString.getStr(R.string.tPleaseWaitInSeconds));

		}
		else
		{
			mProgressDialogOnboarding.setMessage(LocalString.getStr(R.string.tFullOnboardingDelayMsg));
			mProgressDialogOnboarding.setTitle(LocalString.getStr(R.string.tThankYou));
		}

		mProgressDialogOnboarding.setIndeterminate(true);
		mProgressDialogOnboarding.setCancelable(false);
		return mProgressDialogOnboarding;
	}
	
	/**
	 * Ignores null and does nothing while the activity is finishing, since showing a dialog then
	 * can fail.
	 */
	private void _showDlg(Dialog dlgToShow)
	{
		if(dlgToShow==null)
		{
			Log.w("ProvisDlgMgr", "unexpected case: f-on _showDialog() called with specified null argument");
			return;
		}	
		
		if(true==mMainActivity.isFinishing())
		{
			Log.w("ProvisDlgMgr", "unexpected case: f-on _showDialog() called, when mMainActivity.isFinishing()=true"+" dlgToShow="+dlgToShow);
			return;
		}	
		
		dlgToShow.show();
	}
	
	/**
	 * The successful-login analytics event is recorded even when the dialog update is deferred.
	 */
	@Override
	public void onProvisioningLoginStateChanged(
			EProvisioningLoginState loginState)
	{
		Log.d("ProvisDlgMgr", "ProvisDlgMgr::onProvisioningLoginStateChanged() loginState=="+loginState+" MainActivityState="+mMainActivity.getUIController().getMainActivityState()) ;
		
		if (loginState == EProvisioningLoginState.LoggedIn)
		{
			mMainActivity.getUIController().getAnalyticsUICBase().getUICtrlEvents().collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_ProvisionAttempt_Successful);
		}
		
		// Only a flag is kept while the activity is stopped, not the state itself; the replay
		// reads whatever state the controller holds by then.
		if(mMainActivity.getUIController().getMainActivityState() == EActivityState.Stopped)
		{
			mbProvisLoginStateChangedWhenMainActWasStopped = true; 
		}
		else
		{
			_showDialogAccordingToLoginState(loginState);
		}
	}
	
	/**
	 * Clears the progress dialog, then either restarts truncated onboarding, reports a skipped
	 * relogin, or shows the login dialog with the error text.
	 */
	@Override
	public void onProvisioningError(ProvisioningError aErrorObj)
	{
		Log.d("ProvisDlgMgr", "ProvisDlgMgr::onProvisioningError() error="+aErrorObj.getError());
		mMainActivity.getUIController().getAnalyticsUICBase().getUICtrlEvents().collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_ProvisionAttempt_Failed);

		_dismissProgressDialog();

		// handle Truncated onboarding failure.
		if( aErrorObj.getError() == EProvisioningError.ProvLoginError
				&& aErrorObj.getErrorMsg().startsWith(mMainActivity.getString(R.string.tTruncatedOnboardingProvisioningError)) )
		{
			// Extracts the quoted CTN value; for a message containing CTN='12345', group(1) is
			// "12345" and truncated onboarding starts with it. With no match, handling falls
			// through to the branches below.
			String pattern = "CTN=\\'([^\\']*)\\'";
			Pattern p = Pattern.compile(pattern);
			Matcher m = p.matcher(aErrorObj.getErrorMsg());
			if ( m.find() )
			{
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("CTN", m.group(1));
				doOnboarding(true, params);
				return;
			}
		}
		
		/*
		 * If provisioning was skipped without any credentials changes and failed, 
		 * thereby relogin failed - show corresponding dialog and enable all accounts.
		 */
		if( aErrorObj.getError() == EProvisioningError.SikpReLoginError 
				&& mSettingsUiCtrl.getStr(ESetting.StoredProvisioningUsername).equals(mSettingsUiCtrl.getStr(ESetting.ProvisioningUsername))
				&& mSettingsUiCtrl.getStr(ESetting.StoredProvisioningPassword).equals(mSettingsUiCtrl.getStr(ESetting.ProvisioningPassword)))
		{
			// Reached only for SikpReLoginError when the stored username and password both equal
			// the current ones; no login dialog is shown, and every account is enabled instead.
			Utils.alert(mMainActivity, mMainActivity.getString(R.string.tSkipProvisionReloginFailureMsg));
			((NavigationScreen)mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
			IAccountsUiCtrlActions mAccountsUiCtrl = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();
			List<Account> accList = mAccountsUiCtrl.getAccounts();
			for(int i=0; i<accList.size(); i++)
			{   
				mAccountsUiCtrl.enableAccount(accList.get(i));
			}
		}
		// if not - login dialog should be shown with friendly login error
		else 
		{
			// Reuses the cached dialog, building one if none exists, so the error text appears on
			// the dialog the user is already using.
			ProvisDialogBase loginDialog = getLoginDialog(false);
			if(loginDialog != null)
			{
				loginDialog.setError(aErrorObj.getErrorMsg());
				loginDialog.refresh();
			}
			_showDlg(loginDialog);
		}
	}
	
	/**
	 * Called from the constructor; from then on state and error callbacks reach this object.
	 */
	private void _attachToProvUiCtrl()
	{
		Log.d("ProvisDlgMgr", "ProvisDlgMgr attached to listen ProvisUiCtrl events") ;
		mMainActivity.getUIController().getProvisioningUICBase().getObservable().attachObserver(this);
	}
	
	/**
	 * Logs instead of detaching if the activity reference is already gone.
	 */
	private void _detachFromProvUiCtrl()
	{
		if(mMainActivity!=null)
		{
			Log.d("ProvisDlgMgr", "ProvisDlgMgr detached from ProvisUiCtrl") ;
			mMainActivity.getUIController().getProvisioningUICBase().getObservable().detachObserver(this);
		}
		else
		{
			Log.e("ProvisDlgMgr", "unexpected case: mMainAct==null; ProvisDlgMgr could not be detached") ;
		}
	}
	
	/**
	 * While the activity is finishing or a state change is pending, only a flag is set; otherwise
	 * any showing popup is replaced by a new non-cancelable one.
	 */
	@Override
	public void showRegeventDialog()
	{
		Log.d("ProvisDlgMgr", "ProvisDlgMgr::showRegeventDialog() called"); 
		if (!mMainActivity.isFinishing() && !mbProvisLoginStateChangedWhenMainActWasStopped)
		{
		    mbShowRegeventDialog = false;
			if (mRegEventPopup !=null && mRegEventPopup.isShowing())
			{
				mRegEventPopup.dismiss();
			}
			mRegEventPopup = new AlertDialog.Builder(mMainActivity)
			.setTitle(mMainActivity.getString(R.string.tLoggedOnElsewhere))
			.setMessage(R.string.tLoggedOnElsewhereMessage)
			.setCancelable(false)
			.setPositiveButton(mMainActivity.getString(R.string.tOk), 
			new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.dismiss();
				}
			}).setIcon(R.drawable.icon).show();
		}
		else
		{
            mbShowRegeventDialog = true;
		}
		
	}
	
	/**
	 * The deferred regevent popup is shown only within the replay branch, after the login-state
	 * dialogs.
	 */
	public void onMainActStart()
	{
        if (mbProvisLoginStateChangedWhenMainActWasStopped)
        {   
        	doProvisioningLogin();
        	mbProvisLoginStateChangedWhenMainActWasStopped = false;
        	if(mbShowRegeventDialog)
        	{
        	    showRegeventDialog();
        	}
        }       
	}
	
	/**
	 * Both buttons clear ShowProvisioningLoginOptionsDialog. Yes turns FeatureProvisioning on, and
	 * No turns it off, dismisses the login dialog and removes the screen darkening.
	 */
	public void showProvisioningLoginOptionsDialog()
	{
		if(!mMainActivity.isFinishing())
		{
			AlertDialog.Builder provisioningLoginOptionsDialogBuilder = new AlertDialog.Builder( mMainActivity );    

			provisioningLoginOptionsDialogBuilder.setTitle(mMainActivity.getString(R.string.app_name))
				.setMessage(R.string.tPhytterLoginOptionsMsg)
				.setCancelable(false)
				.setPositiveButton(mMainActivity.getString(R.string.tYes), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						mSettingsUiCtrl.set(ESetting.FeatureProvisioning, true);
						mSettingsUiCtrl.set(ESetting.ShowProvisioningLoginOptionsDialog, false);
						dialog.dismiss();
					}
				})
			.setNegativeButton(mMainActivity.getString(R.string.tNo),
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						mSettingsUiCtrl.set(ESetting.FeatureProvisioning, false);
						mSettingsUiCtrl.set(ESetting.ShowProvisioningLoginOptionsDialog, false);
						dialog.dismiss();
						_dismissLoginDialog(false);
						mMainActivity.darkenWholeScreen(false);	
					}
			}).setIcon(R.drawable.icon);

			mProvisioningLoginOptionsDialog = provisioningLoginOptionsDialogBuilder.create();

			mProvisioningLoginOptionsDialog.show();
		}
	}
	
	/**
	 * Returns null until the options dialog has been shown once.
	 */
	public AlertDialog getProvisioningLoginOptionsDialog(){
		return mProvisioningLoginOptionsDialog;
	}
}
