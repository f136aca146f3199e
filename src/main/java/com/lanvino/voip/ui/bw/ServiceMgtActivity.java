/*
 * Runs the screen where a user views and changes the call services of one chosen account:
 * forwarding always, on busy and on no answer, do not disturb, remote office, simultaneous ring,
 * anywhere locations, enterprise calls and dialing an enterprise number. onCreate inflates one
 * content view per service dialog, and the reload methods copy the controller's current objects
 * into two places: the main rows (check icons and label colors) and those views, so each dialog
 * opens already filled in. A tap either flips a service's active flag at once or opens its dialog
 * through showDialog. A dialog's Apply handler writes the edited object back through the
 * service-management controller, and its Cancel handler refills the view from the controller.
 * Every controller is reached through the running service instance, and settings or
 * reload-finished notifications rebuild the whole screen through reloadActivity.
 */
package com.lanvino.voip.ui.bw;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.Location;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimRingLocation;
import com.lanvino.common.util.broadworks.object.SimRingLocations;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.settings.bw.IBWServiceMgtUICtrlActions;
import com.lanvino.voip.uicontroller.settings.bw.IBWServiceMgtUICtrlObserver;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Acts as the click listener for every row and check icon, and observes both the settings group
 * for this data and the service-management controller. Both observers are attached in onCreate and
 * detached in onDestroy.
 */
public class ServiceMgtActivity extends Activity implements View.OnClickListener, ISettingsUiObserver, IBWServiceMgtUICtrlObserver {
	/**
	 * Separator used both to join number lists in the reload methods and to split them in the
	 * Apply handlers, so text written by one side is read back line by line by the other.
	 */
	String newLine = System.getProperty("line.separator");
	/**
	 * Spinner entries for the ring count before no-answer forwarding. Index 0 is "None", which is
	 * stored as "0"; each index i from 1 up holds the number i + 1, so a stored value n shows at
	 * index n - 1. For example, "4" shows at index 3.
	 */
	public static final String[] numberOfRingsArr = {"None","2","3","4","5","6","7","8","9","10","11","12","13","14","15"};
	/**
	 * Disabled while a full reload runs and enabled again in reloadActivity.
	 */
	private Button refreshButton;
	
	/**
	 * Inflater kept from onCreate. The views below are inflated once and handed to the dialogs as
	 * their content, and the reload methods fill them, so a cached dialog shows whatever the
	 * reload methods last wrote into its view.
	 */
	private LayoutInflater factory = null;
	private View accountSettingsDialog = null;
	private View broadWorksAnywhereDialog = null;
	private View callForwardAlwaysDialog = null;
	private View callForwardBusyDialog = null;
	private View callForwardNoAnswerDialog = null;
	private View doNotDisturbDialog = null;
	private View remoteOfficeDialog = null;
	private View simultaneousRingPersonalDialog = null;
	private View callNumberDialog = null;
	
	/**
	 * Set when the progress dialog id is created in onCreateDialog.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Display names of the enabled accounts. After initAccountPanel removes the disabled accounts
	 * from allAccounts, each index names the same account in both lists.
	 */
	private CharSequence[] mAccounts = null;
	private List<Account> allAccounts = null;
	/**
	 * Index into mAccounts of the account chosen for this screen; -1 means none is chosen, and the
	 * chooser's Apply then does nothing.
	 */
	private int checkedItem = -1;
	private AlertDialog accountsAlertDialog = null;
	/**
	 * Credential inputs and their container. initAccountPanel creates them anew each time, and
	 * they are shown inside the account chooser dialog.
	 */
	private EditText etBwUserName = null;
	private EditText etBwPassword = null;
	private LinearLayout llCredential = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("BroadWorksServiceMgtActivity", "ServiceMgtActivity::onCreate()");
        super.onCreate(savedInstanceState);
       	factory = LayoutInflater.from(this);
    	// The dialog content views are inflated before any reload method runs, because those
    	// methods write straight into them and would find nothing otherwise.
    	accountSettingsDialog = factory.inflate(R.layout.bw_account_settings_dialog, null);
    	broadWorksAnywhereDialog = factory.inflate(R.layout.bw_anywhere_dialog, null);
    	callForwardAlwaysDialog = factory.inflate(R.layout.bw_call_forward_always_dialog, null);
    	callForwardBusyDialog = factory.inflate(R.layout.bw_call_forward_busy_dialog, null);
    	callForwardNoAnswerDialog = factory.inflate(R.layout.bw_call_forward_no_answer_dialog, null);
    	doNotDisturbDialog = factory.inflate(R.layout.bw_do_not_disturb_dialog, null);
    	remoteOfficeDialog = factory.inflate(R.layout.bw_remote_office_dialog, null);
    	simultaneousRingPersonalDialog = factory.inflate(R.layout.bw_simultaneous_ring_dialog, null);
    	callNumberDialog = factory.inflate(R.layout.bw_call_number_dialog, null);
    	
    	// Only the settings group for this data is observed, so changes to other settings never
    	// reach onSettingsChanged.
    	getSettingsController().attachObserver(this, new ESettingGroup[]{ESettingGroup.BroadWorksData});
    	getIBWServiceMgtUICtrlObserver().attachObserver(this);
        setContentView(R.layout.bw_service_mgmt);
        // Every row and every check icon gets this activity as its click listener; onClick tells
        // them apart first by view class and then by id.
        LinearLayout ll_account = (LinearLayout) findViewById(R.id.ll_account);
        ll_account.setOnClickListener(this);
        LinearLayout ll_enterprise_calls = (LinearLayout) findViewById(R.id.ll_enterprise_calls);
        ll_enterprise_calls.setOnClickListener(this);
        LinearLayout ll_broadworks_anywhere = (LinearLayout) findViewById(R.id.ll_broadworks_anywhere);
        ll_broadworks_anywhere.setOnClickListener(this);
        ImageView iv_call_forward_always = (ImageView) findViewById(R.id.iv_call_forward_always);
        iv_call_forward_always.setOnClickListener(this);
        RelativeLayout rl_call_forward_always = (RelativeLayout) findViewById(R.id.rl_call_forward_always);
        rl_call_forward_always.setOnClickListener(this);
        ImageView iv_call_forward_busy = (ImageView) findViewById(R.id.iv_call_forward_busy);
        iv_call_forward_busy.setOnClickListener(this);
        RelativeLayout rl_call_forward_busy = (RelativeLayout) findViewById(R.id.rl_call_forward_busy);
        rl_call_forward_busy.setOnClickListener(this);
        ImageView iv_call_forward_no_answer = (ImageView) findViewById(R.id.iv_call_forward_no_answer);
        iv_call_forward_no_answer.setOnClickListener(this);
        RelativeLayout rl_call_forward_no_answer = (RelativeLayout) findViewById(R.id.rl_call_forward_no_answer);
        rl_call_forward_no_answer.setOnClickListener(this);
        ImageView iv_do_not_disturb = (ImageView) findViewById(R.id.iv_do_not_disturb);
        iv_do_not_disturb .setOnClickListener(this);
        RelativeLayout rl_do_not_disturb = (RelativeLayout) findViewById(R.id.rl_do_not_disturb);
        rl_do_not_disturb.setOnClickListener(this);
        ImageView iv_remote_office = (ImageView) findViewById(R.id.iv_remote_office);
        iv_remote_office.setOnClickListener(this);
        RelativeLayout rl_remote_office = (RelativeLayout) findViewById(R.id.rl_remote_office);
        rl_remote_office.setOnClickListener(this);
        ImageView iv_simultaneous_ring = (ImageView) findViewById(R.id.iv_simultaneous_ring);
        iv_simultaneous_ring.setOnClickListener(this);
        RelativeLayout rl_simultaneous_ring = (RelativeLayout) findViewById(R.id.rl_simultaneous_ring);
        rl_simultaneous_ring.setOnClickListener(this);
        TextView tv_call_number = (TextView) findViewById(R.id.tv_call_number);
        tv_call_number.setOnClickListener(this);
        refreshButton = (Button) findViewById(R.id.btn_refresh);
        refreshButton.setOnClickListener(this);
        
