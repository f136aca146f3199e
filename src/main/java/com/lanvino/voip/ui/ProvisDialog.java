/*
 * Provisioning login dialog that signs the user in to a provisioning server, or lets them skip,
 * register or open help pages. The constructor reads the settings and provisioning controllers and
 * the branding GUI keys, then calls _create once to inflate the layout and attach every listener.
 * refresh() runs each time the dialog is to be shown: it reloads saved credentials and the server
 * URL from settings, applies the GUI-key visibility rules, and returns this. The login button's
 * touch and click listeners share loginButtonTouchDownTime and loginButtonLongPress, so that
 * holding the button sends logs instead of logging in. The two label click counters, also shared
 * across listeners, unlock a hidden developer login.
 */
package com.lanvino.voip.ui;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.more.AboutDialog;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;
import com.lanvino.voip.util.BriaSendLog;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Provisioning login dialog.
 *
 */
public class ProvisDialog extends ProvisDialogBase {
    // Provisioning screen elements

    private ViewGroup mViewGrpProvUrl;
    /**
     * Username input; refresh() fills it with the saved username only when remember-password is
     * set, and it takes focus on each refresh.
     */
    private EditText mViewUsername;
    private EditText mViewPassword;
    /**
     * Server URL input; the spinner listener and refresh() both write to it, and its text is what
     * the login sends.
     */
    private EditText mViewProvisioningUrl;
    private CheckBox mViewRememberMeCheck;
    private Button mBtnLogin;
    /**
     * Divider beside the Skip button; it is shown and hidden together with that button.
     */
    private View mLoginBtnSeparator;
    private Button mBtnSkip;
    private Button mBtnCreateNewAccount;
    private LinearLayout mRegisterAccount;
    private ImageView mLogoImage;

    private TextView mForgotTv;
    private TextView mForgotUsernameTv;
    private TextView mForgotSlashTv;
    private TextView mForgotPasswordTv;
    private TextView mRegisterAcctLink;
    private TextView mErrorMessage;
    private TextView mBuildVersion;
    private TextView mPasswordTv;
    private TextView mUserNameTv;

    /**
     * Version plus build text, restored on the version label whenever a link or Skip cancels the
     * hidden click sequence.
     */
    private String mBuildVersionText;
    /**
     * Version text without the build part, shown while the hidden click sequence is complete.
     */
    private String mVersionName;
    /**
     * Server chooser; it is looked up and used only when a second provisioning server URL is
     * configured, and it is null otherwise.
     */
    private Spinner mLoginSpinner;
    /**
     * Set just before refresh() attaches a new adapter, so the selection callback that follows is
     * ignored once.
     */
    private boolean mIgnoreSpinnerSelection = false;
    
    /**
     * Value of Utils.getTimer() when the login button was pressed; 0 means no press is being
     * timed.
     */
    private double loginButtonTouchDownTime = 0;
    /**
     * Set by the touch listener when a hold lasts long enough, and cleared by the click listener,
     * which then uploads logs.
     */
    private boolean loginButtonLongPress = false;
    /**
     * Counters for taps on the password and username labels; each reaching exactly 3, password
     * first, unlocks the developer login.
     */
    private int mUserNameClickCounter = 0, mPasswordClickCounter = 0;
    
    private IProvisioningUiCtrlActions mProvUiCtrl;

    private ISettingsUiCtrlActions mSettingsUiCtrl;

    private IGuiKey mServerUrlGuiKey;
    private IGuiKey mSkipButtonGuiKey;
    private IGuiKey mForgotUsernameGuiKey;
    private IGuiKey mForgotPasswordGuiKey;
    private IGuiKey mProvisioningRememberMeGuiKey;
    private IGuiKey mRegisterAcctGuiKey;
    /**
     * Manager that starts onboarding for the Create Account button and for the register link.
     */
    private ProvisioningDialogMgr mProvDlgMgr;

