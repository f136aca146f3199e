/*
 * Drives the chat screen for one IM or SMS session. onCreate loads the session the IM UI
 * controller marked as last, then shows its messages, header, presence and input state, and sends
 * what the user types. Controller callbacks arriving through IImUICtrlObserver refresh the adapter
 * from the session's read-only message list. Local input flows from the text field through the
 * TypingNotificator and into sendMessage. The emoticon, canned message, more-options and
 * buddy-selection dialogs send their clicks back into onClick or their own listeners. onStart and
 * onStop save and restore the unsent draft, and scrolling to the top asks the SMS sync controller
 * for older messages.
 */
package com.lanvino.voip.ui.im;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.im.ITypingNotificator;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.TypingNotificator;
import com.lanvino.common.controller.im.protocols.IImManager;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.OnListDataChangedListener;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.presence.XmppManager;
import com.lanvino.common.ui.EMessageEmoticon;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.common.util.coloring.ColoringHelper.EColoringMode;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contact.ContactDetailsScreen;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.im.IImUICtrlObserver;
import com.lanvino.voip.uicontroller.im.rogers.ISmsSyncUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.util.GenbandUIUtil;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.List;

import static com.lanvino.common.util.coloring.ColoringHelper.EColoringMode.Simple;

/**
 * Implements many listener interfaces so that one instance handles clicks, keys, list scrolling,
 * typing-notifier events, list data changes, canned message picks and IM controller callbacks. The
 * observer role is registered in onCreate and dropped in onDestroy.
 */
public class ImConversationScreen extends IMBaseScreen implements View.OnClickListener, View.OnKeyListener, AbsListView.OnScrollListener, ITypingNotificator, OnListDataChangedListener, ICannedIMChooseCallback, IImUICtrlObserver {
    private final static String LOG_TAG = "IMBaseScreen";

    /**
     * Stays null when the UI controller has no SMS sync component; onScroll checks for null before
     * it asks for older messages.
     */
    private ISmsSyncUICtrlEvents mSmsSyncUICtrl;
    private ImMessageListAdapter mAdapter;
    private ListView mListView;
    private ImSession mImSession;
    private IPhoneUIEvents mPhoneUICtrl;
    private IContactsUICtrlEvents mContactsUICtrl;
    private ImConversationScreenWrapper mScreen;
    /**
     * Runs the delayed keyboard-opening task from showSoftKeyboard; onStop removes all of its
     * pending callbacks.
     */
    private Handler mHandler = new Handler();
    /**
     * Header row of the message list, created only when SMS sync is available. Its label is shown
     * while older messages load and hidden again when they arrive.
     */
    private View mLoadingView;
    /**
     * Adapter item count captured just before older messages are requested, so updateMessageList
     * can work out the row where the previous first message now sits.
     */
    private int mPreviousListPosition = 0;
    private TypingNotificator mTypingNotificator;
    private AnimationDrawable mAnimationDrawable;
    private Dialog mCannedMsgsDialog;
    private ImCannedMessageListAdapter mCannedAdapter;
    private LinearLayout mCannedIMListView;
    private Dialog mMoreOptionsDialog;
    private Dialog mBuddySelectDialog;
    /**
     * Keys under which onSaveScreenState stores the emoticon dialog flag and the saved selection
     * array.
     */
    private static final String shouldBringEmotcionDialogBackKey = "shouldReturnEmoticonDialog";
    private static final String positionOfCursorKey = "positionOfCursor";
    private boolean mReturnEmoticonDialogToForeground;
    private Dialog mEmoticonDialog;
    // IMPORTANT: integer[2] array
    // index [0] - beginning of selection
    // index [1] - end of selection
    private int[] mTempSelection = new int[2];