        // initAccountPanel must run before reloadData. reloadAccountsPanel walks allAccounts and
        // writes into etBwUserName and etBwPassword, and only initAccountPanel creates those.
        initAccountPanel();
        reloadData();
	}

	@Override
	protected void onDestroy() {
		// The observers attached in onCreate go with the screen; a stopped service took them already.
		if(getSettingsController() != null) {
			getSettingsController().detachObserver(this);
			getIBWServiceMgtUICtrlObserver().detachObserver(this);
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();	
		// Coloring and fonts are applied again on each resume, not only on creation.
		recolorScreen();
	}

	private void recolorScreen() {
		// The mapping styles only the refresh button, as a login button. colorViews then walks the
		// whole content tree from android.R.id.content, and fonts are applied to every child view.
		List<ColoringData> mapping = new ArrayList<ColoringData>();
		mapping.add(new ColoringData(R.id.btn_refresh,	null, null, ColoringHelper.EColoringMode.LoginButton, true));
		ViewGroup layout = (ViewGroup)findViewById(android.R.id.content);
		ColoringHelper.colorViews(layout, mapping);
		Utils.applyFontsToAllChildViews(layout, false);		
	}
	
	
	/**
	 * Whitespace-only text counts as empty: "  " gives true. So a forward-to number made only of
	 * spaces cannot be switched on from the icon.
	 */
	private boolean isEmpty(String value) {
		return (value == null || value.trim().equals(""));
	}
	
	public void onClick(View v) {
		
		// Button is tested first because Button extends TextView. In the TextView branch the
		// refresh button would match no id and the tap would do nothing.
		if(v instanceof Button) {

			// The button stays disabled until reloadActivity enables it again, which happens when
			// onReloadDataFinished or onSettingsChanged arrives.
			refreshButton.setEnabled(false);
			getBWServiceMgtController().reloadAllBroadWorksData();
		} else if(v instanceof ImageView) {

    		ImageView iv = (ImageView) v;
            // Tapping a forwarding icon flips its active flag at once, without opening a dialog.
            // Switching it on needs a forward-to number that is not blank by isEmpty; switching it
            // off is allowed even when the number is empty.
            if(iv.getId() == R.id.iv_call_forward_always) {
        		CallForwardingAlways callForwardingAlways = getBWServiceMgtController().getCallForwardingAlways();
        		if(callForwardingAlways != null) {
            		if(!callForwardingAlways.isActive() && isEmpty(callForwardingAlways.getForwardToPhoneNumber())) {
        				CustomToast.makeCustText(this, getResources().getString(R.string.tBroadWorksPhoneNumberMissing), Toast.LENGTH_SHORT).show();
            		} else {
            			// The icon is redrawn from the new flag before the controller call. If
            			// that call throws, a toast is shown and reloadCallForwardingAlways
            			// redraws the row and the dialog view from whatever the controller then
            			// holds.
            			callForwardingAlways.setActive(!callForwardingAlways.isActive());
                		setCheckBoxImageResource(R.id.iv_call_forward_always, callForwardingAlways.isActive());
                		try {
                			getBWServiceMgtController().setCallForwardingAlways(callForwardingAlways);
                		} catch (BroadWorksException bwe) {
                			CustomToast.makeCustText(this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
                			reloadCallForwardingAlways();
                		}
            		}
        		} else {
        			// When the controller has no object, the icon's id gets the broken-connection
        			// dialog. That dialog removes itself when dismissed, so a later tap asks for
        			// the data again.
        			showDialog(iv.getId());
        		}
            } else if(iv.getId() == R.id.iv_call_forward_busy) {
            	// Same rule as the always-forward icon: switching on needs a non-blank number,
            	// switching off is always allowed.
            	CallForwardingBusy callForwardingBusy = getBWServiceMgtController().getCallForwardingBusy();
        		if(callForwardingBusy != null) {
            		if(!callForwardingBusy.isActive() && isEmpty(callForwardingBusy.getForwardToPhoneNumber())) {
        				CustomToast.makeCustText(this, getResources().getString(R.string.tBroadWorksPhoneNumberMissing), Toast.LENGTH_SHORT).show();
            		} else {
                		callForwardingBusy.setActive(!callForwardingBusy.isActive());
                		setCheckBoxImageResource(R.id.iv_call_forward_busy, callForwardingBusy.isActive());
                		try {
                			getBWServiceMgtController().setCallForwardingBusy(callForwardingBusy);
                		} catch (BroadWorksException bwe) {
                			CustomToast.makeCustText(this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
                			reloadCallForwardingBusy();
                		}
            		}
        		} else {
        			showDialog(iv.getId());
        		}
            } else if(iv.getId() == R.id.iv_call_forward_no_answer) {
        		// Same rule again for no-answer forwarding. The ring count is not checked here;
        		// only the number is.
        		CallForwardingNoAnswer callForwardingNoAnswer = getBWServiceMgtController().getCallForwardingNoAnswer();
        		if(callForwardingNoAnswer != null) {
            		if(!callForwardingNoAnswer.isActive() && isEmpty(callForwardingNoAnswer.getForwardToPhoneNumber())) {
        				CustomToast.makeCustText(this, getResources().getString(R.string.tBroadWorksPhoneNumberMissing), Toast.LENGTH_SHORT).show();
            		} else {
                		callForwardingNoAnswer.setActive(!callForwardingNoAnswer.isActive());
                		setCheckBoxImageResource(R.id.iv_call_forward_no_answer, callForwardingNoAnswer.isActive());
                		try {
                			getBWServiceMgtController().setCallForwardingNoAnswer(callForwardingNoAnswer);
                		} catch (BroadWorksException bwe) {
                			CustomToast.makeCustText(this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
                			reloadCallForwardingNoAnswer();
                		}
            		}
                } else {
                	showDialog(iv.getId());
                }
            } else if(iv.getId() == R.id.iv_do_not_disturb) {
            	// Do not disturb needs no number, so its flag flips whenever the object exists.
            	DoNotDisturb doNotDisturb = getBWServiceMgtController().getDoNotDisturb();
            	if(doNotDisturb != null) {
            		doNotDisturb.setActive(!doNotDisturb.isActive());
            		setCheckBoxImageResource(R.id.iv_do_not_disturb, doNotDisturb.isActive());
            		try {
            			getBWServiceMgtController().setDoNotDisturb(doNotDisturb);
            		} catch (BroadWorksException bwe) {
            			CustomToast.makeCustText(this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
            			reloadDoNotDisturb();
            		}
                } else {
                	showDialog(iv.getId());
                }
            } else if(iv.getId() == R.id.iv_remote_office) {
         		RemoteOffice remoteOffice = getBWServiceMgtController().getRemoteOffice();
         		if(remoteOffice != null) {
            		// Remote office is checked against its remote office number rather than a
            		// forward-to number.
            		if(!remoteOffice.isActive() && isEmpty(remoteOffice.getRemoteOfficeNumber())) {
        				CustomToast.makeCustText(this, getResources().getString(R.string.tBroadWorksPhoneNumberMissing), Toast.LENGTH_SHORT).show();
            		} else {
                		remoteOffice.setActive(!remoteOffice.isActive());
                		setCheckBoxImageResource(R.id.iv_remote_office, remoteOffice.isActive());
                		try {
                 			getBWServiceMgtController().setRemoteOffice(remoteOffice);
                		} catch (BroadWorksException bwe) {
                			CustomToast.makeCustText(this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
                			reloadRemoteOffice();
                		}
            		}
         		} else {
                	showDialog(iv.getId());
                }
            } else if(iv.getId() == R.id.iv_simultaneous_ring) {
            	SimultaneousRingPersonal simultaneousRingPersonal = getBWServiceMgtController().getSimultaneousRingPersonal();
        		if(simultaneousRingPersonal != null) {
            		// Simultaneous ring can only be switched on when it has at least one ring
            		// location. A null location list or a count below 1 blocks switching on, while
            		// switching off is always allowed.
            		if(!simultaneousRingPersonal.isActive() && (simultaneousRingPersonal.getSimRingLocations() == null
            				|| simultaneousRingPersonal.getSimRingLocations().getSimRingLocationCount() < 1)) {
        				CustomToast.makeCustText(this, getResources().getString(R.string.tBroadWorksPhoneNumberMissing), Toast.LENGTH_SHORT).show();
            		} else {
                		simultaneousRingPersonal.setActive(!simultaneousRingPersonal.isActive());
                		setCheckBoxImageResource(R.id.iv_simultaneous_ring, simultaneousRingPersonal.isActive());
                		try {
                			getBWServiceMgtController().setSimultaneousRingPersonal(simultaneousRingPersonal);
                		} catch (BroadWorksException bwe) {
                			CustomToast.makeCustText(this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
                			reloadSimultaneousRingPersonal();
                		}
            		}
        		} else {
                	showDialog(iv.getId());
                }
            }
        } else if(v instanceof TextView) {
        	// Only the call-number text opens a dialog; any other text view that reaches this
        	// branch is ignored.
        	TextView tv = (TextView) v;
        	if(tv.getId() == R.id.tv_call_number) {
        		showDialog(R.id.tv_call_number);
        	}
        } else if(v instanceof LinearLayout) {
        	// The account, enterprise-call and anywhere rows open dialogs whose ids are the row
        	// ids themselves.
        	LinearLayout ll = (LinearLayout) v;
        	if(ll.getId() == R.id.ll_enterprise_calls) {
        		showDialog(R.id.ll_enterprise_calls);
        	} else if(ll.getId() == R.id.ll_account) {
        		showDialog(R.id.ll_account);
        	} else if(ll.getId() == R.id.ll_broadworks_anywhere) {
        		showDialog(R.id.ll_broadworks_anywhere);
        	}
        } else if(v instanceof RelativeLayout) {
        	// Each service row opens its full dialog under the row id, which differs from its
        	// icon's id. So the row and the icon of one service keep separate cached dialogs.
        	RelativeLayout rl = (RelativeLayout) v;
        	if(rl.getId() == R.id.rl_call_forward_always) {
        		showDialog(R.id.rl_call_forward_always);
        	} else if(rl.getId() == R.id.rl_call_forward_busy) {
        		showDialog(R.id.rl_call_forward_busy);
        	} else if(rl.getId() == R.id.rl_call_forward_no_answer) {
        		showDialog(R.id.rl_call_forward_no_answer);
        	} else if(rl.getId() == R.id.rl_do_not_disturb) {
        		showDialog(R.id.rl_do_not_disturb);
        	} else if(rl.getId() == R.id.rl_remote_office) {
        		showDialog(R.id.rl_remote_office);
        	} else if(rl.getId() == R.id.rl_simultaneous_ring) {
        		showDialog(R.id.rl_simultaneous_ring);
        	}
        }
	}
	 
    /**
     * Dialog ids reuse the view ids that were clicked, plus R.string.progress_dialog for the
     * progress dialog. The platform caches a dialog per id after its first creation, so the null
     * checks here decide which dialog that id keeps while this activity lives; a broken-connection
     * dialog alone is dropped when it closes.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	if(id == R.string.progress_dialog) {
            // ProgressDialog.show both builds and shows the dialog; the same instance is also kept
            // in progressDialog.
            progressDialog = ProgressDialog.show(ServiceMgtActivity.this,
            		"Please wait...", "Retrieving data ...", true);
            dialog = progressDialog;
    	} else if(id == R.id.iv_call_forward_always ||
    			id == R.id.iv_call_forward_busy ||
    			id == R.id.iv_call_forward_no_answer ||
    			id == R.id.iv_do_not_disturb ||
    			id == R.id.iv_remote_office ||
    			id == R.id.iv_simultaneous_ring) {
    		// In this class, icon ids reach showDialog only from the null-object paths in onClick,
    		// so they always get the broken-connection dialog.
    		dialog = getDialogBrokenConnection(id);
    	} else if(id == R.id.ll_account) {
        	// The chooser takes mAccounts and checkedItem as they are when it is created.
        	// initAccountPanel removes this cached dialog so that a new one picks up the rebuilt
        	// list and credential views.
        	accountsAlertDialog = new AlertDialog.Builder(this)
	        .setIcon(null)
	        .setTitle(R.string.tAccounts)
	        .setSingleChoiceItems(mAccounts, checkedItem, new DialogInterface.OnClickListener() {

	            public void onClick(DialogInterface dialog, int whichButton) {

    	        	// A choice fills the credential fields at once. An account with a stored user
    	        	// name shows that name and its stored password; otherwise its authorization
    	        	// name and password are offered. For example, an account whose stored user
    	        	// name is "" shows its authorization name.
    	        	checkedItem = whichButton;
    	        	Account checkedAccount = allAccounts.get(whichButton);
    	        	if(checkedAccount.getStr(EAccSetting.BwUserName) != null && !checkedAccount.getStr(EAccSetting.BwUserName).equals("")) {
    	        		etBwUserName.setText(checkedAccount.getStr(EAccSetting.BwUserName));
    	        		etBwPassword.setText(checkedAccount.getStr(EAccSetting.BwPassword));
    	        	} else {
    	        		etBwUserName.setText(checkedAccount.getAuthorizationName());
    	        		etBwPassword.setText(checkedAccount.getPassword());
    	        	}
	            }
	        })
	        .setPositiveButton(R.string.t_apply, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	// Apply does nothing when no account is chosen (-1) or when the index lies
	            	// outside mAccounts.
	            	if(checkedItem > -1 && checkedItem < mAccounts.length) {
		            	// The nickname is stored as the chosen account id, which is the key
		            	// initAccountPanel and reloadAccountsPanel match against. Then the typed
		            	// credentials are saved on the account, the account is updated, all
		            	// service data is reloaded, and the screen closes.
		            	getSettingsController().set(ESetting.BroadWorksAccountId, allAccounts.get(checkedItem).getNickname());
		            	Log.d("BroadWorksServiceMgtActivity", "New BroadWorks account id: " + allAccounts.get(checkedItem).getNickname());
		            	allAccounts.get(checkedItem).set(EAccSetting.BwUserName, etBwUserName.getText().toString());
		            	allAccounts.get(checkedItem).set(EAccSetting.BwPassword, etBwPassword.getText().toString());
		            	getAccountsController().changeAccount(allAccounts.get(checkedItem), true);
		            	getBWServiceMgtController().reloadAllBroadWorksData();
		            	finish();
	            	}
	            }
	        })
	        .setNegativeButton(R.string.t_cancel, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	// Cancel drops the typed credentials by reading them again from the stored
	            	// account.
	            	reloadAccountsPanel();
	            }
	        })
	        .setView(llCredential)
	        .create();
        	dialog = accountsAlertDialog;
    	} else if(id == R.id.ll_enterprise_calls) {
    		dialog = new AlertDialog.Builder(this)
	        .setIcon(null)
	        .setTitle(R.string.t_enterprise_calls)
	        .setView(accountSettingsDialog)
	        .setPositiveButton(R.string.t_apply, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	// Reads the server text and the enterprise-call check from the account
	            	// settings view and stores both as settings; the screen is then rebuilt.
	            	EditText phoneNumberEditOnCallForwardAlwaysDialog = (EditText) (accountSettingsDialog.findViewById(R.id.xsp_edit));
	            	CheckBox ringSplashCheckOnCallForwardAlwaysDialog = (CheckBox) (accountSettingsDialog.findViewById(R.id.enterprise_call_check));
	        		String xspEdit = phoneNumberEditOnCallForwardAlwaysDialog.getText().toString();
	        		boolean enterpriseCallCheck = ringSplashCheckOnCallForwardAlwaysDialog.isChecked();
	            	getSettingsController().set(ESetting.BroadWorksEnterpriseCall, enterpriseCallCheck);
	            	
	            	getSettingsController().set(ESetting.BroadWorksXsiServer, xspEdit);
	        		reloadActivity();
	            }
	        })
	        .setNegativeButton(R.string.t_cancel, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	// Cancel restores the check and the server text from the stored settings.
	            	reloadEnterpriseCallPanel();
	            }
	        })
	        .create(); 	
    	} else if(id == R.id.ll_broadworks_anywhere) {
    		// The object is read here only to choose which dialog this id caches; Apply reads it
    		// again.
    		BroadWorksAnywhere broadWorksAnywhere = getBWServiceMgtController().getBroadWorksAnywhere();
    		if(broadWorksAnywhere == null) {
        		dialog = getDialogBrokenConnection(id);
    		} else {
    			dialog = new AlertDialog.Builder(this)
    			.setIcon(null)
    			.setTitle(R.string.t_broadworks_anywhere)
    			.setView(broadWorksAnywhereDialog)
    			.setPositiveButton(R.string.t_apply, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					// Apply fetches the controller's object again rather than using the one
    					// read when the dialog was built, because this dialog is cached and may
    					// outlive that object; after a reload has emptied the data nothing is stored.
    					BroadWorksAnywhere broadWorksAnywhere = getBWServiceMgtController().getBroadWorksAnywhere();
    					if(broadWorksAnywhere == null) {
    						CustomToast.makeCustText(ServiceMgtActivity.this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
    						reloadBroadWorksAnywhere();
    						return;
    					}
    					// The alert flag is set on the fetched object first, but it is saved
    					// through setBroadWorksAnywhere only after both sync passes finish without
    					// an exception.
    					CheckBox alertForClickToDialCheckOnBroadWorksAnywhereDialog = (CheckBox) (broadWorksAnywhereDialog.findViewById(R.id.alert_for_click_to_dial_check));
    					broadWorksAnywhere.setAlertAllLocationsForClickToDialCalls(alertForClickToDialCheckOnBroadWorksAnywhereDialog.isChecked());
    					EditText numbersMultiLineOnBroadWorksAnywhereDialog = (EditText) (broadWorksAnywhereDialog.findViewById(R.id.numbers_multiLine));
    					// Each line of the text box is one phone number. Lines are compared
    					// exactly as typed, with no trimming, so "123 " and "123" are different
    					// numbers; empty lines are skipped in both passes.
    					String[] phoneAddresses = numbersMultiLineOnBroadWorksAnywhereDialog.getText().toString().split(newLine);
    					try {
    						int i = 0;
    						// First pass: each non-empty line whose number matches none of the
    						// current locations becomes a new location. It is made active, with
    						// diversion inhibitor, answer confirmation and call control off, and
    						// the controller creates it.
    						for(i = 0; i < phoneAddresses.length; i++) {
    							if(phoneAddresses[i] != null && !phoneAddresses[i].equals("")) {
    								Iterator<Location> iterator = broadWorksAnywhere.getLocations().iterateLocation();
    								boolean found = false;
    								while(iterator.hasNext() && !found) {
    									Location findLocation = iterator.next();
    									if(findLocation.getPhoneNumber().equals(phoneAddresses[i])) {
    										found = true;
    									}
    								}
    								if(!found) {
    									BroadWorksAnywhereLocation newBroadWorksAnywhereLocation = new BroadWorksAnywhereLocation();
    									newBroadWorksAnywhereLocation.setActive(true);
    									newBroadWorksAnywhereLocation.setPhoneNumber(phoneAddresses[i]);
    									newBroadWorksAnywhereLocation.setDescription("BroadWorks anywhere location created from Bria Android for BroadWorks.");
    									newBroadWorksAnywhereLocation.setUseDiversionInhibitor(false);
    									newBroadWorksAnywhereLocation.setAnswerConfirmationRequired(false);
    									newBroadWorksAnywhereLocation.setBroadworksCallControl(false);
    									getBWServiceMgtController().createBWBroadWorksAnywhereLocation(newBroadWorksAnywhereLocation);	
    								}
    							}
    						}
    						// Second pass: each existing location whose number matches no
    						// non-empty line is deleted by its number. For example, locations 100
    						// and 200 with the text "200" and "300" on two lines create 300 in the
    						// first pass and delete 100 here.
    						Iterator<Location> iterator = broadWorksAnywhere.getLocations().iterateLocation();
    						while(iterator.hasNext()) {
    							Location location = iterator.next();
    							boolean found = false;
    							for(i = 0; i < phoneAddresses.length && !found; i++) {
    								if(phoneAddresses[i] != null && !phoneAddresses[i].equals("")) {
    									if(location.getPhoneNumber().equals(phoneAddresses[i])) {
    										found = true;
    									}
    								}
    							}
    							if(!found) {
    								getBWServiceMgtController().deleteBWBroadWorksAnywhereLocation(location.getPhoneNumber());	
    							}
    						}
    						// Any controller failure in the passes or in this save stops the
    						// sequence, shows the not-stored toast and refills the anywhere dialog
    						// from the controller.
    						getBWServiceMgtController().setBroadWorksAnywhere(broadWorksAnywhere);
    					} catch (BroadWorksException bwe) {
    						CustomToast.makeCustText(ServiceMgtActivity.this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
    						reloadBroadWorksAnywhere();
    					}
    				}
    			})
    			.setNegativeButton(R.string.t_cancel, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					// Cancel puts the controller's numbers and alert flag back into the view,
    					// dropping the edits.
    					reloadBroadWorksAnywhere();
    				}
    			})
    			.create();
    		}
    	} else if(id == R.id.rl_call_forward_always) {
    		// Same pattern for every service row below: a null object caches the broken-connection
    		// dialog for the row id; otherwise a dialog is built over the view that the matching
    		// reload method fills.
    		CallForwardingAlways callForwardingAlways = getBWServiceMgtController().getCallForwardingAlways();
    		if(callForwardingAlways == null) {
    			dialog = getDialogBrokenConnection(id);
    		} else {
    			dialog = new AlertDialog.Builder(this)
    			.setIcon(null)
    			.setTitle(R.string.t_call_forward_always)
    			.setView(callForwardAlwaysDialog)
    			.setPositiveButton(R.string.t_apply, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					CallForwardingAlways callForwardingAlways = getBWServiceMgtController().getCallForwardingAlways();
    					if(callForwardingAlways == null) {
    						CustomToast.makeCustText(ServiceMgtActivity.this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
    						reloadCallForwardingAlways();
    						return;
    					}
    					// Always-forward saves the number and the ring splash flag; the active
    					// flag stays as the icon last set it.
    					EditText phoneNumberEditOnCallForwardAlwaysDialog = (EditText) (callForwardAlwaysDialog.findViewById(R.id.phone_number_edit));
    					CheckBox ringSplashCheckOnCallForwardAlwaysDialog = (CheckBox) (callForwardAlwaysDialog.findViewById(R.id.ring_splash_check));
    					callForwardingAlways.setForwardToPhoneNumber(phoneNumberEditOnCallForwardAlwaysDialog.getText().toString());
    					callForwardingAlways.setRingSplash(ringSplashCheckOnCallForwardAlwaysDialog.isChecked());
    					try {
    						getBWServiceMgtController().setCallForwardingAlways(callForwardingAlways);
    					} catch (BroadWorksException bwe) {
    						CustomToast.makeCustText(ServiceMgtActivity.this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
    						reloadCallForwardingAlways();
    					}
    				}
    			})
    			.setNegativeButton(R.string.t_cancel, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					// Cancel refills the number and the check box from the controller's
    					// object.
    					reloadCallForwardingAlways();
    				}
    			})
    			.create();
    		}
    	} else if(id == R.id.rl_call_forward_busy) {
    		CallForwardingBusy callForwardingBusy = getBWServiceMgtController().getCallForwardingBusy();
    		if(callForwardingBusy == null) {
        		dialog = getDialogBrokenConnection(id);
    		} else {
    			dialog = new AlertDialog.Builder(this)
    			.setIcon(null)
    			.setTitle(R.string.t_call_forward_busy)
    			.setView(callForwardBusyDialog)
    			.setPositiveButton(R.string.t_apply, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					CallForwardingBusy callForwardingBusy = getBWServiceMgtController().getCallForwardingBusy();
    					if(callForwardingBusy == null) {
    						CustomToast.makeCustText(ServiceMgtActivity.this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
    						reloadCallForwardingBusy();
    						return;
    					}
    					// Busy forwarding saves only the number.
    					EditText phoneNumberEditOnCallForwardBusyDialog = (EditText) (callForwardBusyDialog.findViewById(R.id.phone_number_edit));
    					callForwardingBusy.setForwardToPhoneNumber(phoneNumberEditOnCallForwardBusyDialog.getText().toString());
    					try {
    						getBWServiceMgtController().setCallForwardingBusy(callForwardingBusy);
    					} catch (BroadWorksException bwe) {
    						CustomToast.makeCustText(ServiceMgtActivity.this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
    						reloadCallForwardingBusy();
    					}
    				}
    			})
    			.setNegativeButton(R.string.t_cancel, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					reloadCallForwardingBusy();
    				}
    			})
    			.create();
    		}
    	} else if(id == R.id.rl_call_forward_no_answer) {
    		CallForwardingNoAnswer callForwardingNoAnswer = getBWServiceMgtController().getCallForwardingNoAnswer();
    		if(callForwardingNoAnswer == null) {
        		dialog = getDialogBrokenConnection(id);
    		} else {
    			dialog = new AlertDialog.Builder(this)
    			.setIcon(null)
    			.setTitle(R.string.t_call_forward_no_answer)
    			.setView(callForwardNoAnswerDialog)
    			.setPositiveButton(R.string.t_apply, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					CallForwardingNoAnswer callForwardingNoAnswer = getBWServiceMgtController().getCallForwardingNoAnswer();
    					if(callForwardingNoAnswer == null) {
    						CustomToast.makeCustText(ServiceMgtActivity.this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
    						reloadCallForwardingNoAnswer();
    						return;
    					}
    					EditText phoneNumberEditOnCallForwardNoAnswerDialog = (EditText) (callForwardNoAnswerDialog.findViewById(R.id.phone_number_edit));
    					callForwardingNoAnswer.setForwardToPhoneNumber(phoneNumberEditOnCallForwardNoAnswerDialog.getText().toString());
    					Spinner numberOfRingsOnCallForwardNoAnswerDialog = (Spinner) (callForwardNoAnswerDialog.findViewById(R.id.number_of_rings_spinner));
    					// The spinner's text is used as the ring count, with "None" turned into
    					// "0". For example, choosing "5" stores "5", and choosing "None" stores
    					// "0".
    					String numberOfRings = numberOfRingsOnCallForwardNoAnswerDialog.getSelectedItem().toString();
    					if(numberOfRings.equalsIgnoreCase("none")) {
    						numberOfRings = "0";
    					}  
    					callForwardingNoAnswer.setNumberOfRings(numberOfRings);
    					try {
    						getBWServiceMgtController().setCallForwardingNoAnswer(callForwardingNoAnswer);
    					} catch (BroadWorksException bwe) {
    						CustomToast.makeCustText(ServiceMgtActivity.this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
    						reloadCallForwardingNoAnswer();
    					}
    				}
    			})
    			.setNegativeButton(R.string.t_cancel, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					reloadCallForwardingNoAnswer();
    				}
    			})
    			.create(); 	
    		}
    	} else if(id == R.id.rl_do_not_disturb) {
    		DoNotDisturb doNotDisturb = getBWServiceMgtController().getDoNotDisturb();
    		if(doNotDisturb == null) {
        		dialog = getDialogBrokenConnection(id);
    		} else {
    			dialog = new AlertDialog.Builder(this)
    			.setIcon(null)
    			.setTitle(R.string.t_do_not_disturb)
    			.setView(doNotDisturbDialog)
    			.setPositiveButton(R.string.t_apply, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					DoNotDisturb doNotDisturb = getBWServiceMgtController().getDoNotDisturb();
    					if(doNotDisturb == null) {
    						CustomToast.makeCustText(ServiceMgtActivity.this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
    						reloadDoNotDisturb();
    						return;
    					}
    					// Here do not disturb edits only ring splash; its active flag changes only
    					// through the icon.
    					CheckBox ringSplashCheckOnDoNotDisturbDialog = (CheckBox) (doNotDisturbDialog.findViewById(R.id.ring_splash_check));
    					doNotDisturb.setRingSplash(ringSplashCheckOnDoNotDisturbDialog.isChecked());
    					try {
    						getBWServiceMgtController().setDoNotDisturb(doNotDisturb);
    					} catch (BroadWorksException bwe) {
    						CustomToast.makeCustText(ServiceMgtActivity.this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
    						reloadDoNotDisturb();
    					}
    				}
    			})
    			.setNegativeButton(R.string.t_cancel, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					reloadDoNotDisturb();
    				}
    			})
    			.create();
    		}
    	} else if(id == R.id.rl_remote_office) {
    		RemoteOffice remoteOffice = getBWServiceMgtController().getRemoteOffice();
    		if(remoteOffice == null) {    		
        		dialog = getDialogBrokenConnection(id);
    		} else {
    			dialog = new AlertDialog.Builder(this)
    			.setIcon(null)
    			.setTitle(R.string.t_remote_office)
    			.setView(remoteOfficeDialog)
    			.setPositiveButton(R.string.t_apply, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					RemoteOffice remoteOffice = getBWServiceMgtController().getRemoteOffice();
    					if(remoteOffice == null) {
    						CustomToast.makeCustText(ServiceMgtActivity.this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
    						reloadRemoteOffice();
    						return;
    					}
    					// Remote office saves only the number.
    					EditText phoneNumberEditOnRemoteOfficeDialog = (EditText) (remoteOfficeDialog.findViewById(R.id.phone_number_edit));
    					remoteOffice.setRemoteOfficeNumber(phoneNumberEditOnRemoteOfficeDialog.getText().toString());
    					try {
    						getBWServiceMgtController().setRemoteOffice(remoteOffice);
    					} catch (BroadWorksException bwe) {
    						CustomToast.makeCustText(ServiceMgtActivity.this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
    						reloadRemoteOffice();
    					}
    				}
    			})
    			.setNegativeButton(R.string.t_cancel, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					reloadRemoteOffice();
    				}
    			})
    			.create(); 	
    		}
    	} else if(id == R.id.rl_simultaneous_ring) {
    		SimultaneousRingPersonal simultaneousRingPersonal = getBWServiceMgtController().getSimultaneousRingPersonal();
    		if(simultaneousRingPersonal == null) {
        		dialog = getDialogBrokenConnection(id);
    		} else {
    			dialog = new AlertDialog.Builder(this)
    			.setIcon(null)
    			.setTitle(R.string.t_simultaneous_ring)
    			.setView(simultaneousRingPersonalDialog)
    			.setPositiveButton(R.string.t_apply, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					SimultaneousRingPersonal simultaneousRingPersonal = getBWServiceMgtController().getSimultaneousRingPersonal();
    					if(simultaneousRingPersonal == null) {
    						CustomToast.makeCustText(ServiceMgtActivity.this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
    						reloadSimultaneousRingPersonal();
    						return;
    					}
    					EditText numbersMultiLineOnSimultaneousRingPersonalDialog = (EditText) (simultaneousRingPersonalDialog.findViewById(R.id.numbers_multiLine));
    					// Apply replaces the whole ring list with a new one built from the text
    					// box, so any number removed from the text is dropped. Each non-empty line
    					// becomes one location with answer confirmation required; for example,
    					// "100", "" and "200" give two locations.
    					SimRingLocations simRingLocations = new SimRingLocations();
    					simultaneousRingPersonal.setSimRingLocations(simRingLocations);
    					String[] phoneAddresses = numbersMultiLineOnSimultaneousRingPersonalDialog.getText().toString().split(newLine);
    					for(int i = 0; i < phoneAddresses.length; i++) {
    						if(phoneAddresses[i] != null && !phoneAddresses[i].equals("")) {
    							SimRingLocation simRingLocation = new SimRingLocation();
    							simRingLocations.addSimRingLocation(simRingLocation);
    							simRingLocation.setAddress(phoneAddresses[i]);
    							simRingLocation.setAnswerConfirmationRequired(true);
    						}
    					}
    					// On failure the not-stored toast is shown and the dialog view is refilled
    					// from the controller's object.
    					try {
    						getBWServiceMgtController().setSimultaneousRingPersonal(simultaneousRingPersonal);
    					} catch (BroadWorksException bwe) {
    						CustomToast.makeCustText(ServiceMgtActivity.this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
    						reloadSimultaneousRingPersonal();
    					}
    				}
    			})
    			.setNegativeButton(R.string.t_cancel, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					reloadSimultaneousRingPersonal();
    				}
    			})
    			.create();
    		}
    	} else if(id == R.id.tv_call_number) {
    		// Dial sends the typed number through the controller and shows the not-stored toast
    		// when that call throws. This dialog has only the dial button.
    		dialog = new AlertDialog.Builder(this)
    		.setIcon(null)
    		.setTitle(R.string.t_call_number)
    		.setView(callNumberDialog)
    		.setPositiveButton(R.string.t_dial, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    				EditText phoneNumberEditOnCallNumberDialog = (EditText) (callNumberDialog.findViewById(R.id.phone_number_edit));
    				try {
    					getBWServiceMgtController().callEnterpriseNumber(phoneNumberEditOnCallNumberDialog.getText().toString());
    				} catch(BroadWorksException bwe) {
    					CustomToast.makeCustText(ServiceMgtActivity.this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();  
    				}
    			}
    		})
    		.create(); 
    	} else {
    		// Any other id gets the broken-connection dialog.
    		dialog = getDialogBrokenConnection(id);
    	}

        return dialog;
    }
    
    /**
     * Builds the credential view used by the account chooser, dropping a chooser built on the
     * previous one so that it is built again on this one. It then lists the accounts that are
     * not disabled in mAccounts, keeps only those in allAccounts so that a choice's index stands for
     * the same account in both, and sets checkedItem to the one whose nickname matches the stored
     * BroadWorks account id, or -1 if none does. mAccounts stays unchanged when no account is
     * enabled.
     */
    private void initAccountPanel() {
    	
        removeDialog(R.id.ll_account);
        llCredential = new LinearLayout(this);
        llCredential.setOrientation(LinearLayout.VERTICAL);
        etBwUserName = new EditText(this);
        TextView tvBwUserName = new TextView(this);
        etBwPassword = new EditText(this);
        TextView tvBwPassword = new TextView(this);
        tvBwUserName.setText(R.string.tEnterUserName);
        tvBwPassword.setText(R.string.tEnterPassword);
        // The password field masks its text.
        etBwPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        llCredential.addView(tvBwUserName);
        llCredential.addView(etBwUserName);
        llCredential.addView(tvBwPassword);
        llCredential.addView(etBwPassword);
         
    	IAccountsUiCtrlActions accountsController = getAccountsController();
    	if(accountsController != null) {
    		
    		// First pass: counts the accounts that are not disabled, to size mAccounts.
    		allAccounts = getAccountsController().getAccounts();
       		int activeCount = 0;
       		Iterator<Account> i = allAccounts.iterator();
       		while(i.hasNext()) {
       			Account account = i.next();
       			if(account.getAccountStatus() != EAccountStatus.Disabled) {
       				activeCount++;
       			}
       		}
       		// Second pass: fills mAccounts and removes disabled accounts through the iterator,
       		// which keeps the loop valid while the list shrinks.
       		if(activeCount != 0) {
        		checkedItem = -1;
        		mAccounts = new CharSequence[activeCount];
        		int j = 0;
        		i = allAccounts.iterator();
        		while(i.hasNext()) {
        			Account account = i.next();
        			if(account.getAccountStatus() != EAccountStatus.Disabled) {
        				mAccounts[j] = account.getAccountName();
        				// If several enabled accounts carry the stored nickname, the last one
        				// wins, because each match overwrites checkedItem.
        				if(account.getNickname().equals(getSettingsController().getStr(ESetting.BroadWorksAccountId))) {
        					checkedItem = j;
        				}
        				j++;
        			} else {
        				i.remove();
        			}
        		}
        	}
    	}
    }
    
    /**
     * Copies the enterprise-call flag and the server from settings into the dialog view, and shows
     * the server under the row on the main screen. These are the two settings that the dialog's
     * Apply writes.
     */
    public void reloadEnterpriseCallPanel() {
    	
		ISettingsUiCtrlActions settingsController = getSettingsController();
		EditText xspEditOnAccountSettingsDialog = (EditText) (accountSettingsDialog.findViewById(R.id.xsp_edit));
		CheckBox enterpriseCallCheckOnAccountSettingsDialog = (CheckBox) (accountSettingsDialog.findViewById(R.id.enterprise_call_check));
		String xsiServer = settingsController.getStr(ESetting.BroadWorksXsiServer);
		enterpriseCallCheckOnAccountSettingsDialog.setChecked(settingsController.getBool(ESetting.BroadWorksEnterpriseCall));
		xspEditOnAccountSettingsDialog.setText(xsiServer);
		TextView tv_enterprise_calls_bottom = (TextView) findViewById(R.id.tv_enterprise_calls_bottom);
		tv_enterprise_calls_bottom.setText(xsiServer);
    }
    
    /**
     * Selects the stored account again and refills the credential fields and the row text from it.
     * It needs initAccountPanel to have run, because it walks allAccounts and writes into the
     * fields created there.
     */
    public void reloadAccountsPanel() {
    	
    	try {
	    	Account broadWorksAccount = getSettingsController().getBroadWorksAccount();
	    	
	    	// Refresh account select
	        int j = 0;
    		// j counts only enabled accounts, the same way mAccounts was filled, so checkedItem
    		// indexes mAccounts. When no nickname matches, checkedItem keeps its previous value.
    		for(Account account : allAccounts) {
    			if(account.getAccountStatus() != EAccountStatus.Disabled) {
    				if(account.getNickname().equals(getSettingsController().getStr(ESetting.BroadWorksAccountId))) {
    					checkedItem = j;
    				}
    				j++;
    			}
    		}

    		// Refresh credentials
    		etBwUserName.setText(broadWorksAccount.getStr(EAccSetting.BwUserName));
    		// Credentials here come only from the account's stored fields, without the fallback to
    		// the authorization name that the chooser uses.
    		etBwPassword.setText(broadWorksAccount.getStr(EAccSetting.BwPassword));
			TextView tv_account_bottom = (TextView) findViewById(R.id.tv_account_bottom);
			tv_account_bottom.setText(broadWorksAccount.getAccountName());
    	} catch(BroadWorksException bwe) {
    		// getBroadWorksAccount reports a missing account by throwing. The toast is the only
    		// effect, and the fields and the row text stay as they were.
    		CustomToast.makeCustText(this, getResources().getString(R.string.tBroadWorksNoAccount), Toast.LENGTH_SHORT).show();
    	}
    }
    
    /**
     * Fills the anywhere dialog from the controller, and dims the row label when no data is
     * loaded.
     */
    public void reloadBroadWorksAnywhere() {
    	
    	BroadWorksAnywhere broadWorksAnywhere = getBWServiceMgtController().getBroadWorksAnywhere();
    	if(broadWorksAnywhere != null) {
        	CheckBox alertForClickToDialCheckOnBroadWorksAnywhereDialog = (CheckBox) (broadWorksAnywhereDialog.findViewById(R.id.alert_for_click_to_dial_check));
    		alertForClickToDialCheckOnBroadWorksAnywhereDialog.setChecked(broadWorksAnywhere.isAlertAllLocationsForClickToDialCalls());
        	EditText numbersMultiLineOnBroadWorksAnywhereDialog = (EditText) (broadWorksAnywhereDialog.findViewById(R.id.numbers_multiLine));
        	// Numbers are joined with newLine, which the Apply handler splits on. For example,
        	// locations 100 and 200 become "100", the separator, then "200".
        	StringBuffer broadWorksAnywherePhonesBuff = new StringBuffer();
        	Iterator<Location> iterator = broadWorksAnywhere.getLocations().iterateLocation();
        	while(iterator.hasNext()) {
        		if(broadWorksAnywherePhonesBuff.length() > 0) {
        			broadWorksAnywherePhonesBuff.append(newLine);
        		}
        		String number = iterator.next().getPhoneNumber();
        		broadWorksAnywherePhonesBuff.append(number);
        	}
        	numbersMultiLineOnBroadWorksAnywhereDialog.setText(broadWorksAnywherePhonesBuff.toString());
        	// This row has no check icon, so only the label color shows whether data is loaded.
        	setTextColor(R.id.tv_broadworks_anywhere, true);
    	} else {
        	setTextColor(R.id.tv_broadworks_anywhere, false);
    	}
    }
    
    /**
     * Same pattern in each service reload. With an object, the icon shows its active flag, the
     * label uses the normal color and the dialog view is refilled. Without one, the icon is
     * unchecked, the label is dimmed and the dialog view keeps its old contents.
     */
    public void reloadCallForwardingAlways() {
    	
		CallForwardingAlways callForwardingAlways = getBWServiceMgtController().getCallForwardingAlways();
    	if(callForwardingAlways != null) {
    		setCheckBoxImageResource(R.id.iv_call_forward_always, callForwardingAlways.isActive());
    		setTextColor(R.id.tv_call_forward_always, true);
    		EditText phoneNumberEditOnCallForwardAlwaysDialog = (EditText) (callForwardAlwaysDialog.findViewById(R.id.phone_number_edit));
    		CheckBox ringSplashCheckOnCallForwardAlwaysDialog = (CheckBox) (callForwardAlwaysDialog.findViewById(R.id.ring_splash_check));
    		phoneNumberEditOnCallForwardAlwaysDialog.setText(callForwardingAlways.getForwardToPhoneNumber());
    		ringSplashCheckOnCallForwardAlwaysDialog.setChecked(callForwardingAlways.isRingSplash());
    	} else {
            setCheckBoxImageResource(R.id.iv_call_forward_always, false);
            setTextColor(R.id.tv_call_forward_always, false);
    	}
    }

    /**
     * Busy forwarding refills only the number.
     */
    public void reloadCallForwardingBusy() {
    	
   		CallForwardingBusy callForwardingBusy = getBWServiceMgtController().getCallForwardingBusy();
    	if(callForwardingBusy != null) {
    		setCheckBoxImageResource(R.id.iv_call_forward_busy, callForwardingBusy.isActive());
    		setTextColor(R.id.tv_call_forward_busy, true);
    		EditText phoneNumberEditOnCallForwardBusyDialog = (EditText) (callForwardBusyDialog.findViewById(R.id.phone_number_edit));
    		phoneNumberEditOnCallForwardBusyDialog.setText(callForwardingBusy.getForwardToPhoneNumber());
    	} else {
            setCheckBoxImageResource(R.id.iv_call_forward_busy, false);
            setTextColor(R.id.tv_call_forward_busy, false);
    	}
    }
    
    /**
     * Besides the number, this builds the ring spinner again on every call, with a new adapter and
     * a new listener.
     */
    public void reloadCallForwardingNoAnswer() {
    	 
    	CallForwardingNoAnswer callForwardingNoAnswer = getBWServiceMgtController().getCallForwardingNoAnswer();
    	if(callForwardingNoAnswer != null) {
    		setCheckBoxImageResource(R.id.iv_call_forward_no_answer, callForwardingNoAnswer.isActive());
    		setTextColor(R.id.tv_call_forward_no_answer, true);
    		EditText phoneNumberEditOnCallForwardNoAnswerDialog = (EditText) (callForwardNoAnswerDialog.findViewById(R.id.phone_number_edit));
    		phoneNumberEditOnCallForwardNoAnswerDialog.setText(callForwardingNoAnswer.getForwardToPhoneNumber());
    		Spinner numberOfRingsSpinner = (Spinner) (callForwardNoAnswerDialog.findViewById(R.id.number_of_rings_spinner));
    		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
    		        android.R.layout.simple_spinner_item, numberOfRingsArr);
    		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		numberOfRingsSpinner.setAdapter(adapter);
    		// Maps the stored ring count to a spinner index: "0" gives 0 ("None"), and any other n
    		// gives n - 1. For example, "3" gives index 2, which shows "3". Any value other than
    		// "0" must parse as an integer.
    		numberOfRingsSpinner.setSelection(callForwardingNoAnswer.getNumberOfRings().equalsIgnoreCase("0") ? 0 : (new Integer(callForwardingNoAnswer.getNumberOfRings()).intValue() - 1));
    		// The listener writes each selection into the controller's current object at once, so
    		// the count changes even before Apply; Apply then sets it again from the spinner text.
    		numberOfRingsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

    		    @Override
    		    public void onItemSelected(AdapterView<?> parent, View view,
    		            int pos, long id) {
    		    	CallForwardingNoAnswer callForwardingNoAnswer = getBWServiceMgtController().getCallForwardingNoAnswer();
    		        // Position 0 ("None") is stored as "0" and every other position stores the
    		        // array text itself, matching the "none" to "0" mapping in the Apply handler
    		        // of the no-answer dialog. Showing the cached dialog calls this too, also after a
    		        // reload has emptied the data.
    		        if(callForwardingNoAnswer != null) {
    		        	callForwardingNoAnswer.setNumberOfRings( pos == 0 ? "0" : numberOfRingsArr[pos] );
    		        }
    		    }

    		    @Override
    		    public void onNothingSelected(AdapterView<?> adapterView) {
    		    }
    		});
    	} else {
            setCheckBoxImageResource(R.id.iv_call_forward_no_answer, false);
            setTextColor(R.id.tv_call_forward_no_answer, false);
    	}
    }
    
    /**
     * Do not disturb refills only the ring splash check.
     */
    public void reloadDoNotDisturb() {
    	
    	DoNotDisturb doNotDisturb = getBWServiceMgtController().getDoNotDisturb();
    	if(doNotDisturb != null) {
    		setCheckBoxImageResource(R.id.iv_do_not_disturb, doNotDisturb.isActive());      
    		setTextColor(R.id.tv_do_not_disturb, true);
    		CheckBox ringSplashCheckOnDoNotDisturbDialog = (CheckBox) (doNotDisturbDialog.findViewById(R.id.ring_splash_check));
    		ringSplashCheckOnDoNotDisturbDialog.setChecked(doNotDisturb.isRingSplash());
    	} else {
            setCheckBoxImageResource(R.id.iv_do_not_disturb, false);
            setTextColor(R.id.tv_do_not_disturb, false);
    	}
    }
    
    /**
     * Remote office refills only its number.
     */
    public void reloadRemoteOffice() {
    	
    	RemoteOffice remoteOffice = getBWServiceMgtController().getRemoteOffice();
    	if(remoteOffice != null) {
    		setCheckBoxImageResource(R.id.iv_remote_office, remoteOffice.isActive());    
    		setTextColor(R.id.tv_remote_office, true);
    		EditText phoneNumberEditOnRemoteOfficeDialog = (EditText) (remoteOfficeDialog.findViewById(R.id.phone_number_edit));
    		phoneNumberEditOnRemoteOfficeDialog.setText(remoteOffice.getRemoteOfficeNumber());
    	} else {
            setCheckBoxImageResource(R.id.iv_remote_office, false);
            setTextColor(R.id.tv_remote_office, false);
    	}
    }
    
    /**
     * Besides the ring list and the incoming-call choice, this installs both radio listeners again
     * each time it runs.
     */
    public void reloadSimultaneousRingPersonal() {
    	
    	SimultaneousRingPersonal simultaneousRingPersonal = getBWServiceMgtController().getSimultaneousRingPersonal();
    	if(simultaneousRingPersonal != null) {
    		setCheckBoxImageResource(R.id.iv_simultaneous_ring, simultaneousRingPersonal.isActive());    
    		setTextColor(R.id.tv_simultaneous_ring, true);
    		EditText numbersMultiLineOnSimultaneousRingPersonalDialog = (EditText) (simultaneousRingPersonalDialog.findViewById(R.id.numbers_multiLine));
    		final RadioButton doNotRingOnSimultaneousRingPersonalDialog = (RadioButton) (simultaneousRingPersonalDialog.findViewById(R.id.do_not_ring_if_i_am_already_on_call_radio));
    		final RadioButton ringForAllOnSimultaneousRingPersonalDialog = (RadioButton) (simultaneousRingPersonalDialog.findViewById(R.id.ring_for_all_incoming_calls_radio));
    		// Addresses are joined with newLine so that Apply can split them back into one
    		// location per line.
    		StringBuffer phonesBuff = new StringBuffer();
    		Iterator<SimRingLocation> iterator = simultaneousRingPersonal.getSimRingLocations().iterateSimRingLocation();
    		while(iterator.hasNext()) {
    			if(phonesBuff.length() > 0) {
    				phonesBuff.append(newLine);
    			}
    			phonesBuff.append(iterator.next().getAddress());
    		}
    		numbersMultiLineOnSimultaneousRingPersonalDialog.setText(phonesBuff.toString());
    		
    		// The stored incoming-call value is compared, ignoring case, with the text of the
    		// t_ring_for_all_incoming_calls string. Any other value checks the do-not-ring button
    		// instead.
    		if(simultaneousRingPersonal.getIncomingCalls().equalsIgnoreCase(getResources().getString(R.string.t_ring_for_all_incoming_calls))) {
    			doNotRingOnSimultaneousRingPersonalDialog.setChecked(false);
    			ringForAllOnSimultaneousRingPersonalDialog.setChecked(true);
    		} else {
    			doNotRingOnSimultaneousRingPersonalDialog.setChecked(true);
    			ringForAllOnSimultaneousRingPersonalDialog.setChecked(false);
    		}
    		
    		// Each radio button saves its own visible text as the incoming-call value the moment
    		// it is clicked, without waiting for Apply. The check above only recognises the
    		// ring-for-all text, so that button's label and the string must match for the choice
    		// to read back.
    		doNotRingOnSimultaneousRingPersonalDialog.setOnClickListener(new RadioButton.OnClickListener() {
    			public void onClick(View v) {
    				SimultaneousRingPersonal simultaneousRingPersonal = getBWServiceMgtController().getSimultaneousRingPersonal();
    				if(simultaneousRingPersonal == null) {
    					CustomToast.makeCustText(ServiceMgtActivity.this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
    					reloadSimultaneousRingPersonal();
    					return;
    				}
    				RadioButton rb = (RadioButton) v;
    				simultaneousRingPersonal.setIncomingCalls(rb.getText().toString());
    		    	try {
    		    		getBWServiceMgtController().setSimultaneousRingPersonal(simultaneousRingPersonal);
    		    	} catch (BroadWorksException bwe) {
    		    		// A failed save is only logged: no toast is shown, and the radio stays as
    		    		// clicked.
    		    		Log.e("BroadWorksServiceMgtActivity", "Exception while saving simultaneous ring preference ", bwe);
    		    	}
    			}
    		});
    		// Same behaviour for the ring-for-all button, which saves its own label text.
    		ringForAllOnSimultaneousRingPersonalDialog.setOnClickListener(new RadioButton.OnClickListener() {
    			public void onClick(View v) {
    				SimultaneousRingPersonal simultaneousRingPersonal = getBWServiceMgtController().getSimultaneousRingPersonal();
    				if(simultaneousRingPersonal == null) {
    					CustomToast.makeCustText(ServiceMgtActivity.this, getResources().getString(R.string.tBroadWorksDataAreNotStored), Toast.LENGTH_SHORT).show();
    					reloadSimultaneousRingPersonal();
    					return;
    				}
    				RadioButton rb = (RadioButton) v;
    				simultaneousRingPersonal.setIncomingCalls(rb.getText().toString());
    		    	try {
    		    		getBWServiceMgtController().setSimultaneousRingPersonal(simultaneousRingPersonal);
    		    	} catch (BroadWorksException bwe) {
    		    		Log.e("BroadWorksServiceMgtActivity", "Exception while saving simultaneous ring preference ", bwe);
    		    	}
    			}
    		});
    	} else {
            setCheckBoxImageResource(R.id.iv_simultaneous_ring, false);
            setTextColor(R.id.tv_simultaneous_ring, false);
    	}
    }
    
    
    /**
     * Redraws every panel from the controllers, or hides the settings section when no account is
     * set up for this data.
     */
    public void reloadData() {
    	    	
    	Account broadWorksAccount = null;
    	LinearLayout ll_net_bw_settings = (LinearLayout) findViewById(R.id.ll_net_bw_settings);  	
    	try {
    		broadWorksAccount = getSettingsController().getBroadWorksAccount();
    	} catch (BroadWorksException bwe) {
			// The toast uses the service's context and resources rather than this activity's.
			CustomToast.makeCustText(BriaVoipService.Instance(), BriaVoipService.Instance().getResources().getString(R.string.tBroadWorksNoAccount), Toast.LENGTH_SHORT).show();
    	}
    	
    	// When getBroadWorksAccount throws, the account stays null, so the section is hidden in
    	// that case too.
    	if(broadWorksAccount == null) {
			ll_net_bw_settings.setVisibility(LinearLayout.GONE);
    	} else {
    		// All panels are filled before the section is made visible.
    		reloadAccountsPanel();
    		reloadEnterpriseCallPanel();
    		reloadBroadWorksAnywhere();
    		reloadCallForwardingAlways();
    		reloadCallForwardingBusy();
    		reloadCallForwardingNoAnswer();
    		reloadDoNotDisturb();
    		reloadRemoteOffice();
    		reloadSimultaneousRingPersonal();
    		ll_net_bw_settings.setVisibility(LinearLayout.VISIBLE);
    	}

    }

    /**
     * The check icons are image views, so their checked look is only this swapped drawable; the
     * real flag is held in the controller's objects.
     */
    private void setCheckBoxImageResource(int imageViewId, boolean value) {
        ImageView imageView = (ImageView) findViewById(imageViewId);
        imageView.setImageResource(value ? R.drawable.check_box_selected : R.drawable.check_box_unselected);
    }
    
    private void setTextColor(int textViewId, boolean value) {
    	
    	// Colors are read through the service instance's resources. true gives the normal text
    	// color and false the double-dimmed one, which marks a service with no loaded data.
    	Context context = BriaVoipService.Instance();
        TextView textView = (TextView) findViewById(textViewId);
        textView.setTextColor(value ? context.getResources().getColor(R.color.neutralTextColor) : context.getResources().getColor(R.color.neutralDoubleDimmedTextColor) );
    }    
 
    /**
     * Returns null instead of throwing when the service instance, its UI controller or its
     * service-management part is missing.
     */
    private IBWServiceMgtUICtrlActions getBWServiceMgtController() {
    	if(BriaVoipService.Instance() != null) {
            IUIController uiController = BriaVoipService.Instance().GetUIController();
            if(uiController != null && uiController.getBWServiceMgtUICBase() != null) {
    	    	return uiController.getBWServiceMgtUICBase().getUICtrlEvents();
            } else {
            	return null;
            }
	    } else {
	    	return null;
	    }
    }
    
    /**
     * Same null chain, returning the observable that this activity attaches to in onCreate and
     * detaches from in onDestroy.
     */
    private IObservable<IBWServiceMgtUICtrlObserver> getIBWServiceMgtUICtrlObserver() {
    	if(BriaVoipService.Instance() != null) {
            IUIController uiController = BriaVoipService.Instance().GetUIController();
            if(uiController != null && uiController.getBWServiceMgtUICBase() != null) {
    	    	return uiController.getBWServiceMgtUICBase().getObservable();
            } else {
            	return null;
            }
	    } else {
	    	return null;
	    }
    }
    
    /**
     * Same null chain for settings; onDestroy uses a null result to skip detaching.
     */
    private ISettingsUiCtrlActions getSettingsController() {
    	if(BriaVoipService.Instance() != null) {
            IUIController uiController = BriaVoipService.Instance().GetUIController();
            if(uiController != null && uiController.getSettingsUICBase() != null) {
    	    	return uiController.getSettingsUICBase().getUICtrlEvents();
            } else {
            	return null;
            }
	    } else {
	    	return null;
	    }
    }
    
    /**
     * Same null chain for accounts; initAccountPanel skips building the account list when this
     * returns null.
     */
    private IAccountsUiCtrlActions getAccountsController() {
    	if(BriaVoipService.Instance() != null) {
            IUIController uiController = BriaVoipService.Instance().GetUIController();
            if(uiController != null && uiController.getAccountsUICBase() != null) {
    	    	return uiController.getAccountsUICBase().getUICtrlEvents();
            } else {
            	return null;
            }
	    } else {
	    	return null;
	    }
    }
    
    /**
     * Shown whenever the requested BroadWorks data is null, which this class treats as an
     * unreachable server. OK only closes the dialog; once closed it is dropped for its id, so
     * the id gets the service's own dialog when the data has loaded.
     */
    private AlertDialog getDialogBrokenConnection(final int id) {
    	// A new dialog on each call. The id is captured so that dismissing the dialog can clear
    	// the platform's cache entry for whichever id asked for it.
    	AlertDialog dialog = new AlertDialog.Builder(this)
        .setIcon(null)
        .setTitle(R.string.tBroadWorksServerIsBroken)
        .setPositiveButton(R.string.tOk, new DialogInterface.OnClickListener() {
            // Nothing to do on OK: the button closes the dialog, and that fires the dismiss
            // listener below.
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        })
        .create();
    	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
            	// With the cached dialog dropped, the next showDialog for this id calls
            	// onCreateDialog again, which can then build the service's own dialog if the data
            	// has arrived.
            	removeDialog(id);
            }
        });
    	return dialog; 	
    }
    
	/**
	 * Rebuilds the whole screen: enables refresh, builds the account list and the chooser inputs
	 * again, redraws all panels and reapplies coloring. The order matches onCreate, with
	 * initAccountPanel before reloadData.
	 */
	private void reloadActivity() {
		
		refreshButton.setEnabled(true);
        initAccountPanel();
        reloadData();
		recolorScreen();		
	}

	@Override
	public void onSettingsChanged(Set<ESetting> s) {
		// Any change in the observed settings group rebuilds the whole screen.
		reloadActivity();
	}

	@Override
	public void onDataChanged() {
	}

	@Override
	public void onReloadDataFinished() {
		// Enables refresh again and redraws all panels once the controller reports that a reload
		// has ended.
		reloadActivity();
	}
	
}