    /**
     * Needs the main activity's UI controller, because the settings and provisioning controllers
     * are taken from it before the layout is built.
     */
    public ProvisDialog(MainActivity mainAct, ProvisioningDialogMgr manager) {
        super(mainAct, R.style.ThemeBorderLessDialog);

        // The window feature has to be requested before _create calls setContentView, because
        // Android rejects feature requests once content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mSettingsUiCtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
        mProvUiCtrl = mainAct.getUIController().getProvisioningUICBase().getUICtrlEvents(); 

        // Each key is looked up by name in the branding map; refresh() turns the visibility
        // returned for it into view states.
        mServerUrlGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ProvServerUrl");
        mSkipButtonGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ProvSkipButton");
        mForgotUsernameGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ForgotUsername");
        mForgotPasswordGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ForgotPassword");
        mProvisioningRememberMeGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ProvRememberMe");
        mRegisterAcctGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ProvRegisterAcct");
        
        mProvDlgMgr = manager;
        
        // Label texts are built once here: for example "Version 1.2" and "Version 1.2 Build 345"
        // when the version is 1.2 and the revision is 345.
        mVersionName = mMainActivity.getString(R.string.tVersion) + " " + Utils.getVersion();
        mBuildVersionText = mVersionName + " " + mMainActivity.getString(R.string.tBuild) + " " + Utils.getRevision();
                
        // Called last, because the listeners and recolorScreen read mSettingsUiCtrl and
        // mProvDlgMgr, which are assigned above.
        _create(mainAct);
    }
        