    /**
     * Set by onStart just before it puts the saved draft into the field, so the text watcher does
     * not report that restore as user typing. The watcher clears it after every change.
     */
    private boolean mRestoreUnsentMessage = false;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.im_message_screen;
    }

    @Override
    public EScreen getScreen() {
        return EScreen.ImConversationScreen;
    }

    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.Im;
    }

    public ImConversationScreen(MainActivity aMainActivity) {
        super(aMainActivity);
        // Wires the views once per instance. The session is not known yet, so everything that
        // depends on it waits for onCreate.
        mListView = (ListView) getScreenLayout().findViewById(R.id.im_message_screen_lvMessages);
        mAdapter = new ImMessageListAdapter(getMainActivity(), this);
        mListView.setOnCreateContextMenuListener(mAdapter);

        mScreen = new ImConversationScreenWrapper(getScreenLayout());
        mScreen.getMessageText().setOnKeyListener(this);
        mScreen.getMessageText().addTextChangedListener(mMessageTextWatcher);
        mScreen.getSendBtn().setOnClickListener(this);
        mScreen.getAddMoreParticipantBtn().setOnClickListener(this);
        mScreen.getCannedMessagesButton().setOnClickListener(this);
        mScreen.getBackButton().setOnClickListener(this);
        mScreen.getMoreOptions().setOnClickListener(this);
        mScreen.getEmoticonButton().setOnClickListener(this);

        // Phone and contact controllers are fetched once. SMS sync is optional, and without it the
        // list gets no loading header.
        mPhoneUICtrl = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents();
        mContactsUICtrl = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
        if (getMainActivity().getUIController().getSmsSyncUICBase() != null) {
            mSmsSyncUICtrl = getMainActivity().getUIController().getSmsSyncUICBase().getUICtrlEvents();

            // The loading header is added before setAdapter because older ListView versions refuse
            // headers added after an adapter is set. Its label starts hidden.
            mLoadingView = View.inflate(getMainActivity(), R.layout.im_message_screen_loading_list_item, null);
            mListView.addHeaderView(mLoadingView);
            mLoadingView.findViewById(R.id.im_message_screen_loading_list_item_tv).setVisibility(View.GONE);
        }

        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);

        // The notifier reports typing events back into onNotifyEvent.
        mTypingNotificator = new TypingNotificator(this);

        // chat_typing is set as the background and read back as an AnimationDrawable, so that
        // resource must be an animation list for the cast to hold. The indicator starts hidden.
        mScreen.getTypingImage().setBackgroundResource(R.drawable.chat_typing);
        mAnimationDrawable = (AnimationDrawable) mScreen.getTypingImage().getBackground();
        mScreen.getTypingImage().setVisibility(View.GONE);

        // Fonts are applied to the whole layout only after every view has been set up.
        Utils.applyFontsToAllChildViews(getScreenLayout(), true);
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        // Registers for IM controller callbacks; onDestroy detaches the same instance.
        getMainActivity().getUIController().getImUICBase().getObservable().attachObserver(this);

        // The screen shows whichever session the controller last marked. A null session is only
        // logged, and the rest of onCreate then does nothing.
        mImSession = mImUICtrl.getLastIMSession();
        if (mImSession == null) {
            Log.e(LOG_TAG, "mImSession is null, no last im session");
        } else {
            // If the feature for this session's type is switched off (IM presence for IM, the Sms
            // setting for SMS), the details screen is removed instead of being filled.
            if ((mImSession.getSessionType() == ESessionType.eIM && !mSettingsUICtrl.getBool(ESetting.ImPresence))
                    || (mImSession.getSessionType() == ESessionType.eSMS && !mSettingsUICtrl.getBool(ESetting.Sms))) {
                getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
            } else {
                Log.d(LOG_TAG, "using ImSession for account " + mImSession.getAccountId());

                // Seeds the adapter with the session's messages and tells the controller which
                // session type is on screen.
                mAdapter.assignData(mImUICtrl.getMessages4Session(mImSession));

                mImUICtrl.setSessionType(mImSession.getSessionType());

                // A one-to-one chat shows the nickname, formatted as a phone number when no
                // contact is linked (negative contact id). A group room shows its participant
                // list.
                if (mImSession.getMUCRoom() == null) {
                    String lContactName = mImSession.getNickname();
                    if (mImSession.getContactId() < 0) {
                        lContactName = mPhoneUICtrl.getFormattedNumber(lContactName, false);
                    }
                    mScreen.getContactName().setText(lContactName);
                } else {
                    mScreen.getContactName().setText(mImSession.getParticipants());
                }

                // Clears the presence header before setupPageScreen fills it, so values from an
                // earlier session are not kept. Passing true lets the send check show toasts.
                mScreen.getPresenceNote().setText("");
                mScreen.getPresenceNote().setVisibility(View.GONE);
                mScreen.getPresenceImage().setImageDrawable(null);
                mScreen.getPresenceImage().setVisibility(View.GONE);

                setupPageScreen(mImSession.getPresence(), true);

                // The character counter is visible only for SMS sessions; setSMSCounters(0) then
                // shows the full budget for an empty field.
                if (mImSession.getSessionType().ordinal() == ESessionType.eSMS.ordinal()) {
                    mScreen.getCounter().setVisibility(View.VISIBLE);
                } else {
                    mScreen.getCounter().setVisibility(View.GONE);
                }
                if (  mSettingsUICtrl.getBool(ESetting.FeatureLimitSMSCompositionLength)) {
                    setMessageLimit();
                }
                setSMSCounters(0);
                // The add-participant button appears only when the session's domain has a group
                // chat server, and it is hidden for a group room that is no longer active.
                if (mImSession.getDomain() != null && XmppManager.getGroupChatServer(mImSession.getDomain()) != null) {
                    if (mImSession.getMUCRoom() != null && !mImSession.getMUCRoomActive()) {
                        mScreen.getAddMoreParticipantBtn().setVisibility(View.GONE);
                    } else {
                        mScreen.getAddMoreParticipantBtn().setVisibility(View.VISIBLE);
                    }
                } else {
                    mScreen.getAddMoreParticipantBtn().setVisibility(View.GONE);
                }
                getScreenLayout().clearFocus();
            }

            // The keyboard's send action sends the field's text. Returning false lets the editor
            // carry on with its default handling.
            mScreen.getMessageText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView aTextView, int aActionId, KeyEvent aEvent) {
                    if (aActionId == EditorInfo.IME_ACTION_SEND) {
                        sendMessage(null);
                    }
                    return false;
                }
            });

            final EditText eBox = mScreen.getMessageText();
            // For an inactive group room, the field holds a localized closed notice and is
            // disabled. For an active room, a saved draft is restored unless it is that same
            // notice; in that case the draft is wiped from the session.
            if ((eBox != null) && (mImSession.getMUCRoom() != null)) {
                if (!mImSession.getMUCRoomActive()) {
                    eBox.setText("(" + LocalString.getStr(R.string.tGroupChatClosed) + ")");
                    eBox.setEnabled(false);
                } else {
                    if (mImSession.getLastUnsentMessage() != null && !mImSession.getLastUnsentMessage().startsWith("(" + LocalString.getStr(R.string.tGroupChatClosed) + ")")) {
                        eBox.setText(mImSession.getLastUnsentMessage());
                    } else {
                        mImSession.setLastUnsentMessage("");
                        eBox.setText("");
                    }
                    eBox.setEnabled(true);
                }
            }

            // The emoticon picker is created once here and reused each time the emoticon button is
            // pressed.
            mEmoticonDialog = new Dialog(getMainActivity(), R.style.FullScreenTransparentDialogStyle);

            mEmoticonDialog.setContentView(R.layout.emoticon_layout);
            GridView gridview = (GridView) mEmoticonDialog.findViewById(R.id.gridviewForEmoticons);
            // Calculate column width
            int width = getMainActivity().getResources().getDrawable(R.drawable.emo_emo).getIntrinsicWidth();
            // Each grid column is the emoticon drawable's intrinsic width plus 16
            // density-independent pixels. For example, a 40 px icon at density 2.0 gives 40 + 32 =
            // 72 px.
            gridview.setColumnWidth( (int) (width + 16 * getMainActivity().getResources().getDisplayMetrics().density));
            gridview.setAdapter(new ImageAdapter(mEmoticonDialog.getContext(), this));
        }

    }

    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy() - ImConversationScreen");
        // Drops the adapter reference and the observer registration. The emoticon dialog is
        // dismissed and released only if it is currently showing.
        mAdapter = null;

        getMainActivity().getUIController().getImUICBase().getObservable().detachObserver(this);

        if(mEmoticonDialog!= null && mEmoticonDialog.isShowing()){
            mEmoticonDialog.dismiss();
            mEmoticonDialog = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mImUICtrl != null && mImSession != null) {
            // Opening the screen marks the session as read through the controller.
            mImUICtrl.markImSessionAsRead(mImSession);

        }
        // Restores the draft saved by onStop and moves the cursor to its end. Setting the flag
        // first keeps the text watcher from sending a typing notification for this restore.
        if (mImSession != null && mImSession.getLastUnsentMessage() != null) {
            mRestoreUnsentMessage = true;
            mScreen.getMessageText().setText(mImSession.getLastUnsentMessage());
            mScreen.getMessageText().setSelection(mScreen.getMessageText().getText().length());
        }

        // While the chat is visible the user may rotate the screen and the navigation screen is
        // hidden; onStop switches back to portrait and shows it again.
        getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        ((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
        // Adjust-resize shrinks the window above the keyboard, so the input row stays visible
        // while typing.
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // A session with no messages yet starts with focus in the field and the keyboard opening.
        if (mImSession != null && mImSession.getNumberOfTotalMessages() == 0) {
            mScreen.getMessageText().requestFocus();
            showSoftKeyboard();
        }

    }

    @Override
    protected void onStop() {
        // Tells the remote party that typing stopped, then saves the current text as the session's
        // draft before clearing the field.
        sendTypingNotification(false);

        if (mImSession != null) {
            mImSession.setLastUnsentMessage(mScreen.getMessageText().getText().toString() );
        }
        // Clearing the field also fires the text watcher, which sends another stop notification
        // and calls stopLastTyping on the notifier.
        mScreen.getMessageText().setText("");

        // Hides the soft keyboard using this screen's window token.
        InputMethodManager loInputMethodManager = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        loInputMethodManager.hideSoftInputFromWindow(getScreenLayout().getWindowToken(), 0);

        getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();

        // After the base stop, removing all handler callbacks cancels a keyboard-opening task that
        // may still be waiting out its 200 ms delay.
        super.onStop();

        // stop updating chat list
        mHandler.removeCallbacksAndMessages(null);

        // Resets the soft input mode from adjust-resize, then closes the dialogs this screen may
        // have open.
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

        dismissDialog(mCannedMsgsDialog);
        dismissDialog(mBuddySelectDialog);
        dismissDialog(mMoreOptionsDialog);
    }


    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState aState) {
        // Records whether the emoticon picker is open and the saved selection, so both can be
        // brought back after the screen is rebuilt.
        mReturnEmoticonDialogToForeground = (mEmoticonDialog!=null && mEmoticonDialog.isShowing() ? true : false);

        aState.setData(shouldBringEmotcionDialogBackKey, mReturnEmoticonDialogToForeground);
        aState.setData(positionOfCursorKey, mTempSelection);
    }

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {
        if (aState != null) {
            // Casts the stored values back to the types onSaveScreenState wrote. A null state
            // leaves the current values as they are.
            mReturnEmoticonDialogToForeground = (Boolean) aState.getData(shouldBringEmotcionDialogBackKey);
            mTempSelection = (int[]) aState.getData(positionOfCursorKey);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK is always consumed (returns true); every other key goes to the base screen.
        boolean lbReturnValue = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // BACK hides the keyboard. For a one-to-one session with no messages it also deletes
            // the session before returning to the session list, so empty chats are not left in
            // that list.
            getMainActivity().forceHideKeyboard();

            if (mImSession != null) {
                mImUICtrl.setSessionType(mImSession.getSessionType());
            }
            if (mImSession != null && mImSession.getMUCRoom() == null && mImSession.getNumberOfTotalMessages() < 1) {
                mImUICtrl.deleteImSession(mImSession);
            }
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSessionScreen, false);
        } else {
            lbReturnValue = super.onKeyDown(keyCode, event);
        }
        return lbReturnValue;
    }

    @Override
    protected void mapColoringViews() {
        super.mapColoringViews();
        // Each mapping colors a view from a color setting; Inverse is used for text and icons that
        // sit on the navigation bar color.
        addColorViewMapping(R.id.im_message_screen_topElementLayout, null, ESetting.ColorNavBar);
        addColorViewMapping(R.id.im_message_screen_tvContactName, null, ESetting.ColorNavBar, EColoringMode.Inverse);
        addColorViewMapping(R.id.im_message_screen_tvPresenceNote, null, ESetting.ColorNavBar, EColoringMode.Inverse);
        addColorViewMapping(R.id.im_message_screen_ibAddMore, null, ESetting.ColorNavBar, EColoringMode.Inverse);

        addColorViewMapping(R.id.im_message_screen_btnCannedMessage, null, ESetting.ColorBrandDefault);
        addColorViewMapping(R.id.im_message_screen_ibSendMessage, null, ESetting.ColorBrandDefault);
        addColorViewMapping(R.id.im_message_screen_ibBack, null, ESetting.ColorNavBar, EColoringMode.Inverse);
        addColorViewMapping(R.id.im_message_screen_tvMoreOptions, null, ESetting.ColorNavBar, EColoringMode.Inverse);
        
        addColorViewMapping(R.id.im_message_screen_btnAddEmoticon,null,ESetting.ColorBrandDefault);
    }

    @Override
    public void onListDataChanged() {
        // Always-scroll transcript mode, plus selecting the last row, keeps the newest message in
        // view whenever the list data changes.
        mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        mListView.setSelection((mListView.getCount() - 1));
    }

    @Override
    public void onPresenceUpdate(Presence iPresence) {
    }

    @Override
    public void onRemotePartyPresenceUpdate(Presence presence) {
        // The incoming presence is applied only when isPresenceEqual matches the session's current
        // presence, so a session without presence ignores updates. The header is then redrawn
        // without toasts.
        if(mImSession != null){
            final Presence lImPresence = mImSession.getPresence();
            if(lImPresence != null && lImPresence.isPresenceEqual(presence)){
                mImSession.setPresence(presence);
                setupPageScreen(presence, false);
            }
        }
    }

    @Override
    public void onMessageQueued(InstantMessage aMsg, String aResponse) {
        // Queue and delivery-failure callbacks both re-read the whole read-only message list, so
        // the adapter reflects the session's current state.
        mAdapter.assignData(mImSession.getReadOnlyList());
    }

    @Override
    public void onMessageDeliveryFailed(InstantMessage aMsg) {
        mAdapter.assignData(mImSession.getReadOnlyList());
    }

    @Override
    public void onUserTyping(ImSession aImSession) {
        // typing indicator is shown only if the session's account has IM presence enabled
        boolean lbIsTyping = (aImSession.isUserTyping() && mAccountsUICtrl.getAccount(mImSession.getAccountId()).getIsIMPresence());
        animateTyping(lbIsTyping);
        Log.d(LOG_TAG, "onUserTyping(" + lbIsTyping + ")");

        if (lbIsTyping) { // the remote party started typing
            // Both branches hand the remote typing state to the TypingNotificator; its ClearTyping
            // event, handled in onNotifyEvent, also hides the animation.
            mTypingNotificator.resetClientStopedTyping();
        } else { // the remote party stopped typing
            mTypingNotificator.stopClientStopedTyping();
        }
    }

    @Override
    public void onMessageReceived(InstantMessage aMsg) {
        // A received message replaces the typing indicator. For group rooms, the title, field
        // state and group icon are refreshed on every message, using the same rules onCreate
        // applies.
        mAdapter.assignData(mImSession.getReadOnlyList());
        animateTyping(false);

        if (mImSession.getMUCRoom() != null) {
            mScreen.getContactName().setText(mImSession.getParticipants());
            final EditText eBox = mScreen.getMessageText();
            if (eBox != null) {
                if (!mImSession.getMUCRoomActive()) {
                    eBox.setText("(" + LocalString.getStr(R.string.tGroupChatClosed) + ")");
                    eBox.setEnabled(false);
                } else {
                    if (mImSession.getLastUnsentMessage() != null && !mImSession.getLastUnsentMessage().startsWith("(" + LocalString.getStr(R.string.tGroupChatClosed) + ")")) {
                        eBox.setText(mImSession.getLastUnsentMessage());
                    } else {
                        mImSession.setLastUnsentMessage("");
                        eBox.setText("");
                    }
                    eBox.setEnabled(true);
                }
            }
            mScreen.getContactImage().setImageBitmap(((BitmapDrawable) getMainActivity().getResources().getDrawable(
                    mImSession.getMUCRoomActive() ? R.drawable.icon_group_available50x50 : R.drawable.icon_group_disabled50x50))
                    .getBitmap());

        }
    }

    @Override
    public void onImSessionListChanged() {
        Log.d(LOG_TAG, "onImSessionListChanged called");
        // A change in the session list reloads the messages and repositions the list through
        // updateMessageList.
        updateMessageList();
    }

    @Override
    public void onUnreadMessageNumberUpdated(int aNumberOfUnreadMessages) {
        // Forwards the unread count to the IM tab badge on the navigation screen.
        NavigationScreen tabScreen = (NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
        tabScreen.updateNotificationInIMTab(aNumberOfUnreadMessages);
    }

    @Override
    public void onMessagesAddedToSession() {
        // Runs when older messages arrive. It reloads the list and hides the loading label that
        // onScroll showed.
        updateMessageList();
        mLoadingView.findViewById(R.id.im_message_screen_loading_list_item_tv).setVisibility(View.GONE);
    }
    
    /**
     * When some emoticon is chosen from emoticon UI this implementation is invoked.
     */
    
    protected void onEmoticonSelected(EMessageEmoticon eMsgEm) {
        // Uses the selection captured when the emoticon button was pressed, or restored from saved
        // state, rather than the field's live selection, and re-applies it to the field.
        int beginningOfSelection = mTempSelection[0];
        int endingOfSelection = mTempSelection[1];
        
        mScreen.getMessageText().setSelection(beginningOfSelection, endingOfSelection);
        // Spacing is decided on a copy of the field's text, which is written back with a single
        // setText.
        SpannableStringBuilder ssBuilder = new SpannableStringBuilder(mScreen.getMessageText().getText() );
        String dialogString = eMsgEm.getDialogString();
        
        try {
            // Drops the emoticon's leading space when the cursor is at the start or a space
            // already precedes it, and its trailing space when a space follows. With "hi" and
            // cursor 2, both spaces are kept; with "hi " and cursor 3, only the leading one is
            // dropped.
            int length = ssBuilder.length();
            if ( endingOfSelection == beginningOfSelection) {
                // Two main cases: the text field is empty,
                // or the text field has some text.
                // The emoticon string starts with a space, which is
                // removed when it isn't needed.
                
                // If the text field has some text, we have to check
                // whether the cursor is at index zero.
                
                if ( length > 0 ) {
                    if ( beginningOfSelection == 0 ) {
                        // At the start of the text, a following space causes both padding spaces
                        // to be trimmed; otherwise only the leading one is removed. For example, "
                        // ok" with cursor 0 gets the bare emoticon text in front of the space.
                        if ( beginningOfSelection+1 < length && ssBuilder.charAt( beginningOfSelection ) == ' ' ) {
                            dialogString = dialogString.trim();
                        } else {
                            dialogString = dialogString.substring(1);
                        }
                    } else {
                        // it's safe to access charAt( beginningOfSelection - 1);
                        // Inserting in the middle or at the end of the text field.
                        // If there are spaces on both sides of the cursor,
                        // the leading and trailing spaces of the emoticon string
                        // are removed.
                        
                        if ( beginningOfSelection < length-1 && ssBuilder.charAt(beginningOfSelection-1) == ' ' && ssBuilder.charAt(beginningOfSelection) == ' ') {
                            dialogString = dialogString.trim();
                        } else if ( ssBuilder.charAt(beginningOfSelection-1) == ' ') {
                            dialogString = dialogString.substring(1);
                        } else if ( beginningOfSelection < length && ssBuilder.charAt(beginningOfSelection) == ' ') {
                            // A space after the cursor that sits second-to-last and is followed by
                            // another space causes a full trim; otherwise only the trailing space
                            // is dropped. Example: "ab  " (length 4) with cursor 2 gives 2 == 4 -
                            // 2 and a space at index 3, so the string is trimmed.
                            if ( beginningOfSelection == length-2 && ssBuilder.charAt(beginningOfSelection+1) == ' ') {
                                dialogString = dialogString.trim();
                            } else {
                                dialogString = dialogString.substring(0, dialogString.length()-1);
                            }
                        }
                    }
                    
                } else {
                    // String is empty. So just remove first character.
                    dialogString = dialogString.substring(1);
                }
            } else {
                // In this case user has some sequence forward
                // For example: [1, 3]
                // In this case is comparable with previous case: [1,1]
                
                if (beginningOfSelection == 0 ) {
                    // For a range, the same rules apply, with the character at the selection end
                    // playing the part of the one after the cursor. Example: "ab cd" with [0,2]
                    // selected gives 3 < 5 and a space at index 2, so both padding spaces are
                    // trimmed.
                    if (endingOfSelection + 1 < length && ssBuilder.charAt(endingOfSelection) == ' ') {
                        dialogString =  dialogString.trim();
                    } else {
                        // remove first characher
                        dialogString = dialogString.substring(1);
                    }
                } else {
                    // We do not know whether:
                    // - beginningOfSelection-1 exists
                    // - endingOfSelection exists
                    
                    if (endingOfSelection < length && ssBuilder.charAt(beginningOfSelection-1) == ' ' && ssBuilder.charAt(endingOfSelection) == ' ' ) {
                        dialogString = dialogString.trim();
                    } else if (ssBuilder.charAt(beginningOfSelection-1) == ' ') {
                        dialogString = dialogString.substring(1);
                    } else if ( endingOfSelection < length && ssBuilder.charAt(endingOfSelection) == ' ') {
                        if ( endingOfSelection == length-2 && ssBuilder.charAt(endingOfSelection+1) == ' ') {
                            dialogString = dialogString.trim();
                        } else {
                            dialogString = dialogString.substring(0, dialogString.length()-1);
                        }
                    }
                }
            }
        } catch( Exception e) {
            // An exception while probing characters is only logged. The emoticon is then inserted
            // with whatever spacing was decided up to that point.
            Log.w(LOG_TAG, "An error occurred while trying to insert an emoticon into the text field", e);
        }

        
        // replace string
        ssBuilder.replace(beginningOfSelection, endingOfSelection, dialogString);
        // Replaces the selection, converts emoticon codes across the whole text with
        // getMessageWithUTF8Emoticons, and places the cursor at the start plus the inserted
        // length. For example, 4 characters inserted at 6 put the cursor at 10.
        mScreen.getMessageText().setText( EMessageEmoticon.getMessageWithUTF8Emoticons(getMainActivity(), ssBuilder.toString()));
        mScreen.getMessageText().setSelection(dialogString.length() +beginningOfSelection);

        // Closes the picker and opens the keyboard again after its delay.
        mEmoticonDialog.dismiss();
        showSoftKeyboard();
    }
    
    private void updateMessageList() {
        // Reloads all messages, then posts to the list so the selection is applied after it has
        // taken the new data. The header takes row 0, so 50 messages before and 70 after give 70 -
        // 50 + 1 = 21, the row of the old first message.
        mAdapter.assignData(mImSession.getReadOnlyList());

        final int position = mAdapter.getCount() - mPreviousListPosition + 1;
        mListView.post(new Runnable() {
            @Override
            public void run() {
                if (position > 0) {
                    mListView.setSelection(position);
                }
            }
        });
    }

    @Override
    public void onAccountChangedDeletedOrAdded() {
        // Recomputes whether sending is possible, without toasts, and enables or disables the
        // field to match.
        boolean lbEnabled = checkSendingMessage(false);
        mScreen.getMessageText().setEnabled(lbEnabled);
        if (lbEnabled) {
            mScreen.getMessageText().clearFocus();
        }
    }

    @Override
    public void onError(IImManager.EImErrorType aImErrorType, BriaError aBriaError, Object aErrorObject) {
        // Errors are surfaced only when genbandEnabled() is true, as a non-cancelable alert built
        // from the error's status message; otherwise they are ignored here. The OK button only
        // closes the alert.
        boolean isGenband = mSettingsUICtrl.genbandEnabled();
        if (isGenband) {
            StatusMessage statMsg = new StatusMessage(aBriaError, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY);
            new AlertDialog.Builder(getMainActivity())
                    .setTitle(getMainActivity().getResources().getString(R.string.tMessageErrorHeader))
                    .setMessage(statMsg.Message)
                    .setCancelable(false)
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).setIcon(R.drawable.icon).show();
        }
    }

    @Override
    public void onImUIShutdown() {
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Watches only BACK on the message field, to stop the typing animation. Returning false
        // lets the key go on to other handlers.
        Log.d(LOG_TAG, "ImConversation.onKey - keyCode: " + keyCode + " event: " + event);
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    animateTyping(false);
                    break;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Routes clicks by view id, from the screen itself and from the canned, more-options and
        // emoticon dialogs, all of which register this same listener.
        if (v.getId() == mScreen.getSendBtn().getId()) {
            sendMessage(null);
        } else if (v.getId() == R.id.im_message_screen_ibBack) {
            // back button
            onKeyDown(KeyEvent.KEYCODE_BACK, null);
        } else if (v.getId() == R.id.im_message_screen_ibAddMore) {
            Log.d(LOG_TAG, "Add extra participant");
            // add more
            ArrayList<IBuddy> lListOfBuddies = null;
            // The defaults show the selector and, if it is not shown, toast the SMS-accounts
            // message; the branches below change both.
            boolean lbShowSelector = true;

            int liToastMessageId = R.string.tNoBuddiesToastAccountsSMS;
            if (mImUICtrl.getSessionType() == ESessionType.eIM) {
                // IM-capable accounts are all active XMPP accounts plus active SIP accounts with
                // IM presence. For example, one XMPP account and two SIP accounts, one with
                // presence, give 2.
                int liIMAccountsNumber = mAccountsUICtrl.getActiveAccounts(EAccountType.Xmpp).size();
                for (Account tAccount : mAccountsUICtrl.getActiveAccounts(EAccountType.Sip)) {
                    if (tAccount.getIsIMPresence()) {
                        liIMAccountsNumber++;
                    }
                }
                if (liIMAccountsNumber > 0) {
                    boolean isGenband = mSettingsUICtrl.genbandEnabled();
                    // With genbandEnabled, only the size of the contact list is checked and
                    // lListOfBuddies stays null. A lookup error is toasted and ends the click.
                    if (isGenband) {
                        try {
                            if (mGenbandContactUICtrl.getListSize(true, true) == 0) {
                                lbShowSelector = false;
                                liToastMessageId = R.string.tNoBuddiesToast;
                            }
                        } catch (GenbandException aException) {
                            CustomToast.makeCustText(Utils.getContext(), aException.getMessage(), Toast.LENGTH_LONG).show();
                            Log.e(LOG_TAG, "", aException);
                            return;
                        }
                    } else {
                        lListOfBuddies = mBuddyUICtrl.getListOfBuddies();
                        // Walks backwards so that removing an entry never shifts an index still to
                        // be visited. A buddy is dropped when it is the current remote party, has
                        // no '@' in its address, belongs to a domain other than the session's, or
                        // is already a participant.
                        for (int i = lListOfBuddies.size() - 1; i > -1; i--) {
                            IBuddy aBuddy = lListOfBuddies.get(i);

                            if (aBuddy.getImAddress().equals(mImSession.getRemoteAddress())) {
                                lListOfBuddies.remove(i);
                            } else {
                                final int idx2 = aBuddy.getImAddress().indexOf('@');
                                if (idx2 > -1) {
                                    String domain2 = aBuddy.getImAddress().substring(idx2 + 1);
                                    if (!mImSession.getDomain().equals(domain2)) {
                                        Log.d(LOG_TAG, "NOT SAME DOMAIN. Ignore.");
                                        lListOfBuddies.remove(i);
                                    } else if (mImSession.isInParticipants(aBuddy.getImAddress())) {
                                        Log.d(LOG_TAG, "Already in participants. Ignore.");
                                        lListOfBuddies.remove(i);
                                    }
                                } else {
                                    lListOfBuddies.remove(i);
                                }
                            }
                        }

                        // no buddies left to add
                        if (lListOfBuddies.size() == 0) {
                            lbShowSelector = false;
                            liToastMessageId = R.string.tNoBuddiesToast;
                        }
                    }
                } else {
                    lbShowSelector = false;
                    liToastMessageId = R.string.tNoBuddiesToastAccountsIM;
                }
            } else {
                // For SMS sessions, the selector needs the Sms setting and at least one active SIP
                // account with SMS. The list passed on stays null, and a compose-SMS analytics
                // event is sent when the selector opens.
                boolean lbUseSMS = mSettingsUICtrl.getBool(ESetting.Sms);
                boolean lbAccountSMSExists = false;
                for (Account tAccount : mAccountsUICtrl.getActiveAccounts(EAccountType.Sip)) {
                    lbAccountSMSExists |= tAccount.getIsSms();
                }
                if (lbUseSMS && lbAccountSMSExists) {
                    lbShowSelector = true;
                } else {
                    lbShowSelector = false;
                }
                if (lbShowSelector) {
                    sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_ComposeSMS);
                } else {
                    liToastMessageId = R.string.tNoBuddiesToastAccountsSMS;
                }
            }

            // show buddy selector or show proper Toast
            if (lbShowSelector) {
                // Either opens the buddy dialog with the filtered list or shows the toast chosen
                // above.
                activateBuddySelectorForGroupChat(lListOfBuddies);
            } else {
                CustomToast.makeCustText(getMainActivity(), liToastMessageId, Toast.LENGTH_LONG).show();
            }
        } else if (v.getId() == mScreen.getCannedMessagesButton().getId()) {
            displayCannedIM();
        } else if (v.getId() == R.id.canned_im_actions_llCannedIM_newLine) {
            // The new-line row carries its text in its view tag. That text is appended to the
            // field before the dialog closes.
            String cannedMessage = ((TextView) mCannedMsgsDialog.findViewById(R.id.canned_im_actions_tvCannedIM_newLine)).getTag()
                .toString();
            mScreen.getMessageText().append(cannedMessage);
            dismissDialog(mCannedMsgsDialog);
            showSoftKeyboard();
        } else if (v.getId() == mScreen.getMoreOptions().getId()) {
            displayMoreOptionsDialog();
        } else if (v.getId() == R.id.im_msgscr_opt_layoutCannedMsg) {
            // Option rows close the more-options dialog; the canned row opens the canned dialog
            // first.
            displayCannedIM();
            dismissDialog(mMoreOptionsDialog);
        } else if (v.getId() == R.id.im_msgscr_opt_layoutCall) {
            dismissDialog(mMoreOptionsDialog);
            callNumber();
        } else if (v.getId() == R.id.im_msgscr_opt_layoutContactInfo) {
            dismissDialog(mMoreOptionsDialog);
            viewContact();
        }else if (v.getId() == mScreen.getEmoticonButton().getId()) {
            // Hides the keyboard and saves the selection before showing the picker, so
            // onEmoticonSelected knows where to insert.
            getMainActivity().forceHideKeyboard();
            
            mTempSelection[0] = mScreen.getMessageText().getSelectionStart();
            mTempSelection[1] = mScreen.getMessageText().getSelectionEnd();
            
            mDialogUICtrl.show(mEmoticonDialog);
        }

    }

    private void callNumber() {
        // Calls are placed only for SIP sessions; every other type returns silently.
        if (mImSession == null || mImSession.getAccountType() != EAccountType.Sip) {
            return;
        }

        String contactAddress;
        // A missing remote address is replaced by an empty string before dialing.
        if (mImSession.getRemoteAddress() != null) {
            contactAddress = mImSession.getRemoteAddress();
        } else {
            contactAddress = "";
        }


        String displayName = null;
        // Look up a display name for the call: buddy, local contact or Genband contact
        IBuddy lBuddy = mBuddyUICtrl.getBuddy(mImSession.getRemoteAddress(), mImSession.getAccountId());

        // The display name comes from, in order: the buddy's name, the header text when a contact
        // id is linked, and the first genband contact for the address. If none of these applies,
        // it stays null.
        if (lBuddy != null) {
            displayName = lBuddy.getDisplayName();
        } else if ((mImSession.getContactId() > -1) && !TextUtils.isEmpty(mScreen.getContactName().getText())) {
            displayName = mScreen.getContactName().getText().toString();
        } else if (mSettingsUICtrl.genbandEnabled()) {
            final List<GenbandContactDataObject> gContacts = mGenbandContactUICtrl.getContactByAddress(mImSession.getRemoteAddress(),
                mImSession.getAccountId());
            if (!gContacts.isEmpty()) {
                final GenbandContactDataObject gContact = gContacts.get(0);
                displayName = gContact.getDisplayName();
            } else {
                Log.w("There is no Genband firend with address " + mImSession.getRemoteAddress());
            }
        }

        // A failed call attempt is reported on the status bar with the phone controller's last
        // error.
        if (!mPhoneUICtrl.call(contactAddress, null, displayName)) {
            BriaError lError = mPhoneUICtrl.getLastError();
            StatusMessage lNewStatusMsg = new StatusMessage(lError, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY);
            mStBarUICtrl.sendNewMsg(lNewStatusMsg);
        }
    }

    private void viewContact() {
        // XMPP sessions open the vCard screen for a matching buddy; without a buddy nothing
        // happens.
        if(mImSession.getAccountType() == EAccountType.Xmpp) {
            XmppBuddy lBuddy = (XmppBuddy)mBuddyUICtrl.getBuddy(mImSession.getRemoteAddress(), mImSession.getAccountId());
            if (lBuddy != null) {
                mBuddyUICtrl.setBuddyForDisplay(lBuddy);
                getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImVCardScreen);
            }
        } else {
            ContactFullInfo contact = null;
            final boolean genbandEnabled = mSettingsUICtrl.genbandEnabled();
            if (genbandEnabled) {
                // With genbandEnabled, a missing contact id is resolved from the session user. If
                // that also fails, the first genband contact for the address is converted into
                // contact info.
                int cid = mImSession.getContactId();
                if (cid < 0) {
                    cid = mContactsUICtrl.getContactIDByNumber(mImSession.getUser());
                }

                if(cid > -1) {
                    contact = mContactsUICtrl.getFullContactData(cid);
                } else {
                    final List<GenbandContactDataObject> listGenbandContact = mGenbandContactUICtrl
                            .getContactByAddress(mImSession.getRemoteAddress(), mImSession.getAccountId());
                    if (listGenbandContact != null && !listGenbandContact.isEmpty()) {
                        final GenbandContactDataObject loGenbandContact = listGenbandContact.get(0);
                        contact = GenbandContactDataConversion.getFriendsContactFullInfo(loGenbandContact);
                    }
                }

            } else {
                // Otherwise, IM sessions use the SIP buddy's linked contact (only ids above 0),
                // and SMS sessions use the session's contact id directly.
                if(mImSession.getSessionType() == ESessionType.eIM) {
                    final SipBuddy lBuddy = (SipBuddy)mBuddyUICtrl.getBuddy(mImSession.getRemoteAddress(), mImSession.getAccountId());
                    if(lBuddy.getContactId() > 0) {
                        contact = mContactsUICtrl.getFullContactData(lBuddy.getContactId());
                    }
                } else if(mImSession.getSessionType() == ESessionType.eSMS) {
                    contact = mContactsUICtrl.getFullContactData(mImSession.getContactId());
                }
            }

            // The chosen contact is handed to the contacts controller, and the details screen
            // opens with a key whose view type follows the genband setting. Without a contact, the
            // method only logs.
            if (contact != null) {
                mContactsUICtrl.setContactForScreens(contact);

                ScreenStateStorage.ScreenKey sKey = new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(),
                        genbandEnabled ? ContactDetailsScreen.ContactViewScreenType.Genband
                        : ContactDetailsScreen.ContactViewScreenType.Regular);
                getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, sKey);
            } else {
                Log.e(LOG_TAG, "Contact is NULL!!");
            }
        }
    }

    
    /**
     * This method displays canned IM dialog.
     */
    private void displayCannedIM() {
        // A closed group room shows nothing. API level 10 and below use a dedicated dialog style,
        // and the dialog and its adapter are rebuilt on every open.
        if (mImSession == null || mImSession.getMUCRoom() == null || mImSession.getMUCRoomActive()) {   // if not a group chat or active group chat
            if (Utils.getApiLevel() <= 10) {
                mCannedMsgsDialog = new Dialog(getMainActivity(), R.style.CustomDialog_v10);
            } else {
                mCannedMsgsDialog = new Dialog(getMainActivity());
            }
            
            mCannedMsgsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mCannedMsgsDialog.setContentView(R.layout.canned_im_actions);

            mCannedMsgsDialog.findViewById(R.id.canned_im_actions_llCannedIM_newLine).setOnClickListener(this);

            mCannedIMListView = (LinearLayout) mCannedMsgsDialog.findViewById(R.id.canned_im_actions_lvMessages);
            mCannedAdapter = new ImCannedMessageListAdapter(getMainActivity(), mCannedIMListView, this);

            fillCannedIM();

            final ViewGroup layout = (ViewGroup) mCannedMsgsDialog.findViewById(android.R.id.content);
            final ArrayList<ColoringData> mapping = new ArrayList<ColoringData>();
            // The new-line row is colored from the ColorSelection setting before the dialog is
            // shown.
            mapping.add(new ColoringData(R.id.canned_im_actions_llCannedIM_newLine, null, ESetting.ColorSelection, Simple, true));

            ColoringHelper.colorViews(layout, mapping);

            mDialogUICtrl.show(mCannedMsgsDialog);
        }
    }

    private void fillCannedIM() {
        ArrayList<CannedIM> cannedMessages = new ArrayList<CannedIM>();

        String resourceID = "tCannedIM";
        CannedIM msg;
        // Reads the string resources tCannedIM1 through tCannedIM10 by name and keeps only the
        // non-empty ones, so the dialog lists at most ten messages.
        for (int i = 1; i < 11; i++) {
            msg = new CannedIM();
            String message = Utils.getResourceString(resourceID + i);
            if (!TextUtils.isEmpty(message)) {
                msg.setMessage(message);
                cannedMessages.add(msg);
            }
        }

        mCannedAdapter.assignData(cannedMessages);
    }

    @Override
    public void onCannedIMChoosen(String aChoosenCannedIM) {
        // Adds a newline first when the field already has non-blank text, so the canned message
        // starts on its own line.
        if (mScreen.getMessageText().getText().toString().trim().length() > 0)
            mScreen.getMessageText().append("\n");

        mScreen.getMessageText().append(aChoosenCannedIM);
        dismissDialog(mCannedMsgsDialog);

        showSoftKeyboard();
    }

    private void showSoftKeyboard() {
        // After 200 ms, sends a synthetic touch down and up at (0,0) to the field so it takes
        // focus and opens the keyboard. It then restores the selection that the touch would
        // otherwise move.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                final int start = mScreen.getMessageText().getSelectionStart();
                final int end = mScreen.getMessageText().getSelectionEnd();

                mScreen.getMessageText().dispatchTouchEvent(
                        MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                mScreen.getMessageText().dispatchTouchEvent(
                        MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));

                mScreen.getMessageText().setSelection(start, end);
            }
        }, 200);
    }

    /**
     * Drives outgoing typing notifications from the field's content and keeps the SMS counter in
     * step with its length.
     */
    TextWatcher mMessageTextWatcher = new TextWatcher() {
        private final String LOG_TAG = "ImConversationScreen TextWatcher";

        public void onTextChanged(CharSequence aText, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence aText, int start, int count, int after) {
        }

        public void afterTextChanged(Editable aText) {
            String aTextString = aText.toString();
            // Non-empty text entered by the user reports typing; empty text, or the restore done
            // in onStart, reports stopped typing instead. The flag is then cleared so the next
            // change counts as user input.
            if (aTextString.length() > 0 && !mRestoreUnsentMessage) {
                mTypingNotificator.sendTypingNotification();
            } else {
                sendTypingNotification(false);
                mTypingNotificator.stopLastTyping();
            }
            mRestoreUnsentMessage = false;
            setSMSCounters(aTextString.length());
        }
    };

    @Override
    public void onNotifyEvent(ITypingNotificator.ETypingNotification aNotification) {
        Log.d(LOG_TAG, "onNotifyEvent(" + aNotification.name() + ")");
        // SendTyping and StillTyping both send a typing notification, StopTyping sends a stop, and
        // ClearTyping only hides the local indicator.
        switch (aNotification) {
        case SendTyping:
            sendTypingNotification(true);
            break;
        case StopTyping:
            sendTypingNotification(false);
            break;
        case StillTyping:
            sendTypingNotification(true);
            break;
        case ClearTyping:
            animateTyping(false);
            break;
        }
    }

    @Override
    public void onScroll(AbsListView aView, int aFirstVisibleItem, int aVisibleItemCount, int aTotalItemCount) {
        // Requests 20 older messages when the top row is visible, the session has older messages,
        // and none are being fetched yet. The querying flag blocks repeat requests while scrolling
        // continues, and the current count is saved for updateMessageList.
        if (mImSession != null && aFirstVisibleItem == 0 && mImSession.isOlderMessagesAvailable() && !mImSession.isQueryingOlderMessages()
                && mSmsSyncUICtrl != null && mSmsSyncUICtrl.canRequestMoreMessages()) {
            mSmsSyncUICtrl.requestOlderMessagesForImSession(mImSession, 20);
            mImSession.setQueryingOlderMessages(true);
            mPreviousListPosition = mAdapter.getCount();
            mLoadingView.findViewById(R.id.im_message_screen_loading_list_item_tv).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    private void sendTypingNotification(boolean aTyping) {
        Log.d(LOG_TAG, "sendTypingNotification(" + aTyping + ")");
        // Sends every typing state through the IM UI controller and logs it.
        mImUICtrl.sendTypingNotification(aTyping);
    }

    private void animateTyping(boolean aAnimationShow) {
        // The animation is started only when it is not already running, so repeated typing
        // callbacks don't restart it; hiding always stops it.
        int liVisibility = View.GONE;
        if (aAnimationShow) {
            if (!mAnimationDrawable.isRunning())
                mAnimationDrawable.start();
            liVisibility = View.VISIBLE;
        } else {
            mAnimationDrawable.stop();
        }

        mScreen.getTypingImage().setVisibility(liVisibility);
    }

    private void setupPageScreen(Presence aPresence, boolean aShowNotice) {
        // Does nothing when presence is null. Otherwise it sets the avatar, the presence icon and
        // note, and the title, then enables the field according to checkSendingMessage. The avatar
        // is the session photo or a default; group rooms get an available or disabled group icon.
        if (aPresence != null) {
            if (mImSession.getMUCRoom() == null) {
                Bitmap lContactBitmap = mImSession.getContactPhoto();
                if (lContactBitmap == null) {
                    // fall back to the default avatar
                    lContactBitmap = ((BitmapDrawable) getMainActivity().getResources().getDrawable(R.drawable.default_avatar)).getBitmap();
                }
                mScreen.getContactImage().setImageBitmap(lContactBitmap);
            } else {
                mScreen.getContactImage().setImageBitmap(((BitmapDrawable) getMainActivity().getResources().getDrawable(
                        mImSession.getMUCRoomActive() ? R.drawable.icon_group_available50x50 : R.drawable.icon_group_disabled50x50))
                        .getBitmap());
            }

            Drawable lPresenceDrawable = null;
            // SMS sessions show the SMS icon only when the
            // showPresenceDrawableOnSmsConversationScreen resource is true. Other sessions show
            // the status icon when GenbandUIUtil.showPresenceStatus allows it, and the note when
            // it is not empty.
            if (mImSession.getSessionType() == ESessionType.eSMS) {
                lPresenceDrawable = getMainActivity().getResources().getDrawable(R.drawable.im_sms_icon);
                if (!getMainActivity().getResources().getBoolean(R.bool.showPresenceDrawableOnSmsConversationScreen)) {
                    lPresenceDrawable = null;
                }
            } else {
                if (GenbandUIUtil.showPresenceStatus(aPresence)) {
                    lPresenceDrawable = getMainActivity().getResources().getDrawable(aPresence.getStatus().getIconResourceId());
                }

                if (!TextUtils.isEmpty(aPresence.getPresenceNote())) {
                    mScreen.getPresenceNote().setText(aPresence.getPresenceNote());
                    mScreen.getPresenceNote().setVisibility(View.VISIBLE);
                }
            }

            // Group rooms, and sessions with no icon, hide both the icon and the note, including a
            // note set just above.
            if (lPresenceDrawable == null || mImSession.getMUCRoom() != null) {
                mScreen.getPresenceImage().setVisibility(View.GONE);
                mScreen.getPresenceNote().setVisibility(View.GONE);
            } else {
                mScreen.getPresenceImage().setVisibility(View.VISIBLE);
            }
            mScreen.getPresenceImage().setImageDrawable(lPresenceDrawable);

            if (mImSession.getMUCRoom() == null) {
            }

            if (mImSession.getMUCRoom() == null) {
                String lContactName = mImSession.getNickname();
                if (mImSession.getContactId() < 0) {
                    lContactName = mPhoneUICtrl.getFormattedNumber(lContactName, false);
                }
                mScreen.getContactName().setText(lContactName);
            } else {
                mScreen.getContactName().setText(mImSession.getParticipants());
            }

            // aShowNotice decides whether a failed check shows a toast; the field is enabled only
            // when sending is possible.
            boolean lbEnabled = checkSendingMessage(aShowNotice);
            mScreen.getMessageText().setEnabled(lbEnabled);
            if (lbEnabled) {
                mScreen.getMessageText().clearFocus();
            }
        }
    }

    private void setMessageLimit() {
        // Filters are always cleared first, so the 160-character cap applies only to SMS sessions
        // whose account does not split SMS; all other sessions get unlimited input.
        mScreen.getMessageText().setFilters(new InputFilter[0]); // clear filters
        if (mImSession != null && mImSession.getSessionType() == ESessionType.eSMS) {
            Account lAccount = mAccountsUICtrl.getAccount(mImSession.getAccountId());
            if (lAccount != null && !lAccount.getSplitSMS()) {
                InputFilter[] loFilters = { new InputFilter.LengthFilter(160) };
                mScreen.getMessageText().setFilters(loFilters);
            }
        }
    }

    private boolean checkSendingMessage(boolean aShowNotice) {
        // Returns true only for an enabled account of the session. An unregistered account, or one
        // lacking the matching IM or SMS capability, gets a toast and false when aShowNotice is
        // true; with aShowNotice false the check continues. SIP accounts then need SMS for SMS
        // sessions or IM presence for IM sessions, unless genbandEnabled is set; other account
        // types pass.
        boolean lbReturnValue = false;
        if (mImSession != null) {
            Account lAccount = mAccountsUICtrl.getAccount(mImSession.getAccountId());
            if (lAccount != null && lAccount.isEnabled()) {
                boolean activeAccountIsAvailable = false;
                int liToastMessageId = R.string.tNoBuddiesToastAccountsSMS;
                if (mImSession.getSessionType() == ESessionType.eIM) {
                    liToastMessageId = R.string.tNoBuddiesToastAccountsIM;
                    if (lAccount.isRegistered() && lAccount.getIsIMPresence()) {
                        activeAccountIsAvailable = true;
                    }
                } else {
                    boolean lbUseSMS = mSettingsUICtrl.getBool(ESetting.Sms);
                    if (lAccount.isRegistered() && lAccount.getIsSms() && lbUseSMS) {
                        activeAccountIsAvailable = true;
                    }
                }
                if (!activeAccountIsAvailable && aShowNotice) {
                    CustomToast.makeCustText(getMainActivity(), liToastMessageId, Toast.LENGTH_SHORT).show();
                    return false;
                }

                if (lAccount.getType() == EAccountType.Sip) {
                    boolean lbIsGenband = mSettingsUICtrl.genbandEnabled();
                    if ((lAccount.getIsSms() && mImSession.getSessionType() == ESessionType.eSMS)
                            || (lAccount.getIsIMPresence() && mImSession.getSessionType() == ESessionType.eIM) || lbIsGenband) {
                        lbReturnValue = true;
                    } else {
                        lbReturnValue = false;
                    }
                } else {
                    lbReturnValue = true;
                }
                if (!lbReturnValue && aShowNotice) {
                    CustomToast.makeCustText(getMainActivity(), R.string.tSMSandIMDisabled, Toast.LENGTH_LONG).show();
                }
            } else {
                if (aShowNotice) {
                    CustomToast.makeCustText(getMainActivity(), R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
                }
            }
        }

        return lbReturnValue;
    }

    private boolean sendInvite(String aInvitee) {
        // Invites and room creation are delegated to the IM UI controller, using the session
        // currently held in mImSession.
        return mImUICtrl.sendInvite(mImSession, aInvitee);
    }

    private boolean createMUCRoom(String invitee1, String invitee2) {
        return mImUICtrl.createMUCRoom(mImSession, invitee1, invitee2);
    }

    private boolean sendMessage(String aLocalMsg) {
        // A non-null aLocalMsg is queued as a Local message with no account check; the
        // added-participant notices use this path. Otherwise the field text is sent as Outgoing
        // after checkSendingMessage(true). The field is cleared only if the controller accepts the
        // message, and the method returns true whenever non-empty text was handed over.
        boolean lbReturnValue = false;
        if (aLocalMsg != null) {
            lbReturnValue = true;
            InstantMessage lInstantMessage = new InstantMessage(mImSession, InstantMessage.EInstantMessageType.Local, aLocalMsg);
            mImUICtrl.sendMessage(lInstantMessage);
        } else {
            boolean lbCheckSend = checkSendingMessage(true);
            if (lbCheckSend) {
                String lMessage = mScreen.getMessageText().getText().toString();
                if (lMessage != null && lMessage.length() > 0) {
                    InstantMessage lInstantMessage = new InstantMessage(mImSession, InstantMessage.EInstantMessageType.Outgoing, lMessage);
                    if (mImUICtrl.sendMessage(lInstantMessage))
                        mScreen.getMessageText().setText("");
                    lbReturnValue = true;
                }
            }
        }

        return lbReturnValue;
    }

    private void setSMSCounters(int aCharCounter) {
        // Only SMS sessions are updated, and a negative count means the field's length is read
        // instead. Shows the characters left in the current 160-character part, plus the part
        // count beyond one part: 0 gives "160", 161 gives "159 / 2" and 320 gives "0 / 2".
        if (mImSession.getSessionType().ordinal() == ESessionType.eSMS.ordinal()) {
            if (aCharCounter < 0) {
                aCharCounter = mScreen.getMessageText().getText().length();
            }
            int liMsgCounter = ((aCharCounter - 1) / 160) + 1;
            aCharCounter = (aCharCounter) - ((liMsgCounter - 1) * 160);
            aCharCounter = 160 - aCharCounter;
            String lsMsgCount = aCharCounter + "";
            if (liMsgCounter > 1) {
                lsMsgCount += " / " + liMsgCounter;
            }

            mScreen.getCounter().setText(lsMsgCount);
        }
    }

    private void activateBuddySelectorForGroupChat(final ArrayList<IBuddy> aItems) {
        // The adapter is shared with the item listener below, which reads the chosen Presence back
        // from it.
        final BuddyListAdapter lAdapter = new BuddyListAdapter(getMainActivity(), aItems, mSettingsUICtrl.getBool(ESetting.Sms));//Note istance is being held by listener

        int liDialogTitleId;
        boolean lbShowBuddyDialog = true;
        liDialogTitleId = R.string.tChooseBuddyToAdd;

        // buddy list screen
        if (lbShowBuddyDialog) {
            // API levels above 10 use the default dialog; older levels use a custom style and a
            // white list background.
            if (Utils.getApiLevel() > 10) {
                mBuddySelectDialog = new Dialog(getMainActivity());
            } else {
                mBuddySelectDialog = new Dialog(getMainActivity(), R.style.CustomDialog_v10);
            }

            mBuddySelectDialog.setContentView(R.layout.im_buddy_list);
            mBuddySelectDialog.setTitle(liDialogTitleId);
            ListView lListView = (ListView) mBuddySelectDialog.findViewById(R.id.im_buddy_list_lvBuddies);
            if (Utils.getApiLevel() <= 10)
                lListView.setBackgroundColor(getMainActivity().getResources().getColor(R.color.white));
            lListView.setAdapter(lAdapter);

            mDialogUICtrl.show(mBuddySelectDialog, "ImConversationScreen.mBuddySelectDialog");

            lListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> aAdapterView, View aView, int aPosition, long aId) {
                    // Uses the chosen buddy's account, or the primary account when that one is not
                    // found; with no account at all, no group is created.
                    Presence lPresence = (Presence) lAdapter.getItem(aPosition);

                    Account lAccount = mAccountsUICtrl.getAccount(lPresence.getAccountId());
                    if (lAccount == null) {
                        lAccount = mAccountsUICtrl.getPrimaryAccount();
                    }

                    if (mImSession.getMUCRoom() == null) {
                        if (lAccount == null) {
                            // There is no enabled account. So we will not create IM group.
                            CustomToast.makeCustText(getMainActivity(),  R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Create a new group chat!
                        Log.d(LOG_TAG, "Initiate a group chat for: " + mImSession.getRemoteAddress() + "; " + lPresence.getAddress());

                        // Converting a one-to-one chat deletes an empty original session and
                        // starts a group session with both remote addresses. It then adds the
                        // local user and the buddy as participants and marks the room active.
                        if (mImSession.getNumberOfTotalMessages() < 1) {
                            Log.d(LOG_TAG, "The original IM session doesn't have message. Delete it");
                            mImUICtrl.deleteImSession(mImSession);
                        }
                        ImSession loImSession = addNewSessionForGroupChat(lAccount.getNickname(), mImSession.getRemoteAddress(), lPresence.getAddress());
                        loImSession.setPresence(lPresence);
                        loImSession.addRemoveParticipant(loImSession.getUser(), true);
                        loImSession.addRemoveParticipant(lPresence.getNickname(), true);
                        loImSession.setMUCRoomActive(true);

                        // For a SIP buddy, link the session to the buddy's contact
                        if(lPresence.getAccountType() == EAccountType.Sip) {
                            SipBuddy loBuddy = (SipBuddy)mBuddyUICtrl.getBuddy(lPresence.getAddress(), lPresence.getAccountId());
                            if(loBuddy != null) {
                                loImSession.setContactId(loBuddy.getContactId());
                            }
                        }
                        // The new session becomes the controller's last session, so the screen
                        // shown next displays it.
                        mImUICtrl.setLastIMSession(loImSession);//Set this session as last session

                        // The old remote address is read before mImSession is replaced, because
                        // createMUCRoom needs it as the first invitee.
                        String invitee1 = mImSession.getRemoteAddress();
                        mImSession = loImSession;
                        if (mImUICtrl.getSessionType() == ESessionType.eSMS) {
                            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSmsScreen);
                        } else {
                            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
                        }
                        // A local notice naming the added participant is posted only when the room
                        // was created.
                        if (createMUCRoom(invitee1, lPresence.getAddress())) {
                            sendMessage("("+LocalString.getStr(R.string.tAddedParticipant, loImSession.getNickname()) + ")");
                        }
                    } else {
                        Log.d(LOG_TAG, "Already a group chat. MUCRoom is " + mImSession.getMUCRoom());
                        Log.d(LOG_TAG, "Add a new participant: " + lPresence.getAddress());
                        // For an existing group, the participant is added locally and the screen
                        // is shown again; a notice is posted only if the invite succeeds.
                        mImSession.addRemoveParticipant(lPresence.getNickname(), true);

                        mImUICtrl.setLastIMSession(mImSession);//Set this session as last session
                        if (mImUICtrl.getSessionType() == ESessionType.eSMS) {
                            Log.d(LOG_TAG, "Show SMS screen");
                            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSmsScreen);
                        } else {
                            Log.d(LOG_TAG, "Show IM screen");
                            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
                        }
                        if (sendInvite(lPresence.getAddress())) {
                            sendMessage("("+LocalString.getStr(R.string.tAddedParticipant, lPresence.getNickname())  + ")");
                        }
                    }

                    // Reached after both branches; the early return for a missing account leaves
                    // the dialog open.
                    dismissDialog(mBuddySelectDialog);
                    mBuddySelectDialog = null;
                }
            });
        }
    }

    private ImSession addNewSessionForGroupChat(String aAccountId, String aRemoteAddress1, String aRemoteAddress2) {
        Log.d(LOG_TAG, "addNewSessionForGroupChat a:" + aAccountId + " address1:" + aRemoteAddress1 + " address2:" + aRemoteAddress2);

        // Starts the group session through the controller, using the controller's current session
        // type.
        ImSession loReturnValue = mImUICtrl.startGroupChatSession(aAccountId, aRemoteAddress1, aRemoteAddress2, mImUICtrl.getSessionType());

        return loReturnValue;
    }
    
    private void displayMoreOptionsDialog() {
        // Built fresh on every open. Canned messages are always offered, while call and contact
        // info start hidden and are shown according to the session type.
        mMoreOptionsDialog = new Dialog(getMainActivity());
        mMoreOptionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mMoreOptionsDialog.setContentView(R.layout.im_message_screen_options);

        ImMessageScreenOptionsWrapper screenWrapper = new ImMessageScreenOptionsWrapper(mMoreOptionsDialog);

        screenWrapper.getCannedMsgLayout().setOnClickListener(this);
        screenWrapper.getCallLayout().setOnClickListener(this);
        screenWrapper.getContactInfoLayout().setOnClickListener(this);

        screenWrapper.getCannedMsgLayout().setVisibility(View.VISIBLE);
        screenWrapper.getCallLayout().setVisibility(View.GONE);
        screenWrapper.getContactInfoLayout().setVisibility(View.GONE);

        // XMPP sessions never offer a call and show contact info only for a one-to-one chat with a
        // known buddy. Other types can always call. Their contact info needs a linked or genband
        // contact, a SIP buddy with a contact id above 0, or an SMS session with a contact id.
        if (mImSession.getAccountType() == EAccountType.Xmpp) {
            if (mImSession.getMUCRoom() == null) {
                XmppBuddy lBuddy = (XmppBuddy) mBuddyUICtrl.getBuddy(mImSession.getRemoteAddress(), mImSession.getAccountId());
                if (lBuddy != null) {
                    screenWrapper.getContactInfoLayout().setVisibility(View.VISIBLE);
                }
            }
        } else {
            screenWrapper.getCallLayout().setVisibility(View.VISIBLE);
            boolean lbGenbandEnabled = mSettingsUICtrl.genbandEnabled();
            if (lbGenbandEnabled && mGenbandContactUICtrl != null) {
                // Genband
                List<GenbandContactDataObject> listGenbandContact = mGenbandContactUICtrl.getContactByAddress(mImSession.getRemoteAddress(),
                    mImSession.getAccountId());
                GenbandContactDataObject loGenbandContact = null;
                if (listGenbandContact != null && !listGenbandContact.isEmpty()) {
                    loGenbandContact = listGenbandContact.get(0);
                }
                if (mImSession.getContactId() > -1 || loGenbandContact != null) {
                    screenWrapper.getContactInfoLayout().setVisibility(View.VISIBLE);
                }
                // end Genband
            }

            else if (mImSession.getSessionType().ordinal() == ESessionType.eIM.ordinal()) {
                // SIP
                SipBuddy lBuddy = (SipBuddy) mBuddyUICtrl.getBuddy(mImSession.getRemoteAddress(), mImSession.getAccountId());
                if (lBuddy != null && lBuddy.getContactId() > 0) {
                    screenWrapper.getContactInfoLayout().setVisibility(View.VISIBLE);
                }
                // end SIP
            }

            else if (mImSession.getSessionType().ordinal() == ESessionType.eSMS.ordinal() && mImSession.getContactId() > -1) {
                // SMS
                screenWrapper.getContactInfoLayout().setVisibility(View.VISIBLE);
                // end SMS
            }
        }

        // The dialog title repeats the conversation header text.
        screenWrapper.getTitleText().setText(mScreen.getContactName().getText());

        List<ColoringData> mapping = new ArrayList<ColoringData>();
        mapping.add(new ColoringData(screenWrapper.getTitleLayout().getId(), null, ESetting.ColorNavBar, EColoringMode.Simple, false));
        mapping.add(new ColoringData(screenWrapper.getTitleText().getId(), null, ESetting.ColorNavBar, EColoringMode.Inverse, false));

        mapping.add(new ColoringData(screenWrapper.getCannedMsgLayout().getId(), null, ESetting.ColorSelection, Simple, true));
        mapping.add(new ColoringData(screenWrapper.getCallLayout().getId(), null, ESetting.ColorSelection, Simple, true));
        mapping.add(new ColoringData(screenWrapper.getContactInfoLayout().getId(), null, ESetting.ColorSelection, Simple, true));

        mapping.add(new ColoringData(screenWrapper.getCannedMsgImage().getId(), ESetting.ColorBrandDefault, null, Simple, false));
        mapping.add(new ColoringData(screenWrapper.getCallImage().getId(), ESetting.ColorBrandDefault, null, Simple, false));
        mapping.add(new ColoringData(screenWrapper.getContactInfoImage().getId(), ESetting.ColorBrandDefault, null, Simple, false));

        ViewGroup layout = (ViewGroup) mMoreOptionsDialog.findViewById(android.R.id.content);
        ColoringHelper.colorViews(layout, mapping);
        Utils.applyFontsToAllChildViews(layout, false);
        // Title text gets its own font
        Utils.applyFontToTextView((TextView) layout.findViewById(screenWrapper.getTitleText().getId()), true);
        
        // Dividers copy their row's visibility, so hidden rows leave no separator behind.
        screenWrapper.getCannedMsgDivider().setVisibility(screenWrapper.getCannedMsgLayout().getVisibility());
        screenWrapper.getCallDivider().setVisibility(screenWrapper.getCallLayout().getVisibility());
        screenWrapper.getContactInfoDivider().setVisibility(screenWrapper.getContactInfoLayout().getVisibility());

        // Shown through the dialog controller, like the other dialogs of this screen.
        mDialogUICtrl.show(mMoreOptionsDialog);
    }
}
