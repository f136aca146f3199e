/*
 * Shows the details of a single call-log entry: the remote party, the call type, time and
 * duration, the account used, and a column of action buttons built to suit that entry. On start
 * and on every refresh, the entry is read from the call-log UI controller, either as a stored
 * object or by list position. The entry is then matched to a local contact, a friend-directory
 * contact or an XMPP buddy, and the views are filled in. onRefresh rebuilds the mCommLogEntries
 * action list, and updateButtons binds it to at most seven fixed buttons. Clicks and long clicks
 * on those buttons look up the entry by the Integer index kept in each button's tag. Observer
 * callbacks from the log, contacts, phone and Facebook controllers redraw the screen or refresh
 * the photo.
 */
package com.lanvino.voip.ui.calllog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenState;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver.EServiceState;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.commlog.CommLogDataObject;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.local.LocalCommLogController.ECallLogFilterType;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.facebook.FacebookContactDataObject;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo.ContactFullInfoType;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.contact.local.data.PhoneNumber.EPhoneNumberType;
import com.lanvino.common.controller.facebook.FacebookController.FacebookPublishState;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.coloring.ColoringHelper.EColoringMode;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.ui.AccountChooserDialog;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.IAccountChooserDialogCallback;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contact.ContactDetailsScreen;
import com.lanvino.voip.ui.contact.ContactDetailsScreen.ContactViewScreenType;
import com.lanvino.voip.ui.contact.ContactsAddToExisting;
import com.lanvino.voip.ui.contact.ContactsEditScreen.ContactEditScreenType;
import com.lanvino.voip.ui.contact.IContactsAddToExistingCallback;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.commlog.ICommLogUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlEvents;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlObserver;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents.EPhoneUIState;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage.EStatusMsgCategory;
import com.facebook.android.R;
import com.facebook.model.GraphUser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Registers itself with four UI-controller observables in the constructor and removes itself from
 * the same four in onDestroy. Until onDestroy runs, any of those controllers can call back into
 * this screen.
 */