    /**
     * Builds the view tree and attaches listeners once. Listeners may refer to views that are
     * assigned further down, such as mBuildVersion, because they only run after this method
     * returns.
     */
    private void _create(MainActivity mainAct) {
        
        View layout = View.inflate(mMainActivity, R.layout.provisioning_login, null);
        
        DisplayMetrics metrics = mMainActivity.getResources().getDisplayMetrics();
        int dispHeight = metrics.heightPixels;      
        int dispWidth = metrics.widthPixels;
        // The minimum size is the full display, so the borderless dialog covers the whole screen.
        layout.setMinimumHeight(dispHeight);
        layout.setMinimumWidth(dispWidth);
        
        setContentView(layout);
        // Not cancelable, so Back is not a plain dismiss; onKeyDown handles it by saving
        // credentials and closing the app.
        setCancelable(false);

        // Initialize screen view.
        if (!TextUtils.isEmpty(mSettingsUiCtrl.getStr(ESetting.ProvisioningServerUrlSecond))) {
	        // This setting test matches the one in refresh(); the spinner field stays null unless
	        // a second server URL is set.
	        mLoginSpinner = (Spinner) findViewById(R.id.provisioning_loginSpinner);
	        mLoginSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
	            @Override
	            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	                // The first callback after refresh() sets the adapter only reflects the
	                // restored selection, so the saved URL is kept as it is.
	                if (mIgnoreSpinnerSelection) {
	                    mIgnoreSpinnerSelection = false;
	                    return;
	                }
	                // Position 0 restores the default primary URL and position 1 the default
	                // second URL; any later position leaves the setting alone and only copies it
	                // back into the URL field.
	                if (pos == 0) {
	                    mSettingsUiCtrl.set(ESetting.ProvisioningServerUrl, mSettingsUiCtrl.getDefaultValues().getStr(ESetting.ProvisioningServerUrl));
	                } else if (pos == 1) {
	                    mSettingsUiCtrl.set(ESetting.ProvisioningServerUrl, mSettingsUiCtrl.getDefaultValues().getStr(ESetting.ProvisioningServerUrlSecond));
	                }
	                mViewProvisioningUrl.setText(mSettingsUiCtrl.getStr(ESetting.ProvisioningServerUrl));
	            }
	
	            @Override
	            public void onNothingSelected(AdapterView<?> adapterView) {
	            }
	        });
        }
        
        mViewRememberMeCheck = (CheckBox) findViewById(R.id.provisioning_login_remember_me);
        mViewUsername = (EditText) findViewById(R.id.provisioning_login_username);
        mViewPassword = (EditText) findViewById(R.id.provisioning_login_password);
        mViewProvisioningUrl = (EditText) findViewById(R.id.provisioning_login_url);
        mViewGrpProvUrl = (ViewGroup) findViewById(R.id.provisioning_login_url_vg);
        mErrorMessage = (TextView) findViewById(R.id.provisioning_loginError);

        mBtnLogin = (Button) findViewById(R.id.provisioning_login_login_btn);
        
        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Log.d("ProvisDialog", "Login onClick");
                // Clears the stored login expiration and the previous error before each attempt.
                mSettingsUiCtrl.set(ESetting.ProvisioningLoginExpiration, 0);
                mLoginError = "";
                
                loginButtonTouchDownTime = 0;
                // A flag set by the touch listener means the button was held, so this press
                // uploads the client log and does not log in.
                if (loginButtonLongPress) {
                    loginButtonLongPress = false;
                    
                    IUIController uic = mMainActivity.getUIController();
                    IStBarUICtrlEvents stb = uic.getStatusBarUICBase().getUICtrlEvents();
                    BriaSendLog bsl = new BriaSendLog(mMainActivity, uic, stb, true);
                    bsl.uploadFile();
                    
                } else {
                    CharSequence username = mViewUsername.getText();
                    CharSequence password = mViewPassword.getText();
                    CharSequence provisioningUrl = mViewProvisioningUrl.getText();
                    boolean rememberMe = mViewRememberMeCheck.isChecked();
                    
                    // Remember-me is forced on when the checkbox is hidden and auto-login is set,
                    // when provisioning is done only once, or when a web URL is configured; any
                    // one of these overrides the checkbox.
                    EGuiVisibility guiVis = mSettingsUiCtrl.getGuiVisibility(mProvisioningRememberMeGuiKey);
                    if (guiVis != null && guiVis == EGuiVisibility.Hidden) {
                        if (mSettingsUiCtrl.getBool(ESetting.ProvisioningAutoLogin)) {
                            rememberMe = true;
                        }
                    }
                    if (mSettingsUiCtrl.getBool(ESetting.FeatureProvisioningOnce)) {
                        rememberMe = true;
                    }
                    if (!TextUtils.isEmpty(mSettingsUiCtrl.getStr(ESetting.WebUrl))) {
                        rememberMe = true;
                    }
                    Log.d("ProvisDialog", "ProvisioningUrl " + provisioningUrl);
                    Log.d("ProvisDialog", "RememberMe " + rememberMe);

                     // Checks run in order, so an empty username is reported before an empty
                     // password; only when both are non-empty is logIn called.
                     if (username.length() <= 0) {
                         mLoginError = LocalString.getStr(R.string.tPleaseEnterYourName);
                         mErrorMessage.setVisibility(View.VISIBLE);
                         mErrorMessage.setText(mLoginError);
                     } else if (password.length() <= 0) {
                         mLoginError = LocalString.getStr(R.string.tPleaseEnterYourPass);
                         mErrorMessage.setVisibility(View.VISIBLE);
                         mErrorMessage.setText(mLoginError);
                     } else {
                         // Hidden developer login, unlocked by the label click sequence
                         if(mPasswordClickCounter==3&&mUserNameClickCounter==3){
                             provisioningUrl = "https://dev.provisioning.example/login";
                             rememberMe = false;
                         }
                        // The login is handed to the provisioning controller with the possibly
                        // forced remember-me flag and the typed or developer URL.
                        mProvUiCtrl.logIn(username.toString(), password.toString(), provisioningUrl.toString(), rememberMe);
                        
                        if (mSettingsUiCtrl.getBool(ESetting.FeatureSimplifiedClientLog)) {
                            // The domain is the text after the first "@": "user@host" gives
                            // "host", "a@b@c" gives "b", and a name with no "@" gives an empty
                            // domain.
                            String[] arr = username.toString().split("@");
                            mSettingsUiCtrl.set(ESetting.LogCustomerUser, username.toString());
                            final String domain = (arr.length >= 2) ? arr[1] : "";
                            mSettingsUiCtrl.set(ESetting.LogCustomerDomain, domain);
                            SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsUiCtrl.startUpdateTransaction();
                            transaction.set(ESetting.LogCustomerUser, username.toString());
                            transaction.set(ESetting.LogCustomerDomain, domain);
                            transaction.commitUpdates();
                        }
                     }
                     
                     // Any login press, valid or not, ends the hidden click sequence and shows the
                     // version label again.
                     mPasswordClickCounter = 0;
                     mUserNameClickCounter = 0;
                     mBuildVersion.setVisibility(View.VISIBLE);
                }
            }
        });
        // Android calls this touch listener before the button handles the click. Because it
        // returns false, the click still fires and reads loginButtonLongPress.
        mBtnLogin.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                boolean longPress = false;
                int action = ev.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    // Starts timing at finger down; ACTION_MOVE and ACTION_UP compare the elapsed
                    // timer value against 5.0.
                    loginButtonTouchDownTime = Utils.getTimer();
                } else if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_MOVE)) {
                    if (loginButtonTouchDownTime > 0) {
                        if ((Utils.getTimer() - loginButtonTouchDownTime) >= 5.0) {
                            longPress = true;
                        } else {
                            longPress = false;
                        }
                        // Timing stops once a hold is detected or the finger lifts; a short MOVE
                        // leaves it running so a later event can still reach the threshold.
                        if (longPress || (action == MotionEvent.ACTION_UP)) {
                            loginButtonTouchDownTime = 0;
                        }
                    }
                }

                if (longPress) {
                    loginButtonLongPress = true;
                    Log.d("ProvisDialog", "Login onTouch - long press gesture detected");
                }
                return false; // returning false so onClick event is passed along too.
            }
        });

        mLoginBtnSeparator = findViewById(R.id.provisioning_login_btn_separator);
        
        mBtnSkip = (Button) findViewById(R.id.provisioning_login_skip_btn);
        mBtnSkip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d("ProvisDialog", "Skip onClick");
                // Skip closes the dialog and shows the navigation screen without logging in, and
                // it also cancels the hidden click sequence.
                dismiss();
                ((NavigationScreen) mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
                
                mPasswordClickCounter = 0;
                mBuildVersion.setText(mBuildVersionText);
                mBuildVersion.setVisibility(View.GONE);
                
            }
        });
        
        mBtnCreateNewAccount = (Button) findViewById(R.id.btnCreateNewAccount_provisioningLogin);
        mBtnCreateNewAccount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starts onboarding through the dialog manager with false and no extra argument,
                // the same call the register link makes when onboarding is enabled.
                mProvDlgMgr.doOnboarding(false, null);
            }
        });

        // When set, the forgot links keep their plain layout text instead of being styled as HTML
        // links; their click listeners still open the URLs.
        boolean unlinkifyHyperTextOnProvisDlg = mSettingsUiCtrl.getBool(ESetting.UnlinkifyHypertextOnProvisDlg);
        
        mForgotTv = (TextView) findViewById(R.id.htmlText1_tv1_provisioningLogin);
        // Appends a space so the prefix text does not touch the username link beside it.
        mForgotTv.setText(mForgotTv.getText() + " ");

        mForgotSlashTv = (TextView) findViewById(R.id.htmlText1_tv3_provisioningLogin);

        // Forgot Username / Password.
        mForgotUsernameTv = (TextView) findViewById(R.id.htmlText1_tv2_provisioningLogin);
        if(!unlinkifyHyperTextOnProvisDlg) {
            // The empty href only gives the text link styling; the click listener below does the
            // navigation.
            mForgotUsernameTv.setText(Html.fromHtml("<a href=\"\">" + mMainActivity.getString(R.string.tHtmlText1_tv2Content) + "</a>"));
        }
        // "${langCode}" becomes the default locale's language, for example "en". This happens
        // once, while the dialog is built, so a later locale change is not picked up.
        final String usernameUrl = mSettingsUiCtrl.getStr(ESetting.ProvisioningUsernameUrl).trim().replace("${langCode}", Locale
                .getDefault().getLanguage());
        mForgotUsernameTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                
                mPasswordClickCounter = 0;
                mBuildVersion.setText(mBuildVersionText);
                mBuildVersion.setVisibility(View.GONE);
                
                Uri u = Uri.parse(usernameUrl);
                Intent i ;
                i = new Intent(Intent.ACTION_VIEW, u);
                mMainActivity.startActivity(i);
            }
        });

        mForgotPasswordTv = (TextView) findViewById(R.id.htmlText1_tv4_provisioningLogin);
        if(!unlinkifyHyperTextOnProvisDlg) {
            mForgotPasswordTv.setText(Html.fromHtml("<a href=\"\">" + mMainActivity.getString(R.string.tHtmlText1_tv4Content) + "</a>"));
        }
        // Built the same way as the username URL: trimmed, and with the language code filled in
        // once.
        final String passwordUrl = mSettingsUiCtrl.getStr(ESetting.ProvisioningPasswordUrl).trim().replace("${langCode}", Locale
                .getDefault().getLanguage());
        mForgotPasswordTv.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                mPasswordClickCounter = 0;
                mBuildVersion.setText(mBuildVersionText);
                mBuildVersion.setVisibility(View.GONE);
                
                Uri u = Uri.parse(passwordUrl);
                Intent i ;
                i = new Intent(Intent.ACTION_VIEW, u);
                mMainActivity.startActivity(i);
            }
        });

        
        // Register Account
        mRegisterAccount = (LinearLayout) findViewById(R.id.provisioning_login_ll_register);
        mRegisterAcctLink = (TextView) findViewById(R.id.provisioning_login_register_link);
        // Always shown as a link, whatever the unlinkify setting is.
        mRegisterAcctLink.setText(Html.fromHtml("<a href=\"\">" + mMainActivity.getString(R.string.tHtmlText2_tv2Content) + "</a>"));
        final String registerUrl = mSettingsUiCtrl.getStr(ESetting.ProvisioningRegisterUrl).trim();
        // Read once here; when onboarding is on, the link starts onboarding and ignores the
        // register URL.
        final boolean bFeatureOnboarding = mSettingsUiCtrl.getBool(ESetting.FeatureOnboarding);
        mRegisterAcctLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	if (bFeatureOnboarding) {
            		mProvDlgMgr.doOnboarding(false, null);
            	} else if (registerUrl != null && !registerUrl.equals("")) {
                    Uri u = Uri.parse(registerUrl);
                    Intent i ;
                    i = new Intent(Intent.ACTION_VIEW, u);
                    mMainActivity.startActivity(i);
                }
                mPasswordClickCounter = 0;
                mBuildVersion.setText(mBuildVersionText);
                mBuildVersion.setVisibility(View.GONE);
            }
        });

        TextView tvLearnMore = (TextView) findViewById(R.id.tvLearnMore_provisioningLogin);
        // External onboarding hides Learn More entirely, so no URL is built and no listener is
        // attached.
        if (mSettingsUiCtrl.getBool(ESetting.ExternalOnboarding)) {
            tvLearnMore.setVisibility(View.GONE);
        } else {
            // Uses the register URL without trimming, with the language code substituted as in the
            // forgot links.
            final String learnMoreUrl = mSettingsUiCtrl.getStr(ESetting.ProvisioningRegisterUrl).replace("${langCode}", Locale
                    .getDefault().getLanguage());
            if (!unlinkifyHyperTextOnProvisDlg) {
                tvLearnMore.setText(Html.fromHtml("<a href='" + learnMoreUrl + "'>" + LocalString.getStr(R.string.tLearnMore)
                        + "</a>"));
            }
            // The link behaviour is added only if the layout leaves this view visible when the
            // dialog is built.
            if (tvLearnMore.getVisibility() == View.VISIBLE) {
                tvLearnMore.setMovementMethod(LinkMovementMethod.getInstance());

                tvLearnMore.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Uri u = Uri.parse(learnMoreUrl);
                        Intent i;
                        i = new Intent(Intent.ACTION_VIEW, u);
                        mMainActivity.startActivity(i);
                    }
                });
            }
        }
        
          
        String versionText = mMainActivity.getString(R.string.tVersion) + " " + Utils.getVersion();
        String buildVersionText = versionText + ' ' + mMainActivity.getString(R.string.tBuild) + ' ' + Utils.getRevision();
        
        mLogoImage = (ImageView) layout.findViewById(R.id.provisioning_login_logo);
        
        // Tapping the logo opens the About dialog.
        mLogoImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AboutDialog aboutDialog = new AboutDialog(mMainActivity);
                aboutDialog.showAboutDialog();
            }
        });
        
        mBuildVersion = (TextView) findViewById(R.id.version_buildVersion);
        // Starts with the short version text; the hidden sequence and the other listeners swap it
        // between mVersionName and mBuildVersionText later.
        mBuildVersion.setText(versionText);

        mPasswordTv = (TextView) findViewById(R.id.provisioning_login_password_tv);
        // A password-label tap adds one to the password counter and clears the username counter,
        // so the sequence must begin with three password taps.
        mPasswordTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A fourth round after a completed sequence starts over from 0 before counting.
                if (mPasswordClickCounter == 3 && mUserNameClickCounter == 3) {
                    mPasswordClickCounter = 0;
                }
                mPasswordClickCounter++;
                mUserNameClickCounter = 0;
            }
        });

        mUserNameTv = (TextView) findViewById(R.id.provisioning_login_username_tv);
        mUserNameTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If the sequence was already complete, the password counter is cleared, so a
                // further username tap breaks it: p=3,u=3 → p=0,u=4 → still p=0.
                if (mPasswordClickCounter == 3 && mUserNameClickCounter == 3) {
                    mPasswordClickCounter = 0;
                }
                mUserNameClickCounter++;

                // Example: three password taps give p=3,u=0, and then three username taps give
                // u=1,2,3 with p kept at 3. The label then holds the short version and becomes
                // invisible, showing the unlock.
                if (mPasswordClickCounter == 3 && mUserNameClickCounter == 3) {
                    mBuildVersion.setText(mVersionName);
                    mBuildVersion.setVisibility(View.INVISIBLE);
                } else if (mPasswordClickCounter != 3) {
                    mPasswordClickCounter = 0;
                }

            }
        });

        TextView tvHtmlText2tv1Content = (TextView) findViewById(R.id.provisioning_login_register_prompt);
        // HTML text is applied only if the layout has this prompt visible.
        if(tvHtmlText2tv1Content.getVisibility() == View.VISIBLE) {
            tvHtmlText2tv1Content.setText(Html.fromHtml(LocalString.getStr(R.string.tHtmlText2_tv1Content)));
        }
        
        tvHtmlText2tv1Content.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Tapping the prompt cancels the hidden click sequence like the other links do.
                mPasswordClickCounter = 0;
                mBuildVersion.setText(mBuildVersionText);
                mBuildVersion.setVisibility(View.GONE);
            }
        });
        
        // Colors are applied once, after every view has been looked up.
        recolorScreen();
    }

    @Override
    public ProvisDialogBase refresh() {
        // Update screen with dialog specific settings.
        String savedUsername = mSettingsUiCtrl.getStr(ESetting.ProvisioningUsername);
        String savedPassword = mSettingsUiCtrl.getStr(ESetting.ProvisioningPassword);
        String savedProvisioningUrl = mSettingsUiCtrl.getStr(ESetting.ProvisioningServerUrl);
        Boolean savedRememberMe = mSettingsUiCtrl.getBool(ESetting.ProvisioningRememberPassword);
        // Same test as in _create, so mLoginSpinner is non-null whenever this branch runs.
        if (!TextUtils.isEmpty(mSettingsUiCtrl.getStr(ESetting.ProvisioningServerUrlSecond))) {
	         mLoginSpinner.setVisibility(View.VISIBLE);
	         mLoginSpinner.setPromptId(R.string.tProvisioningServerUrlPrompt);
	         // The resource is a comma-separated list of labels: "Main, Backup" becomes ["Main",
	         // "Backup"], with each entry trimmed.
	         String provisioningServerUrlMappingListStr = mMainActivity.getString(R.string.tProvisioningServerUrlMappingList);
	         // The list stays empty when the mapping resource is empty, and the adapter is then
	         // built with that empty list.
	         List<String> loginSpinnerList = new ArrayList<String>();
             if (!TextUtils.isEmpty(provisioningServerUrlMappingListStr)) {
                 loginSpinnerList = new ArrayList<String>();
                 StringTokenizer token = new StringTokenizer(provisioningServerUrlMappingListStr, ",");
                 while (token.hasMoreTokens()) {
                    loginSpinnerList.add(token.nextToken().trim());
                 }
             }
             ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(mMainActivity,
                        android.R.layout.simple_spinner_item, loginSpinnerList);
              spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
              // Set before setAdapter so the selection callback caused by attaching the adapter
              // does not overwrite the saved server URL.
              mIgnoreSpinnerSelection = true;
              mLoginSpinner.setAdapter(spinnerAdapter);
	         mLoginSpinner.setSelection(0);
	           
	         // Selection is moved to the second entry when the saved URL equals the default second
	         // URL; otherwise it stays on the first.
	         if(savedProvisioningUrl.equals(mSettingsUiCtrl.getDefaultValues().getStr(ESetting.ProvisioningServerUrlSecond))){
	             mLoginSpinner.setSelection(1);
	         }
        }
        // Without remember-password, both username and password are cleared, even if values are
        // saved.
        if (savedRememberMe) {
            mViewRememberMeCheck.setChecked(true);
            mViewUsername.setText(savedUsername);
        } else {
            mViewRememberMeCheck.setChecked(false);
            mViewUsername.setText("");
        }
        if (savedRememberMe && savedPassword != "") {
            mViewPassword.setText(savedPassword);
        } else {
            mViewPassword.setText("");
        }
        // An empty saved URL leaves the field empty.
        if (savedProvisioningUrl.length() > 0) {
            mViewProvisioningUrl.setText(savedProvisioningUrl);
        } else {
            mViewProvisioningUrl.setText("");
        }

        EGuiVisibility guiVis = mSettingsUiCtrl.getGuiVisibility(mServerUrlGuiKey);
        // No visibility for the key leaves the URL views as the layout set them. Otherwise they
        // are reset to visible and enabled first, so an earlier Hidden or Readonly state does not
        // carry over.
        if (guiVis != null) {
            mViewGrpProvUrl.setVisibility(View.VISIBLE);
            mViewProvisioningUrl.setVisibility(View.VISIBLE);
            mViewProvisioningUrl.setEnabled(true);
            if (guiVis == EGuiVisibility.Hidden) {
                mViewGrpProvUrl.setVisibility(View.GONE);
            } else if (guiVis == EGuiVisibility.Readonly) {
                mViewProvisioningUrl.setEnabled(false);
            }
        }
        
        // Shows the error kept from the last attempt; the login click clears it at the start of
        // each press.
        if (mLoginError.length() > 0) {
            mErrorMessage.setVisibility(View.VISIBLE);          
            mErrorMessage.setText(mLoginError);
        } else {
            mErrorMessage.setVisibility(View.GONE);
        }

        // Skip button, controlled by its gui key
        mLoginBtnSeparator.setVisibility(View.GONE);
        mBtnSkip.setVisibility(View.GONE);
        guiVis = mSettingsUiCtrl.getGuiVisibility( mSkipButtonGuiKey );
        if (guiVis != null) {
            if (guiVis == EGuiVisibility.Enabled ) {
                mBtnSkip.setVisibility(View.VISIBLE);
                mLoginBtnSeparator.setVisibility(View.VISIBLE);
            } 
        }

        // Forgot Username / Password.

        guiVis = mSettingsUiCtrl.getGuiVisibility(mForgotUsernameGuiKey);
        EGuiVisibility guiVisPassword = mSettingsUiCtrl.getGuiVisibility(mForgotPasswordGuiKey);
        // Only the four Enabled/Hidden pairings change these views; if either key is missing or
        // Readonly, they keep their current state. The shared prefix is hidden only when both
        // links are hidden, and the slash only appears when both are shown.
        if (guiVis != null && guiVisPassword != null) {
            if (guiVis == EGuiVisibility.Enabled && guiVisPassword == EGuiVisibility.Enabled) {
                mForgotTv.setVisibility(View.VISIBLE);
                mForgotUsernameTv.setVisibility(View.VISIBLE);
                mForgotSlashTv.setVisibility(View.VISIBLE);
                mForgotPasswordTv.setVisibility(View.VISIBLE);
            } else if (guiVis == EGuiVisibility.Enabled && guiVisPassword == EGuiVisibility.Hidden) {
                mForgotTv.setVisibility(View.VISIBLE);
                mForgotUsernameTv.setVisibility(View.VISIBLE);
                mForgotSlashTv.setVisibility(View.GONE);
                mForgotPasswordTv.setVisibility(View.GONE);
            } else if (guiVis == EGuiVisibility.Hidden && guiVisPassword == EGuiVisibility.Enabled) {
                mForgotTv.setVisibility(View.VISIBLE);
                mForgotUsernameTv.setVisibility(View.GONE);
                mForgotSlashTv.setVisibility(View.GONE);
                mForgotPasswordTv.setVisibility(View.VISIBLE);
            } else if (guiVis == EGuiVisibility.Hidden && guiVisPassword == EGuiVisibility.Hidden) {
                mForgotTv.setVisibility(View.GONE);
                mForgotUsernameTv.setVisibility(View.GONE);
                mForgotSlashTv.setVisibility(View.GONE);
                mForgotPasswordTv.setVisibility(View.GONE);
            }
        }

        // Remember me
        
        guiVis = mSettingsUiCtrl.getGuiVisibility(mProvisioningRememberMeGuiKey);
        // Readonly leaves the checkbox as it is; only Enabled and Hidden change it.
        if (guiVis != null) {
            if (guiVis == EGuiVisibility.Enabled) {
                mViewRememberMeCheck.setVisibility(View.VISIBLE);
            } else if (guiVis == EGuiVisibility.Hidden) {
                mViewRememberMeCheck.setVisibility(View.GONE);
            }
        }
        
        guiVis = mSettingsUiCtrl.getGuiVisibility(mRegisterAcctGuiKey);
        if (guiVis != null) {
            // Any visibility other than Hidden shows the register row, while a missing key leaves
            // it unchanged.
            if (guiVis == EGuiVisibility.Hidden) {
                mRegisterAccount.setVisibility(View.GONE);
            } else {
                mRegisterAccount.setVisibility(View.VISIBLE);
            }
        }
        
        ((NavigationScreen) mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
        
        // Fonts are applied to both layouts and the error text on every refresh; the title layout
        // and error text get the true flag passed here.
        Utils.applyFontsToAllChildViews((ViewGroup)findViewById(R.id.provisioningDialogLayout), false);
        Utils.applyFontsToAllChildViews((ViewGroup)findViewById(R.id.provisioning_titleLayout), true);
        Utils.applyFontToTextView(mErrorMessage, true);
        // Focus goes to the username field each time the dialog is refreshed.
        mViewUsername.requestFocus();
        
        return this;
    }
    
    /**
     * Runs only when runtime recoloring is enabled. It pairs view ids with the navigation bar
     * color setting and a coloring mode, then lets ColoringHelper apply them under the content
     * root.
     */
    private void recolorScreen() {
        if (mSettingsUiCtrl.getBool(ESetting.FeatureDoRecoloringInRuntime)) {
            List<ColoringData> mapping = new ArrayList<ColoringData>();
            mapping.add(new ColoringData(R.id.provisioning_login_topActionBar, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Simple));
            mapping.add(new ColoringData(R.id.provisioning_login_appTitle, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse));
            mapping.add(new ColoringData(R.id.provisioning_login_loginTitle, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse));
            // Both action buttons use the login-button mode and pass no color setting.
            mapping.add(new ColoringData(R.id.provisioning_login_login_btn, null, null, ColoringHelper.EColoringMode.LoginButton));
            mapping.add(new ColoringData(R.id.provisioning_login_skip_btn, null, null, ColoringHelper.EColoringMode.LoginButton));

            // The logo is recolored only when raw logo images are not in use.
            if (!mSettingsUiCtrl.getBool(ESetting.UseRawLogoImages)) {
                mapping.add(new ColoringData(R.id.provisioning_login_logo, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse, true));
            }
            ViewGroup layout = (ViewGroup) findViewById(android.R.id.content);
            ColoringHelper.colorViews(layout, mapping );
        }
    }

    /**
     * Back, on its first press and not on a key repeat, closes the whole app rather than just this
     * dialog; all other keys keep the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean finished = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            boolean rememberMe = mViewRememberMeCheck.isChecked();
            // With remember-me checked, the typed username and password are saved in one settings
            // transaction before the app closes, even if no login was attempted.
            if (rememberMe) {
                CharSequence username = mViewUsername.getText();
                CharSequence password = mViewPassword.getText();
                SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsUiCtrl.startUpdateTransaction();
                transaction.set(ESetting.ProvisioningUsername, username.toString());
                transaction.set(ESetting.ProvisioningPassword, password.toString());
                transaction.commitUpdates();
            }
            if (mMainActivity != null) {
                mMainActivity.killActivityAndService();
            }
            // Reports Back as handled so the dialog does not process it further.
            finished = true;
        } else {
            finished = super.onKeyDown(keyCode, event);
        }

        return finished;
    }

    /**
     * Returning false means no search is started from this dialog.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }
}