public class CallLogDetailsScreen extends CallLogBaseScreen implements 
	View.OnClickListener, View.OnLongClickListener, IContactsAddToExistingCallback, ICommLogUICtrlObserver, IContactsUICtrlObserver, IFacebookUiCtrlObserver,
	IPhoneUIObserver
{
	static int mDtimeColIndex;
	
	public static final String 							LOG_TAG = "LogDetailScreen";
	
	static final String[] 								CALL_LOG_PROJECTION 	= { "account", "name", "callstat", "dtime", "number", "duration" };
	static final int 									DTIME_COLUMN_INDEX 		= 0;
	static final int 									DURATION_COLUMN_INDEX 	= 1;
	static final int 									NUMBER_COLUMN_INDEX 	= 2;
	static final int 									CALL_TYPE_COLUMN_INDEX 	= 3;
	
	/**
	 * Holds the actions for the current entry in button order: entry i is shown on mButtons[i],
	 * and that button's tag holds i. onRefresh clears and rebuilds the list, so a tag index is
	 * only valid until the next refresh.
	 */
	private List<CommLogEntry> 							mCommLogEntries 	= new ArrayList<CommLogEntry>();
	
	private CommLogDataObject 	   						mCommLogDataObject;
	/**
	 * Parallel to mButtons and mViewsToShowOrHide. Index i of all three arrays describes the same
	 * button row, and mMaxButtonsCnt comes from this array's length (seven).
	 */
	private int[] 										mButtonIds = { 	R.id.btn1_CommLogDetails,
																		R.id.btn2_CommLogDetails,
																		R.id.btn3_CommLogDetails,
																		R.id.btn4_CommLogDetails,
																		R.id.btn5_CommLogDetails,
																		R.id.btn6_CommLogDetails,
																		R.id.btn7_CommLogDetails
																	};
	/**
	 * Filled in the constructor by looking up each id in mButtonIds.
	 */
	private Button[] 									mButtons = { 	null,
																		null,
																		null,
																		null,
																		null,
																		null,
																		null
																};
	/**
	 * Ids of the row containers around each button. updateButtons hides these containers, rather
	 * than just the buttons, so that unused rows take up no space.
	 */
	private int[] 										mViewIdsToShowOrHide = { R.id.llButtonAndDivider_1, R.id.llButtonAndDivider_2, R.id.llButtonAndDivider_3, R.id.llButtonAndDivider_4, R.id.llButtonAndDivider_5, R.id.llButtonAndDivider_6, R.id.llButtonAndDivider_7 };
	private View[] 										mViewsToShowOrHide = { null, null, null, null, null, null, null };
	/**
	 * Indexed directly by the entry's call status: 0 incoming, 1 outgoing, 2 missed. onRefresh
	 * relies on the status staying in the range 0 to 2.
	 */
	private int mResIdsOfCommLogTypeIcon[] 				= { R.drawable.cl_call_incoming, R.drawable.cl_call_outgoing, R.drawable.cl_call_missed };
	private int mResIdsCommLogTypeString[] 				= { R.string.comm_log_incoming_call, R.string.comm_log_outgoing_call, R.string.comm_log_missed_call };
	/**
	 * Position of the entry in the controller's list. It stays -1 until
	 * initializeCallLogAndPosition reads it, and onNewCommLog can shift it.
	 */
	private int mPosition 								= -1;
	
	/**
	 * Java runs field initializers after the super constructor call, so getMainActivity() already
	 * returns the activity passed to the constructor.
	 */
	private IUIController mUiCtrl = getMainActivity().getUIController();
	private IImUICtrlEvents mImUiCtrl = mUiCtrl.getImUICBase().getUICtrlEvents();
	private IBuddyUICtrlEvents mBuddyUiCtrl = mUiCtrl.getBuddyUICBase().getUICtrlEvents();
	
	private String mAccountName;
	private String mFacebookFriendId; 
	/**
	 * Cleared in onDestroy. Any code path that reads it after destruction would hit a null
	 * reference.
	 */
	private ISettingsUiCtrlActions mSettingsUiCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
	private IImageUICtrlActions mImageUiCtrl = getMainActivity().getUIController().getImageUICBase().getUICtrlEvents();
	
	/**
	 * Action codes. Each code is stored in CommLogEntry.action for the button list, or in the
	 * first element of the Pair tag on the add/view icon (VIEW or ADD). onClick and onLongClick
	 * switch on these values.
	 */
	public final static int CALL 					= 1;
	public final static int ADD 					= 2;
	public final static int VIEW 					= 3;
	public final static int UPDATE_EXISTING 		= 4;
	public final static int TRANSFER 				= 5;
	public final static int VIDEOCALL 				= 6;
	public final static int CALL_RECORDING 			= 7;
	public final static int DELETE_CALL_RECORDING 	= 8;
	public final static int SEND_SMS				= 9;
	public final static int SEND_IM					= 10;
	public final static int REFRESH 				= 11;
	/**
	 * Seven, the number of button slots. Actions beyond this count are never shown.
	 */
	private final int mMaxButtonsCnt = mButtonIds.length; 

	private TextView mCallType;
	private ImageView mCallTypeIcon;
	private TextView mCallTime;
	private TextView mCallDuration;
	private ImageView mContactImage;
	private ImageView mFacebookThumbImage;
	private ImageView mIvAddViewIcon;
	private TextView mTvNameTitle, mTvBasicName, mTvBasicCompany, mCallForward, mAccountInfo;
	private ImageButton mIbBackBtn;
	private Dialog mDialog;
    private Drawable mDefaultPhoto;
	
	/**
	 * Resolves every view the screen writes to and attaches the observers. Because the observers
	 * are attached here rather than in onStart, callbacks keep arriving while the screen is
	 * stopped.
	 */
	public CallLogDetailsScreen(MainActivity aMainActivity) {
		super(aMainActivity);

		mCallType = (TextView) getScreenLayout().findViewById(R.id.tvCommLogDetailType_CommLogDetails);
		mCallTypeIcon = (ImageView) getScreenLayout().findViewById(R.id.ivCommLogType_CommLogDetails);
		mCallTime = (TextView) getScreenLayout().findViewById(R.id.tvTimeOfTheCall_CommLogDetails);
		mCallDuration = (TextView) getScreenLayout().findViewById(R.id.tvCallDuration_CommLogDetails);
		mContactImage = (ImageView) getScreenLayout().findViewById(R.id.ivContactImage_CommLogDetails);
		mFacebookThumbImage = (ImageView) getScreenLayout().findViewById(R.id.ivFacebookThumbnail_CommLogDetails);
		mIvAddViewIcon = (ImageView) getScreenLayout().findViewById(R.id.ivViewAddContact_CommLogDetails);
		mIbBackBtn = (ImageButton) getScreenLayout().findViewById(R.id.ibBack_CommLogDetails);
		// The back image button is handled in onClick by sending a synthetic back key to the
		// activity.
		mIbBackBtn.setOnClickListener(this);

		mTvNameTitle = (TextView) getScreenLayout().findViewById(R.id.tvName_CommLogDetails);
		mTvBasicName = (TextView) getScreenLayout().findViewById(R.id.ivBasicName_CommLogDetails);
		mTvBasicCompany = (TextView) getScreenLayout().findViewById(R.id.ivBasicCompany_CommLogDetails);

		// When the Facebook feature is on, the thumbnail starts hidden. setupFacebookIcon and the
		// picture callbacks show it only once a friend picture has been found.
		if ( mSettingsUiCtrl.getBool(ESetting.FeatureFacebook) ) {
		    mFacebookThumbImage.setVisibility( View.GONE );
		}
		
		mCallForward = (TextView)getScreenLayout().findViewById(R.id.tvCallLog_ForwardCallInfo);
		mAccountInfo = (TextView)getScreenLayout().findViewById(R.id.tvCallLog_AccountCallInfo);
		
		// Each attachObserver call here has a matching detachObserver in onDestroy. Adding a new
		// observable in one place without the other would leave a dangling observer.
		mUiCtrl.getLogUICBase().getObservable().attachObserver(this);
		mUiCtrl.getContactsUICBase().getObservable().attachObserver(this);
		mUiCtrl.getPhoneUICBase().getObservable().attachObserver(this);
		mUiCtrl.getFacebookUICBase().getObservable().attachObserver(this);
		
		// The arrays are filled by index, so the order of ids in mButtonIds and
		// mViewIdsToShowOrHide decides the visual order of the actions.
		for ( int i=0; i < mButtonIds.length; i++) {
			mButtons[i] = (Button) getScreenLayout().findViewById(mButtonIds[i]);
		}
		for ( int i=0; i < mViewIdsToShowOrHide.length; i++) {
			mViewsToShowOrHide[i] = getScreenLayout().findViewById(mViewIdsToShowOrHide[i]);
		}
		
		// Kept as a fallback image whenever neither a contact photo nor a Facebook picture is
		// available.
		mDefaultPhoto = getMainActivity().getResources().getDrawable(R.drawable.default_avatar);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.comm_log_details_2;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.CommLogDetailScreen2;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.CallLog;
	}
	
	@Override
	protected void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Reloads the entry each time the screen starts. The friend-key check and the Facebook icon
	 * set-up only run when an entry was found, because both read mCommLogDataObject.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(LOG_TAG, "showScreen()");
		initializeCallLogAndPosition();
		
		if (mCommLogDataObject != null) {
			checkGenbandFriends();
			setupFacebookIcon();
		}

		((NavigationScreen)getMainActivity().getScreenManager().
				getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
	}

	
	@Override
	protected void onStop() {
		super.onStop();
		((NavigationScreen)getMainActivity().getScreenManager().
				getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
	}

	/**
	 * Detaches from the same four observables that the constructor attached to, then drops the
	 * settings controller before the base class tears down.
	 */
	@Override
	protected void onDestroy() {
		mUiCtrl.getLogUICBase().getObservable().detachObserver(this);
		mUiCtrl.getContactsUICBase().getObservable().detachObserver(this);
		mUiCtrl.getPhoneUICBase().getObservable().detachObserver(this);
		mUiCtrl.getFacebookUICBase().getObservable().detachObserver(this);
		mSettingsUiCtrl = null;
		super.onDestroy();
	}
	
	/**
	 * Rebuilds the whole screen from the current entry. It resolves the number forms, looks up the
	 * contact, fills the header, type, time, duration and account views, and assembles the action
	 * list. The action list is ordered as follows: update-existing, call, video, transfer,
	 * recording play and delete, SMS, then IM. That order becomes the button order. Nothing is
	 * drawn when no entry can be found.
	 */
	@Override
	protected void onRefresh() {
		super.onRefresh();
		
		initializeCallLogAndPosition();
		
		// Read once per refresh. It decides whether the remote address is shown with its domain or
		// trimmed to the user part.
		boolean showUriDomain  = getMainActivity().getUIController().
    			getSettingsUICBase().getUICtrlEvents().getBool( ESetting.ShowUriDomain );
		
			if (mCommLogDataObject != null) {
				boolean anonymousCall = mCommLogDataObject.isAnonymous();

				//Analytics
				switch(getCallLogUICtrl().getCallLogFilterType()){
				case eAll:
					sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory_All_ViewContact);
					break;
				case eIn:
					sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory_In_ViewContact);
					break;
				case eOut:
					sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory_Out_ViewContact);
					break;
				case eMissed:
					sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory_Missed_ViewContact);
					break;
				}
				// Get data from Call Log entry.
				mCommLogEntries.clear();
				mAccountName = null;
				
				// remotePartyExtension becomes the display address. cleanNumber keeps only the
				// user part, which is used for contact and buddy lookups.
				String remotePartyExtension = mCommLogDataObject.getNumber();
				String cleanNumber = remotePartyExtension; 
				Account account = mUiCtrl.getAccountsUICBase().getUICtrlEvents().getAccount(mCommLogDataObject.getAccount());
				
				if ( remotePartyExtension.contains("@") ) {
					StringTokenizer tokens = new StringTokenizer(remotePartyExtension, "@");
					cleanNumber = tokens.nextToken();
				}
				
				if (showUriDomain) {
					if(!remotePartyExtension.contains("@")) //number has no domain, append the remote host or the account domain
						if(!TextUtils.isEmpty(mCommLogDataObject.getRemoteHost()))
							remotePartyExtension = remotePartyExtension + "@" + mCommLogDataObject.getRemoteHost();
						else
							remotePartyExtension = remotePartyExtension + "@" + mCommLogDataObject.getAccountDomain();
				} else {
					remotePartyExtension = cleanNumber;
				}
				
				remotePartyExtension = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().getFormattedNumber(remotePartyExtension, false);
				// Removes '+', spaces and '-', so that the contact lookup by number matches stored
				// numbers that use a different punctuation.
				cleanNumber = sanitizeNumber(cleanNumber);

				// The contact id comes from the stored id on the entry first. If that is -1, the
				// sanitized user part is tried, then the formatted address, and the first hit
				// wins.
				int id = mCommLogDataObject.getContactId();
				if ( id == -1 ) {
					id = getContactUICtrl().getContactIDByNumber(cleanNumber);
				}
				if ( id == -1 ) {
					id = getContactUICtrl().getContactIDByNumber(remotePartyExtension);
				}
				
				// Get Display Name
				String displayName;
				// When the Utils brand check holds, the name comes from the resolved contact,
				// falling back to a specially formatted number. Otherwise it comes from the name
				// stored with the log entry.
				if (Utils.isMetaswitch()) {
					displayName = getContactUICtrl().getDisplayName(id);
					if (TextUtils.isEmpty(displayName)) {
						String formatedMetaswitchNumber = remotePartyExtension;
						displayName = Validator.getMetaswitchFormattedNumber(formatedMetaswitchNumber);
					}
				} else {
					displayName = mCommLogDataObject.getName(); 
					if( TextUtils.isEmpty(displayName) ) {
						// With no stored name, an address that has a domain shows just its user
						// part, while a plain number is shown in its formatted form.
						if( remotePartyExtension.contains("@") ) {
							displayName = cleanNumber;
						} else {
							displayName = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().getFormattedNumber(cleanNumber, true );
						}
					} else { //this is a case where display name is set w/ screen name.
								//if account domain is not same to the uri, domain will not be seen in uri display. 
								//so we should also remove domain out of display name. 
						if(!showUriDomain && displayName.contains("@") && displayName.length()>1) {
							String delims = "@";
							int lastIndexOfAt = displayName.lastIndexOf(delims);
							String tempDisplayName = displayName.substring(0, lastIndexOfAt);

							if (!TextUtils.isEmpty(displayName.substring(lastIndexOfAt+1)))
								if ( displayName.substring(lastIndexOfAt+1).equals(mCommLogDataObject.getAccountDomain()) )
									displayName = tempDisplayName;//only cut if substring behind @ is not null
						}
					}
				}

				// Get other data: additional contact data, call state, duration, date, and time.
				int callStatus       = mCommLogDataObject.getCallStatus();
				long date      = mCommLogDataObject.getTime();
				long duration  = mCommLogDataObject.getDuration();

				// Related actions
				ContactFullInfo lContact = null;
				// An empty key means no friend-directory match is known yet, so the lookup is run
				// again before resolving the contact.
				if (TextUtils.isEmpty(mCommLogDataObject.getGenbandKey()))
					checkGenbandFriends();

				// Contact resolution order: a local contact when an id was found; otherwise a
				// friend-directory contact built from the entry's key; otherwise an XMPP buddy
				// when the stored id is -5. When none applies, lContact stays null and the entry
				// is treated as unknown.
				if(id > -1) {
				    lContact = getContactUICtrl().getFullContactData(id);
				} else if ( mSettingsUiCtrl.genbandEnabled() && !TextUtils.isEmpty(mCommLogDataObject.getGenbandKey()) ) {
				    GenbandContactDataObject friend;
                    try {
                        friend = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents().getContact(mCommLogDataObject.getGenbandKey(), mCommLogDataObject.getAccount());
                        if ( friend != null ) {
                            lContact = GenbandContactDataConversion.getFriendsContactFullInfo(friend);
                        }
                    } catch (GenbandException e) {
                        e.printStackTrace();
                    }
				} else if(id == -5) { //this is a contactId for XMPP buddy. 
					XmppBuddy xmppBuddy = null;
					ArrayList<XmppBuddy> list;
					list = mCallLogUICtrl.checkXMPPBuddiesOnly(mCommLogDataObject);
					
					xmppBuddy = list.get(0);
					
					if(xmppBuddy != null)
						lContact = mBuddyUiCtrl.getContactFromXmppBuddy(xmppBuddy);
				}
				
                // The large contact photo wins; the default avatar is used otherwise.
                // setupFacebookIcon may replace either one later in this refresh.
                Bitmap lContactBitmap = null;
                if ( lContact != null ) {
                    lContactBitmap = lContact.getLargePhoto();
                }
                
                if ( lContactBitmap != null ) {
                	mContactImage.setImageBitmap( lContactBitmap );
                }else {
                	mContactImage.setImageDrawable(mDefaultPhoto);
                }
				
				// Save Call Log Account value.
				mAccountName = mCommLogDataObject.getAccount();
				
				// Don't show for missed call!
				if (callStatus == 2) {
					mCallDuration.setVisibility(View.GONE);
				} else {
					mCallDuration.setVisibility(View.VISIBLE);
					mCallDuration.setText(formatDuration(duration));
				}

				if(TextUtils.isEmpty(mCommLogDataObject.getForwardedTo())) {
					mCallForward.setVisibility( View.GONE);
				}else {
					mCallForward.setVisibility( View.VISIBLE);
					// Shows the forwarding target after the localized label, and only when the
					// entry records one.
					String callForwardTo = LocalString.getStr(R.string.tCallLogForwardedTo)+" "+mCommLogDataObject.getForwardedTo();
					mCallForward.setText(callForwardTo);
				}

				String domainName = mCommLogDataObject.getAccountDomain();
				String userName = mCommLogDataObject.getAccountUsername();
				String accountWord = getMainActivity().getString(R.string.tAccount);

				// A known account with a non-empty name shows "Account: name". If the account is
				// known but its name is empty, the view keeps its previous text. With no known
				// account, the text is built from the entry's username and domain, joined by the
				// account sign resource, and left empty when both are empty.
				if(!TextUtils.isEmpty(mCommLogDataObject.getAccount()) && account != null) {
					//If Nickname is set, use it instead of account URI.
					String wordAccount = getMainActivity().getString(R.string.tAccount);
					String accountName = account.getAccountName();
					if(!TextUtils.isEmpty(accountName)) {
						String accountDisplay = wordAccount+": "+accountName;
						mAccountInfo.setText(accountDisplay);
					}
				} else {
					//If Nickname is not set, use account URI.
					StringBuilder accInfo = new StringBuilder();
					if(!TextUtils.isEmpty(userName) || !TextUtils.isEmpty(domainName)) {
						accInfo = accInfo.append(accountWord+": ");
						if(!TextUtils.isEmpty(userName)) accInfo = accInfo.append(userName);
						if(!TextUtils.isEmpty(domainName)) accInfo = accInfo.append(LocalString.getStr(R.string.account_sign) + domainName);
					}
					if(TextUtils.isEmpty(userName) && TextUtils.isEmpty(domainName))
						accInfo.setLength(0);//Clean it.
					mAccountInfo.setText(accInfo);
				}

				// The account line can be hidden by branding through the GUI key
				// "CallLogDetailsAccountInfo"; any other visibility value, or none, shows it.
				IGuiKey AccountInfoGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("CallLogDetailsAccountInfo");
				EGuiVisibility guiVis = mSettingsUiCtrl.getGuiVisibility(AccountInfoGuiKey);
				if (guiVis!=null && guiVis==EGuiVisibility.Hidden){
					mAccountInfo.setVisibility(View.GONE);	
				} else {
					mAccountInfo.setVisibility(View.VISIBLE);
				}
						
				// Both arrays are indexed by status, so the icon and the text always describe the
				// same call type.
				int commLogTypeIconResId    = mResIdsOfCommLogTypeIcon[callStatus];
				int commLogTypeStringResId  = mResIdsCommLogTypeString[callStatus];
				
				// Set data in the views.
				mCallTypeIcon.setImageResource(commLogTypeIconResId);
				mCallType.setText(LocalString.getStr(commLogTypeStringResId));
		        // Date and time are formatted separately, using the device locale, and joined with
		        // a tab. The date form includes the year and an abbreviated month.
		        String parsedDate = DateUtils.formatDateTime(
		                getMainActivity(), date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
		        String parsedTime = DateUtils.formatDateTime(
		                getMainActivity(), date, DateUtils.FORMAT_SHOW_TIME);
		        mCallTime.setText(parsedDate + "\t" + parsedTime);

				// A missing contact yields empty strings, and the matching views are hidden rather
				// than left showing blanks.
				String company = lContact == null ? "" : lContact.getCompany();
				String name = lContact == null ? "" : lContact.getDisplayName();
				mTvBasicCompany.setText(company);
				mTvBasicCompany.setVisibility(TextUtils.isEmpty(company) ? View.GONE : View.VISIBLE);
				mTvBasicName.setText(name);
				mTvBasicName.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
				
				// A contact counts as existing if it has a local id, came from the friend
				// directory, or the entry is an XMPP buddy (id -5). Only then does the icon open
				// the contact view.
				boolean contactExist = false;
				
				if (lContact != null) {
					if (lContact.getId() > -1 ||
							lContact.getType() == ContactFullInfo.ContactFullInfoType.eGenbandFriends ||
							mCommLogDataObject.getContactId() == -5)
						contactExist = true;
				}
				// The VIEW or ADD code and the address travel in the icon's Pair tag, which
				// onClick reads back.
				if(contactExist){
					mIvAddViewIcon.setVisibility(View.VISIBLE);
					mTvNameTitle.setText(name);
					mIvAddViewIcon.setTag(new Pair<Integer, String>(VIEW, remotePartyExtension));
					mIvAddViewIcon.setImageResource(R.drawable.btn_view__comm_log_details);
					mIvAddViewIcon.setContentDescription(LocalString.getStr(R.string.viewLogContactDetails));
					mIvAddViewIcon.setOnClickListener(this);
				} else if(anonymousCall 
				&& !mSettingsUiCtrl.genbandEnabled()) {//anonymous call, except with genband
					mIvAddViewIcon.setVisibility(View.GONE);
					mTvNameTitle.setText(LocalString.getStr(R.string.tUnknown));
				} else {
					mIvAddViewIcon.setVisibility(View.VISIBLE);
					mTvNameTitle.setText(remotePartyExtension);
					mIvAddViewIcon.setTag(new Pair<Integer, String>(ADD, remotePartyExtension));
					mIvAddViewIcon.setImageResource(R.drawable.btn_add__comm_log_details);
					mIvAddViewIcon.setContentDescription(LocalString.getStr(R.string.tAddToContacts));
					mIvAddViewIcon.setOnClickListener(this);
					// Offered only when no contact exists. For an anonymous call, which reaches
					// here only with the friend directory enabled, the action is REFRESH, so
					// pressing it only redraws the screen.
					CommLogEntry entry = new CommLogEntry(R.drawable.btn_update__comm_log_details, LocalString.getStr(R.string.updateExistingLogContactDetails));
					entry.number = remotePartyExtension;
					entry.name = displayName;
					entry.action = anonymousCall ? REFRESH : UPDATE_EXISTING;
					mCommLogEntries.add(entry);
				}
				
				// only show call button if not an anonymous call!
				if (!anonymousCall) {
	                CommLogEntry entry = new CommLogEntry(R.drawable.btn_call__comm_log_details, remotePartyExtension);
	                entry.number = remotePartyExtension;
	                entry.name = displayName;
	                entry.action = CALL;
	                mCommLogEntries.add(entry);
				}
				
				// only show video button if account supports video!
				boolean isVideoCallPossible = false;
				// The literal text "null" is treated the same as a missing account name, and both
				// select the primary account for the video check.
				String nickname = mAccountName;

				if ( nickname == null || nickname.equals("null") ) {
					nickname = "";
				}
				Account acc;
				if ( nickname.equals("") ) {
					acc = getAccountUICtrl().getPrimaryAccount();
				} else {
					acc = getAccountUICtrl().getAccount(nickname);
				}
				// Video is offered only if the account has video enabled and does not always offer
				// video. With AlwaysOfferVideo set, no separate video button is added.
				if ( acc != null ) {
					if ( getAccountUICtrl().isVideoEnabled(acc) ) {
						if ( !acc.getBool(EAccSetting.AlwaysOfferVideo)) {
							isVideoCallPossible = true;
						}
					}
				}
                if (!anonymousCall) {
                    // don't allow videocall for anonymous calls
                    if (isVideoCallPossible) {
                        CommLogEntry entry = new CommLogEntry(R.drawable.btn_camera_comm_log_details, remotePartyExtension);
                        entry.number = remotePartyExtension;
                        entry.name = displayName;
                        entry.action = VIDEOCALL;
                        mCommLogEntries.add(entry);
                    }
                }
				
				// Transfer is disabled by the account's transfer setting when the friend directory
				// is enabled. Otherwise it is disabled when the branding hides the call-control
				// transfer key.
				boolean callTransferDisabled = false;
				if (mSettingsUiCtrl.genbandEnabled() && acc != null && acc.getBool(EAccSetting.GenbandAccDisableCallTransfer)) {
					callTransferDisabled = true;
				} else {
					if (mSettingsUiCtrl.getGuiVisibility( 
							mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName( "CallControlTransfer" )) == EGuiVisibility.Hidden) {
						callTransferDisabled = true;
					}
				}
				// A transfer entry appears only with exactly one call, which must be in progress,
				// and only for a non-anonymous entry. The TRANSFER handler relies on that single
				// call.
				if ((getPhoneUICtrl().getCallCount() == 1) && (mUiCtrl
						.getPhoneUICBase().getState().getPhoneState() == IPhoneCtrlEvents.EPhoneState.eInCall) && !callTransferDisabled && 
	                    !anonymousCall) {
					String str = LocalString.getStr(R.string.callTransfer) + " " + displayName;
					CommLogEntry entry = new CommLogEntry(R.drawable.btn_transfer__comm_log_details, str);
					entry.number = remotePartyExtension;
					entry.name = displayName;
					entry.action = TRANSFER;
					mCommLogEntries.add(entry);
				}
				
				//If a local call recording exists
	            if(RecordingUtils.fileExists(mCommLogDataObject.getRecordingFile())) {
	                CommLogEntry entry = new CommLogEntry(R.drawable.btn_call_recording__comm_log_details, LocalString.getStr(R.string.tCallRecordingBtn));
	                entry.recFileName = mCommLogDataObject.getRecordingFile();
	                entry.action = CALL_RECORDING;
	                mCommLogEntries.add(entry);
	                
	                CommLogEntry entry1 = new CommLogEntry(R.drawable.btn_delete_call_recording__comm_log_details, LocalString.getStr(R.string.tDeleteCallRecording));
	                entry1.recFileName = mCommLogDataObject.getRecordingFile();
	                entry1.action = DELETE_CALL_RECORDING;
	                mCommLogEntries.add(entry1);
	            }
	            // SMS and IM both need the app feature to be present. Each then also needs its own
	            // setting and account capability.
	            boolean featureImps = mSettingsUiCtrl.checkAppFeature(ESetting.FeatureImps);
	            
	            //SMS
	            if (featureImps) {
		            if (mSettingsUiCtrl.getBool(ESetting.Sms)) {
	            		// The account must be known and able to send SMS. The entry carries no
	            		// number because the SEND_SMS handler reads the address from the log
	            		// object.
	            		if (account != null && account.getIsSms() && !anonymousCall) {
	        	                    CommLogEntry entry = new CommLogEntry(R.drawable.btn_sms_comm_log_details, LocalString.getStr(R.string.tSendSms));
	        	                    entry.action = SEND_SMS;
	        	                    mCommLogEntries.add(entry);
	            		}
		            }
	            }
	            

	            //IM
	            if (featureImps ) {
	            	if ( mSettingsUiCtrl.getBool(ESetting.ImPresence) ) {
	            		// IM is offered only when the stored contact id is non-negative or -3, the
	            		// account supports IM presence, and either a buddy or a friend-directory
	            		// contact is found.
	            		if ( account != null && account.getIsIMPresence()
	            				&& ((mCommLogDataObject.getContactId() > -1) || (mCommLogDataObject.getContactId() == -3))
	            				&& !anonymousCall ) {
	            		    IBuddy buddy = mBuddyUiCtrl.getBuddy(cleanNumber+"@"+account.getDomain(), mAccountName);
	            		    
                            GenbandContactDataObject friend = null;
	            		    if ( mSettingsUiCtrl.genbandEnabled()  && !TextUtils.isEmpty(mCommLogDataObject.getGenbandKey())) {
	                            try {
                                    friend = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents().getContact(mCommLogDataObject.getGenbandKey(), mCommLogDataObject.getAccount());
                                } catch (GenbandException e) {
                                    e.printStackTrace();
                                }
	                        }
	            		    
	            			if ((buddy != null) || (friend != null)) {
	    	                    CommLogEntry entry = new CommLogEntry(R.drawable.btn_im_comm_log_details, LocalString.getStr(R.string.contact_view_button_send_im));
	    	                    entry.action = SEND_IM;
	    	                    mCommLogEntries.add(entry);
	            			}
	            		}
	            	}
	            }
	            
				// Buttons are bound before the fonts and colors are applied, so that newly shown
				// rows are styled too.
				updateButtons(mCommLogEntries);
				Utils.applyFontsToAllChildViews(getScreenLayout(), true);
				recolorScreen();

		        setupFacebookIcon();
				
		        // Runs last so that the circular crop applies to whichever bitmap ended up in the
		        // image view.
		        correctImageShape();
			}
	}

	/**
     * Initializes {@link #mCommLogDataObject} and {@link #mPosition}.
     * @return False in case of error, true otherwise.
     */
    private boolean initializeCallLogAndPosition() {
        
        // A log object stored on the controller takes priority; the position is read either way.
        // Callers check mCommLogDataObject for null rather than using the return value.
        mCommLogDataObject = getCallLogUICtrl().getCommLogDataObject();
        mPosition = getCallLogUICtrl().getPositionForScreen();
        if (mCommLogDataObject == null) {
            mCommLogDataObject = getCallLogUICtrl().getCommLogItem(mPosition);
            if (mCommLogDataObject == null) {
                Log.e(LOG_TAG, "mCommLogDataObject is null, mPosition = " + mPosition);
                return false;
            }
        }
        return true;
    }
	
    /**
     * Requires mCommLogDataObject to be non-null. When the Facebook feature is on, it resolves the
     * friend id from the entry's contact id and shows a cached picture if one exists. It then asks
     * for a fresh picture, which arrives through onFacebookFriendPictureChanged.
     */
    private void setupFacebookIcon() {
        if ( mSettingsUiCtrl.getBool(ESetting.FeatureFacebook) ) {
            final int contactId = mCommLogDataObject.getContactId();
            FacebookContactDataObject fbContact = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().
                    getFacebookDataByContactId(contactId);
            if ( fbContact != null ) {
                // Have FB contact for this call log.
                mFacebookFriendId = fbContact.getId();
            }else {
                // Cleared when there is no Facebook match, so a friend id from an earlier entry is
                // not used to fetch a picture.
                mFacebookFriendId = null;
            }
            

            IFacebookUiCtrlEvents facebook = getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents();
            Bitmap pic = facebook.getFriendProfilePicture(mFacebookFriendId);
            if ( pic != null ) {
            	mContactImage.setImageBitmap(pic);
            	mFacebookThumbImage.setVisibility( View.VISIBLE );
            }else {
				mFacebookThumbImage.setVisibility( View.GONE );
			}
            refreshFacebookData();
        }        	
    }

    /**
     * Action buttons tint only their icons with the brand tint. The header's title, icon and back
     * button use the inverse of the navigation-bar color so they contrast with it.
     */
    @Override
	protected void mapColoringViews() {
		super.mapColoringViews();
		
		addColorViewMapping(R.id.call_log_topActionBar, null, ESetting.ColorNavBar);
		addColorViewMapping(R.id.tvName_CommLogDetails, null, ESetting.ColorNavBar, EColoringMode.Inverse);
		addColorViewMapping(R.id.ivViewAddContact_CommLogDetails, null, ESetting.ColorNavBar, EColoringMode.Inverse);
		addColorViewMapping(R.id.ibBack_CommLogDetails, null, ESetting.ColorNavBar, EColoringMode.Inverse);
		addColorViewMapping(R.id.btn1_CommLogDetails, ESetting.ColorBrandTint, ESetting.ColorSelection, EColoringMode.IconOnly);
		addColorViewMapping(R.id.btn2_CommLogDetails, ESetting.ColorBrandTint, ESetting.ColorSelection, EColoringMode.IconOnly);
		addColorViewMapping(R.id.btn3_CommLogDetails, ESetting.ColorBrandTint, ESetting.ColorSelection, EColoringMode.IconOnly);
		addColorViewMapping(R.id.btn4_CommLogDetails, ESetting.ColorBrandTint, ESetting.ColorSelection, EColoringMode.IconOnly);
		addColorViewMapping(R.id.btn5_CommLogDetails, ESetting.ColorBrandTint, ESetting.ColorSelection, EColoringMode.IconOnly);
		addColorViewMapping(R.id.btn6_CommLogDetails, ESetting.ColorBrandTint, ESetting.ColorSelection, EColoringMode.IconOnly);
		addColorViewMapping(R.id.btn7_CommLogDetails, ESetting.ColorBrandTint, ESetting.ColorSelection, EColoringMode.IconOnly);
	}

	/**
	 * Removes '+', ' ' and '-' characters from the number.
	 */
	private String sanitizeNumber(String number) {
		String res = "";
		if (number.indexOf("+") < 0 && number.indexOf(" ") < 0 && number.indexOf("-") < 0) {
			res = number;
		} else {
			for (int i = 0; i < number.length(); i++) {
				String ch = number.substring(i, i + 1);
				if (ch.compareTo("+") != 0 && ch.compareTo(" ") != 0 && ch.compareTo("-") != 0) {
					res = res.concat(ch);
				}
			}
		}
		return res;
	}
    
	private void checkGenbandFriends() {
		if (mSettingsUiCtrl.genbandEnabled()) {
			IGenbandContactUICtrlEvents genbandUic = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents();
			
			List<GenbandContactDataObject> friends = genbandUic.getContactByNumber(mCommLogDataObject.getNumber(),mCommLogDataObject.getAccount());
			
		        if (friends == null || friends.isEmpty()) {
				Account acc = getAccountUICtrl().getAccount(mCommLogDataObject.getAccount());
				if ( acc != null ) {
    				String number = mCommLogDataObject.getNumber();
    				if ( number.contains("@") ) {
    					number = number.substring(0, number.indexOf("@"));
    				} else {
    					number = String.format("%s@%s", number, acc.getDomain());
    				}
    				friends = genbandUic.getContactByNumber(number, mCommLogDataObject.getAccount());
				}
			}
			
			if (friends != null && !friends.isEmpty()) {
			    mCommLogDataObject.setGenbandKey(friends.get(0).getName());
			}
			else {
                mCommLogDataObject.setGenbandKey("");
            }
		}
	}
	
	/**
	 * Builds the dialog without showing it; callers show it and then size its window. The address
	 * shown in the dialog is also the address dialled. With domains hidden it is cut at the first
	 * '@' (only if there is text before it). With domains shown and no '@', the passed account
	 * name is appended after an '@'.
	 */
	private void createDialog(final String number, final String accountName, boolean video) {
		mDialog = new Dialog(getMainActivity());
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mDialog.setContentView(R.layout.commlog_actions);

		boolean showUriDomain = getMainActivity().getUIController().
    			getSettingsUICBase().getUICtrlEvents().getBool( ESetting.ShowUriDomain );

		String modifiedNumber = number;
		if (number != null) {
			if (!showUriDomain) {
				int liRemoveFrom = number.indexOf("@");
				if (liRemoveFrom > 0) 
					modifiedNumber = (String) number.subSequence(0, liRemoveFrom);//if uri display is not enabled, only display number. not domain. 
			}
		}
		if (showUriDomain && !number.contains("@"))//if uri display enabled and number has no domain, add the account name
			modifiedNumber = number + "@" + accountName;
		
		final String lNumber = modifiedNumber;
		
		TextView acctionButton;
		// A voice dialog hides the video row; a video dialog hides the call row. The prefix-call
		// row is added only to the voice dialog, and only when prefix calling is enabled.
		if (!video) {
			acctionButton = (TextView)mDialog.findViewById(R.id.commlog_accounts_tvCallNumber);
			acctionButton.setText(LocalString.getStr(R.string.tCallNumber) + " " + lNumber);
			
			mDialog.findViewById(R.id.commlog_accounts_llVideoCall).setVisibility(View.GONE);
			mDialog.findViewById(R.id.commlog_accounts_llVideoCall_div).setVisibility(View.GONE);			
			
			if (mSettingsUiCtrl.prefixCallingEnabled()) {
				mDialog.findViewById(R.id.commlog_accounts_llPrefixCalling).setVisibility(View.VISIBLE);
				mDialog.findViewById(R.id.commlog_accounts_llPrefixCalling_div).setVisibility(View.VISIBLE);

				final TextView prefixCallButton = (TextView)mDialog.findViewById(R.id.commlog_accounts_tvPrefixCallNumber);
				prefixCallButton.setText(LocalString.getStr(R.string.tPrefixCall) + " " + lNumber);
				
				prefixCallButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {

						IUIController uiCtrl = getMainActivity().getUIController();
						// A failed prefix call posts the phone controller's last error to the
						// status bar. The dialog is dismissed either way.
						if (!uiCtrl.getPhoneUICBase().getUICtrlEvents().prefixCall(lNumber, accountName, null)) {
							BriaError error = uiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
							StatusMessage statMsg = new StatusMessage(error, EStatusMsgCategory.OTHER_CATEGORY);
							uiCtrl.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(statMsg);
						}

						if ( mDialog != null && mDialog.isShowing() ) {
							getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss( mDialog );
						}
					}
				});
			}
		} else {
			acctionButton = (TextView)mDialog.findViewById(R.id.commlog_accounts_tvVideoNumber);
			acctionButton.setText(LocalString.getStr(R.string.tVideoNumber) + " " + lNumber);
			
			mDialog.findViewById(R.id.commlog_accounts_llCall).setVisibility(View.GONE);
		}
		
		// One listener serves both dialog kinds and picks video or voice by the id of the view
		// that was clicked.
		acctionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				IUIController uiCtrl = getMainActivity().getUIController();
				boolean res;
				if (arg0.getId() == R.id.commlog_accounts_tvVideoNumber)
					res = uiCtrl.getPhoneUICBase().getUICtrlEvents().callVideo(lNumber, accountName);
				else
					res = uiCtrl.getPhoneUICBase().getUICtrlEvents().call(lNumber, accountName);

				if (!res) {
					BriaError error = uiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
					StatusMessage statMsg = new StatusMessage(error, EStatusMsgCategory.OTHER_CATEGORY);
					uiCtrl.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(statMsg);
				}

				if ( mDialog != null && mDialog.isShowing() ) {
					getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss( mDialog );
				}
			}
		});
	}
	
	/**
	 * Three kinds of view arrive here: the back button, which sends a synthetic back-key press;
	 * the add/view icon, which carries a Pair tag; and the action buttons, which carry an Integer
	 * index into mCommLogEntries.
	 */
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.ibBack_CommLogDetails) {
			KeyEvent kdown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
			getMainActivity().dispatchKeyEvent(kdown);
		} else if (viewId == R.id.ivViewAddContact_CommLogDetails) {
			String number = ((Pair<Integer, String>) v.getTag()).second;

			// VIEW re-resolves the contact the same way onRefresh does, but from the displayed
			// address. It tries the stored id first, then the sanitized address, then that address
			// without its domain.
			if (((Pair<Integer, String>) v.getTag()).first.intValue() == VIEW) {
			    ContactFullInfo lContact = null;
			    String cleanNumber = sanitizeNumber(number);
			    String numberWithoutAt = cleanNumber;
			    if ( cleanNumber.contains("@") ) {
			        int positionOfAt = cleanNumber.indexOf("@");
			        numberWithoutAt = cleanNumber.substring(0, positionOfAt);
			    }
				int cid = mCommLogDataObject.getContactId();
				if ( cid == -1 ) {
					cid = getContactUICtrl().getContactIDByNumber(cleanNumber);
				}
				if ( cid == -1 ) {
					cid = getContactUICtrl().getContactIDByNumber(numberWithoutAt);
				}
				// A local contact that also has Facebook data is marked as merged and given the
				// Facebook link and uid before the details screen opens.
				if ( cid > -1 ) {
				    FacebookContactDataObject lFriend = null;
				    if ( mSettingsUiCtrl.getBool(ESetting.FeatureFacebook)) {
				        lFriend = getContactUICtrl().getFacebookDataByContactId(cid);
				    }
					lContact = getContactUICtrl().getFullContactData(cid);
					if ( lContact != null && lFriend != null ) {
					    lContact.setType(ContactFullInfoType.eFacebookMerged);
					    lContact.setFacebookLink(lFriend.getLink());
					    lContact.setFacebookUid(lFriend.getId());
					}
				} else if ( mSettingsUiCtrl.genbandEnabled() && !TextUtils.isEmpty(mCommLogDataObject.getGenbandKey()) ) {
				    GenbandContactDataObject friend;
                    try {
                        friend = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents().getContact(mCommLogDataObject.getGenbandKey(), mCommLogDataObject.getAccount());
                        if ( friend != null ) {
                            lContact = GenbandContactDataConversion.getFriendsContactFullInfo(friend);
                        }
                    } catch (GenbandException e) {
                        e.printStackTrace();
                    }
				}
				
				if ( lContact != null ) {
					getContactUICtrl().setContactForScreens(lContact);
					// The contact-view screen variant follows whether the friend directory is
					// enabled.
					ScreenKey sKey = new ScreenKey(EScreen.ViewContacts.getScreenID(), mSettingsUiCtrl.genbandEnabled() ? ContactViewScreenType.Genband : ContactViewScreenType.Regular);
					getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, sKey);
				}
				// For an XMPP buddy the vCard screen is opened; the buddy is found by checking the
				// entry against the XMPP buddy list.
				if(mCommLogDataObject.getContactId() == -5) {//if contact is xmpp buddy
					getContactUICtrl().setContactForScreens(lContact);
					
					ArrayList<XmppBuddy> list;
					list = mCallLogUICtrl.checkXMPPBuddiesOnly(mCommLogDataObject);
					
					XmppBuddy xmppBuddy = list.get(0);
					
					mBuddyUiCtrl.setBuddyForDisplay(xmppBuddy);
					ScreenKey sKey = new ScreenKey(EScreen.eViewVCard.getScreenID());
					
					getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, sKey);
				}

			} else {
				// ADD opens the contact editor prefilled with one phone number. A bare number
				// first gets the remote host, or, if there is none, the account domain.
				if (!number.contains("@")) {
					if(!TextUtils.isEmpty(mCommLogDataObject.getRemoteHost()))
						number = number + "@" + mCommLogDataObject.getRemoteHost();
					else
						number = number + "@" + mCommLogDataObject.getAccountDomain();
				}
				PhoneNumber lNumber = new PhoneNumber();
				lNumber.setMainType(EPhoneNumberType.ePhoneNumber);
				// use softphone subtype for alphabetical numbers!
		    	if ( !Validator.isNumeric(number) && mSettingsUiCtrl.getBool( ESetting.HaveSoftphoneType )) {
					lNumber.setSubType(-999);
		    	}
		    	else {
					lNumber.setSubType(2);
		    	}
				lNumber.setNumber(number);
			
				ContactFullInfo lContact = new ContactFullInfo();
				lContact.getPhones().add(lNumber);
				getContactUICtrl().setContactForScreens(lContact);

				ScreenKey sKey = new ScreenKey(EScreen.eEditContacts.getScreenID(), mSettingsUiCtrl.genbandEnabled() ? ContactEditScreenType.Genband : ContactEditScreenType.Regular);
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, sKey);
			}
			
		} else {
			// The tag was set to the list index by updateButtons. It matches mCommLogEntries as
			// long as no refresh has rebuilt the list since.
			Integer position = (Integer) v.getTag();
			CommLogEntry entry = mCommLogEntries.get(position);
			int action = entry.action;
			String number = entry.number;
			// numberToDial uses the raw logged number, plus the remote host when one is present,
			// rather than the formatted button text.
			String remoteAddress = mCommLogDataObject.getNumber();
			String numberToDial;
			if(TextUtils.isEmpty(mCommLogDataObject.getRemoteHost()))
				numberToDial = mCommLogDataObject.getNumber();
			else numberToDial = mCommLogDataObject.getNumber()+"@"+mCommLogDataObject.getRemoteHost();
			
			switch (action) {
				// Calling requires the primary account to exist and be registered, even though the
				// call itself is placed through the entry's own account.
				case CALL:
					
					boolean bIsCallPossible = false;
					Account lPrimaryAccount = getAccountUICtrl().getPrimaryAccount();
					if(lPrimaryAccount != null && true == lPrimaryAccount.getAccountStatus().isRegistered())
						bIsCallPossible = true;
						
					if (!bIsCallPossible) {
						CustomToast.makeCustText(getMainActivity(), LocalString
								.getStr(R.string.tNoActiveAccount), Toast.LENGTH_LONG)
								.show();
						return;
					} else {
						String accountNickName = "";
						if (mAccountName != null)
							accountNickName = mAccountName.trim();
						
						// A direct call is placed only with single-touch calling on and prefix
						// calling off. Otherwise the chooser dialog is shown, so prefix calling
						// can be offered.
						if(mSettingsUiCtrl.getBool(ESetting.SingleTouchtoCall) && !mSettingsUiCtrl.prefixCallingEnabled()) {
							if(!getPhoneUICtrl().call(numberToDial, accountNickName)){
								BriaError error = getPhoneUICtrl().getLastError();
								getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(error,StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
								return;
							} else {
					    		IUIController lUIController = getMainActivity().getUIController();
								// After a successful direct call, a specific call code of 100 or
								// 101 shows a wait notice. Every other code returns at once, and
								// both paths skip the refresh at the end.
								switch ( lUIController.getPhoneUICBase().getUICtrlEvents().getGenbandSpecificCallCode() ) {
									case 100:
									case 101: {
										AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
										builder.setMessage(R.string.tCallInProgressWait)
												.setCancelable(true)
												.setPositiveButton(LocalString.getStr(R.string.tOk),new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														dialog.dismiss();
													}
												});
										getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(builder.create());
									} break;
									default:								
										return;
								}
							}
						} else {
							createDialog(numberToDial, accountNickName, false);
							getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mDialog);

							// The window is widened after show is requested, so the dialog fills
							// the screen width while its height fits the content.
							if ( mDialog != null ) { 
								WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
								lp.width = LayoutParams.MATCH_PARENT;
								lp.height = LayoutParams.WRAP_CONTENT;
								mDialog.getWindow().setAttributes(lp);
							}
						}
					}
					return;
					
				case VIDEOCALL:
					
					// A null account is kept as null here and treated as no account below.
					String nickname = mCommLogDataObject.getAccount() == null ? null : mCommLogDataObject.getAccount().trim();
					
	                if ( nickname == null || nickname.equals("null") ) {
	                    nickname = "";
	                }
	                // As with voice calls, the primary account's registration decides whether
	                // video calling is possible at all.
	                Account acc = getAccountUICtrl().getPrimaryAccount();
					boolean bIsVideoCallPossible = false;
					
					if (acc != null){
						if(acc.getAccountStatus().isRegistered())
							bIsVideoCallPossible = true;
					}
					
					if (!bIsVideoCallPossible) {
						CustomToast.makeCustText(getMainActivity(), LocalString
								.getStr(R.string.tNoActiveAccount), Toast.LENGTH_LONG)
								.show();
						return;
					}
					
					if( mSettingsUiCtrl.getBool(ESetting.SingleTouchtoCall)) {
						if(!getPhoneUICtrl().callVideo(numberToDial, nickname)){
							BriaError error = getPhoneUICtrl().getLastError();
							getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(error,StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
						}
					} else {
						String accountNickName = "";
						if( mAccountName != null )
							accountNickName = mAccountName.trim();
						createDialog(numberToDial, accountNickName, true);
						getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mDialog);

						if ( mDialog != null ) { 
							WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
							lp.width = LayoutParams.MATCH_PARENT;
							lp.height = LayoutParams.WRAP_CONTENT;
							mDialog.getWindow().setAttributes(lp);
						}
					}
					return;
				// Opens a picker for an existing contact. The chosen contact comes back through
				// onExistingContactSelected, which adds this number to it.
				case UPDATE_EXISTING:
					try {
						String number1;
						if(TextUtils.isEmpty(mCommLogDataObject.getRemoteHost()))
							number1 = mCommLogDataObject.getNumber();
						else number1 = mCommLogDataObject.getNumber()+"@"+mCommLogDataObject.getRemoteHost();
						int theme = 0;
						// On API level 10 or lower the picker gets a compatibility dialog theme;
						// otherwise theme 0 is passed.
						if (Utils.getApiLevel()<=10)
							theme = R.style.CustomDialog_v10;
						ContactsAddToExisting lDialog = new ContactsAddToExisting( getMainActivity(), this, number1, theme );
						getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show( lDialog );
					}
					catch (Exception e) {
						// Any failure while building or showing the picker is logged and then
						// rethrown unchecked.
						Log.e(LOG_TAG, "caught exception #01");
						throw new RuntimeException(e);
					}
					return;
				case TRANSFER:
					String accountNickName = "";
					if (mAccountName != null)
						accountNickName = mAccountName.trim();
					// Transfers the only active call to this entry's address, if that call allows
					// transfer. Otherwise it posts a "transfer not possible" status message.
					if ((getPhoneUICtrl().getCallCount() == 1)) {
						CallData call = getPhoneUICtrl().getCallListCopy().get(0);
						if ( call.isTransferPossible() ) {
							getPhoneUICtrl().transfer(call.getCallId(), numberToDial, accountNickName);
						}
						else {
							getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg( new StatusMessage(
							        LocalString.getStr(R.string.tPhoneTabTransferNotPossible, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY)));
						}
					}
					return;
				// Plays the recording through whatever app handles viewing audio files. The file
				// is checked again because it may have been removed since the button was built.
				case CALL_RECORDING:
					Intent intent = new Intent();
				    intent.setAction(Intent.ACTION_VIEW);
				    boolean recFileExists = RecordingUtils.fileExists(entry.recFileName);
				    if(!recFileExists) {
				        Log.e(LOG_TAG, "User pressed play recording and recording file does not exist");
				        return;
				    }
					String absoluteFileName = RecordingUtils.getAbsolutePath(entry.recFileName);
					File file = new File(absoluteFileName);
					intent.setDataAndType(Uri.fromFile(file), "audio/*");
					Log.d(LOG_TAG, "Uri.fromFile(file)=="+Uri.fromFile(file));
					getMainActivity().startActivity(intent);
					return;
				// Deletion waits for confirmation. Refreshing afterwards rebuilds the action list
				// so that the play and delete buttons disappear once the file is gone.
				case DELETE_CALL_RECORDING:
			        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
			        builder.setMessage(R.string.tAreYouSureToDeleteCallLog)
			               .setCancelable(true)
			               .setPositiveButton(R.string.tYes, new DialogInterface.OnClickListener() {
			                 public void onClick(DialogInterface dialog, int id) {
			                     if (mCommLogDataObject != null) {
			                         RecordingUtils.deleteFile(mCommLogDataObject.getRecordingFile());
			                         Log.d(LOG_TAG, "Deleted recording file!");
			                     }
			                     else {
			                         CustomToast.makeCustText(getMainActivity(), getMainActivity().getString(R.string.tFailedToDeleteRecording),
			                                 Toast.LENGTH_LONG).show();
			                         Log.w(LOG_TAG, "App went to background, cannot delete recording file.");
			                     }
			                     onRefresh();
			                 }
			             })
			             .setNegativeButton(R.string.tNo, new DialogInterface.OnClickListener() {
			                 public void onClick(DialogInterface dialog, int id) {
			                      dialog.cancel();
			                 }
			             });
			        AlertDialog deleteCallLogDialog = builder.create();
			        getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(deleteCallLogDialog);
				    return;
				// A known contact uses the entry's account when it can send SMS, falling back to
				// the primary account, with the stored name as the nickname. An unknown number
				// uses the primary account, with the number as the nickname.
				case SEND_SMS:
		            String nickName = null;
			        Account lAccount = null;
					//If contact exists, use the call log's account and name, otherwise
					//use the primary account and the number
			    	int id = mCommLogDataObject.getContactId();
			    	
			    	if (id > -1) {
			    	    lAccount = getAccountUICtrl().getAccount(mAccountName);
			    	    if (lAccount == null || !lAccount.getIsSms())
			    	        lAccount = getAccountUICtrl().getPrimaryAccount();
		            	nickName = mCommLogDataObject.getName();
			    	} else {
                        lAccount = getAccountUICtrl().getPrimaryAccount();
                        remoteAddress = mCommLogDataObject.getNumber();
                        nickName = mCommLogDataObject.getNumber();
		    		}
			    	
					// The session starts only on an account that can send SMS and is registered.
					// On success, the session becomes the last IM session and the conversation
					// screen opens.
					if (lAccount != null && lAccount.getIsSms() && lAccount.isRegistered()) {
						ImSession lImSession = mImUiCtrl.startImSession( lAccount.getNickname(), remoteAddress, ImSession.ESessionType.eSMS);

						if( lImSession != null) {
							
							if (id > -1) {
								lImSession.setContactId(id);
							}

							Presence lPresence = new Presence( "#SMS_SESSION#" , lAccount);
							// set presence for IMSession
							lImSession.setPresence(lPresence);
							//Changing nickname value to value set in Nickname.
							lImSession.setNickname(nickName);
							getMainActivity().getUIController().getImUICBase().getUICtrlEvents().
									setLastIMSession(lImSession);
							getMainActivity().getScreenManager().showScreen(
										EScreenContainer.DetailsScreen,
										EScreen.ImConversationScreen);
						}
					} else {
						CustomToast.makeCustText(getMainActivity(), LocalString
								.getStr(R.string.tNoBuddiesToastAccountsSMS), Toast.LENGTH_SHORT).show();
					}
				return;
				case SEND_IM:
			    	int contactId = mCommLogDataObject.getContactId();
			    	// IM uses the entry's account when it is registered. Otherwise it takes the
			    	// first active IM account for the entry's domain.
			    	if ((contactId > -1) || (contactId == -3)) {
				        Account account = getAccountUICtrl().getAccount(mAccountName);
				    	if (account == null || !account.isRegistered()) {
                            List<Account> accounts = getAccountUICtrl().getActiveImAccountsForDomain(
                                    mCommLogDataObject.getAccountDomain());
                            if (accounts.size() != 0)
                                account = accounts.get(0);
				    	}
						
						if (account != null && account.getIsIMPresence() && 
								account.isRegistered()) {
							
							// A bare address gets the chosen account's domain before the session
							// starts.
							if (!remoteAddress.contains("@")) {
								remoteAddress += "@"+account.getDomain();
							}
							
							ImSession lImSession = mImUiCtrl.startImSession( 
									account.getNickname(), remoteAddress, ImSession.ESessionType.eIM);
							if (lImSession != null) {
								lImSession.setContactId(contactId);
								getMainActivity().getUIController().getImUICBase().getUICtrlEvents().
										setLastIMSession(lImSession);

								getMainActivity().getScreenManager().showScreen(
											EScreenContainer.DetailsScreen,
											EScreen.ImConversationScreen);
							}			    		
				    	} else {
				    		CustomToast.makeCustText( getMainActivity(), LocalString.getStr(
			    					R.string.tNoBuddiesToastAccountsIM), Toast.LENGTH_LONG).show();
				    	}
			    	}
			    	else {
			    	    Log.e(LOG_TAG, "unexpected case: no contact for selected call log");
			    	}
				// Only SEND_IM and REFRESH break to the refresh below; every other action returns
				// without redrawing.
				break;
				case REFRESH:
					break;
				default:
					Log.e(LOG_TAG, "No proper action assigned to this item!");
					return;
			}
			onRefresh();
		}
	}
	
	/**
	 * Shows min(entries, seven) rows and hides the rest. For example, three entries show rows 0 to
	 * 2 and hide rows 3 to 6. Extra entries beyond seven are only logged and are unreachable.
	 */
	private void updateButtons(List<CommLogEntry> callLogEntries) {
		int visibleBtnsCnt;
		if (callLogEntries.size() < mMaxButtonsCnt) 
			visibleBtnsCnt = callLogEntries.size();
		else 
			visibleBtnsCnt = mMaxButtonsCnt;
		
		if (visibleBtnsCnt < callLogEntries.size())
			Log.e(LOG_TAG, "unhendled case when there are " +
					"more actions than buttons on CommLogDetailsScreen");
		
		Log.d(LOG_TAG, "updateButtons - visibleBtnsCnt = " + visibleBtnsCnt);
	
		// hide buttons which are not necessary to show  
		for (int i=visibleBtnsCnt; i < mButtons.length; i++) {
			mViewsToShowOrHide[i].setVisibility(View.GONE);
		}
		
		// update texts of existing or init new buttons
		boolean showUriDomain  = getMainActivity().getUIController().
    			getSettingsUICBase().getUICtrlEvents().getBool( ESetting.ShowUriDomain );
    	
		for (int i=0; i < visibleBtnsCnt; i++) {
			Button buttonI = mButtons[i];
			CommLogEntry commLogEntryI = callLogEntries.get(i);
			
			mViewsToShowOrHide[i].setVisibility(View.VISIBLE);
			
			buttonI.setCompoundDrawablesWithIntrinsicBounds(0, 0, commLogEntryI.icon, 0);
			buttonI.setText(commLogEntryI.text);
			
			// Call and video buttons carry the address as their text. With domains hidden it is
			// cut at the first '@'; with domains shown, only the part from the first ';' is
			// removed. For example, "1234@host;x" shows as "1234" or "1234@host".
			if (commLogEntryI.icon == R.drawable.btn_call__comm_log_details ||
					commLogEntryI.icon == R.drawable.btn_camera_comm_log_details) {
				if (!showUriDomain) {
					int liRemoveFrom = commLogEntryI.text.indexOf( "@" );
					if (liRemoveFrom > 0) 
						buttonI.setText(commLogEntryI.text.subSequence(0, liRemoveFrom ));//cut off domain from number.
				} else {
					int liRemoveFrom = commLogEntryI.text.indexOf( ";" );
					if (liRemoveFrom > 0)
						buttonI.setText(commLogEntryI.text.subSequence(0, liRemoveFrom ));//cut off user agent out if present.
				}
			}
			
			// The tag is the row index used by onClick and onLongClick to find the entry again.
			buttonI.setTag(Integer.valueOf(i));
			buttonI.setOnClickListener(this);
			buttonI.setOnLongClickListener(this);
		}
	}

	/**
	 * Splits seconds into whole minutes and the remainder. For example, 125 gives 2 and 5, and 45
	 * gives 0 and 45. The result is formatted through the string resource.
	 */
	private String formatDuration(long elapsedSeconds) {
		long minutes = 0;
		if (elapsedSeconds >= 60) {
			minutes = elapsedSeconds / 60;
			elapsedSeconds -= minutes * 60;
		}
		long seconds = elapsedSeconds;
		return getMainActivity().getString(R.string.logMinutesAndSeconds, minutes, seconds);
	}

	/**
	 * Screen state is neither saved nor restored. The entry is reloaded from the controller on
	 * start and refresh.
	 */
	@Override
	protected void onSaveScreenState(ScreenState savedState) {
		
	}

	@Override
	protected void onRestoreScreenState(ScreenState restoredState) {
		
	}

	/**
	 * Handles ICommLogUICtrlObserver event
	 */
	@Override
	public void onLogListUpdated() {
		onRefresh();
	}

	@Override
	public void onContactListChanged() {
	    onRefresh();
	}

	/**
	 * Adds the logged number to the contact picked from the update-existing dialog and opens the
	 * editor. Facebook-only contacts are ignored.
	 */
	@Override
	public void onExistingContactSelected( final ContactFullInfo aContactsFullInfo, final String aNumber ) {

		if( aContactsFullInfo.isFacebookOnly() ) {
			return;
		} 

		PhoneNumber lNumber = new PhoneNumber();
		lNumber.setMainType(EPhoneNumberType.ePhoneNumber);
		// use softphone subtype for alphabetical numbers!
    	if ( !Validator.isNumeric(aNumber) && mSettingsUiCtrl.getBool( ESetting.HaveSoftphoneType )){
			lNumber.setSubType(-999);
    	}
    	else {
			lNumber.setSubType(2);
    	}
		lNumber.setNumber(aNumber);
		
		aContactsFullInfo.getPhones().add(lNumber);
		getContactUICtrl().setContactForScreens(aContactsFullInfo);

		ScreenKey screenKey = new ScreenKey(EScreen.eEditContacts.getScreenID(), mSettingsUiCtrl.genbandEnabled() ? ContactDetailsScreen.ContactViewScreenType.Genband : ContactDetailsScreen.ContactViewScreenType.Regular);
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
				screenKey);
	}

	@Override
	public void onContactsLoaded() {
	}

    /**
     * Any phone state change triggers a full refresh, so the transfer entry appears or disappears
     * as the call count and state change.
     */
    @Override
    public void onPhoneStatusChanged(EPhoneUIState uiState, Object[] params) {
        onRefresh();
    }

	/**
	 * Only bitmap drawables can be cropped. A picture set through any other drawable type keeps
	 * its shape.
	 */
	private void correctImageShape() {
		// correct shape of image thumbnail to circle
		if ( mContactImage.getDrawable() instanceof BitmapDrawable )
		{
			Bitmap bitmap = ((BitmapDrawable)mContactImage.getDrawable()).getBitmap();
			if ( bitmap != null ) {
        	    bitmap = mImageUiCtrl.cropToCircle(bitmap);
        	    mContactImage.setImageBitmap( bitmap );
			}
		}
	}

	/**
	 * Only requests a picture when logged in and a friend id is known. The picture is delivered
	 * later through onFacebookFriendPictureChanged.
	 */
	private void refreshFacebookData() {
        IFacebookUiCtrlEvents facebook = getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents();
	    if ( facebook.isLoggedIn() ) {
            if ( mFacebookFriendId != null ) {
                facebook.requestFriendProfilePicture( mFacebookFriendId );
            }
        }
	}
	
	@Override
	public void onFacebookLoginStateChanged() {
		refreshFacebookData();
	}

	@Override
	public void onFacebookFriendStatusChanged() {
	}

	@Override public void onPhoneUIShutdown() {}
	
	@Override
	public void onFacebookFriendPictureChanged() {
		IFacebookUiCtrlEvents facebook = getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents();
		
		// Shows the new picture only if one is cached for the current friend id. The crop below
		// still runs on whatever image is showing.
		if(facebook.isLoggedIn() && mFacebookFriendId != null ) {
			Bitmap picture = facebook.getFriendProfilePicture(mFacebookFriendId);
			if ( picture != null ) {
				mContactImage.setImageBitmap(picture);
				mFacebookThumbImage.setVisibility(View.VISIBLE);
			}
		}

        correctImageShape();
	}
	
	/**
	 * Writes the possibly shifted position back to the controller. initializeCallLogAndPosition
	 * reads that index whenever no log object is stored.
	 */
	@Override
	public void onNewCommLog(ICommLog aArgs) {
		ECallLogFilterType lCurrentFltr = getCallLogUICtrl().getCallLogFilterType();
		ECallLogFilterType lMappedFltr = aArgs.getCallFilterType();
		
		// Shift the position when the new entry is shown under the active filter
		if (lCurrentFltr == ECallLogFilterType.eAll ||
			lCurrentFltr == lMappedFltr)
			mPosition++;
		getCallLogUICtrl().setPositionForScreen(mPosition);
	}

	@Override public void onGoodQualityProven() {}
	/**
	 * Takes the friend id from the live call data. With no picture it restores the default avatar
	 * and makes the thumbnail INVISIBLE, which keeps its layout space.
	 */
	@Override public void OnCallDataUpdated(CallData aCallData) {
		mFacebookFriendId = aCallData.getRemoteUserFacebookUid();

        IFacebookUiCtrlEvents facebook = getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents();
        Bitmap pic = facebook.getFriendProfilePicture(mFacebookFriendId);
        if (pic != null) {
            mContactImage.setImageBitmap(pic);
            mFacebookThumbImage.setVisibility( View.VISIBLE );
        } else {
        	mContactImage.setImageDrawable(mDefaultPhoto);
			mFacebookThumbImage.setVisibility( View.INVISIBLE );
        }
        
        correctImageShape();
	}
	
	@Override public void OnCallVideoStateChanged(CallData aCallData) {}
	@Override public void onPktLossInfo(int aPktLossRatio) {}
	@Override public void onNoAudioFix(CallData aCallData, EConnType aConnType) {}
	@Override public void onSetPhoneNumber(String aPhoneNumber) {}
	@Override public void onSetAddCallPhoneNumber(String aPhoneNumber) {}
	@Override public void onPoorNetworkQuality(boolean aPoor) {}
	@Override public void onDataConnectionStatusChanged(EConnType aConnectionType) {}
	@Override public void onWiredHeadsetStateChanged(boolean aNewState) {}
	@Override public void onMicrophoneMuteStateChanged() {}
	@Override public void onServiceStatusChanged(EServiceState aStatus) {}
	@Override public void onNativeCallTerminated() {}
	public void onNewContactAdded(ContactData aCd) {}

	public void onFacebookCurrentUserChanged(GraphUser aMe) {
		
	}

	@Override
	public void onChangeCallLogFilterType(ECallLogFilterType aCallLogFilterType) {

	}

	@Override
	public void onMissedCallListUpdated(int aMissedCallLogSize) {

	}

	@Override
	public void onFacebookPublishCompleted(FacebookPublishState aState) {

	}

	@Override
	public void onContactDeleted() {

	}

	@Override
	public void onCallLogCursorRefreshed() {

	}
	
	/**
	 * Handles LongClick presses
	 */
	@Override
	public boolean onLongClick(View v) {
		boolean consumed = false;
		Integer position = (Integer) v.getTag();
		CommLogEntry entry = mCommLogEntries.get(position);
		int action   = entry.action;
		final String number = entry.number;

		switch (action) {
		case CALL:
			// The account chooser appears only with more than one active SIP account, and starts
			// on the primary account.
			if (getAccountUICtrl().getNumberActiveAccounts(EAccountType.Sip) > 1) {
				final IPhoneUIEvents phoneUiCtrl = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents();
				AccountChooserDialog accountDialog = new AccountChooserDialog(getMainActivity(), getAccountUICtrl(), EAccountType.Sip,
						getAccountUICtrl().getPrimaryAccount(),	new IAccountChooserDialogCallback() {

							@Override
							public void onAccountChosen(String accountNickname) {
								// The entry's address must pass the user-name or phone-number
								// check before dialling through the chosen account; otherwise an
								// "incorrect number" toast is shown.
								if (Validator.isValidUserName(number) || Validator.isValidPhoneNumber(number)) {
									if(!phoneUiCtrl.call(number, accountNickname)) {
										BriaError error = phoneUiCtrl.getLastError();
										StatusMessage statMsg = new StatusMessage(error, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
										getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(statMsg);
									}
								} else {
									CustomToast.makeCustText(getMainActivity(), R.string.tDialNumberIncorrect1, Toast.LENGTH_LONG).show();
								}
							}
				});
				accountDialog.show();
			}
			consumed = true;
			break;
		case VIDEOCALL:
			if (getAccountUICtrl().getNumberActiveAccounts(EAccountType.Sip) > 1) {
				final IPhoneUIEvents phoneUiCtrl = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents();
				AccountChooserDialog accountDialog = new AccountChooserDialog(getMainActivity(), getAccountUICtrl(), EAccountType.Sip,
						getAccountUICtrl().getPrimaryAccount(),	new IAccountChooserDialogCallback() {

							@Override
							public void onAccountChosen(String accountNickname) {
								// Same check and error path as the voice call, but it places a
								// video call.
								if (Validator.isValidUserName(number) || Validator.isValidPhoneNumber(number)) {
									if(!phoneUiCtrl.callVideo(number, accountNickname)) {
										BriaError error = phoneUiCtrl.getLastError();
										StatusMessage statMsg = new StatusMessage(error, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
										getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(statMsg);
									}
								} else {
									CustomToast.makeCustText(getMainActivity(), R.string.tDialNumberIncorrect1, Toast.LENGTH_LONG).show();
								}
							}
				});
				accountDialog.show();
			}
			consumed = true;
			break;
		}
		return consumed;
	}
}
