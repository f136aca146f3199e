/*
 * Drives SIP account registration on a native stack reached through SipMain_swig and reports the
 * results to attached IRegistrationManagerObserver instances. Stack work such as init, reinit,
 * register, unregister and codec setup runs as messages on StackHandler's own looper thread. Stack
 * results come back through OnRegistered, OnNotRegistered, OnAutoRereg and DeRegistered, which
 * post to mRegHandler on the constructing thread; that handler updates account status, notifies
 * observers and schedules retries. Network changes from the connection manager usually end in
 * MSG_DO_REINIT, which falls through into MSG_DO_INIT and then logs in every active account. A
 * watchdog timer starts the first init and rebuilds a stalled stack thread.
 */
package com.lanvino.common.suainterface;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.im.protocols.SIPImManager;
import com.lanvino.common.controller.im.protocols.XMPPImManager;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ETscfSocketTransportType;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.ECallRecordingType;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.ESipHeaderElem;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.branding.ETravStrategy;
import com.lanvino.common.controller.settings.branding.ETsmTransportType;
import com.lanvino.common.presence.XmppManager;
import com.lanvino.common.suainterface.jni.CallManager_swig;
import com.lanvino.common.suainterface.jni.SipMain_swig;
import com.lanvino.common.util.BriaSipError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * One instance is kept in the static mInstance by getInstance. The constructor hands that instance
 * to the stack through RegistrationManager_setGlobalReference, which is why the public On*, timer
 * and DeRegistered methods take stack-style arguments such as account ids and timer entry ids.
 */
public class RegistrationManager implements IConnectionManagerListener, IObservable<IRegistrationManagerObserver>
{
   private static final String         LOG_TAG                     = "RegistrationManager";
   /**
    * Codes 1 to 5, 17 and 20 are consumed by mRegHandler and describe outcomes, while codes 10 to
    * 16 and 19 are consumed by StackHandler and request stack work. Each handler switches on
    * msg.what, so a code posted to the other handler only reaches its default branch and is
    * logged.
    */
   private static final int            MSG_REGISTERED              = 1;
   private static final int            MSG_NOT_REGISTERED          = 2;
   private static final int            MSG_REGISTERING             = 3;
   private static final int            MSG_UNREGISTERING           = 4;
   private static final int            MSG_NOINBOUNDCALLS_REGISTERED = 5;

   private static final int            MSG_DO_WATCHDOG             = 10;
   private static final int            MSG_DO_REGISTER             = 11;
   private static final int            MSG_DO_UNREGISTER           = 12;
   private static final int            MSG_DO_INIT                 = 13;
   public static final int            MSG_DO_REINIT               = 14;
   public static final int            MSG_DO_CODEC               = 15;
   private static final int            MSG_DO_DESTROY              = 16;
   private static final int            MSG_DEREGISTERED            = 17;
   private static final int            MSG_DO_DEREGISTER           = 18;
   private static final int            MSG_DO_REG_SUB_START        = 19;
   private static final int            MSG_VPN_FAILED              = 20;
   
   /**
    * Set by fireOnRegStateChange when an account reaches Deregistered and cleared at the end of
    * loginAllActive. MSG_DO_INIT reads it through getIsDeregistered so that accounts are still
    * logged in after init while battery saver is on.
    */
   private static boolean              mIsDeregistered             = false;

   /**
    * True only between a successful initStack in MSG_DO_INIT and the next MSG_DO_REINIT or
    * MSG_DO_INIT, or a failed network check in dataConnected. While it is false, MSG_DO_REGISTER
    * is dropped, startReRegisterTimer schedules a reinit instead of a register, and loginAccount
    * forces a reinit.
    */
   private static boolean mInitialized = false;
   /**
    * Raised at the start of MSG_DO_REINIT and lowered at the end of MSG_DO_INIT. While it is set,
    * a broken-pipe 503 and startReRegisterTimer do not queue another reinit, so repeated failures
    * during a rebuild cannot stack up reinit messages.
    */
   private static boolean mREINITInProgress = false;
   private static PowerManager.WakeLock mWakelock                  = null;

   /**
    * Source of the dataConnected and dataDisconnected callbacks. destroy stops it and sets it to
    * null, and checkNetworkConnectivity checks for null before calling resetConType on it.
    */
   private static IConnectionManager   mConnectionManager          = null;

   
   private static final int            SERVER_PROBATION_PERIOD     = 7200;

   public static final boolean         USE_BRIA_TIMER              = true;
   public static boolean               IGNORE_BRIA_TIMERTASK       = true;

   /**
    * Domain passed together with the STUN server in setupNatTraversal. It keeps its previous value
    * when there is no primary account.
    */
   private String                      mPrimaryAccountDomain       = "";
   /**
    * Last local IP accepted by dataConnected. dataDisconnected stores the placeholder "1.1" when
    * no IP was known, and the delayed reinit task and dataConnected's fallback store it
    * unconditionally. The next dataConnected then compares unequal and is processed rather than
    * ignored as a repeat.
    */
   private String                      mCurrentIp                  = "";
   /**
    * Connection type from the last accepted dataConnected. None means no usable connection. While
    * it is None, MSG_NOT_REGISTERED schedules no SIP-code retry, and OnNotRegistered rechecks
    * connectivity on a 503.
    */
   private EConnType                   mConType                    = EConnType.None;

   /**
    * Timer and task for the watchdog. They are created in the constructor and cancelled for good
    * by clearInitWatchTimer; nothing here restarts them.
    */
   private Timer                       mWatchdogTimer              = null;
   private RegistrationWatcherTask     mWatchdogTimerTask          = null;
   private static RegistrationManager  mInstance                   = null;

   /**
    * Uptime deadline for the first init. The constructor sets it to now plus five watchdog
    * intervals, 5 * 5000 = 25000 ms, and MSG_DO_WATCHDOG only attempts the initial MSG_DO_INIT
    * before it.
    */
   private long                        mDoInitTime                 = 0;
   /**
    * Set once an init has been started or is not wanted: provisioning on, no active account, or
    * loginAccount forcing a reinit. Once set, the next MSG_DO_WATCHDOG cancels the watchdog timer
    * instead of trying an init.
    */
   private boolean                     mRunOnce                    = false;

   /**
    * Set by destroy. Afterwards createStackThread refuses to build a thread, so
    * sendStackHandlerMsg drops messages, and OnRegistered, OnNotRegistered and DeRegistered return
    * early.
    */
   private boolean                     mShuttingDown               = false;
   /**
    * Period of the watchdog timer in ms. It also sets the init deadline in the constructor.
    */
   private long                        mWatchDogInterval           = 5000;

   /**
    * Backoff step in ms for startReRegisterTimer. The delay grows by one step per due failure, and
    * once the previous delay reaches 20 steps (600000 ms) it wraps back to a single step.
    */
   private final long                  DEFAULT_REG_INTERVAL       = 30000;

   /**
    * First retry delay in ms. It is used when no earlier retry entry exists for the account, and
    * it is the starting value of mInitialRegIntervalFromPJ.
    */
   private final long                  INITIAL_REG_INTERVAL       = 3000;

   /**
    * Delay handed over by OnAutoRereg for the account that last reported OnNotRegistered. While
    * mPJRegIntervalConsumed is false, the next startReRegisterTimer for mPJRegIntervalNickname
    * uses this delay once instead of the backoff and then sets the flag back to true.
    */
   private long                        mInitialRegIntervalFromPJ   = INITIAL_REG_INTERVAL;
   private boolean                     mPJRegIntervalConsumed      = true;
   /**
    * Nickname and account id recorded by every OnNotRegistered call, even while shutting down.
    * OnAutoRereg acts only when its account id equals mPJRegIntervalAccountId, and it then retries
    * mPJRegIntervalNickname rather than the nickname it was given.
    */
   private String                      mPJRegIntervalNickname      = "";
   private int                         mPJRegIntervalAccountId     = -1;

   /**
    * Uptime of the last MSG_DO_WATCHDOG handled on the stack thread. RegistrationWatcherTask
    * rebuilds the thread when this falls more than 60000 ms behind.
    */
   private long                        mLastWatchdog               = 0;
   /**
    * elapsedRealtime recorded at the end of MSG_DO_REINIT. A 503 arriving within 30000 ms after it
    * is not reported for UDP accounts.
    */
   private long                        mLastReInit                 = 0;
   /**
    * Set when the network drops, or a broken pipe is reported, during a call. The next
    * dataConnected then tries recoverCall on the active call instead of reinitializing.
    * reInitialize clears it, and waitingToReInit exposes it.
    */
   private boolean                     waitReInit;


   /**
    * Records whether manage_partial_wake_lock(true) has been called. It is set after a successful
    * addAccount for an account taking incoming calls and cleared when the last active account logs
    * out or on every init, so the call is made at most once per init.
    */
   private boolean                     PARTIAL_WAKE_LOCK_acquired  = false;

   /**
    * Grace period in ms between dataDisconnected and the reinit it schedules. A dataConnected
    * inside this window cancels the pending task.
    */
   private int                         mDataConnectivityTimer      = 3000;
   private Timer                       mDataDisconnectedTimer      = null;
   private TimerTask                   mDataDisconnectedTimerTask  = null;

   /**
    * Per-nickname gates. logoutAccount closes one, OnNotRegistered opens and removes it, and
    * loginAccount blocks on it for at most 2000 ms, so a login right after a logout waits for the
    * stack's answer.
    */
   private HashMap<String, ConditionVariable> mUnregisterSyncVariables = new HashMap<String, ConditionVariable>();

   private static final String   EXTRA_TIMER_SCHEME           = "cputimer";
   public final static String    TIMER_ACTION                 = "com.lanvino.BRIA_CPU_TIMER";

   /**
    * Category under which BriaTimerWrapper keeps delayed stack messages. Schedule and cancel calls
    * must use the same category, message type and nickname key to find each other.
    */
   private final String TIMER_CATEGORY = "regmgr";

   // CPU performance modes passed to the stack
   private static final int            CPU_PERFORMANCE_LOW         = 0;
   private static final int            CPU_PERFORMANCE_MEDIUM      = 1;
   private static final int            CPU_PERFORMANCE_HIGH        = 2;

   private Context                     mPWLService;
   /**
    * DNS servers passed to setDnsServers in the non-TSM branch of setupNatTraversal.
    * handleDnsServers fills them when DNS SRV is on; otherwise they keep earlier values, starting
    * as empty strings.
    */
   private String                      mDns1                      = "";
   private String                      mDns2                      = "";
   private String                      mDns3                      = "";
   private String                      mDns4                      = "";
   
   AlarmManager mAlarmManager;
   
   static {
       // Runs when the class is first loaded, so the native libraries are loaded before the
       // constructor makes any SipMain_swig call.
       Utils.loadCPLibraries();
   }

   public static final int PWL_SLEEP_PERIOD = 8000;

   public static final int PWL_AWAKE_PERIOD = 1000;

   /**
    * Controller used for provisioning, license, phone, network and accounts events. setController
    * can replace it after construction.
    */
   private IController mController;
   private ISettingsCtrlActions mSettingsCtrl;
   private IAccountsCtrlActions mAccountsCtrl;
   /**
    * VPN state seen at the last init. addAccount compares it with the current state and queues a
    * reinit on any change.
    */
   private boolean mVpnState;
   /**
    * Thread and handler for all stack work. createStackThread creates them, destroyStackThread
    * drops them, and sendStackHandlerMsg recreates them when they are missing, unless shutting
    * down.
    */
   private HandlerThread  handlerThread;
   private StackHandler stackHandler;
   /**
    * Built with Handler's no-argument constructor, so it is bound to the looper of the thread that
    * constructs this manager and needs that thread to have one. Every account status change and
    * observer notification that follows a stack callback is funneled through it.
    */
   private Handler          mRegHandler  = new Handler()
   {
      @Override
      public void handleMessage(Message msg)
      {
         // Read for each message, so a change to the branded-errors setting applies to the next
         // failure report.
         boolean brandedSipErr = mSettingsCtrl.getBool(ESetting.FeatureBrandedSipErrors);
         Bundle bdl;
         String nickname = null;

         switch (msg.what)
         {
            // arg2 carries the expiry from OnRegistered and the Bundle carries the nickname.
            // Observers are told first, then the account's retry entries are dropped so stale
            // backoff state is gone, and finally the SIP IM layer is told which user and domain
            // are connected.
            case MSG_REGISTERED:

               int expires = msg.arg2;
               bdl = msg.getData();
               if (bdl != null)
               {
                  nickname = bdl.getString("nickname");
               }

               Log.i(LOG_TAG, "MSG_REGISTERED expires=" + expires + " nickname=" + nickname);

               fireOnRegistered(nickname, expires);
               removeReRegisterTimer(nickname);

               List<Account> accountList = mAccountsCtrl.getAccounts();

               for (Account account : accountList)
               {
                  if (account.getNickname().equals(nickname))
                  {
                     SIPImManager.getInstance().accountConnected(nickname, account.getUserName(), account.getDomain());
                     break;
                  }
               }

               break;
            case MSG_NOT_REGISTERED:

               // For this message arg1 holds the account id or a signature, arg2 the status code
               // and obj the status text, as packed by OnNotRegistered, delete and loginAllActive.
               int sipStatusCode = msg.arg2;

               bdl = msg.getData();
               if (bdl != null)
               {
                  nickname = bdl.getString("nickname");
               }

               String sipStatusText = (String)msg.obj;
               String description = "";
               Account account = null;

               int signature = msg.arg1;

               if (signature == -348425)
               {
                  // -348425 marks an error whose text is already meant for the user
                  Log.i(LOG_TAG, "special case - " + sipStatusText);
                  // Such messages skip all retry and status logic below, so no re-registration is
                  // scheduled and the account status is not touched.
                  fireOnRegError(nickname, sipStatusCode, sipStatusText);
                  break;
               }

               // cut off the detailed part starting at '('
               int prettyPos = sipStatusText.indexOf('(');
               // prettyPos must be above zero, so a text that starts with '(' is kept whole.
               // Example: "Service Unavailable (x)" becomes "Service Unavailable ".
               if(prettyPos > 0)
               {
                  sipStatusText = sipStatusText.substring(0,prettyPos);
               }

               // Codes 0 to 999 are treated as SIP responses. BriaSipError supplies the user text
               // and the code is appended, so "Service Unavailable " with 503 becomes "Service
               // Unavailable  ( 503 )". Negative codes and larger stack codes keep the raw text as
               // description.
               if (sipStatusCode >= 0 && sipStatusCode < 1000)
               {
                  BriaSipError sipErr = new BriaSipError(sipStatusCode, sipStatusText);
                  description = sipErr.getUserMsg(brandedSipErr);
                  sipStatusText = sipStatusText + " ( " + sipStatusCode + " )";
               }

               if(description.isEmpty())
               {
                  //if we have not set description use sipStatusText
                  description = sipStatusText;
               }

               accountList = mAccountsCtrl.getAccounts();

               Log.i(LOG_TAG, "MSG_NOT_REGISTERED " + sipStatusCode + " " + sipStatusText
                           + " nickname=" + nickname);
               
               // Becomes true only when the failing account uses TCP or TLS. It exempts those
               // accounts from the post-reinit 503 suppression below.
               boolean connectionOrientedTransport = false;

               Iterator<Account> accountIt = null;
               // A 200 here comes from delete and means the account was removed from the stack, so
               // no error is reported. The account then stays null until the second lookup below.
               if (sipStatusCode != 200)
               {
                  // Finds the failing account by nickname. account is reset to null on every
                  // mismatch, so it stays null when nothing matches.
                  accountIt = accountList.iterator();
                  while (accountIt.hasNext())
                  {
                     account = accountIt.next();
                     if (account.getNickname().equals(nickname))
                     {
                        if(account.getSipTransportType() == ESipTransportType.TCP || 
                           account.getSipTransportType() == ESipTransportType.TLS)
                                         connectionOrientedTransport = true;
                        break;
                     }
                     else
                     {
                        account = null;
                     }
                  }

                  // Within 30000 ms after a reinit, a 503 on a UDP account is only logged, because
                  // the stack was just rebuilt; TCP and TLS accounts still report it. Example: a
                  // reinit at 100000 ms and a 503 at 120000 ms on UDP is not reported. The retry
                  // logic below still runs either way.
                  if (sipStatusCode == 503 && ( mLastReInit + 30000 ) > SystemClock.elapsedRealtime() && (!connectionOrientedTransport))
                  {
                     Log.d(LOG_TAG, "Ignoring 503 for after reinitialization");
                  }
                  else
                  {                     
                     // A VPN failure is reported to observers twice: once through
                     // onVpnConnectionFailed and then, below, as a registration error for the
                     // account.
                     if (sipStatusCode == PJSIP_STATUS_VPN_CONNECTION_FAILED)
                     {
                        String userMsg = Utils.getResourceString("tTscfTunnelErrorDescription");
                        fireOnVpnConnectionFailed(sipStatusCode, userMsg);
                     }
                     /** Handles case "SIP 503 sending with TLS transport due to unknown certificate state" */
                     if (sipStatusCode == 503 && account != null && account.getSipTransportType() == ESipTransportType.TLS && 
                           description.contains("Unknown error " + PJSIP_TLS_RETURN_ERROR) ) {
                        Log.d(LOG_TAG, "Changing description from Unknown error to certificate verify failed");
                        description = "certificate verify failed ( 503 )";
                     }
                     // Observers receive RegistrationFailed with this text and code, together with
                     // any certificate text stored by isTlsCertValid.
                     fireOnRegError(nickname, sipStatusCode, description);
                  }
               }

               // NOTE: sipStatusCode could be transport error to lookup host as well
               if (sipStatusCode == 503 && sipStatusText.toLowerCase().indexOf("broken pipe") > -1)
               {
                  // A broken pipe on a 503 rebuilds the whole stack instead of scheduling a
                  // per-account retry, unless a reinit is already running.
                  if(!mREINITInProgress)
                  {
                     sendStackHandlerMsg(MSG_DO_REINIT, "", 0);
                  }  
               }
               // Lost Connection, need re-register
               else if (sipStatusCode >= 0 && sipStatusCode != 200
                           && sipStatusCode != PJSIP_STATUS_VPN_CONNECTION_FAILED)
               {

                  // SIP-code retries are only scheduled while a connection type is known. If the
                  // connectivity check now fails, the type is reset to None, so later failures
                  // rely on dataConnected to restart registration.
                  if (mConType != EConnType.None)
                  {
                     if (checkNetworkConnectivity() >= 0)
                     {
                        // No retry is scheduled for 407, for 403 when singleRegister is false, or
                        // for a disabled or unknown account. Every other code goes to the backoff
                        // in startReRegisterTimer.
                        if (account != null && account.getAccountStatus() != EAccountStatus.Disabled && sipStatusCode != 407 
                                    && !(sipStatusCode == 403 && !account.getSingleRegister())) // No
                                                                                                // re-register
                                                                                                // if
                                                                                                // 403
                                                                                                // and
                                                                                                // single-register
                                                                                                // is
                                                                                                // false
                        {
                           startReRegisterTimer(account.getNickname());
                        }
                     }
                     else
                     {
                        mConType = EConnType.None;
                     }

                  }
               }
               else if (sipStatusCode < 0 && sipStatusCode > -4)
               {
                  Log.d(LOG_TAG, "No network now. Schedule to wake up and check");
                  // No network now. Schedule to wake up and check
                  if (account != null && account.getAccountStatus() != EAccountStatus.Disabled && sipStatusCode != 407 
                              && !(sipStatusCode == 403 && !account.getSingleRegister())) // No
                                                                                          // re-register
                                                                                          // if
                                                                                          // 403
                                                                                          // and
                                                                                          // single-register
                                                                                          // is
                                                                                          // false
                  {
                     startReRegisterTimer(account.getNickname());
                  }

               }

               // After a 200 the first loop was skipped, so the account is looked up here. Either
               // way the SIP IM layer is told the account went offline.
               if (account == null)
               {
                  accountIt = accountList.iterator();
                  while (accountIt.hasNext())
                  {
                     account = accountIt.next();
                     if (account.getNickname().equals(nickname))
                     {
                        SIPImManager.getInstance().accountDisConnected(nickname, false);
                        break;
                     }
                     else
                     {
                        account = null;
                     }
                  }
               }
               else
               {
                  // set account status
                  SIPImManager.getInstance().accountDisConnected(account.getNickname(), false);
               }

               // The status becomes Unregistered only after a delete (200) of an enabled account
               // or when the account was Registered; other failures leave the stored status
               // unchanged here. fireOnRegStateChange compares against the stored status, so it
               // runs before setAccountStatus.
               if (account != null
                           && ((sipStatusCode == 200 && account.isEnabled()) || account
                                       .getAccountStatus() == EAccountStatus.Registered))
               {                  
                  fireOnRegStateChange(EAccountStatus.Unregistered, nickname);
                  account.setAccountStatus(EAccountStatus.Unregistered);
               }
               break;
            // Posted by MSG_DO_REGISTER and MSG_DO_REINIT before a register attempt.
            // TryingToRegister reaches observers even when the account already has that status.
            case MSG_REGISTERING:

               bdl = msg.getData();
               if (bdl != null)
               {
                  nickname = bdl.getString("nickname");
               }

               Log.i(LOG_TAG, "MSG_REGISTERING " + nickname);
               fireOnRegStateChange(EAccountStatus.TryingToRegister, nickname);
               break;
            // Posted by MSG_DO_UNREGISTER. Unregistering is reported to observers as Disabled.
            case MSG_UNREGISTERING:
               bdl = msg.getData();
               if (bdl != null)
               {
                  nickname = bdl.getString("nickname");
               }

               Log.i(LOG_TAG, "MSG_UNREGISTERING " + nickname);
               fireOnRegStateChange(EAccountStatus.Disabled, nickname);
               break;
            // Posted by addAccount for accounts with incoming calls off. Such accounts get no
            // registrar, so their success is reported as RegisteredOutboundOnly.
            case MSG_NOINBOUNDCALLS_REGISTERED:
               bdl = msg.getData();
               if (bdl != null)
               {
                  nickname = bdl.getString("nickname");
               }

               Log.i(LOG_TAG, "MSG_NOINBOUNDCALLS_REGISTERED " + nickname);

               fireOnRegStateChange(EAccountStatus.RegisteredOutboundOnly, nickname);
               break;
            // Besides the observer report, fireOnRegStateChange sets mIsDeregistered and queues
            // MSG_DO_UNREGISTER for this nickname.
            case MSG_DEREGISTERED:
               bdl = msg.getData();
               if (bdl != null)
               {
                  nickname = bdl.getString("nickname");
               }

               Log.i(LOG_TAG, "MSG_DEREGISTERING " + nickname);

               fireOnRegStateChange(EAccountStatus.Deregistered, nickname);
               break;
            // Posted by globalRegistrationFailure when the VPN failure code found no non-disabled
            // account to report on. arg2 is the code and obj the text.
            case MSG_VPN_FAILED:

               Log.w(LOG_TAG, "Vpn failed!");

               int vpnFailErrorCode = msg.arg2;
               String vpnErrorText = (String)msg.obj;
               String mVpnDescription = "";

               // Same mapping as for MSG_NOT_REGISTERED: codes 0 to 999 get BriaSipError text, and
               // anything else or an empty result falls back to the raw text.
               if (vpnFailErrorCode >= 0 && vpnFailErrorCode < 1000)
               {
                  BriaSipError sipErr = new BriaSipError(vpnFailErrorCode, vpnErrorText);
                  mVpnDescription = sipErr.getUserMsg(brandedSipErr);
               }

               if(mVpnDescription.isEmpty())
               {   
                  mVpnDescription = vpnErrorText;
               }

               fireOnVpnConnectionFailed(vpnFailErrorCode, mVpnDescription);
               break;
            default:
               Log.e(LOG_TAG, "Unknown message type");
               break;
         }
      }
   };

    private static final int PJSIP_TLS_RETURN_ERROR         = 494134;

   private static final int PJSIP_STATUS_VPN_CONNECTION_FAILED = 70025;

   /**
    * One retry entry per account with a pending re-register delay. The constructor replaces this
    * synchronized list with a Vector; both lock on the list object, and startReRegisterTimer and
    * removeReRegisterTimer take that lock while iterating.
    */
   List<ReRegData>                     mReRegTimers = Collections.synchronizedList(new ArrayList<ReRegData>());

   /**
    * Holds the observers and delivers every INotificationAction built by the fire* methods to each
    * of them.
    */
   private SyncObservableDelegate<IRegistrationManagerObserver> m_observableRegAdapter = new SyncObservableDelegate<IRegistrationManagerObserver>();

   /**
    * Backoff state for one account: reRegisterInterval is the last delay in ms and
    * nextRegisterTime the wall-clock ms at which it falls due. startReRegisterTimer skips an
    * account whose entry is not yet due.
    */
   public class ReRegData
   {
      private String  nickname;
      private long reRegisterInterval;
      private long nextRegisterTime;
   }
   
   
   
   /**
    * Order matters here. The timer wrapper and connection manager are started first, then the
    * stack thread exists before the watchdog posts to it, and the connectivity listener is added
    * last, once everything it can trigger is in place.
    */
   public RegistrationManager(IController controller, ISettingsCtrlActions settingsCtrl,
               IAccountsCtrlActions accountsCtrl)
   {
      Log.d(LOG_TAG, "RegistrationManager constructor");

      // Creating BriatimerWrapper instance !
      BriaTimerWrapper.create(Utils.getContext());

      mController = controller;
      mSettingsCtrl = settingsCtrl;
      mAccountsCtrl = accountsCtrl;

      mConnectionManager = ConnectionManager.getInstance();
      mConnectionManager.start();      
      
      IntentFilter networkChangeFilter = new IntentFilter();
      networkChangeFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

      mInitialized = false;

      // Reset on every construction, so no retry entries survive from an earlier instance.
      mReRegTimers = new Vector<ReRegData>();

      createStackThread();

      mRunOnce = false;
      mShuttingDown = false;

      // With provisioning on or no active account, mRunOnce is set, so the watchdog cancels itself
      // on its first message instead of starting an init. A later loginAccount or reInitialize
      // then starts the stack.
      if (mSettingsCtrl.getBool(ESetting.FeatureProvisioning) || !thereIsActive())
      {
         Log.d(LOG_TAG, "There is no active account");
         Log.printlnSimplified(4, "Account", "There is no active account");
         mRunOnce = true;
      }

      mWatchdogTimer = new Timer("Watchdog");
      mWatchdogTimerTask = new RegistrationWatcherTask();

      mLastWatchdog = SystemClock.uptimeMillis();
      // 5 * 5000 ms = 25000 ms after construction, the watchdog stops attempting the initial init.
      mDoInitTime = mWatchDogInterval * 5 + SystemClock.uptimeMillis();

      // The first run is immediate, then one every 5000 ms on the Timer thread. Each run posts
      // MSG_DO_WATCHDOG to the stack thread.
      mWatchdogTimer.scheduleAtFixedRate(mWatchdogTimerTask, 0, mWatchDogInterval);

      Log.d(LOG_TAG, "Calling setGlobalReference()");

      SipMain_swig.RegistrationManager_setGlobalReference(this);

      SipMain_swig.checkCpuFeatures();

      // The branded user agent gets the optional prefix and a space in front. Example: prefix "X"
      // and agent "Y 1" give "X Y 1".
      String userAgent = mSettingsCtrl.getStr(ESetting.SipUserAgent);
      // Replace global branding strings
      userAgent = LocalString.getBrandedString(userAgent);
      if(!TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.SipUserAgentPrefix))) {
         userAgent = mSettingsCtrl.getStr(ESetting.SipUserAgentPrefix) + " " + userAgent;
      }
      SipMain_swig.setUserAgent(userAgent);

      mConnectionManager.addListener(this);
      // Baseline for the VPN change check in addAccount. MSG_DO_INIT refreshes it.
      mVpnState = isVpnActive();
   }
   
   /**
    * The arguments are used only by the first call, which creates the instance. Later calls return
    * the existing one unchanged.
    */
   public static RegistrationManager getInstance(IController controller, ISettingsCtrlActions settingsCtrl,
         IAccountsCtrlActions accountsCtrl)
   {
      Log.i(LOG_TAG, "getInstance");
      if (mInstance == null)
      {
         mInstance = new RegistrationManager(controller, settingsCtrl, accountsCtrl);
      }
      return mInstance;
   }

   /**
    * Returns null until the three-argument getInstance has run.
    */
   public static RegistrationManager getInstance()
   {
      return mInstance;
   }
   

   /**
    * HandlerThread.quit ends the looper without handling queued messages. A MSG_DO_DESTROY queued
    * by shutDown is therefore only handled if the stack thread reached it before this call. After
    * this, createStackThread refuses to recreate the thread.
    */
   public void destroy()
   {
      Log.d(LOG_TAG, "destroy()");

      mShuttingDown = true;

      destroyStackThread();
      mConnectionManager.removeListener(this);
      mConnectionManager.stop();
      mConnectionManager = null;
   }

   /**
    * Builds the stack's account parameters from the account, the active network type and global
    * settings, then calls SipMain_swig.addAccount. It returns 0 on success or when it defers to a
    * VPN-triggered reinit, and -1 on stack failure. Only MSG_DO_REGISTER calls it, on the stack
    * thread.
    */
   private int addAccount(Account account)
   {
      Log.d(LOG_TAG, "[Login Settings - new account] addAccount() " + account.getNickname());
      Log.d(LOG_TAG, "incoming calls " + account.getIncomingCalls());

      Log.printlnSimplified(4, "Account", "new account:" + account.getNickname());
      Log.printlnSimplified(4, "Account", "incoming calls: " + account.getIncomingCalls());

      // The stack takes a 1 or 0 flag for whether this is the primary account.
      int primaryAccount = 0;
      if (mAccountsCtrl.isPrimaryAccount(account))
      {
         primaryAccount = 1;
      }

      // The authorization name falls back to the user name when it is null or empty.
      String authUser = account.getAuthorizationName();
      if (authUser == null || authUser.length() == 0)
      {
         authUser = account.getUserName();
      }

      // Example: display name "Desk", user "100" and domain "pbx" give "\"Desk\" <sip:100@pbx>".
      // With an empty user name the quoted part is left out, giving "<sip:@pbx>".
      String nameAddr = new String("");

      if (account.getUserName().length() > 0)
      {
         nameAddr += "\"" + (account.getDisplayName() != null ? account.getDisplayName() : "") + "\" ";
      }

      nameAddr += "<sip:" + account.getUserName();
      nameAddr += "@" + account.getDomain();
      nameAddr += ">";

      // The registrar stays empty when incoming calls are off. Such accounts are later reported as
      // RegisteredOutboundOnly.
      String registrar = new String("");
      if (account.getIncomingCalls())
      {
         registrar = "sip:" + account.getDomain();
      }
      else
      {
         Log.d(LOG_TAG, "Incoming calls disabled for account " + account.getNickname());
         Log.printlnSimplified(4, "Account", "Incoming calls disabled for account " + account.getNickname());
      }

      // The stack receives the encryption type as its enum ordinal, and single register as 2 when
      // on and 1 when off.
      int useSrtp = account.getEncryptAudioType().ordinal();
      int singleRegister;

      if (account.getSingleRegister())
      {
         singleRegister = 2;
      }
      else
      {
         singleRegister = 1;
      }

      // Defaults used when there is no active network: no global IP, a keep-alive of 30, no
      // private-IP media and no ICE.
      int globalIp = 0;
      int keepAlive = 30;
      boolean mediaPrivateIp = false;
      boolean mediaUseIce = false;

      ConnectivityManager conMgr = (ConnectivityManager)Utils.getContext()
                  .getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

      if (netInfo != null)
      {
         Log.d(LOG_TAG, "Network type " + netInfo.getType() + " " + netInfo.getTypeName());
         Log.printlnSimplified(4, "Account", "Network type " + netInfo.getType() + " " + netInfo.getTypeName());
         // Wi-Fi uses the account's Wi-Fi settings, and every other network type uses its 3G
         // settings.
         if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
         {
            if (account.getGlobalIp())
            {
               globalIp = 1; // Set to 1 if global ip is preferred
            }
            else
            {
               globalIp = 0;
            }
            
            keepAlive = account.getKeepAliveWifi();
            mediaPrivateIp = account.getMediaPrivateIp();
            mediaUseIce = account.getMediaIce();

         }
         else
         {
            if (account.getGlobalIp3G())
            {
               globalIp = 1; // Set to 1 if global ip is preferred
            }
            else
            {
               globalIp = 0;
            }
            
            keepAlive = account.getKeepAlive3G();
            mediaPrivateIp = account.getMediaPrivateIp3G();
            mediaUseIce = account.getMediaIce3G();
         }
         
         // With an active VPN, media always uses the private IP and the global IP is never
         // preferred, whatever the per-network settings say.
         if(isVpnActive())
         {
            mediaPrivateIp = true;
            globalIp = 0;
         }
      }

      // detect VPN state change
      boolean currentVpnState = isVpnActive();
      
      // On a change since the last init, the account is not added here. A reinit is queued and 0
      // returned, and the reinit's loginAllActive reaches this account again with the new state
      // recorded.
      if(mVpnState != currentVpnState)
            {
         Log.d(LOG_TAG, "VPN state has change since the last check, re-initializing...");

         mVpnState = currentVpnState;
         sendStackHandlerMsg(MSG_DO_REINIT, "", 0);
         return 0;
      }

      Log.d(LOG_TAG, "GlobalIP wifi " + account.getGlobalIp());
      Log.d(LOG_TAG, "GlobalIP 3G " + account.getGlobalIp3G());
      Log.d(LOG_TAG, "GlobalIP setting " + globalIp);

      Log.d(LOG_TAG, "Keep Alive wifi " + account.getKeepAliveWifi());
      Log.d(LOG_TAG, "Keep Alive 3G " + account.getKeepAlive3G());
      Log.d(LOG_TAG, "Keep Alive setting " + keepAlive);

      Log.d(LOG_TAG, "Media traversal setting " + mediaPrivateIp);
      Log.d(LOG_TAG, "Video Enabled " + account.getBool(EAccSetting.VideoEnabled));

      Log.printlnSimplified(4, "Account", "GlobalIP wifi " + account.getGlobalIp());
      Log.printlnSimplified(4, "Account", "GlobalIP 3G " + account.getGlobalIp3G());
      Log.printlnSimplified(4, "Account", "GlobalIP setting " + globalIp);

      Log.printlnSimplified(4, "Account", "Keep Alive wifi " + account.getKeepAliveWifi());
      Log.printlnSimplified(4, "Account", "Keep Alive 3G " + account.getKeepAlive3G());
      Log.printlnSimplified(4, "Account", "Keep Alive setting " + keepAlive);

      Log.printlnSimplified(4, "Account", "Media traversal setting " + mediaPrivateIp);
      Log.printlnSimplified(4, "Account", "Video Enabled " + account.getBool(EAccSetting.VideoEnabled));


      // Set to 1 if QoS is checked
      int useQos = 0;

      if (mSettingsCtrl.getBool(ESetting.Qos))
      {
         useQos = 1;
      }

      Log.d(LOG_TAG, "QOS setting " + useQos);
      Log.printlnSimplified(4, "Account", "QOS setting " + useQos);

      int startRtpPort = mSettingsCtrl.getInt(ESetting.RTPPortStart);
      Log.d(LOG_TAG, "RTP port setting " + startRtpPort);
      Log.printlnSimplified(4, "Account", "RTP port setting " + startRtpPort);

      // A proxy without "sip:" gets it prefixed. Example: "proxy:5060" becomes "sip:proxy:5060".
      String outProxy = account.getOutboundProxy();

      if (outProxy.length() > 0 && !outProxy.contains("sip:"))
      {
         outProxy = "sip:" + outProxy;
      }

      int transportType = 0;

      // TCP and TLS force a transport parameter on the proxy, using the domain when no proxy is
      // set. Example: TLS with no proxy and domain "pbx" gives "sip:pbx;transport=tls".
      // transportType becomes 1 for TCP, 2 for TLS and stays 0 otherwise.
      if (account.getSipTransportType() == ESipTransportType.TCP)
      {
         if (outProxy.length() == 0)
         {
            outProxy = "sip:" + account.getDomain() + ";transport=tcp";
         }
         else
         {
            outProxy += ";transport=tcp";
         }

         transportType = 1;
      }
      else if (account.getSipTransportType() == ESipTransportType.TLS)
      {
         if (outProxy.length() == 0)
         {
            outProxy = "sip:" + account.getDomain() + ";transport=tls";
         }
         else
         {
            outProxy += ";transport=tls";
         }

         transportType = 2;
      }

      // Removes every space, including ones inside a configured proxy value.
      outProxy = outProxy.replaceAll(" ", "");

      String deviceId = Utils.getDeviceId();
      UUID uuid;
      try
      {
         // A name-based UUID from the device id bytes gives the same instance id on every run on
         // this device. A random UUID is only the fallback when the encoding is unsupported.
         uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
      }
      catch (UnsupportedEncodingException e)
      {
         Log.e(LOG_TAG, "Error - using random uuid");
         uuid = UUID.randomUUID();
      }

      String sipInstance = "<urn:uuid:" + uuid.toString() + ">";


      StringBuilder logStr = new StringBuilder();
      
      // DTMF defaults to RFC when the account has no valid setting. Only whether it equals RFC
      // reaches the stack.
      EDtmfType dtmfType = EDtmfType.RFC;

      if(account.getEnum(EAccSetting.DtmfType, EDtmfType.class) != null)
      {
         dtmfType = (EDtmfType)account.getEnum(EAccSetting.DtmfType, EDtmfType.class);
      }

      logStr.append("[Login Settings] Account nickname         : "
                  + account.getNickname());

      logStr.append("\n");
      logStr.append("[Login Settings] Primary account          : "
                  + primaryAccount);

      logStr.append("\n");
      logStr.append("[Login Settings] Display name             : "
                  + account.getDisplayName());

      logStr.append("\n");
      logStr.append("[Login Settings] User name                : "
                  + account.getUserName());
      logStr.append("\n");
      logStr.append("[Login Settings] Sip Domain               : "
                  + account.getDomain());
      logStr.append("\n");
      logStr.append("[Login Settings] Outbound proxy           : "
                  + outProxy);
      logStr.append("\n");
      logStr.append("[Login Settings] Authorization name       : "
                  + account.getAuthorizationName());
      logStr.append("\n");
      logStr.append("[Login Settings] Voice Mail               : "
                  + account.getVoiceMailNumber());
      logStr.append("\n");
      logStr.append("[Login Settings] SIP Reg. interval wifi   : "
                  + account.getSipRegistrationInterval());
      logStr.append("\n");
      logStr.append("[Login Settings] SIP Reg. interval mobile : "
                  + account.getSipRegistrationIntervalMobile());
      logStr.append("\n");
      logStr.append("[Login Settings] SIP Transport            : "
                  + account.getSipTransportType());
      logStr.append("\n");
      logStr.append("[Login Settings] singleRegister           : "
                  + account.getSingleRegister());
      logStr.append("\n");
      logStr.append("[Login Settings] Connection Reuse         : "
                  + account.getConnReuse());
      logStr.append("\n");
      logStr.append("[Login Settings] SIP Instance             : "
                  + sipInstance);
      logStr.append("\n");
      logStr.append("[Login Settings] SIP Keep Alive           : "
                  + keepAlive);
      logStr.append("\n");
      logStr.append("[Login Settings] Global IP                : "
                  + globalIp);
      logStr.append("\n");
      logStr.append("[Login Settings] Suppress STUN            : "
                  + (mediaPrivateIp && isVpnActive()));
      logStr.append("\n");
      logStr.append("[Login Settings] Use ICE                  : "
                  + mediaUseIce);
      logStr.append("\n");
      logStr.append("[Login Settings] Presence                 : "
                  + account.getIsIMPresence());
      logStr.append("\n");
      logStr.append("[Login Settings] Presence Agent           : "
                  + account.getIsPresenceAgent());
      logStr.append("\n");
      logStr.append("[Login Settings] SMS                      : "
                  + account.getIsSms());
      logStr.append("\n");
      logStr.append("[Login Settings] Video enabled            : "
                  + (mSettingsCtrl.checkAppFeature(ESetting.FeatureVideo) &&
                     account.getBool(EAccSetting.VideoEnabled) &&
                     mSettingsCtrl.getBool(ESetting.VideoEnabled)));
      logStr.append("\n");
      logStr.append("[Login Settings] dtmfType                 : "
            + dtmfType);

      Log.d(LOG_TAG, logStr.toString());

      Log.printlnSimplified(4, "Settings", logStr.toString());

      // Messaging is enabled when either global SMS with account SMS, or global IM presence with
      // account IM presence, is on.
      int doMessage = 0;
      if (mSettingsCtrl.getBool(ESetting.Sms) && account.getIsSms())
      {
         doMessage = 1;
      }
      if (mSettingsCtrl.getBool(ESetting.ImPresence) && account.getIsIMPresence())
      {
         doMessage = 1;
      }

      int doPresence = 0;
      if (account.getIsIMPresence())
      {
         doPresence = 1;
      }

      int doPresenceAgent = 0;
      if (account.getIsPresenceAgent())
      {
         doPresenceAgent = 1;
      }

      // MWI subscription needs the force-disable feature off, a non-empty voicemail number and the
      // account's MWI setting on.
      int doMwi = 0;
      if (mSettingsCtrl.getBool(ESetting.FeatureForceDisableMwiSubscribe) == false
                  && account.getVoiceMailNumber() != null
                  && account.getVoiceMailNumber().length() > 0
                  && account.getBool(EAccSetting.MwiSubscription))
      {
         doMwi = 1;
      }

      int doRegevent = 0;
      if (account.getBool(EAccSetting.IsRegevent))
      {
         doRegevent = 1;
      }

      // Each custom header entry carries its header index, action and methods as numeric strings
      // that Integer.parseInt converts for the stack. headerIdx is the entry's position in the
      // list.
      List<Map<ESipHeaderElem, Variant>> sipHeaderList = mSettingsCtrl.getList(ESetting.SipCustomHeaders, Map.class);

      if ((sipHeaderList != null) && (sipHeaderList.size() > 0))
      {
         for (int headerIdx = 0; headerIdx < sipHeaderList.size(); headerIdx++)
         {
            Map<ESipHeaderElem, Variant> sipHeader = sipHeaderList.get(headerIdx);
            String name = sipHeader.get(ESipHeaderElem.Name).getString();
            String value = sipHeader.get(ESipHeaderElem.Value).getString();
            SipMain_swig.createSipHeaderInfo(Integer.parseInt(sipHeader.get(ESipHeaderElem.Headers).getString()), 
                  Integer.parseInt(sipHeader.get(ESipHeaderElem.Action).getString()),
                  Integer.parseInt(sipHeader.get(ESipHeaderElem.Methods).getString()), name, value, headerIdx);
         }
      }

      int sipRegistrationInterval;
      // The mobile interval applies only when Wi-Fi is disabled and mobile data is enabled;
      // otherwise the Wi-Fi interval is used.
      if (!Utils.isWifiEnabled() && Utils.isMobileNetworkEnabled())
      {
         sipRegistrationInterval = account.getSipRegistrationIntervalMobile();
      }
      else
      {
         sipRegistrationInterval = account.getSipRegistrationInterval();
      }

      int regDelayBeforeRefresh;
      if (!Utils.isWifiEnabled() && Utils.isMobileNetworkEnabled())
      {
         regDelayBeforeRefresh = account.getInt(EAccSetting.RegDelayBeforeRefreshMobile);
         
      }
      else
      {
         regDelayBeforeRefresh = account.getInt(EAccSetting.RegDelayBeforeRefreshMobile);
      }

      // Runs on the stack thread. The nickname is the key the stack uses in every later call such
      // as enableAccount, disableAccount and deleteAccount.
      int result = SipMain_swig.addAccount(account.getNickname(),
                  			                                                 primaryAccount, 
                  			                                                 nameAddr,
                  														     registrar,
                  			                                                 outProxy,
                  			                                                 authUser,
                  			                                                 account.getPassword(),
                  			                                                 sipRegistrationInterval,
                  			                                                 regDelayBeforeRefresh,
                  			                                                 useSrtp,
                  			                                                 globalIp,
                  			                                                 singleRegister,
                  			                                                 keepAlive,
                  			                                                 transportType,
                  			                                                 useQos,
                  			                                                 startRtpPort,
                  			                                                 doPresence,
                  			                                                 doPresenceAgent,
                  			                                                 account.getInt(EAccSetting.PublishRefresh), 
                  			                                                 account.getInt(EAccSetting.SubscribeRefresh), 
                  			                                                 doMwi, 
                  			                                                 mediaUseIce, 
                  			                                                 isVpnActive(), 
                  			                                                 mAccountsCtrl.isVideoEnabled(account),
                  			                                                 doRegevent,
                  			                                                 doMessage,
                  			                                                 account.getConnReuse(),
                  			                                                 mediaPrivateIp, 
                  			                                                 sipInstance,
                  			                                                 dtmfType == EDtmfType.RFC, 
                  			                                                 account.getBool(EAccSetting.PassiveSessionTimer),
                  			                                                 account.getEnableIMS());

      if (result != 0)
      {
    	  switch (result) {
    	  case 70009:
    	  case 70010:
    	  case 120101:
    	  case 171002:
			// these errors are handled by re-initializing the stack
			sendStackHandlerMsg(MSG_DO_REINIT, "", 0);
    		return -1;
    	  }

         // Any other nonzero result is reported as an account failure with id -1, so
         // OnNotRegistered does not delete the account and MSG_NOT_REGISTERED applies the usual
         // retry rules to the stack's code.
         String description = Utils.getResourceString("tRegManagerErrorDescriptionSIP");
         OnNotRegistered(-1, account.getNickname(), result, description);
         return -1;
      }
      else
      {
         // set a new session ID
         UUID randomUuid = UUID.randomUUID();
         String randomUuidStr = randomUuid.toString().trim();
         // Example: a 36-character UUID string loses its four hyphens and leaves 32 hex digits.
         randomUuidStr = randomUuidStr.replaceAll("-", "");
         account.setSessionID(randomUuidStr);

         // A disabled account is still added but is switched off in the stack right away.
         if (account.getAccountStatus() == EAccountStatus.Disabled)
         {
            SipMain_swig.disableAccount(account.getNickname());
         }

         // Codecs are set up here because no registration success will trigger MSG_DO_CODEC for an
         // account without incoming calls.
         if (account.getIncomingCalls() == false)
         {
            sendStackHandlerMsg(MSG_DO_CODEC, "", 0);

            Bundle bdl = new Bundle();
            bdl.putString("nickname", account.getNickname());
            Message outMsg = mRegHandler.obtainMessage(MSG_NOINBOUNDCALLS_REGISTERED, 0, 0, "");
            outMsg.setData(bdl);

            mRegHandler.sendMessage(outMsg);
         }
         return 0;
      }
   }

   /**
    * Returns -4 when provisioning is on and not logged in, the negative connectivity code after
    * reporting it to every account, or 0 once enabling has been queued. The stack call itself runs
    * later on mRegHandler's thread, so 0 does not mean the account is registered.
    */
   public int loginAccount(final Account account)
   {
      Log.d(LOG_TAG, "[Login Settings] loginAccount() " + account.getNickname());
      boolean proceed = true;
      
      if (mSettingsCtrl.getBool(ESetting.FeatureProvisioning))
      {
         if (mController.getProvisioningCtrl().getEvents()
                     .getLoginState() != EProvisioningLoginState.LoggedIn)
         {
            proceed = false;
         }
      }

      if (!proceed)
      {
         Log.d(LOG_TAG, "[Login Settings] loginAccount() " + account.getNickname() + " prov login state not valid "
                     + mController.getProvisioningCtrl().getEvents().getLoginState());
         Log.printlnSimplified(4, "Account", "login account " + account.getNickname()
                     + " prov login state not valid "
                     + mController.getProvisioningCtrl().getEvents().getLoginState());
         return -4;
      }

      // Only negative results stop the login; both 1 (Wi-Fi) and 0 (allowed cellular) continue.
      int networkState = checkNetworkConnectivity();

      if (networkState < 0)
      {
         String description = Utils.getResourceString("tNoDataNetworkAvailable");

         // The -2 text depends on branding and on whether the Allow3gCalls option is hidden in the
         // GUI. If there is no visibility map, the generic no-network text stays.
         if (networkState == -2)
         {
            if (mSettingsCtrl.genbandEnabled())
            {
               description = Utils.getResourceString("tCellDataConnectionIsNotEnabledGenband");
            }
            else
            {
               Map<String, EGuiVisibility> visibilities = mSettingsCtrl.getMap(ESetting.GuiVisibilities, String.class,
                           EGuiVisibility.class);

               if (visibilities != null)
               {
                  EGuiVisibility guiVis = visibilities.get("Allow3gCalls");

                  if (guiVis != null && guiVis == EGuiVisibility.Hidden)
                  {
                     description = Utils.getResourceString("tNoWifiConnection");
                  }
                  else
                  {
                     description = Utils.getResourceString("tCellDataConnectionIsNotEnabled");
                  }
               }
            }
         }
         else if (networkState == -3)
         {
            description = Utils.getResourceString("tThereIsNoDataChannel");
         }

         globalRegistrationFailure(networkState, description, false);
         return networkState;
      }
      else
      {
         // A reinit is forced when the stack was never initialized. The watchdog is stopped first
         // so it cannot start a second init, and mRunOnce marks the init as started.
         if (mInitialized == false)
         {
            Log.d(LOG_TAG, "loginAccount(): Not INITed yet. Force a INIT");
            clearInitWatchTimer();
            mRunOnce = true;
            sendStackHandlerMsg(MSG_DO_REINIT, "", 0);
         }

         // Waits up to 2000 ms for a logout of the same account to be answered by OnNotRegistered,
         // so the enable is not sent while the stack is still disabling the account.
         ConditionVariable cv = mUnregisterSyncVariables.get(account.getNickname());

         if (cv != null)
         {
            cv.block(2000);
         }

         // enableAccount is tried first on mRegHandler's thread. A negative result means the stack
         // cannot enable the account as it stands, and the full addAccount path is queued instead.
         // MSG_DO_REGISTER is dropped if the stack is not initialized when it runs.
         mRegHandler.post(new Runnable()
         {
            @Override
            public void run()
            {
               if (SipMain_swig.enableAccount(account.getNickname()) < 0)
               {
                  /**
                   * Enabling the account failed.
                   * Send msg to perform registration with the account.
                   */
                  sendStackHandlerMsg(MSG_DO_REGISTER, account.getNickname(), 0);
               }
            }
         });
      }

      return 0;
   }

   public boolean getIsDeregistered()
   {
      return mIsDeregistered;
   }

   /**
    * Logs in every non-disabled SIP account, skipping on cellular those that disallow 3G, and
    * starts XMPP once if any XMPP account exists and the IMPS feature is on. It always returns 0.
    * MSG_DO_INIT calls it after a successful initStack.
    */
   public int loginAllActive()
   {
      Log.d(LOG_TAG, "loginAllActive() ");

      boolean haveXmppAccount = false;

      List<Account> accountList = mAccountsCtrl.getAccounts();

      Iterator<Account> i = accountList.iterator();

      while (i.hasNext())
      {
         Account account = i.next();

         // Checked for each account. Only 0, allowed cellular, leads to the per-account 3G check;
         // Wi-Fi (1) and failures pass straight on, and loginAccount reports the failures.
         int networkState = checkNetworkConnectivity();

         if (networkState < 0 || networkState == 1)
         {
            // Do nothing. If we are Wifi, account allow 3g is irrelevant
         }
         else
         {
            boolean bAllow3gCallsAcc = account.getAllow3gCallAcc();
            if (bAllow3gCallsAcc == false)
            {
               Log.d(LOG_TAG, "Account doesn't allow 3g - " + account.getNickname());
               String errorReason = "";
               if (mSettingsCtrl.genbandEnabled())
               {
                  errorReason = Utils.getResourceString("tCellDataConnectionIsNotEnabledGenband");
               }
               else
               {
                  Map<String, EGuiVisibility> visibilities = mSettingsCtrl.getMap(ESetting.GuiVisibilities,
                              String.class, EGuiVisibility.class);

                  if (visibilities != null)
                  {
                     EGuiVisibility guiVis = visibilities.get("Allow3gCalls");

                     if (guiVis != null && guiVis == EGuiVisibility.Hidden)
                     {
                        errorReason = Utils.getResourceString("tNoWifiConnection");
                     }
                     else
                     {
                        errorReason = Utils.getResourceString("tCellDataConnectionIsNotEnabled");
                     }
                  }
               }

               // The signature -348425 makes the MSG_NOT_REGISTERED handler show errorReason as it
               // is and skip retries. The 200 in arg2 has no effect on that path.
               Bundle bdl = new Bundle();
               bdl.putString("nickname", account.getNickname());
               //The account doesn't allow 3g use the remote disconnect signature
               Message msg = mRegHandler.obtainMessage(MSG_NOT_REGISTERED, -348425, 200, errorReason);
               msg.setData(bdl);
               mRegHandler.sendMessage(msg);

               // continue also skips XMPP detection for this account, so an XMPP account that
               // disallows 3G does not start XMPP.
               continue;
            }
         }

         if (account.getType() == EAccountType.Sip)
         {
            if (account.getAccountStatus() != EAccountStatus.Disabled)
            {
               loginAccount(account);
            }
         }
         else if (!haveXmppAccount && account.getType() == EAccountType.Xmpp)
         {
            haveXmppAccount = true;
         }
      }

      // XMPP login happens once for all XMPP accounts, after every SIP account was handled.
      if (haveXmppAccount && mSettingsCtrl.getBool(ESetting.FeatureImps))
      {
         XmppManager xmppManager = XMPPImManager.getInstance();        
         xmppManager.init(mSettingsCtrl, mController, mAccountsCtrl);
         xmppManager.loginAllActive();
      }

      // Cleared here so that battery saver once again suppresses the automatic login in
      // MSG_DO_INIT.
      mIsDeregistered = false;
      return 0;
   }

   /**
    * Returns false when provisioning is on and not logged in. Otherwise it returns true as soon as
    * one SIP or XMPP account is not Disabled, and false when none qualifies.
    */
   private boolean thereIsActive()
   {
      Log.d(LOG_TAG, "Check thereIsActive()");

      if (mSettingsCtrl.getBool(ESetting.FeatureProvisioning) == false
                  || mController.getProvisioningCtrl().getEvents().getLoginState() == EProvisioningLoginState.LoggedIn)
      {
         List<Account> accountList = mAccountsCtrl.getAccounts();

         Iterator<Account> i = accountList.iterator();

         while (i.hasNext())
         {
            Account account = i.next();
            if ((account.getType() == EAccountType.Sip || account.getType() == EAccountType.Xmpp)
                        && account.getAccountStatus() != EAccountStatus.Disabled)
            {
               return true;
            }
         }

         return false;
      }
      else
      {
         Log.d(LOG_TAG, "Not Provisioned Yet");
         return false;
      }
   }

   /**
    * Applies settings that must be set before initStack: TLS verification, the transport of the
    * primary account with QoS, and IM encryption. It also sets mRunOnce so the watchdog stops
    * trying an initial init.
    */
   private int initializeStackGlobalSettings()
   {
      Log.d(LOG_TAG, "initializeStackGlobalSettings() ");

      mRunOnce = true;

      ConnectivityManager conMgr = (ConnectivityManager)Utils.getContext()
                  .getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
      // Only a present but disconnected network stops here; with no active network at all the
      // settings are still applied. It returns 0 in both cases, and MSG_DO_INIT ignores the
      // result.
      if (netInfo != null)
      {
         if (netInfo.isConnected() == false)
         {
            Log.e(LOG_TAG, "Network is not connected");
            return 0;
         }
      }

      Log.d(LOG_TAG, "VerifyTlsCert: " + mSettingsCtrl.getBool(ESetting.VerifyTlsCert));
      // The stack takes an ignore flag, so a true VerifyTlsCert setting is passed as false.
      SipMain_swig.setIgnoreTlsCertVerify(mSettingsCtrl.getBool(ESetting.VerifyTlsCert) ? false : true);

      // Set to 1 if QoS is checked
      int useQos = 0;

      if (mSettingsCtrl.getBool(ESetting.Qos))
      {
         useQos = 1;
      }

      Account primAcc = mAccountsCtrl.getPrimaryAccount();
      if (primAcc != null)
      {
         ESipTransportType transType = primAcc.getSipTransportType();
         // The global transport comes from the primary account alone, passed as the enum ordinal;
         // without a primary account neither transport nor IM encryption is set.
         SipMain_swig.setTransport(transType.ordinal(), useQos);

         int imMode = primAcc.getInt(EAccSetting.GenbandIMMessageMode);
         String imKey = primAcc.getStr(EAccSetting.GenbandImMessageKey);
         Log.d(LOG_TAG, "IM encrypt mode: " + imMode + " " + (imKey != null ? imKey.length() : "null"));

         SipMain_swig.setIMEncryptMode(imMode, imKey, SimpleManager.GENBAND_ENCRYPT_IM_CONTENT_TYPE,
                     SimpleManager.GENBAND_IM10_CONTENT_ENCODING, SimpleManager.GENBAND_IM20_CONTENT_ENCODING);
      }

      return 0;
   }

   /**
    * Closes the account's gate, marks presence offline, and queues the unregister on the stack
    * thread. It always returns true, before the stack has acted.
    */
   public boolean logoutAccount(String nickname)
   {
      Log.d(LOG_TAG, "[Login Settings] logoutAccount() " + nickname);

      Log.printlnSimplified(4, "Account", "logout account " + nickname);

      ConditionVariable cv = mUnregisterSyncVariables.get(nickname);

      if (cv == null)
      {
         cv = new ConditionVariable();
         mUnregisterSyncVariables.put(nickname, cv);
      }

      // A gate reused from an earlier logout is closed again, so a loginAccount that follows waits
      // for this logout's OnNotRegistered.
      cv.close();

      sendPresenceUpdate(nickname);

      sendStackHandlerMsg(MSG_DO_UNREGISTER, nickname, 0);

      // The wake lock flag is only released when no SIP or XMPP account stays active after this
      // logout.
      if (!thereIsActive() && PARTIAL_WAKE_LOCK_acquired)
      {
         Log.d(LOG_TAG, "unregistering Bria. Release PARTIAL_WAKE_LOCK");
         manage_partial_wake_lock(false);
         PARTIAL_WAKE_LOCK_acquired = false;
      }

      return true;
   }

   /**
    * Removes the account from the stack and returns the stack's result. On success a 200 "OK"
    * MSG_NOT_REGISTERED is posted, which sets an enabled or Registered account to Unregistered and
    * tells the SIP IM layer it went offline.
    */
   public int delete(String nickname)
   {
      Log.d(LOG_TAG, "delete() " + nickname);
      Log.printlnSimplified(4, "Account", "delete() " + nickname);

      int result = SipMain_swig.deleteAccount(nickname);

      if (result >= 0)
      {
         // This will ensure that account status values are set
         Bundle bdl = new Bundle();
         bdl.putString("nickname", nickname);
         // arg1 carries the stack's result and arg2 is 200, which the handler reads as a removal
         // rather than a failure.
         Message msg = mRegHandler.obtainMessage(MSG_NOT_REGISTERED, result, 200, "OK");
         msg.setData(bdl);
         mRegHandler.sendMessage(msg);
      }
      return result;
   }

   public int checkStatus(String nickname)
   {
      Log.d(LOG_TAG, "checkStatus() " + nickname);

      // Returns the stack's registration value unchanged; this class attaches no meaning to it.
      int regStatus = SipMain_swig.checkRegistration(nickname);

      Log.d(LOG_TAG, "Account  " + nickname + " status " + regStatus);

      return regStatus;

   }

   /**
    * Takes every account offline in one stack call. Enabled accounts are reported as Unregistered
    * to observers straight away, without waiting for stack callbacks, and the method returns 0.
    */
   public int logoutAllActive()
   {
      Log.d(LOG_TAG, "logoutAllActive() ");

      Log.printlnSimplified(4, "ACcount", "logout all active");

      if (mSettingsCtrl.genbandEnabled())
      {
         mController.getGenbandContactCtrl().getEvents().unsubscribeFriendList(false);
         mController.getGenbandContactCtrl().getEvents().cleanFriendList();

      }

      sendPresenceUpdate(null);

      // we only disable if there is no possiblity to re-enable
      int networkConState = checkNetworkConnectivity();

      // disableAll's second argument is true when the network is usable or only cellular is
      // refused (-2). It is false for a disconnected network (-1) or no network (-3).
      SipMain_swig.disableAll(true, (networkConState >= 0 || networkConState == -2));

      if (mSettingsCtrl.getBool(ESetting.FeatureImps))
      {
         XmppManager xmppManager = XMPPImManager.getInstance();
         xmppManager.logoutAllActive();
      }

      List<Account> accs = mAccountsCtrl.getAccounts();

      for (Account acc : accs)
      {
         if (acc.isEnabled())
         {
            fireOnRegStateChange(EAccountStatus.Unregistered, acc.getNickname());
         }
      }

      return 0;
   }


   /**
    * Does nothing while provisioning is on and not logged in. Otherwise it queues a reinit and
    * clears waitReInit, so a later dataConnected reinitializes instead of trying call recovery.
    */
   public void reInitialize()
   {
      Log.d(LOG_TAG, "reInitialize()");

      if (mSettingsCtrl.getBool(ESetting.FeatureProvisioning)
                  && mController.getProvisioningCtrl().getEvents()
                              .getLoginState() != EProvisioningLoginState.LoggedIn)
      {
         Log.d(LOG_TAG, "Not Provisioned Yet");
      }
      else
      {
         sendStackHandlerMsg(MSG_DO_REINIT, "", 0);
         waitReInit = false;
      }
   }

   public void setController(IController controller)
   {
      Log.d(LOG_TAG, "setController()");
      mController = controller;
   }

   /**
    * Removes both messages queued on the handler and delayed ones held by BriaTimerWrapper,
    * because delayed messages go through the wrapper and not through the handler queue.
    */
   private void removeStackHandlerMsgs(int msgType)
   {
      if (stackHandler != null)
      {
         stackHandler.removeMessages(msgType);

         BriaTimerWrapper.cancelADelayedMessage(TIMER_CATEGORY, msgType, null, stackHandler, msgType, null);
      }
   }

   /**
    * Uses "0" as the wrapper key for a null nickname, matching the key that sendStackHandlerMsg
    * schedules with.
    */
   private void removeStackHandlerMsgs(int msgType, String nickName)
   {
      if (stackHandler != null)
      {
         stackHandler.removeMessages(msgType, nickName);

         BriaTimerWrapper.cancelADelayedMessage(TIMER_CATEGORY, msgType, (nickName == null ? "0" : nickName),
                     stackHandler, msgType, nickName);
      }
   }

   /**
    * A zero or negative delay posts at once; a positive delay is scheduled through
    * BriaTimerWrapper under TIMER_CATEGORY, keyed by type and nickname ("0" for null). arg1 is -1
    * on every message built here. Without a handler the thread is created first, and the message
    * is lost when that fails, as it does while shutting down.
    */
   private void sendStackHandlerMsg(int msgType, String nickname, long delay)
   {
      if (stackHandler != null)
      {
         if (delay <= 0)
         {
            stackHandler.sendMessage(stackHandler.obtainMessage(msgType, -1, 0, nickname));
         }
         else
         {
            BriaTimerWrapper.scheduleADelayedMessage(TIMER_CATEGORY, msgType, (nickname == null ? "0" : nickname),
                        stackHandler, stackHandler.obtainMessage(msgType, -1, 0, nickname), delay);
         }
      }
      else
      {
         createStackThread(); // create our own thread
         if (stackHandler == null)
         {
            Log.e(LOG_TAG, "Unable to create stack thread - very, very bad");
         }
         else
         {
            if (delay <= 0)
            {
               stackHandler.sendMessage(stackHandler.obtainMessage(msgType, -1, 0, nickname));
            }
            else
            {
               BriaTimerWrapper.scheduleADelayedMessage(TIMER_CATEGORY, msgType, (nickname == null ? "0" : nickname),
                           stackHandler, stackHandler.obtainMessage(msgType, -1, 0, nickname), delay);
            }
         }
      }
   }

   /**
    * Maps mConType to the stack's numbering: None 0, CellUnknown 1, CellHighSpeed 2, CellLowSpeed
    * 3, Wifi 4. Any other type also gives 0. MSG_DO_REGISTER treats every value except 4 as
    * cellular.
    */
   public int getConnectionType()
   {

      int retval = 0;

      Log.d(LOG_TAG, "mConnType = " + mConType);

      if (mConType == EConnType.None)
      {
         retval = 0; // No data connection
      }
      else if (mConType == EConnType.CellUnknown)
      {
         retval = 1;
      }
      else if (mConType == EConnType.CellHighSpeed)
      {
         retval = 2;
      }
      else if (mConType == EConnType.CellLowSpeed)
      {
         retval = 3;
      }
      else if (mConType == EConnType.Wifi)
      {
         retval = 4; // WIFI
      }

      return retval;
   }

   /**
    * Only acts on an initialized stack with active accounts. During a call it only sets
    * waitReInit, so the next dataConnected tries call recovery. Otherwise it schedules a reinit
    * after mDataConnectivityTimer ms, which a dataConnected inside that window cancels.
    */
   @Override
   public void dataDisconnected()
   {
      Log.i(LOG_TAG, "dataDisconnected()");

      // Any earlier pending disconnect task and its timer are cancelled first, so at most one
      // reinit is pending.
      if (mDataDisconnectedTimerTask != null)
      {
         mDataDisconnectedTimerTask.cancel();
         mDataDisconnectedTimerTask = null;
      }

      if (mDataDisconnectedTimer != null)
      {
         mDataDisconnectedTimer.cancel();
         mDataDisconnectedTimer = null;
      }

      if (mInitialized == true)
      {
         // An empty IP becomes "1.1" so that the next dataConnected, even on the same type, is not
         // ignored as unchanged.
         if (mCurrentIp == null || mCurrentIp.equals(""))
         {
            mCurrentIp = "1.1";
         }

         if (thereIsActive())
         {
            if (mController.getPhoneCtrl().getEvents().getCallCount() > 0)
            {
               Log.d(LOG_TAG, "There is an active call and another network is available, will try to reconnect the call when " + mConnectionManager.getOtherConType() + " connects");
               waitReInit = true;
            }
            else
            {
               Log.d(LOG_TAG, "dataDisconnected, there is no Active call");
               mDataDisconnectedTimerTask = new TimerTask()
               {
                  @Override
                  public void run()
                  {
                     // Rechecked when the 3000 ms expire, because accounts may have been disabled
                     // in the meantime. Resetting the IP and the type makes the next dataConnected
                     // count as new.
                     if (thereIsActive())
                     {
                        Log.d(LOG_TAG, "reinitializing stack due to dataDisconnected");
                        mCurrentIp = "1.1";
                        mConType = EConnType.None;
                        sendStackHandlerMsg(MSG_DO_REINIT, "", 0);
                     }
                  }
               };

               mDataDisconnectedTimer = new Timer();
               mDataDisconnectedTimer.schedule(mDataDisconnectedTimerTask, mDataConnectivityTimer);
            }
         }
      }
   }

   /**
    * Ignores a repeat with the same IP and type. Otherwise it records both, then either recovers
    * the active call in place (waitReInit set, no TSM tunnel) or reinitializes when the network is
    * usable, or reports the failure to every account when it is not.
    */
   @Override
   public void dataConnected(EConnType connType)
   {
      Log.i(LOG_TAG, "[Data Connection] dataConnected() " + connType);
      Log.printlnSimplified(4, "Data connection", "data connected " + connType);

      boolean mDataDiscTimerTaskCancelled = false;

      if (mDataDisconnectedTimerTask != null)
      {
         // TimerTask.cancel returns true only when the task had not yet run. That tells the
         // failure branch below that a disconnect reinit was still pending and has now been
         // cancelled.
         mDataDiscTimerTaskCancelled = mDataDisconnectedTimerTask.cancel();
         mDataDisconnectedTimerTask = null;
      }

      if (mDataDisconnectedTimer != null)
      {
         mDataDisconnectedTimer.cancel();
         mDataDisconnectedTimer = null;
      }

      String newIp = getLocalIp();
      Log.d(LOG_TAG, "[IP address] newIp(1) " + newIp + " oldIp " + mCurrentIp);

      // Both the IP and the connection type must match for the event to be ignored, so a switch
      // between networks that keep the same address is still handled.
      if (newIp.equalsIgnoreCase(mCurrentIp) && mConType == connType)
      {
         Log.d(LOG_TAG, "ignoring dataConnected - same IP detected");
      }
      else
      {
         mConType = connType;
         mCurrentIp = newIp;

         CallData call = CallManager.getInstance().getActiveCall();

         // With a call but waitReInit false, the reinit path below is taken, and MSG_DO_REINIT
         // hangs up all calls. waitReInit is not cleared here.
         if (call != null && waitReInit == true)
         {
            boolean useTsm = mSettingsCtrl.getBool(ESetting.UseTsm);
            if (!mSettingsCtrl.getBool(ESetting.FeatureTsmTunnel) || !useTsm)
            {
               Log.d(LOG_TAG, "dataconnected, recovering call");

               // One way or another, we have a new network connection; try to get back with the
               // call.
               Account account = null;
               List<Account> accountList = mAccountsCtrl.getAccounts();

               for (Account accountI : accountList)
               {
                  if (accountI.getNickname().equals(call.getAccountNickname()))
                  {
                     account = accountI;
                     break;
                  }
               }

               if (account == null)
               {
                  Log.e(LOG_TAG, "Unable to retrieve account info for the call, cannot recover call");
                  return;
               }

               int globalIp;
               int keepAlive;

               // Recomputes the global IP and keep-alive for the new network just as addAccount
               // does. Example: on Wi-Fi with the account's global IP on, globalIp is 1, unless a
               // VPN is active, which forces 0.
               if (mConType == EConnType.Wifi)
               {
                  if (account.getGlobalIp())
                  {
                     globalIp = 1; // Set to 1 if global ip is preferred
                  }
                  else
                  {
                     globalIp = 0;
                  }

                  keepAlive = account.getKeepAliveWifi();
               }
               else
               {
                  if (account.getGlobalIp3G())
                  {
                     globalIp = 1; // Set to 1 if global ip is preferred
                  }
                  else
                  {
                     globalIp = 0;
                  }

                  keepAlive = account.getKeepAlive3G();
               }
               
               if(isVpnActive())
               {
                  globalIp = 0;
               }
               
               // Recovers the call on the stack with the account's transport as ordinal, the new
               // keep-alive and the global IP flag, without reinitializing the stack.
               CallManager_swig.recoverCall(call.getCallId(), account.getSipTransportType().ordinal(),
                           keepAlive, globalIp, isVpnActive());
            }
            else
            {
               Log.d(LOG_TAG, "dataconnected, using TSCF, auto call recovery will be tried");
            }
         }
         else
         {
            if (call == null)
            {
               Log.d(LOG_TAG, "dataconnected, no call to recover");
            }

            // Reached without a call, or with a call but no pending recovery.
            int status = checkNetworkConnectivity();

            if (status >= 0)
            {
               Log.d(LOG_TAG, "Valid network");
               if (mSettingsCtrl.getBool(ESetting.FeatureProvisioning) == false
                           || mController.getProvisioningCtrl().getEvents()
                                       .getLoginState() == EProvisioningLoginState.LoggedIn)
               {
                  Log.d(LOG_TAG, "reinitializing stack due to dataConnected");

                  // Skipped while provisioning is on and not logged in; then the stack keeps its
                  // state until a later event.
                  sendStackHandlerMsg(MSG_DO_REINIT, "", 0);
               }
            }
            else
            {
               // The network changed to an unusable one while a disconnect reinit was still
               // pending and was just cancelled, so that reinit is issued here at once instead.
               if (mDataDiscTimerTaskCancelled == true && thereIsActive())
               {
                  // Connection type changed from a valid one to invalid one, enforce reInit
                  Log.d(LOG_TAG, "reinitializing stack due to dataDisconnected");
                  mCurrentIp = "1.1";
                  sendStackHandlerMsg(MSG_DO_REINIT, "", 0);
               }

               String description = Utils.getResourceString("tNoDataNetworkAvailable");
               
               // Marks the stack as not initialized, so MSG_DO_REGISTER messages are dropped and
               // retries schedule reinits until a later MSG_DO_INIT succeeds.
               mInitialized = false;

               if (status == -2)
               {
                  if (mSettingsCtrl.genbandEnabled())
                  {
                     description = Utils.getResourceString("tCellDataConnectionIsNotEnabledGenband");
                  }
                  else
                  {
                     Map<String, EGuiVisibility> visibilities = mSettingsCtrl.<String, EGuiVisibility> getMap(
                                 ESetting.GuiVisibilities, String.class, EGuiVisibility.class);

                     if (visibilities != null)
                     {
                        EGuiVisibility guiVis = visibilities.get("Allow3gCalls");

                        if (guiVis != null && guiVis == EGuiVisibility.Hidden)
                        {
                           description = Utils.getResourceString("tNoWifiConnection");
                        }
                        else
                        {
                           description = Utils.getResourceString("tCellDataConnectionIsNotEnabled");
                        }
                     }
                  }
               }
               else if (status == -3)
               {
                  description = Utils.getResourceString("tThereIsNoDataChannel");
               }

               if (mSettingsCtrl.getBool(ESetting.FeatureProvisioning) == false
                           || mController.getProvisioningCtrl().getEvents()
                                       .getLoginState() == EProvisioningLoginState.LoggedIn)
               {
                  globalRegistrationFailure(status, description, false);
               }
            }
         }
      }
   }

   /**
    * Stops the watchdog timer and task for good. Afterwards no MSG_DO_WATCHDOG is posted and the
    * 60-second stall check in RegistrationWatcherTask no longer runs.
    */
   private void clearInitWatchTimer()
   {
      if (mWatchdogTimerTask != null)
      {
         mWatchdogTimerTask.cancel();
         mWatchdogTimerTask = null;
      }

      if (mWatchdogTimer != null)
      {
         mWatchdogTimer.cancel();
         mWatchdogTimer.purge();
         mWatchdogTimer = null;
      }
   }

   /**
    * Queues the stack teardown on the stack thread and stops the watchdog. destroy must not quit
    * the thread before MSG_DO_DESTROY has been handled, or the teardown is discarded.
    */
   public void shutDown()
   {
      Log.i(LOG_TAG, "shutDown()");

      sendStackHandlerMsg(MSG_DO_DESTROY, "", 0);

      clearInitWatchTimer();
   }

   /**
    * Pushes SIP protocol options and timers from settings to the stack. Booleans are sent as 1 or
    * 0 for rport, PRACK and hash-in-URI. ResetPreferences calls it after media and NAT setup.
    */
   private void setupSip()
   {
      boolean useRport = mSettingsCtrl.getBool(ESetting.UseRport);
      boolean usePrack = mSettingsCtrl.getBool(ESetting.UsePrack);
      boolean useHashInUri = mSettingsCtrl.getBool(ESetting.UseHashInUri);

      Log.d(LOG_TAG, "[SIP Options] useRport " + useRport);
      Log.d(LOG_TAG, "[SIP Options] usePrack " + usePrack);
      Log.d(LOG_TAG, "[SIP Options] useHashInUri " + useHashInUri);

      Log.printlnSimplified(4, "SIP Options", "use Rport " + useRport);
      Log.printlnSimplified(4, "SIP Options", "use Prack " + usePrack);
      Log.printlnSimplified(4, "SIP Options", "encode Hash in Uri " + useHashInUri);

      if (useRport == true)
      {
         SipMain_swig.setRport(1);
      }
      else
      {
         SipMain_swig.setRport(0);
      }

      if (usePrack == true)
      {
         SipMain_swig.setPrack(1);
      }
      else
      {
         SipMain_swig.setPrack(0);
      }

      if (useHashInUri)
      {
         SipMain_swig.setHashInUri(1);

      }
      else
      {
         SipMain_swig.setHashInUri(0);
      }

      SipMain_swig.setDestinationIpAffinity(mSettingsCtrl.getBool(ESetting.UseDestinationIpAffinity));
      SipMain_swig.setServerProbationPeriod(mSettingsCtrl.getInt(ESetting.ServerProbationPeriod));

      // Log the SIP timer settings
      StringBuilder logMsg = new StringBuilder();
      logMsg.append("[SIP Timers] SipT1Timeout                       :" + mSettingsCtrl.getInt(ESetting.SipT1Timeout));
      Log.d(LOG_TAG, logMsg.toString());
      logMsg = new StringBuilder();
      logMsg.append("[SIP Timers] SipT2Timeout                       :" + mSettingsCtrl.getInt(ESetting.SipT2Timeout));
      Log.d(LOG_TAG, logMsg.toString());
      logMsg = new StringBuilder();
      logMsg.append("[SIP Timers] SipT4Timeout                       :" + mSettingsCtrl.getInt(ESetting.SipT4Timeout));
      Log.d(LOG_TAG, logMsg.toString());
      logMsg = new StringBuilder();
      logMsg.append("[SIP Timers] SipTDTimeout                       :" + mSettingsCtrl.getInt(ESetting.SipTDTimeout));
      Log.d(LOG_TAG, logMsg.toString());
      logMsg = new StringBuilder();
      logMsg.append("[SIP Timers] SipTransactionTimeout              :"
            + mSettingsCtrl.getInt(ESetting.SipTransactionTimeout));
      Log.d(LOG_TAG, logMsg.toString());
      logMsg = new StringBuilder();
      logMsg.append("[SIP Timers] SipTCPConnectTimeout               :"
            + mSettingsCtrl.getInt(ESetting.SipTCPConnectTimeout));
      Log.d(LOG_TAG, logMsg.toString());
      logMsg = new StringBuilder();
      logMsg.append("[SIP Timers] SipFailoverMinDelay                :"
            + mSettingsCtrl.getInt(ESetting.SipFailoverMinDelay));
      Log.d(LOG_TAG, logMsg.toString());
      logMsg = new StringBuilder();
      logMsg.append("[SIP Timers] SipFailoverAdditionalRandomDelay   :"
            + mSettingsCtrl.getInt(ESetting.SipFailoverAdditionalRandomDelay));
      Log.d(LOG_TAG, logMsg.toString());

      // The eight timer values go to the stack in the order logged above, unchanged from settings.
      SipMain_swig.setSipTimers(mSettingsCtrl.getInt(ESetting.SipT1Timeout), mSettingsCtrl.getInt(ESetting.SipT2Timeout),
                  mSettingsCtrl.getInt(ESetting.SipT4Timeout), mSettingsCtrl.getInt(ESetting.SipTDTimeout),
                  mSettingsCtrl.getInt(ESetting.SipTransactionTimeout),
                  mSettingsCtrl.getInt(ESetting.SipTCPConnectTimeout),
                  mSettingsCtrl.getInt(ESetting.SipFailoverMinDelay),
                  mSettingsCtrl.getInt(ESetting.SipFailoverAdditionalRandomDelay));

   }

   /**
    * Chooses between the TSM tunnel and plain STUN and DNS. The tunnel branch clears the STUN and
    * DNS values, and the other branch clears the tunnel, so the stack never receives both.
    */
   private void setupNatTraversal()
   {
      boolean useDnsSrv = mSettingsCtrl.getBool(ESetting.DnsSrv);
      boolean useTsm = mSettingsCtrl.getBool(ESetting.UseTsm);
      
      // UseTsm is reset in stored settings as well as locally, so the inconsistency is corrected
      // for later runs too.
      if(!mSettingsCtrl.getBool(ESetting.FeatureTsmTunnel) && useTsm)
      {
         // sanity check. It's a config error.
         mSettingsCtrl.set(ESetting.UseTsm, false); // modify local var and config
         useTsm = false;
         Log.w(LOG_TAG, "Inconsistent value for UseTsm. ca not be true if FeatureTsmTunnel is disabled!");
      }
      
      ETravStrategy travStrategy = (ETravStrategy)mSettingsCtrl.getEnum(ESetting.NetworkTravStrategy, ETravStrategy.class);

      boolean keepWiFiAwake = mSettingsCtrl.getBool(ESetting.WifiLock);

      Log.d(LOG_TAG, "[Other Settings] Keep WiFi radio awake: " + keepWiFiAwake);
      Log.printlnSimplified(4, "Other Settings", "Keep WiFi radio awake: " + keepWiFiAwake);

      StringBuilder logNATTraversal = new StringBuilder();
      logNATTraversal.append("[NAT traversal] chosen strategy   : " + travStrategy);
      logNATTraversal.append("\n");

      Log.d(LOG_TAG, logNATTraversal.toString());

      Log.printlnSimplified(4, "Settings", logNATTraversal.toString());

      // Wi-Fi versus any other network decides which STUN setting applies below. With no active
      // network, the cellular STUN setting is used.
      Boolean connectedToWifi = false;
      ConnectivityManager conMgr = (ConnectivityManager)Utils.getContext()
                  .getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
      if (netInfo != null)
      {
         Log.d(LOG_TAG, "Network type " + netInfo.getType() + " " + netInfo.getTypeName());
         Log.printlnSimplified(4, "Settings", "Network type " + netInfo.getType() + " " + netInfo.getTypeName());
         if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
         {
            connectedToWifi = true;
         }
      }

      // handleDnsServers is the only place that refreshes mDns1 to mDns4, so without DNS SRV the
      // non-TSM branch passes whatever values they hold.
      if (useDnsSrv)
      {
         handleDnsServers();
      }

      // The tunnel is used only when the UseTsm setting is on and the chosen strategy is Tsm; any
      // other combination takes the STUN branch.
      if (useTsm && travStrategy == ETravStrategy.Tsm)
      {
         String tsmServer = mSettingsCtrl.getStr(ESetting.TsmSrv);
         ETsmTransportType tsmTransport = (ETsmTransportType)mSettingsCtrl.getEnum(ESetting.TsmTransport,
                     ETsmTransportType.class);
         ETscfSocketTransportType tscfMediaTransport = (ETscfSocketTransportType)mSettingsCtrl.getEnum(ESetting.TscfMediaTransport,
               ETscfSocketTransportType.class);
         int tscfMediaRedundancyFactor = mSettingsCtrl.getInt(ESetting.TscfMediaRedundancyFactor);
         // Only 0, 1 and 2 are passed on. Example: a configured 3 is logged and replaced by 0.
         if(tscfMediaRedundancyFactor < 0 || tscfMediaRedundancyFactor > 2){
            Log.e(LOG_TAG, "Invalid value of tscfMediaRedundancyFactor " + tscfMediaRedundancyFactor);
            tscfMediaRedundancyFactor = 0;
         }
         boolean tscfMediaUseBalancing = mSettingsCtrl.getBool(ESetting.TscfMediaUseBalancing);
         boolean tscfUseNagle = mSettingsCtrl.getBool(ESetting.TscfUseNagle);

         logNATTraversal.append("\n");
         logNATTraversal.append("[NAT traversal] TSM server       : " + tsmServer);
         logNATTraversal.append("\n");
         logNATTraversal.append("[NAT traversal] TSM transport       : " + tsmTransport);
         logNATTraversal.append("\n");
         logNATTraversal.append("[NAT traversal] TSCF Media transport       : " + tscfMediaTransport.toString());
         logNATTraversal.append("\n");
         logNATTraversal.append("[NAT traversal] TSCF Media Redundancy Factor       : " + tscfMediaRedundancyFactor);
         logNATTraversal.append("\n");
         logNATTraversal.append("[NAT traversal] " + (tscfMediaUseBalancing ? " " : "not ") + "using load balancing");
         logNATTraversal.append("[NAT traversal] " + (tscfUseNagle ? " " : "not ") + "using Tscf Nagle");

         if (!TextUtils.isEmpty(tsmServer))
         {
            SipMain_swig.setTsmServer(tsmServer);
         }
         else
         {
            Log.e(LOG_TAG, "tsmServer is invalid");
         }

         SipMain_swig.setTsmTransport(tsmTransport.ordinal(), true, tscfUseNagle);
         SipMain_swig.setTscfMediaParams(tscfMediaTransport.ordinal(), tscfMediaRedundancyFactor, tscfMediaUseBalancing);

         // make sure global values are there
         SipMain_swig.setStunServer("", "");
         // Empty values clear any STUN and DNS settings left over from an earlier non-tunnel init.
         SipMain_swig.setDnsServers("", "", "", "");
      }
      else
      {
         // disable TSM
         boolean useSTUN = mSettingsCtrl.getBool(ESetting.UseStun);

         boolean useSTUN3G;
         // STUN on cellular also requires Utils.hasInternetSupport.
         if (mSettingsCtrl.getBool(ESetting.UseStun3G) && Utils.hasInternetSupport())
         {
            useSTUN3G = true;
         }
         else
         {
            useSTUN3G = false;
         }

         String stunSrv = mSettingsCtrl.getStr(ESetting.StunSrv);

         logNATTraversal.append("\n");
         logNATTraversal.append("[NAT traversal] use STUN          : " + useSTUN);
         logNATTraversal.append("\n");
         logNATTraversal.append("[NAT traversal] use STUN 3G       : " + useSTUN3G);
         logNATTraversal.append("\n");
         logNATTraversal.append("[NAT traversal] use DNS SRV       : " + useDnsSrv);
         logNATTraversal.append("\n");
         logNATTraversal.append("[NAT traversal] stun server       : " + stunSrv);

         // STUN is set only when the setting for the current network type is on and no VPN is
         // active. Example: on Wi-Fi with UseStun on but a VPN active, the server is cleared.
         if (((connectedToWifi == false && useSTUN3G == true) || (connectedToWifi == true && useSTUN)) && !isVpnActive())
         {
            Account account = mAccountsCtrl.getPrimaryAccount();
            if (account != null)
               mPrimaryAccountDomain = account.getDomain();

            SipMain_swig.setStunServer(stunSrv, mPrimaryAccountDomain);
         }
         else
            SipMain_swig.setStunServer("", "");
         
         // Clears the tunnel, using the NONE transport ordinal with both flags off.
         SipMain_swig.setTsmServer("");
         SipMain_swig.setTsmTransport(ETsmTransportType.NONE.ordinal(), false, false);
         
         Log.d(LOG_TAG, "Setting DNS Servers: " + mDns1 + " , " + mDns2 + " , " + mDns3 + " , " + mDns4);
         SipMain_swig.setDnsServers(mDns1, mDns2, mDns3, mDns4);

      }
   }

   /**
    * Fills mDns1 to mDns4. The first two start as fixed defaults and are replaced by the first two
    * valid system DNS servers, and the last two come from settings. The first two are written back
    * to settings when they differ and then blanked unless system DNS is to be included.
    */
   private void handleDnsServers()
   {
      mDns1 = "8.8.8.8";
      mDns2 = "8.8.4.4";
      mDns3 = mSettingsCtrl.getStr(ESetting.DnsServer3);
      mDns4 = mSettingsCtrl.getStr(ESetting.DnsServer4);

      ArrayList<String> servers = new ArrayList<String>();

      try
      {
         // android.os.SystemProperties is not a public SDK class, so it is reached through
         // reflection. Any reflection failure is printed and leaves the fixed defaults in place.
         Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
         Method method = SystemProperties.getMethod("get", new Class[] { String.class });

         String[] netProps = new String[] { "net.dns1", "net.dns2", "net.dns3", "net.dns4" };

         for (String name : netProps)
         {
            String value = (String)(method.invoke(null, new Object[] { name }));
            // Empty and repeated values are skipped. Example: properties a, "", a, b give the list
            // [a, b].
            if (value != null && !value.equals("") && !servers.contains(value))
            {
               servers.add(value);
            }
         }
      }
      catch (ClassNotFoundException e)
      {
         e.printStackTrace();
      }
      catch (NoSuchMethodException e)
      {
         e.printStackTrace();
      }
      catch (InvocationTargetException e)
      {
         e.printStackTrace();
      }
      catch (IllegalAccessException e)
      {
         e.printStackTrace();
      }

      // Each of the first two entries must pass Validator.isValidIpAddress to replace its default;
      // an invalid first entry does not shift the second one up.
      if (servers.isEmpty() == false)
      {
         // First DNS Server
         if (Validator.isValidIpAddress(servers.get(0)) == true)
         {
            mDns1 = servers.get(0);
         }

         // Second DNS Server
         if (servers.size() > 1 && Validator.isValidIpAddress(servers.get(1)) == true)
         {
            mDns2 = servers.get(1);
         }
      }

      Log.d(LOG_TAG, "System DNS Servers: " + mDns1 + " , " + mDns2);

      if (!(mSettingsCtrl.getStr(ESetting.DnsServer1).equals(mDns1)))
      {
         mSettingsCtrl.set(ESetting.DnsServer1, mDns1);
      }
      if (!(mSettingsCtrl.getStr(ESetting.DnsServer2).equals(mDns2)))
      {
         mSettingsCtrl.set(ESetting.DnsServer2, mDns2);
      }

      // When system defaults are excluded, only mDns3 and mDns4 reach setDnsServers.
      if (mSettingsCtrl.getBool(ESetting.IncludeSystemDefalutDns) == false)
      {
         mDns1 = "";
         mDns2 = "";

      }
   }

   /**
    * Recomputes only the echo canceller choice and tail, using the same rules as
    * setMediaPreferences, and passes them to the stack. It is public so the echo settings can be
    * applied without resending all media options.
    */
   public void setECParameters()
   {
      int echoCancellation_tech = 0;
      int echoCancellation_tail = 0;
      // AudioApiType 1 counts as the OpenSL path. It decides between technique 4 and 2 in mode 2,
      // and it blocks the platform canceller in the default mode.
      boolean opensl_en = (mSettingsCtrl.getInt(ESetting.AudioApiType) == 1) ? true : false;

      // With echo cancellation off, technique and tail both stay 0. Mode 1 never uses a tail; mode
      // 2 always takes it from getEchoCancelationTail. Example: mode 2 with OpenSL and
      // LowLatencyControl on gives technique 4 and tail 10.
      if (mSettingsCtrl.getBool(ESetting.EchoCancellation))
      {
         switch (mSettingsCtrl.getInt(ESetting.AECMode))
         {
            case 1:
               if (SoundManager.isAudioEffectAvailable() && SoundManager.isAcousticEchoCancelerAvailable())
               {
                  /* AEC enabled & SW AEC not allowed --> using Android EC */
                  echoCancellation_tech = 1;
                  echoCancellation_tail = 0;
               }
               else
               {                    
                  echoCancellation_tech = 0;
                  echoCancellation_tail = 0;
               }
               break;
            case 2:
               if (opensl_en && mSettingsCtrl.getBool(ESetting.LowLatencyControl))
               {
                  /* AEC enabled & LowLatency enabled & SW AEC allowed --> using Android LLA EC */
                  echoCancellation_tech = 4;
               }
               else
               {
                  /* AEC enabled & SW AEC allowed --> using WebRTC EC */
                  echoCancellation_tech = 2;
               }
               echoCancellation_tail = getEchoCancelationTail();
               break;
            default:
               if (SoundManager.isAudioEffectAvailable() && SoundManager.isAcousticEchoCancelerAvailable()
                     && opensl_en == false)
               {
                  /* Android EC available and OpenSL not used --> using Android EC */
                  echoCancellation_tech = 1;
                  echoCancellation_tail = 0;
               }
               else
               {
                  /* otherwise --> using WebRTC EC */
                  echoCancellation_tech = 2;
                  echoCancellation_tail = getEchoCancelationTail();
               }
               break;
         }
      }

      SipMain_swig.SetECParams(echoCancellation_tech, echoCancellation_tail);  
   }
   
   /**
    * Collects media options from settings and device capabilities and sends them to the stack in
    * one setMediaOptions call, followed by buffer sizes, automatic recording and the peak meter
    * mode. ResetPreferences calls it first.
    */
   private void setMediaPreferences()
   {
      // Set to 1 if vad is unchecked
      int noVad = 0;

      // The stack takes an inverted flag: 1 means voice activity detection is off.
      if (mSettingsCtrl.getBool(ESetting.Vad) == false)
      {
         noVad = 1;
      }

      // Set to 1 if QoS is checked
      int useQos = 0;

      if (mSettingsCtrl.getBool(ESetting.Qos))
      {
         useQos = 1;
      }
            
      boolean useVQmon = mSettingsCtrl.getBool(ESetting.FeatureVQmon);


      int startRtpPort = mSettingsCtrl.getInt(ESetting.RTPPortStart);
      boolean strictSdpPort = mSettingsCtrl.getBool(ESetting.StrictSdpPort);

      int useNoiseReductionIn = 0;
      int useNoiseReductionOut = 0;
      int echoCancellation_tech = 0;
      int echoCancellation_tail = 0;
      boolean opensl_en = (mSettingsCtrl.getInt(ESetting.AudioApiType) == 1) ? true : false;
      
      // Software noise reduction is used only when the Android noise suppressor is not available
      if (mSettingsCtrl.getBool(ESetting.NoiseReduction) && !(SoundManager.isAudioEffectAvailable() && SoundManager.isNoiseSuppressorAvailable()))
      {
         useNoiseReductionIn = 1;
      }

      // When the platform noise suppressor exists, NoiseReductionOut is stored as true, and the
      // next check then keeps software output noise reduction at 0.
      if (SoundManager.isAudioEffectAvailable() && SoundManager.isNoiseSuppressorAvailable())
      {
         mSettingsCtrl.set(ESetting.NoiseReductionOut, true);
      }
      // Software output noise reduction is used only when the setting is on and the platform
      // suppressor is unavailable.
      if (mSettingsCtrl.getBool(ESetting.NoiseReductionOut) && !(SoundManager.isAudioEffectAvailable() && SoundManager.isNoiseSuppressorAvailable()))
      {
         useNoiseReductionOut = 1;
      }

      // Same echo canceller selection as setECParameters, recomputed here so that setMediaOptions
      // receives the values in the same call.
      if (mSettingsCtrl.getBool(ESetting.EchoCancellation))
      {
         switch (mSettingsCtrl.getInt(ESetting.AECMode))
         {
            case 1:
               if (SoundManager.isAudioEffectAvailable() && SoundManager.isAcousticEchoCancelerAvailable())
               {
                  /* AEC enabled & SW AEC not allowed --> using Android EC */
                  echoCancellation_tech = 1;
                  echoCancellation_tail = 0;
               }
               else
               {                    
                  echoCancellation_tech = 0;
                  echoCancellation_tail = 0;
               }
               break;
            case 2:
               if (opensl_en && mSettingsCtrl.getBool(ESetting.LowLatencyControl))
               {
                  /* AEC enabled & LowLatency enabled & SW AEC allowed --> using Android LLA EC */
                  echoCancellation_tech = 4;
               }
               else
               {
                  /* AEC enabled & SW AEC allowed --> using WebRTC EC */
                  echoCancellation_tech = 2;
               }
               echoCancellation_tail = getEchoCancelationTail();
               break;
            default:
               if (SoundManager.isAudioEffectAvailable() && SoundManager.isAcousticEchoCancelerAvailable()
                     && opensl_en == false)
               {
                  /* Android EC available and OpenSL not used --> using Android EC */
                  echoCancellation_tech = 1;
                  echoCancellation_tail = 0;
               }
               else
               {
                  /* otherwise --> using WebRTC EC */
                  echoCancellation_tech = 2;
                  echoCancellation_tail = getEchoCancelationTail();
               }
               break;
         }
      }

      boolean bVariableBitrate = mSettingsCtrl.getBool(ESetting.VariableBitrate);
      int clockRate = mSettingsCtrl.getInt(ESetting.ClockRate);

      // On the two device models checked by Utils, 22050 Hz is forced only when AudioRecord
      // accepts that rate, that is when getMinBufferSize is not negative.
      if (Utils.isMotorolaAtrix() || Utils.isMotorolaDroidX2())
      {
         int buffer = AudioRecord.getMinBufferSize(22050,
                     AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
         
         if (buffer < 0)
         {
            Log.e(LOG_TAG, "Unable to set " + (Utils.isMotorolaAtrix() ? "Atrix" : "Droid X2") + " sample rate to " + 22050);
         }
         else
         {
            clockRate = 22050;
            Log.i(LOG_TAG, "Forcing " + (Utils.isMotorolaAtrix() ? "Atrix" : "Droid X2") + " sample rate to " + clockRate);
         }
      }

      int mediaQuality = mSettingsCtrl.getInt(ESetting.MediaQuality);
      
      // On a slow CPU the slow-CPU clock rate and quality replace every earlier choice, including
      // the forced 22050 Hz.
      if (Utils.isSlowCPU())
      {
         clockRate = mSettingsCtrl.getInt(ESetting.ClockRateSlowCPU);
         mediaQuality = mSettingsCtrl.getInt(ESetting.MediaQualitySlowCPU);
      }

      // Gains are read from the current sound manager state, not from settings.
      float microphoneGain = SipStackManager.getInstance().getSoundMgr().getMicrophoneGain();
      float speakerGain = SipStackManager.getInstance().getSoundMgr().getSpeakerGain();

      int ringbackTone = mSettingsCtrl.getInt(ESetting.RingbackTone);

      int keepAliveTls = mSettingsCtrl.getInt(ESetting.KeepAliveTls);

      String msg = "[Media Options] setMediaPreferences vad " + (1 - noVad) + " qos " + useQos + " startRtpPort "
                  + startRtpPort + " noiseReductionOut " + useNoiseReductionOut + " noiseReductionIn "
                  + useNoiseReductionIn + " echoCancellationMode " + echoCancellation_tech + " echoCancellationTail "
                  + echoCancellation_tail + " clockRate " + clockRate + " mediaQuality "
                  + mediaQuality + " micGain " + microphoneGain + " spkGain " + speakerGain + " ringbackTone "
                  + ringbackTone + " strictSdpPort " + mSettingsCtrl.getBool(ESetting.StrictSdpPort)
                  + " useVbr " + mSettingsCtrl.getBool(ESetting.VariableBitrate)
                  + " keepAliveTls " + keepAliveTls
                  + " use VQmon " + useVQmon
                  +  " packetTime " + mSettingsCtrl.getInt(ESetting.PacketTime);
                 
      Log.d(LOG_TAG, msg);
      Log.printlnSimplified(4, "Media Options", msg.replace("[Media Options] ", ""));

      SipMain_swig.setMediaOptions(noVad, useQos, startRtpPort, strictSdpPort, useNoiseReductionIn,
                  useNoiseReductionOut, echoCancellation_tech, echoCancellation_tail, clockRate,
                  mediaQuality, microphoneGain, speakerGain, ringbackTone, bVariableBitrate, useVQmon, keepAliveTls,
            mSettingsCtrl.getInt(ESetting.PacketTime)
                  );

      int minBufferSizeRec = mSettingsCtrl.getInt(ESetting.MinBufferSizeRec);
      int minBufferSizePlay = mSettingsCtrl.getInt(ESetting.MinBufferSizePlay);

      SipMain_swig.setMinBufferSizeRec(minBufferSizeRec);
      SipMain_swig.setMinBufferSizePlay(minBufferSizePlay);

      String autoRecordCallsStr = mSettingsCtrl.getStr(ESetting.AutoRecordCalls);
      
      // The recording mode string is matched case-insensitively to ECallRecordingType, and its
      // ordinal goes to the stack.
      int autoRecordCalls = ECallRecordingType.valueOfIgnoreCase(autoRecordCallsStr).ordinal();

      SipMain_swig.setAutoRecording(autoRecordCalls);

      boolean showAudioMeters = mSettingsCtrl.getBool(ESetting.ShowAudioMeters);
      SipMain_swig.setPeakMeterMode(showAudioMeters ? 1 : 0);
   }
   
   /**
    * Schedules the next register attempt for one account and records it in mReRegTimers. It does
    * nothing while an earlier entry for the account is not yet due. The delay grows only while the
    * previous entry is still listed; MSG_DO_REGISTER, init or reinit, and a successful
    * registration remove entries, after which the next failure starts again at 3000 ms.
    */
   private void  startReRegisterTimer(String nickname)
   {
      long oldReRegInterval = -1;

      Log.i(LOG_TAG, "startReRegisterTimer for " + nickname + " " + mPJRegIntervalConsumed);

      if (mReRegTimers.size() > 0)
      {
         synchronized (mReRegTimers)
         {
            try
            {
               Iterator<ReRegData> i = mReRegTimers.iterator();

               while (i.hasNext())
               {
                  ReRegData reRegIt = i.next();

                  // An entry that has fallen due is removed and its interval kept as the base for
                  // the next delay. oldReRegInterval stays -1 when no entry exists, which leads to
                  // the initial delay.
                  if (nickname.equals(reRegIt.nickname))
                  {
                     // A pending re-registration for this account is not due yet
                     if (System.currentTimeMillis() < reRegIt.nextRegisterTime)
                     {
                        Log.d(LOG_TAG, "Skipping re-registration timer for " + nickname);
                        return;
                     }
                     else
                     {
                        oldReRegInterval = reRegIt.reRegisterInterval;
                        i.remove();
                        Log.i(LOG_TAG, "Removed reRegTimer size =" + mReRegTimers.size());
                     }
                  }
               }
            }
            catch (Exception e)
            {
               Log.e(LOG_TAG, "mReRegTimers error " + e);
            }
         }
      }

      ReRegData newTimer = new ReRegData();
      newTimer.nickname = nickname;

      // A pending delay from OnAutoRereg for this account overrides the backoff. Setting the base
      // to 0 selects the first branch below.
      if (mPJRegIntervalNickname.equals(nickname) && mPJRegIntervalConsumed == false)
      {
         Log.i(LOG_TAG, "Force use delay");
         oldReRegInterval = 0;
      }

      long newReRegInterval;

      // Example, for repeated failures while the previous entry is still listed and due: 3000,
      // then 30000 (the old value equals INITIAL_REG_INTERVAL), 60000, 90000 and so on up to
      // 600000. The next failure sees 600000, which is not below 20 * 30000, and drops back to
      // 30000.
      if (oldReRegInterval <= 0)
      {
         newReRegInterval = INITIAL_REG_INTERVAL;
         if (mPJRegIntervalNickname.equals(nickname) && mPJRegIntervalConsumed == false)
         {
            newReRegInterval = mInitialRegIntervalFromPJ;
            mPJRegIntervalConsumed = true;
            Log.i(LOG_TAG, "use delay - " + newReRegInterval);
         }
      }
      else if (oldReRegInterval < DEFAULT_REG_INTERVAL * 20)
      {
         if (oldReRegInterval == INITIAL_REG_INTERVAL)
         {
            newReRegInterval = DEFAULT_REG_INTERVAL;
         }
         else
         {
            newReRegInterval = oldReRegInterval + DEFAULT_REG_INTERVAL;
         }
      }
      else
      {
         newReRegInterval = DEFAULT_REG_INTERVAL;
      }

      newTimer.reRegisterInterval = newReRegInterval;
      // Wall-clock time is used for the due check, while the message itself is delayed through
      // BriaTimerWrapper.
      newTimer.nextRegisterTime = System.currentTimeMillis() + newReRegInterval;

      Date date = new Date();
      String dateStr = date.toString();

      // An initialized stack gets a delayed MSG_DO_REGISTER for this account. Otherwise a delayed
      // reinit is scheduled with the same delay, which re-registers every active account.
      if (mInitialized)
      {
         sendStackHandlerMsg(MSG_DO_REGISTER, nickname, newReRegInterval);

         synchronized (mReRegTimers)
         {
            mReRegTimers.add(newTimer);
         }

         Log.d(LOG_TAG, "Account " + nickname + " will attempt to MSG_DO_REGISTER in " + newReRegInterval
                     + " milliseconds " + dateStr);

         Log.printlnSimplified(4, "Account", "Account " + nickname + " will attempt to MSG_DO_REGISTER in "
                     + newReRegInterval + " milliseconds " + dateStr);
      }
      else
      {
         // While a reinit is running, nothing is scheduled and no entry is added; that reinit's
         // login covers the account.
         if(!mREINITInProgress)
         {
            sendStackHandlerMsg(MSG_DO_REINIT, "", newReRegInterval);

            synchronized (mReRegTimers)
            {
               mReRegTimers.add(newTimer);
            }

            Log.d(LOG_TAG, "Account " + nickname + " will attempt to MSG_DO_REINIT in " + newReRegInterval
                        + " milliseconds " + dateStr);

            Log.printlnSimplified(4, "Account", "Account " + nickname
                        + " will attempt to MSG_DO_REINIT in " + newReRegInterval + " milliseconds " + dateStr);
          }
          else
          {
             Log.d(LOG_TAG, "ignore timer");
             Log.printlnSimplified(4, "Account", "ignore timer");
         }

      }

   }

   /**
    * A null nickname clears every entry, as init and reinit do; otherwise every entry for that
    * nickname is removed. Removing an entry does not cancel a message already scheduled for it.
    */
   private void removeReRegisterTimer(String nickname)
   {
      Log.i(LOG_TAG, "removeReRegisterTimer for " + nickname);
      if (mReRegTimers.size() > 0)
      {
         synchronized (mReRegTimers)
         {
            if (nickname == null)
            {
               mReRegTimers.clear();
            }
            else
            {
               try
               {
                  Iterator<ReRegData> i = mReRegTimers.iterator();

                  while (i.hasNext())
                  {
                     ReRegData reRegIt = i.next();

                     if (nickname.equals(reRegIt.nickname))
                     {
                        i.remove();
                        Log.i(LOG_TAG, "Removed reRegTimer " + nickname + " new size =" + mReRegTimers.size());

                        Log.printlnSimplified(4, "Accouint", "Removed reRegTimer " + nickname + " new size ="
                                    + mReRegTimers.size());

                     }
                  }
               }
               catch (Exception e)
               {
                  Log.e(LOG_TAG, "mReRegTimers error " + e);
               }
            }
         }
      }
   }

   /**
    * Picks Wi-Fi or cellular codec settings from the active network type, with no network counting
    * as cellular. An enabled codec gets its priority from the matching map, and a disabled one
    * gets 0. Audio and video priorities then go to the stack. Runs on the stack thread through
    * MSG_DO_CODEC.
    */
   private void setCodecs()
   {
      boolean bWifi = false;
      ConnectivityManager conMgr = (ConnectivityManager)Utils.getContext()
                  .getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
      
      if (netInfo != null)
      {
         Log.d(LOG_TAG, "Network type " + netInfo.getType() + " " + netInfo.getTypeName());
         Log.printlnSimplified(4, "Settings", "Network type " + netInfo.getType() + " " + netInfo.getTypeName());
         bWifi = netInfo.getType() == ConnectivityManager.TYPE_WIFI;
      }  

      Map<String, Integer> priorities;
      if (bWifi)
      {
         priorities = mSettingsCtrl.getMap(ESetting.CodecPrioritiesWifi, String.class, Integer.class);         
      }
      else
      {
         priorities = mSettingsCtrl.getMap(ESetting.CodecPrioritiesCell, String.class, Integer.class);         
      }
      
      int g711uPriority;
      int g711aPriority;
      int gsmPriority;
      int ilbcPriority;
      int g729Priority;
      int g722Priority;
      int silknbPriority;
      int silkwbPriority;
      int silkhdPriority;
      int amrwbPriority;
      int opusFbPriority;
      
      if (bWifi)
      {
         // Example: G722Wifi on with the Wi-Fi map holding 5 for G722 gives a priority of 5; with
         // G722Wifi off it is 0 whatever the map holds.
         g711uPriority = mSettingsCtrl.getBool(ESetting.G711uWifi) ? priorities.get(ECodecType.G711u.name()) : 0;
         g711aPriority = mSettingsCtrl.getBool(ESetting.G711aWifi) ? priorities.get(ECodecType.G711a.name()) : 0;
         gsmPriority = mSettingsCtrl.getBool(ESetting.GSMWifi) ?  priorities.get(ECodecType.GSM.name()) : 0;
         ilbcPriority = mSettingsCtrl.getBool(ESetting.ILBCWifi) ?  priorities.get(ECodecType.ILBC.name()) : 0;
         g729Priority = mSettingsCtrl.getBool(ESetting.G729Wifi) ?  priorities.get(ECodecType.G729.name()) : 0;
         g722Priority = mSettingsCtrl.getBool(ESetting.G722Wifi) ?  priorities.get(ECodecType.G722.name()) : 0;
         silknbPriority = mSettingsCtrl.getBool(ESetting.SILKNBWifi) ?  priorities.get(ECodecType.SILKNB.name()) : 0;
         silkwbPriority = mSettingsCtrl.getBool(ESetting.SILKWBWifi) ?  priorities.get(ECodecType.SILKWB.name()) : 0;
         silkhdPriority = mSettingsCtrl.getBool(ESetting.SILKHDWifi) ?  priorities.get(ECodecType.SILKHD.name()) : 0;
         amrwbPriority = mSettingsCtrl.getBool(ESetting.AMRWBWifi) ?  priorities.get(ECodecType.AMRWB.name()) : 0;
         opusFbPriority = mSettingsCtrl.getBool(ESetting.OPUSFBWifi) ?  priorities.get(ECodecType.OPUSFB.name()) : 0;
      }
      else
      {
         g711uPriority = mSettingsCtrl.getBool(ESetting.G711uCell) ? priorities.get(ECodecType.G711u.name()) : 0;
         g711aPriority = mSettingsCtrl.getBool(ESetting.G711aCell) ? priorities.get(ECodecType.G711a.name()) : 0;
         gsmPriority = mSettingsCtrl.getBool(ESetting.GSMCell) ?  priorities.get(ECodecType.GSM.name()) : 0;
         ilbcPriority = mSettingsCtrl.getBool(ESetting.ILBCCell) ?  priorities.get(ECodecType.ILBC.name()) : 0;
         g729Priority = mSettingsCtrl.getBool(ESetting.G729Cell) ?  priorities.get(ECodecType.G729.name()) : 0;
         g722Priority = mSettingsCtrl.getBool(ESetting.G722Cell) ?  priorities.get(ECodecType.G722.name()) : 0;
         silknbPriority = mSettingsCtrl.getBool(ESetting.SILKNBCell) ?  priorities.get(ECodecType.SILKNB.name()) : 0;
         silkwbPriority = mSettingsCtrl.getBool(ESetting.SILKWBCell) ?  priorities.get(ECodecType.SILKWB.name()) : 0;
         silkhdPriority = mSettingsCtrl.getBool(ESetting.SILKHDCell) ?  priorities.get(ECodecType.SILKHD.name()) : 0;
         amrwbPriority = mSettingsCtrl.getBool(ESetting.AMRWBCell) ?  priorities.get(ECodecType.AMRWB.name()) : 0;
         opusFbPriority = mSettingsCtrl.getBool(ESetting.OPUSFBCell) ?  priorities.get(ECodecType.OPUSFB.name()) : 0;
      }
      
      // Opus, SILK-HD and SILK-WB are turned off unless Utils reports a very fast CPU, even when
      // enabled in settings.
      if(opusFbPriority != 0 && !Utils.isVeryFastCPU()){
         Log.d(LOG_TAG, "Disabled OPUS codec because of insufficient CPU power");
         opusFbPriority = 0;
      }
      if(silkhdPriority != 0 && !Utils.isVeryFastCPU()){
         Log.d(LOG_TAG, "Disabled SILK-SWB codec because of insufficient CPU power");
         silkhdPriority = 0;
      }
      if(silkwbPriority != 0 && !Utils.isVeryFastCPU()){
         Log.d(LOG_TAG, "Disabled SILK-WB codec because of insufficient CPU power");
         silkwbPriority = 0;
      }
      
      // The CPU performance mode is always MEDIUM here.
      SipMain_swig.setCPUPerformance(CPU_PERFORMANCE_MEDIUM);

      String msg = "Codecs priorites " + (bWifi ? "Wifi" : "Cell") + "  g711u:" + g711uPriority + 
            ", g711a:" + g711aPriority + ", gsm:" + gsmPriority + ", ilbc:" + ilbcPriority + 
            ", g722:" + g722Priority + ", g729:" + g729Priority + ", silk-nb:" + silknbPriority +
            ", silk-wb:" + silkwbPriority + ", silk-hd:" + silkhdPriority + ", amrwb:" + amrwbPriority +
            ", opusfb:" + opusFbPriority;
      
      Log.d(LOG_TAG, msg);
      Log.printlnSimplified(4, "Codecs", msg);

      SipMain_swig.enableCodecs(g711uPriority, g711aPriority, gsmPriority, ilbcPriority,
            g729Priority, g722Priority, silknbPriority, silkwbPriority, silkhdPriority,
            amrwbPriority, opusFbPriority);
      
      if (bWifi)
      {
         priorities = mSettingsCtrl.getMap(ESetting.VideoCodecPrioritiesWifi, String.class, Integer.class);         
      }
      else
      {
         priorities = mSettingsCtrl.getMap(ESetting.VideoCodecPrioritiesCell, String.class, Integer.class);         
      }

      int h264Priority; 
      int vp8Priority;
      
      if (bWifi)
      {
         h264Priority = mSettingsCtrl.getBool(ESetting.H264Wifi) ? priorities.get(ECodecType.H264.name()) : 0;
         vp8Priority = mSettingsCtrl.getBool(ESetting.VP8Wifi) ? priorities.get(ECodecType.VP8.name()) : 0;
      }
      else
      {
         h264Priority = mSettingsCtrl.getBool(ESetting.H264Cell) ? priorities.get(ECodecType.H264.name()) : 0;
         vp8Priority = mSettingsCtrl.getBool(ESetting.VP8Cell) ? priorities.get(ECodecType.VP8.name()) : 0;
      }
      
      msg = "Video codec priorites " + (bWifi ? "Wifi" : "Cell") + "  h264:" + h264Priority + ", vp8:" + vp8Priority;
      
      Log.d(LOG_TAG, msg);
      Log.printlnSimplified(4, "Codecs", msg);

      SipMain_swig.enableVideoCodecs(h264Priority, vp8Priority);
   }

   /**
    * Reports one failure to every non-disabled account, or only to SIP accounts when forSipOnly is
    * set, through OnNotRegistered with account id -1, so no account is deleted from the stack.
    * Codes 0 to 999 get BriaSipError text first.
    */
   private void globalRegistrationFailure(int statusCode, String statusText, boolean forSipOnly)
   {

      Log.d(LOG_TAG, "globalRegistraionFailure() " + statusCode);

      boolean found = false;
      String errMsg = "";

      if (statusCode >= 0 && statusCode < 1000)
      {
         BriaSipError sipErr = new BriaSipError(statusCode, statusText);
         errMsg = sipErr.getUserMsg(mSettingsCtrl.getBool(ESetting.FeatureBrandedSipErrors));
      }
      
      if(errMsg.isEmpty())
      {
         //if we have not set description use statusText
         errMsg = statusText;
      }

      List<Account> accountList = mAccountsCtrl.getAccounts();

      Iterator<Account> i = accountList.iterator();

      while (i.hasNext())
      {
         Account account = i.next();

         if (forSipOnly && account.getType() != EAccountType.Sip)
         {
            continue;
         }

         if (account.getAccountStatus() == EAccountStatus.Disabled)
         {
            continue;
         }

         // Each call posts its own MSG_NOT_REGISTERED, so the retry rules run separately for each
         // account.
         OnNotRegistered(-1, account.getNickname(), statusCode, errMsg);
         found = true;
      }

      // A VPN failure that matched no account is still reported, through MSG_VPN_FAILED.
      if (!found && statusCode == PJSIP_STATUS_VPN_CONNECTION_FAILED)
      {
         Message msg = mRegHandler.obtainMessage(MSG_VPN_FAILED, -1, statusCode, errMsg);
         mRegHandler.sendMessage(msg);
      }

   }

   /**
    * Called with a stack result or with a code from globalRegistrationFailure. It may swap a 503
    * for a connectivity code, deletes the account from the stack when accountId is not negative,
    * posts MSG_NOT_REGISTERED, and opens the account's logout gate.
    */
   public void OnNotRegistered(int accountId, String nickname, int statusCode, String statusText)
   {
      Log.i(LOG_TAG, "OnNotRegistered " + accountId + " " + nickname + " status: " + statusCode + " " + statusText);
      Log.printlnSimplified(4, "Account", "Not registered " + accountId + " " + nickname + " status: "
                  + statusCode + " " + statusText);

      // Recorded before the shutdown check, so OnAutoRereg can pair its delay with this account.
      mPJRegIntervalNickname = nickname;
      mPJRegIntervalAccountId = accountId;

      if (mShuttingDown)
      {
         Log.d(LOG_TAG, "ignoring registration - shutting down");
         return;
      }

      Log.d(LOG_TAG, "mConnType = " + mConType + " mConnectionManager.getOtherConType() = "
                  + mConnectionManager.getOtherConType());

      // A 503 with a broken pipe during a call only sets waitReInit and returns. No status is
      // posted and the logout gate stays closed, so recovery waits for the next dataConnected.
      if (statusCode == 503 && mConType != EConnType.None)
      {
         // NOTE: sipStatusCode could be transport error to lookup host as well
         if (thereIsActive())
         {
            Log.d(LOG_TAG, "There is an active call, connection-oriented transport got disconnected");

            if (mController.getPhoneCtrl().getEvents().getCallCount() > 0 && statusText.toLowerCase().indexOf("broken pipe") > -1)
            {
               Log.d(LOG_TAG, "There is an active call, will try to reconnect the call if another network becomes active");
               waitReInit = true;
               return;
            }
         }
      }

      // A 503 with no connection type is rechecked. When the network is unusable, the code becomes
      // -1, -2 or -3 with localized text, which the MSG_NOT_REGISTERED handler treats as a
      // no-network retry.
      if (statusCode == 503 && mConType == EConnType.None)
      {
         int retval = checkNetworkConnectivity();

         if (retval < 0)
         {
            String description = Utils.getResourceString("tNoDataNetworkAvailable");

            if (retval == -2)
            {
               if (mSettingsCtrl.genbandEnabled())
               {
                  description = Utils.getResourceString("tCellDataConnectionIsNotEnabledGenband");
               }
               else
               {
                  Map<String, EGuiVisibility> visibilities = mSettingsCtrl.getMap(ESetting.GuiVisibilities,
                              String.class, EGuiVisibility.class);

                  if (visibilities != null)
                  {
                     EGuiVisibility guiVis = visibilities.get("Allow3gCalls");

                     if (guiVis != null && guiVis == EGuiVisibility.Hidden)
                     {
                        description = Utils.getResourceString("tNoWifiConnection");
                     }
                     else
                     {
                        description = Utils.getResourceString("tCellDataConnectionIsNotEnabled");
                     }
                  }
               }
            }
            else if (retval == -3)
            {
               description = Utils.getResourceString("tThereIsNoDataChannel");
            }
            statusCode = retval;
            statusText = description;
         }

      }
      else if (statusCode == PJSIP_STATUS_VPN_CONNECTION_FAILED)
      {
         // The VPN failure text is replaced by the generic service-unavailable text with the code
         // appended in parentheses.
         statusText = Utils.getResourceString("tServiceUnavailable");
         statusText +=  "(" + statusCode + ")";
      }

      Log.i(LOG_TAG, "Delete this account (" + accountId + ") " + nickname);

      // delete posts its own 200 "OK" message before the failure message below, so mRegHandler
      // first marks the account Unregistered and then reports the error.
      if (accountId >= 0)
      {
         // delete failed account
         delete(nickname);

         mAccountsCtrl.setUnregisterInProgress(nickname, false);
      }

      Bundle bdl = new Bundle();
      bdl.putString("nickname", nickname);
      Message msg = mRegHandler.obtainMessage(MSG_NOT_REGISTERED, accountId, statusCode, statusText);
      msg.setData(bdl);
      mRegHandler.sendMessage(msg);

      // Opening the gate releases a loginAccount that is waiting after logoutAccount.
      ConditionVariable cv = mUnregisterSyncVariables.get(nickname);

      if (cv != null)
      {
         cv.open();
         mUnregisterSyncVariables.remove(nickname);
      }

   }

   /**
    * Forwards a stack timer entry id and time to BriaTimerWrapper and returns its result
    * unchanged.
    */
   public int ScheduleATimer(int entryId, int time)
   {
      int retval = BriaTimerWrapper.schedule(entryId, time);
      return retval;
   }

   public int CancelATimer(int entryId)
   {
      int retval = BriaTimerWrapper.cancel(entryId);
      return retval;
   }

   /**
    * Passes a timer expiry for the entry id to the stack and returns its result.
    */
   public int firePJTimer(int entryId)
   {
      int retval = SipMain_swig.onTimerExpiry(entryId);
      return retval;
   }

   /**
    * Clears IGNORE_BRIA_TIMERTASK, which MSG_DO_INIT sets before initStack.
    */
   public void enableTimer()
   {

      Log.i(LOG_TAG, "JNI instructs to activate timer");

      IGNORE_BRIA_TIMERTASK = false;

      Log.d(LOG_TAG, "Resumed timer task from now on");
   }

   /**
    * While battery saver is on, every account is disabled in the stack instead of being reported
    * as registered. Otherwise a valid account id leads to MSG_REGISTERED and a codec refresh. With
    * provisioning on and logged out, all accounts are unregistered, even when this success was
    * reported.
    */
   public void OnRegistered(int accountId, String nickname, int expires)
   {	   
      Log.i(LOG_TAG, "OnRegistered account " + accountId + " " + nickname + " expires=" + expires);
      Log.printlnSimplified(4, "Accoubnt", "Registered account " + accountId + " " + nickname + " expires="
                  + expires);

      if (mShuttingDown)
      {
         Log.d(LOG_TAG, "ignoring registration - shutting down");
         return;
      }

      // While in battery saver, disable all accounts instead
      if (mAccountsCtrl.getInBatterySaver())
      {
         int networkConState = checkNetworkConnectivity();
         SipMain_swig.disableAll(true, (networkConState >= 0 || networkConState == -2));

      }
      else
      {

         // A negative account id is ignored for the report, but the provisioning check below still
         // runs.
         if (accountId < 0)
         {
            Log.d(LOG_TAG, "ignoring invalid account id");
         }
         else
         {
            Bundle bdl = new Bundle();
            bdl.putString("nickname", nickname);
            Message msg = mRegHandler.obtainMessage(MSG_REGISTERED, accountId, expires);
            msg.setData(bdl);
            mRegHandler.sendMessage(msg);

            // Codecs are reapplied on each registration, so they follow the network type at that
            // time.
            sendStackHandlerMsg(MSG_DO_CODEC, "", 0);
         }

         if (mSettingsCtrl.getBool(ESetting.FeatureProvisioning)
                     && mController.getProvisioningCtrl().getEvents()
                                 .getLoginState() != EProvisioningLoginState.LoggedIn)
         {
            Log.d(LOG_TAG, "Prov enabled; but not logged in.");
            mAccountsCtrl.unregisterAllAccounts();
         }
      }
   }

   /**
    * Acts only when accountId equals the id from the last OnNotRegistered. Example:
    * OnNotRegistered(3, "work", ...) followed by OnAutoRereg(3, ..., 15000) schedules "work" after
    * 15000 ms instead of 3000. A later startReRegisterTimer for the same failure then finds the
    * entry not yet due and skips.
    */
   public void OnAutoRereg(int accountId, String nickname, int delaymsec)
   {
      Log.i(LOG_TAG, "OnAutoRereg account " + accountId + " " + nickname + " delaymsec=" + delaymsec + " "
                  + mPJRegIntervalAccountId);

      Log.printlnSimplified(4, "Accoubnt", "Registered account " + accountId + " " + nickname + " delaymsec="
                  + delaymsec);

      if (accountId == mPJRegIntervalAccountId)
      {
         mInitialRegIntervalFromPJ = delaymsec;
         mPJRegIntervalConsumed = false;
         startReRegisterTimer(mPJRegIntervalNickname);
      }
   }

   /**
    * The reg-event subscription is stopped before the shutdown check, so it also happens while
    * shutting down. A valid account id then leads to MSG_DEREGISTERED, which queues
    * MSG_DO_UNREGISTER.
    */
   public void DeRegistered(int accountId, String nickname)
   {
      Log.i(LOG_TAG, "invoke regEventSubscribeStop " + accountId + " " + nickname);

      SipMain_swig.regEventSubscribeStop(nickname);

      Log.i(LOG_TAG, "OnDeRegistered account " + accountId + " " + nickname);

      Log.printlnSimplified(4, "Account", "DeRegistered account " + accountId + " " + nickname);

      if (mShuttingDown)
      {
         Log.d(LOG_TAG, "ignoring deregistration - shutting down");
         return;
      }

      if (accountId < 0)
      {
         Log.d(LOG_TAG, "ignoring invalid account id");
      }
      else
      {
         Bundle bdl = new Bundle();
         bdl.putString("nickname", nickname);
         Message msg = mRegHandler.obtainMessage(MSG_DEREGISTERED, Integer.valueOf(accountId));
         msg.setData(bdl);
         mRegHandler.sendMessage(msg);
      }
   }

   /**
    * Resends media, NAT traversal and SIP options to the stack in that order. It is public so that
    * callers can apply changed settings; nothing in this class calls it.
    */
   public void ResetPreferences()
   {
      Log.d(LOG_TAG, "resetPreferences() ");
      setMediaPreferences();
      setupNatTraversal();
      setupSip();
   }

   public String basicSrvLookup(String domain)
   {
      String bestChoice = new String("");
      Log.d(LOG_TAG, "calling srvLookup()");
      srvLookup();
      Log.d(LOG_TAG, "called srvLookup()");
      return bestChoice;
   }

   /**
    * XMPP accounts reuse the SIP success path with a fixed expiry of 3600, which also queues a
    * reg-event subscribe for the nickname.
    */
   public void xmppAccountConnected(String nickname)
   {
      fireOnRegistered(nickname, 3600);
   }

   /**
    * XMPP failures are reported like SIP failures, as RegistrationFailed, without any retry
    * scheduling.
    */
   public void xmppAccountDisconnected(String nickname, int reason, String description)
   {
      fireOnRegError(nickname, reason, description);
   }

   @Override
   public void attachObserver(IRegistrationManagerObserver a_observer)
   {
      m_observableRegAdapter.attachObserver(a_observer);
   }

   @Override
   public void detachObserver(IRegistrationManagerObserver a_observer)
   {
      m_observableRegAdapter.detachObserver(a_observer);
   }

   /**
    * All fire* methods notify through here, so every observer receives each event built by them.
    */
   public void notifyObserver(INotificationAction<IRegistrationManagerObserver> aAction)
   {
      m_observableRegAdapter.notifyObserver(aAction);
   }

   /**
    * Each observer gets onAccountStatusChanged with code 0, unless the account already has that
    * status; TryingToRegister is reported in any case. Observer exceptions are logged and
    * swallowed. For Deregistered, the flag and an unregister message follow once per call,
    * whatever the observers did.
    */
   void fireOnRegStateChange(final EAccountStatus newStatus, final String nickname)
   {
      notifyObserver(new INotificationAction<IRegistrationManagerObserver>()
      {
         @Override
         public void execute(IRegistrationManagerObserver a_observer)
         {
            try
            {
               List<Account> accountList = mAccountsCtrl.getAccounts();

               if (accountList == null)
               {
                  Log.e(LOG_TAG, "Unable to retrieve account list");
                  return;
               }

               Account account = null;

               for (Account accountI : accountList)
               {
                  if (accountI.getNickname().equals(nickname))
                  {
                     account = accountI;
                     break;
                  }
               }

               if (account == null)
               {
                  Log.e(LOG_TAG, "Unable to find info on account " + nickname);
                  return;
               }

               // TryingToRegister is reported even when unchanged
               if (account.getAccountStatus() == newStatus && newStatus != EAccountStatus.TryingToRegister)
               {
                  return;
               }

               a_observer.onAccountStatusChanged(account, newStatus, 0, "");
            }
            catch (Throwable e)
            {
               Log.e(LOG_TAG, "onRegistrationStatusChange threw exception " + e);
            }
         }
      });

      // The unregister queued here also removes the account from the stack when it takes no
      // incoming calls.
      if (EAccountStatus.Deregistered == newStatus)
      {
         mIsDeregistered = true;
         sendStackHandlerMsg(MSG_DO_UNREGISTER, nickname, 0);
      }
   }

   /**
    * Reports Registered with code 200 to each observer unless the account already has that status.
    * Each observer's turn also queues MSG_DO_REG_SUB_START, so every attached observer causes one
    * subscribe message.
    */
   void fireOnRegistered(final String nickname, int expires)
   {
      notifyObserver(new INotificationAction<IRegistrationManagerObserver>()
      {
         @Override
         public void execute(IRegistrationManagerObserver a_observer)
         {
            try
            {
               List<Account> accountList = mAccountsCtrl.getAccounts();
               Log.d(LOG_TAG, "mAccountsCtrl is not null");

               if (accountList == null)
               {
                  Log.e(LOG_TAG, "Unable to retrieve account list");
                  return;
               }

               Account account = null;

               for (Account accountI : accountList)
               {
                  if (accountI.getNickname().equals(nickname))
                  {
                     account = accountI;
                     break;
                  }
               }

               Log.d(LOG_TAG, "There are no null accounts");

               if (account == null)
               {
                  Log.e(LOG_TAG, "Unable to find info on account " + nickname);
                  return;
               }

               if (account.getAccountStatus() != EAccountStatus.Registered)
               {
                  a_observer.onAccountStatusChanged(account, EAccountStatus.Registered, 200, "");
               }

               Log.d(LOG_TAG, "a_observer is not null");
               sendStackHandlerMsg(MSG_DO_REG_SUB_START, nickname, 0);
            }
            catch (Throwable e)
            {
               Log.e(LOG_TAG, "fireOnRegistered throwed exception " + e);
            }
         }
      });
   }

   /**
    * Reports RegistrationFailed to each observer, using the primary account when no nickname is
    * given.
    */
   void fireOnRegError(final String nickname, final int error, final String statusText)
   {
      Log.e(LOG_TAG, "fireOnRegError " + nickname);

      notifyObserver(new INotificationAction<IRegistrationManagerObserver>()
      {
         @Override
         public void execute(IRegistrationManagerObserver a_observer)
         {
            try
            {
               List<Account> accountList = mAccountsCtrl.getAccounts();

               if (accountList == null)
               {
                  Log.e(LOG_TAG, "Unable to retrieve account list");
                  return;
               }

               Account account = null;

               // no nickname given - report on the primary account
               if (nickname == null || nickname.length() == 0)
               {
                  account = mAccountsCtrl.getPrimaryAccount();
               }

               // A nickname match found by the loop replaces the primary account fallback.
               for (Account accountI : accountList)
               {
                  if (accountI.getNickname().equals(nickname))
                  {
                     account = accountI;
                     break;
                  }
               }

               if (account == null)
               {
                  Log.e(LOG_TAG, "Unable to find info on account " + nickname);
                  return;
               }

               // The certificate text stored by isTlsCertValid travels as the status tag. It is
               // cleared after the first observer, so any later observer gets a null tag. setTag
               // acts on the shared enum constant, so the tag remains on RegistrationFailed
               // afterwards.
               EAccountStatus status = EAccountStatus.RegistrationFailed;
               status.setTag(lastTlsCertInfo);
               a_observer.onAccountStatusChanged(account, status, error, statusText);
               lastTlsCertInfo = null;
            }
            catch (Throwable t)
            {
               Log.e(LOG_TAG, "OnRegError  throwed exception - " + t);
            }
         }
      });
   }

   /**
    * Unlike the other fire* methods, observer exceptions are not caught here.
    */
   void fireOnVpnConnectionFailed(final int error, final String statusText)
   {
      notifyObserver(new INotificationAction<IRegistrationManagerObserver>()
      {
         @Override
         public void execute(IRegistrationManagerObserver a_observer)
         {
            a_observer.onVpnConnectionFailed(error, statusText);
         }
      });
   }

   // Native Methods
   private native int srvLookup();

   /**
    * Runs every stack operation on the SipStackThread looper, one message at a time, so init,
    * register and unregister never overlap. msg.obj carries the nickname and may be empty or null.
    */
   private class StackHandler extends Handler
   {
      public StackHandler(Looper looper)
      {
         super(looper);
         Log.d(LOG_TAG, "StackHandler created");
      }

      @Override
      public void handleMessage(Message msg)
      {
         String nickname = (String)msg.obj;
         List<Account> accountList = mAccountsCtrl.getAccounts();
         int networkConState;
         int retval;

         switch (msg.what)
         {
            // The init runs at most once, before mDoInitTime, and only with a base license.
            // Without one, each tick retries until the deadline. Once the deadline has passed or
            // mRunOnce is set, the watchdog cancels itself.
            case MSG_DO_WATCHDOG:
               Log.d(LOG_TAG, "got MSG_DO_WATCHDOG");

               mLastWatchdog = SystemClock.uptimeMillis();

               if (mDoInitTime > SystemClock.uptimeMillis() && !mRunOnce)
               {
                  Log.d(LOG_TAG, "running initial init");
                  if (mController != null && mController.getLicenseCtrl() != null
                              && mController.getLicenseCtrl().getEvents() != null)
                  {
                     if (((ILicenseCtrlActions)mController.getLicenseCtrl().getEvents())
                                 .isLicensed(ELicenseType.eBaseLicense))
                     {
                        Log.d(LOG_TAG, "initial init: licensed");
                        mRunOnce = true;
                        sendStackHandlerMsg(MSG_DO_INIT, "", 0);
                     }
                  }
               }
               else
                  clearInitWatchTimer();
               break;
            case MSG_DO_REGISTER:
               Log.d(LOG_TAG, "got MSG_DO_REGISTER");

               if (mInitialized == false)
               {
                  Log.w(LOG_TAG, "Not initialized!");
                  break;
               }

               // clean all other register msgs
               if (null != nickname)
               {
                  // Removes other queued register messages and retry entries for this account, so
                  // a burst of failures leads to one attempt.
                  removeStackHandlerMsgs(MSG_DO_REGISTER, nickname);
                  removeReRegisterTimer(nickname);
               }

               // Uses the last recorded connection type, where 4 is Wi-Fi; any other type counts
               // as cellular.
               if (mSettingsCtrl.getBool(ESetting.Allow3gCall) == false && getConnectionType() != 4 // WiFi
               )
               {
                  Log.e(LOG_TAG, "Attempting to connect over 3G but Allow3gCall is false!!!");
                  Log.printlnSimplified(6, "Account", "Attempting to connect over 3G but Allow3gCall is false");
                  break;
               }

               if (accountList != null)
               {
                  Iterator<Account> i = accountList.iterator();

                  while (i.hasNext())
                  {
                     Account account = i.next();

                     // Accounts that refuse cellular are skipped before the nickname is compared,
                     // so a refused target account gets neither a status change nor a register
                     // attempt.
                     if (account.getAllow3gCallAcc() == false && getConnectionType() != 4 // WiFi
                     )
                     {
                        Log.e(LOG_TAG, "Attempting to connect over 3G but account Allow3gCall is false");
                        continue;
                     }

                     // Only the account named in the message is registered, and only if it is not
                     // Disabled.
                     if (nickname.equals(account.getNickname())
                                 && (account.getAccountStatus() != EAccountStatus.Disabled))
                     {

                        account.setAccountStatus(EAccountStatus.TryingToRegister);

                        Bundle bdl = new Bundle();
                        bdl.putString("nickname", nickname);

                        Message outMsg = mRegHandler.obtainMessage(MSG_REGISTERING, 0, 0, "");
                        outMsg.setData(bdl);

                        mRegHandler.sendMessage(outMsg);

                        // addAccount runs on this thread. A nonzero result has already been
                        // reported or has queued a reinit.
                        retval = addAccount(account);

                        if (retval == 0)
                        {
                           // The wake lock is taken once, for the first account with incoming
                           // calls.
                           if (account.getIncomingCalls() && !PARTIAL_WAKE_LOCK_acquired)
                           {
                              Log.d(LOG_TAG, "Acquire PARTIAL_WAKE_LOCK");
                              Log.printlnSimplified(4, "Account", "Acquire PARTIAL_WAKE_LOCK");
                              manage_partial_wake_lock(true);
                              PARTIAL_WAKE_LOCK_acquired = true;
                           }
                        }
                     }
                  }
               }

               break;
            // Removes pending registers and retries first, so a delayed MSG_DO_REGISTER cannot
            // re-enable the account after this point.
            case MSG_DO_UNREGISTER:
               Log.d(LOG_TAG, "got MSG_DO_UNREGISTER - " + nickname);

               if (null != nickname)
               {
                  removeStackHandlerMsgs(MSG_DO_REGISTER, nickname);
                  removeReRegisterTimer(nickname);
               }

               Bundle bdl = new Bundle();
               bdl.putString("nickname", nickname);
               Message outMsg = mRegHandler.obtainMessage(MSG_UNREGISTERING, 0, 0, "");
               outMsg.setData(bdl);

               mRegHandler.sendMessage(outMsg);

               // The account is disabled in the stack, and then fully deleted from it when it
               // takes no incoming calls; such accounts are added again by the next addAccount.
               SipMain_swig.disableAccount(nickname);

               if (accountList != null)
               {
                  Iterator<Account> i = accountList.iterator();
                  while (i.hasNext())
                  {
                     Account account = i.next();
                     // accounts without incoming calls are removed from the stack
                     if (nickname.equals(account.getNickname()) && !account.getIncomingCalls())
                     {
                        delete(nickname);
                     }
                  }
               }

               break;
            // Tears down the current state and falls through into MSG_DO_INIT. Registers are
            // cleared, all calls are hung up, SIP and XMPP IM are taken offline and every account
            // is disabled. The primary account is then shown as TryingToRegister, and after a 500
            // ms pause any queued reinits and retry entries are dropped.
            case MSG_DO_REINIT:
            {
               Log.d(LOG_TAG, "got MSG_DO_REINIT - current connection = " + String.valueOf(mConType));

               mREINITInProgress = true;

               // clean all other register msgs
               removeStackHandlerMsgs(MSG_DO_REGISTER);
               mInitialized = false;

               // Every call is hung up, so a reinit during a call ends it; call recovery in
               // dataConnected avoids this path.
               CallManager.getInstance().hangupAllCalls();

               Iterator<Account> ii = accountList.iterator();
               while (ii.hasNext())
               {
                  Account anAccount = ii.next();
                  SIPImManager.getInstance().accountDisConnected(anAccount.getNickname(), true);
               }

               if (mSettingsCtrl.getBool(ESetting.FeatureImps))
               {
                  XMPPImManager.getInstance().logoutAllActive();
               }

               // we only disable if there is no possibility to re-enable

               networkConState = checkNetworkConnectivity();

               SipMain_swig.disableAll(true, (networkConState >= 0 || networkConState == -2));

               // Only the primary account is marked TryingToRegister here, and only on a usable
               // network. On cellular (state 0) its 3G permission must also allow it.
               if (networkConState >= 0)
               {
                  Account pAccount = mAccountsCtrl.getPrimaryAccount();

                  if (pAccount != null)
                  {
                     if (pAccount.getAccountStatus() != EAccountStatus.Disabled)
                     {
                        boolean allowedToRegister = true;

                        if ((networkConState >= 0) && (networkConState != 1))
                        {
                           if (pAccount.getAllow3gCallAcc() == false)
                              allowedToRegister = false;
                        }

                        if (allowedToRegister)
                        {
                           pAccount.setAccountStatus(EAccountStatus.TryingToRegister);

                           bdl = new Bundle();
                           bdl.putString("nickname", pAccount.getNickname());

                           outMsg = mRegHandler.obtainMessage(MSG_REGISTERING, 0, 0, "");
                           outMsg.setData(bdl);

                           mRegHandler.sendMessage(outMsg);
                        }
                     }
                  }
               }

               try
               {
                  // Pause briefly before re-initializing the stack
                  Thread.sleep(500);
               }
               catch (InterruptedException e)
               {
                  Log.e(LOG_TAG, e.toString());
               }

               // Reinit requests that arrived during the teardown are dropped, because this run
               // already covers them.
               removeStackHandlerMsgs(MSG_DO_REINIT);
               removeReRegisterTimer(null);
               // Stamped after the teardown; MSG_NOT_REGISTERED measures the 30000 ms 503 window
               // from here.
               mLastReInit = SystemClock.elapsedRealtime();
            }
            // falls through to MSG_DO_INIT
            case MSG_DO_INIT:
               // Also reached through the fall-through above. Every pending init, retry entry and,
               // for a plain init, register message is cleared, and the stack counts as
               // uninitialized until initStack succeeds.
               Log.d(LOG_TAG, "got MSG_DO_INIT - current connection = " + String.valueOf(mConType));

               removeStackHandlerMsgs(MSG_DO_INIT);

               removeReRegisterTimer(null);

               new ResetCallsTask().execute();

               // clear pending register msgs on a plain init

               if (msg.what == MSG_DO_INIT)
               {
                  removeStackHandlerMsgs(MSG_DO_REGISTER);
               }

               mInitialized = false;

               if (PARTIAL_WAKE_LOCK_acquired)
               {
                  Log.d(LOG_TAG, "MSG_DO_INIT/REINIT. Release PARTIAL_WAKE_LOCK");
                  Log.printlnSimplified(4, "Account", "Release PARTIAL_WAKE_LOCK");
                  manage_partial_wake_lock(false);
                  PARTIAL_WAKE_LOCK_acquired = false;
               }

               // Snapshot for the VPN change check in addAccount.
               mVpnState = isVpnActive();
               
               /* First checking Cpu features */
               SipMain_swig.checkCpuFeatures();      
                             
               // Without a usable network, initStack is not called at all; the failure goes to
               // every account instead, and each account's retry rules then apply.
               int status = checkNetworkConnectivity();

               if (status >= 0)
               {
                  Log.d(LOG_TAG, "initializing stack");

                  initializeStackGlobalSettings();

                  Log.d(LOG_TAG, "Ignore timer task from now on");

                  // Timer task handling is paused while initStack runs and resumed only after a
                  // zero result, or by enableTimer.
                  IGNORE_BRIA_TIMERTASK = true;

                  int result = SipMain_swig.initStack();

                  if (result != 0)
                  {
                     // A -1 result is only logged. The stack stays uninitialized and no retry is
                     // scheduled here.
                     if (result == -1)
                     {
                        Log.d(LOG_TAG, "Registration already in process");
                        Log.printlnSimplified(4, "Account", "Registration already in process");
                     }
                     else if (result == 320010)
                     {
                        // This result is handled with startReRegisterTimer, using the nickname of
                        // the message, which is empty for reinit messages.
                        Log.e(LOG_TAG, "STUN resolution error");
                        Log.printlnSimplified(6, "Account", "STUN resolution error");
                        // If STUN resolution fails, schedule the next registration attempt.
                        startReRegisterTimer(nickname);
                     }
                     else if (result == PJSIP_STATUS_VPN_CONNECTION_FAILED)
                     {
                        Log.w(LOG_TAG, "Failed to create TSCF Tunnel " + result);
                        Log.printlnSimplified(5, "Account", "Failed to create TSCF Tunnel " + result);
                        String description = Utils.getResourceString("tTscfTunnelErrorDescription");

                        // Only SIP accounts receive the tunnel failure.
                        globalRegistrationFailure(result, description, true);
                     }
                     else
                     {
                        Log.e(LOG_TAG, "Registration Failed " + result);
                        Log.printlnSimplified(6, "Account", "Registration Failed " + result);
                        String description = Utils.getResourceString("tRegManagerErrorDescriptionSIP");
                        globalRegistrationFailure(result, description, true);
                     }
                                          
                  }
                  else
                  {
                     IGNORE_BRIA_TIMERTASK = false;
                     Log.d(LOG_TAG, "Resume timer task from now on");

                     // Login follows immediately unless battery saver is on. After a
                     // deregistration, login happens anyway.
                     mInitialized = true;
                     // Skip login while in battery saver mode, unless deregistered
                     if (!mController.getAccountsCtrl().getEvents().getInBatterySaver()
                                 || getIsDeregistered())
                     {
                        Log.d(LOG_TAG, "After init, loginAllActive");

                        loginAllActive();
                     }
                  }
               }
               else
               {
                  String description = Utils.getResourceString("tNoDataNetworkAvailable");

                  if (status == -2)
                  {
                     if (mSettingsCtrl.genbandEnabled())
                     {
                        description = Utils.getResourceString("tCellDataConnectionIsNotEnabledGenband");
                     }
                     else
                     {
                        Map<String, EGuiVisibility> visibilities = mSettingsCtrl.getMap(
                                    ESetting.GuiVisibilities, String.class, EGuiVisibility.class);

                        if (visibilities != null)
                        {
                           EGuiVisibility guiVis = visibilities.get("Allow3gCalls");

                           if (guiVis != null && guiVis == EGuiVisibility.Hidden)
                           {
                              description = Utils.getResourceString("tNoWifiConnection");
                           }
                           else
                           {
                              description = Utils.getResourceString("tCellDataConnectionIsNotEnabled");
                           }
                        }
                     }
                  }
                  else if (status == -3)
                  {
                     description = Utils.getResourceString("tThereIsNoDataChannel");
                  }

                  globalRegistrationFailure(status, description, false);
               }
               // Lowered on every path, including failures, so later broken-pipe errors and
               // retries can queue a new reinit.
               mREINITInProgress = false;
               break;

            // All calls are hung up and the accounts disabled before the stack is destroyed.
            case MSG_DO_DESTROY:
               Log.d(LOG_TAG, "got MSG_DO_DESTROY");

               CallManager.getInstance().hangupAllCalls();

               networkConState = checkNetworkConnectivity();
               SipMain_swig.disableAll(true, (networkConState >= 0 || networkConState == -2));
               SipMain_swig.destroyStack();
               break;                      
            case MSG_DO_CODEC:
               Log.d(LOG_TAG, "got MSG_DO_CODEC");
               setCodecs();
               
               break;
            // Queued by fireOnRegistered once per observer for the registered account.
            case MSG_DO_REG_SUB_START:
               Log.i(LOG_TAG, "regEventSubscribeStart");
               SipMain_swig.regEventSubscribeStart(nickname);

               break;
            default:
               Log.d(LOG_TAG, "Unexpected message " + msg.what);
               break;
         }
      }
   }

   /**
    * Runs on the Timer thread every 5000 ms until clearInitWatchTimer. Example: if the stack
    * thread last handled a watchdog at 0 ms and this run is at 65000 ms, 65000 - 60000 exceeds 0
    * and the thread is rebuilt.
    */
   class RegistrationWatcherTask extends TimerTask
   {
      @Override
      public void run()
      {

         Log.d(LOG_TAG, "watchdog");
         if (SystemClock.uptimeMillis() - 60000 > mLastWatchdog)
         {
            // All messages should be processed far faster than this, we can
            // state bad things are happening
            Log.e(LOG_TAG, "No watchdog for 60 seconds - very bad");
            // Rebuilding drops every message still queued on the old looper. The new thread only
            // receives what is sent from here on.
            destroyStackThread();
            createStackThread();
         }

         // Posted on every run; handling it updates mLastWatchdog and may start the initial init.
         sendStackHandlerMsg(MSG_DO_WATCHDOG, "", 0);
      }
   }

   private class ResetCallsTask extends AsyncTask<Void, Void, Void>
   {
      @Override
      protected Void doInBackground(Void... params)
      {
         return null;
      }
   }

   private PendingIntent getPendingIntentForTimer(int entryId)
   {
      Intent intent = new Intent(TIMER_ACTION);
      String uri = EXTRA_TIMER_SCHEME + "://0";
      intent.setData(Uri.parse(uri));
      PendingIntent pi = PendingIntent.getBroadcast(mPWLService, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
      return pi;
   }

   private void listNetworkInterfaces(){

      try
      {
         Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();

         if (en != null)
         {
            while (en.hasMoreElements())
            {
               NetworkInterface intf = en.nextElement();

               String netIfc = intf.getDisplayName();

               if (netIfc != null)
               {
                  Log.d(LOG_TAG, "Net Interface - Display Name:" + intf.getDisplayName());
                  Log.d(LOG_TAG, "Net Interface - Name:" + intf.getName());
                  Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();

                  while (enumIpAddr.hasMoreElements())
                  {
                     InetAddress inetAddress = enumIpAddr.nextElement();
                     Log.d(LOG_TAG, netIfc + " Net Interface - INET address - Host Address: " + inetAddress.getHostAddress());
                     Log.d(LOG_TAG, netIfc + " Net Interface - INET address - Host Name: " + inetAddress.getHostName());
                     Log.d(LOG_TAG, netIfc + " Net Interface - INET address - Host Cannonical Name: " + inetAddress.getCanonicalHostName());                     
                  }
               }
            }
         }
      }
      catch (SocketException e)
      {
         Log.e(LOG_TAG, e.toString());
      }
   }
   
   /**
    * Only when presence is managed by the app, each SIP account with IM presence is sent an
    * appear-offline presence with an empty note. A null nickname means all active SIP accounts; an
    * unknown nickname sends nothing.
    */
   private void sendPresenceUpdate(String accNickname)
   {
      if (mSettingsCtrl.getBool(ESetting.FeatureManagePresenceByApp))
      {
         Presence presence = new Presence(null, null);
         presence.setStatus(Presence.EPresenceStatus.eAppearOffline);
         presence.setPresenceNote("");

         ArrayList<Account> accounts;

         if (accNickname != null)
         {
            //single account
            accounts = new ArrayList<Account>();
            Account account = mAccountsCtrl.getAccount(accNickname);
            
            if(account != null)
               accounts.add(account);
         }
         else
         {
            //all active
            accounts = (ArrayList<Account>)mAccountsCtrl.getActiveAccounts(EAccountType.Sip);
         }
         
         for (Account account : accounts)
         {
            if (account != null && account.getType().ordinal() == EAccountType.Sip.ordinal()
                        && account.getIsIMPresence())
            {
               SIPImManager.getInstance().sendPresenceUpdate(account, presence, false);
            }
         }
      }
   }

   public boolean waitingToReInit()
   {
      return waitReInit;
   }

   public boolean isInitialized()
   {
      return mInitialized;
   }

   /**
    * Returns 10 when LowLatencyControl is on and 20 otherwise.
    */
   private int getEchoCancelationTail()
   {
      int tail;

      try
      {
         if (mSettingsCtrl.getBool(ESetting.LowLatencyControl))
         {
            tail = Integer.parseInt("10");
         }
         else
         {
            tail = Integer.parseInt("20");
         }
      }
      catch (NumberFormatException e)
      {
         Log.e(LOG_TAG, "Unable to parse DEFAULT_ECHO_WEBRT_LENGTH = 20");
         tail = 20;
      }

      return tail;
   }

   private void manage_partial_wake_lock(boolean toAcquire)
   {
      
   }

   /**
    * Returns 1 for Wi-Fi and 0 for any other connected network while Allow3gCall is on. It returns
    * -1 when the active network is not connected, -2 for a non-Wi-Fi network with Allow3gCall off,
    * and -3 with no active network, which also resets the connection manager's type. Callers treat
    * a negative value as unusable.
    */
   public int checkNetworkConnectivity()
   {

      int retval = 0;
      String activeNetworkType = new String();
      int activeNetworkTypeInt = -1;
      String activeNetworkSubtype = new String();
      int activeNetworkSubtypeInt = -1;

      ConnectivityManager conMgr = (ConnectivityManager)Utils.getContext()
                  .getSystemService(Context.CONNECTIVITY_SERVICE);

      NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

      if (netInfo != null)
      {
         if (netInfo.isConnected() == false)
         {
            Log.e(LOG_TAG, "Network is not connected");
            Log.printlnSimplified(6, "Network Settings", "Network is not connected");
            activeNetworkType = new String("none");
            activeNetworkSubtype = new String("none");
            retval = -1;

            if (netInfo.isAvailable())
            {
               Log.d(LOG_TAG, "Network is disconnected, but is available");
               Log.printlnSimplified(4, "Network Settings", "Network is disconnected, but is available");
            }
         }
         else
         {
            activeNetworkType = netInfo.getTypeName();
            activeNetworkTypeInt = netInfo.getType();
            activeNetworkSubtype = netInfo.getSubtypeName();
            activeNetworkSubtypeInt = netInfo.getSubtype();

            if (activeNetworkTypeInt == ConnectivityManager.TYPE_WIFI)
            {
               Log.d(LOG_TAG, "Wifi network - ok to register");
               Log.printlnSimplified(4, "Network Settings", "Wifi network - ok to register");
               retval = 1;
            }
            else
            {
               if (mSettingsCtrl.getBool(ESetting.Allow3gCall))
               {
                  // Slow cellular subtypes are only logged; they still return 0.
                  if (activeNetworkSubtypeInt == TelephonyManager.NETWORK_TYPE_GPRS
                              || activeNetworkSubtypeInt == TelephonyManager.NETWORK_TYPE_EDGE
                              || activeNetworkSubtypeInt == TelephonyManager.NETWORK_TYPE_CDMA
                              || activeNetworkSubtypeInt == TelephonyManager.NETWORK_TYPE_1xRTT)
                  {
                     Log.d(LOG_TAG, "Cellular network below 3G speeds - ok to register");
                     Log.printlnSimplified(4, "Network Settings", "Cellular network below 3G speeds - ok to register");
                  }
               }
               else
               {
                  Log.d(LOG_TAG, "Connected to cellular network, but allow3g is disabled");
                  Log.printlnSimplified(4, "Network Settings", "Connected to cellular network, but allow3g is disabled");
                  
                  retval = -2;
               }
            }
         }
      }
      else
      {
         if (mConnectionManager != null)
            mConnectionManager.resetConType();
         Log.d(LOG_TAG, "No network connectivity");
         Log.printlnSimplified(4, "Network Settings", "No network connectivity");

         retval = -3;
      }

      String msg = "[Network Type] " + activeNetworkTypeInt + "-" + activeNetworkType + " Network Subtype "
                  + activeNetworkSubtypeInt + "-" + activeNetworkSubtype;
      Log.d(LOG_TAG, msg);
      Log.printlnSimplified(4, "Network Settings", msg);

      return retval;
   }

   /** Print out all Network Interfaces and their IPs (using android wrapper) **/
   private void printAllNetworkInterfaces()
   {
      StringBuilder sb = new StringBuilder();
      try
      {
         Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();

         if (en != null)
         {
            int nicnt = 0;
            while (en.hasMoreElements())
            {
               NetworkInterface intf = en.nextElement();
               StringBuilder sb1 = new StringBuilder();
               sb1.append("Network Interface " + nicnt + ":  name: " + intf.getName()
                     + ", display name: " + intf.getDisplayName() );
               sb1.append('\n');
               Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
               while (enumIpAddr.hasMoreElements())
               {
                  InetAddress inetAddress = enumIpAddr.nextElement();

                  // Loopback addresses are left out; each interface is logged as one block.
                  if (!inetAddress.isLoopbackAddress())
                  {
                     String ipAddress = Utils.getIpAddressAsText(inetAddress.getAddress());
                     if (!TextUtils.isEmpty(ipAddress))
                     {
                        sb1.append("ipaddress: " + ipAddress);
                        sb1.append('\n');
                     }
                     else
                     {
                        Log.w(LOG_TAG, "Faild to get IP address from byte array");
                     }
                  }
               }
               // log one card as a chunk. Avoid split lines in any case
               Log.d(LOG_TAG, sb1.toString());                  
            }
         }
      }
      catch (Throwable e)
      {
         Log.e(LOG_TAG, "Get local IP error", e);
      }
   }   
   
   /**
    * Asks the network controller for the local IP, and returns an empty string when the controller
    * or the address is missing.
    */
   private String getLocalIp()
   {
      INetworkCtrlEvents netCtrl = mController.getNetworkCtrl().getEvents();
      
      if (netCtrl != null)
      {
         String localIPAddress = netCtrl.getLocalIPAddress();

         if (localIPAddress != null)
         {
            Log.d(LOG_TAG, "Local IP address " + localIPAddress);

            return localIPAddress;
         }
      }

      return "";
   }

   private boolean isVpnEnabled()
   {
      return mSettingsCtrl.getBool(ESetting.UseVpn);
   }
   
   /**
    * Returns "" for an empty list. With several addresses it picks the first non-loopback IPv4
    * address, or else the first non-loopback one of any kind. A single address is used unless it
    * is loopback. The result is "" when nothing qualifies or the text conversion fails.
    */
   private String getPreferableIpAddress(List<InetAddress> IpAddresses){
      
      InetAddress bestInetAddr = null;
      String result = "";
      
      if(IpAddresses.size() == 0) {
         return result;
      } else if (IpAddresses.size() > 1) {
         
         // more than 1 address, select non loopback IPv4 one 
         boolean foundipv4 = false;
         Iterator<InetAddress> inadItr = IpAddresses.iterator();
         while (inadItr.hasNext()) {
            InetAddress inadx = inadItr.next();
            if (inadx instanceof Inet4Address) {
               if (!inadx.isLoopbackAddress()) {
                  bestInetAddr = inadx;
                  foundipv4 = true;
                  break;
               }
            }
         }
         
         if (!foundipv4){
            // did not find ipv4, select non-loopback ipv6
            inadItr = IpAddresses.listIterator();
            while (inadItr.hasNext()) {
               InetAddress inadx = inadItr.next();
               if (!inadx.isLoopbackAddress()) {
                  bestInetAddr = inadx;
                  break;
               }
            }
         }
      } else{
         // get first address - (1 only)
         InetAddress inaddr = IpAddresses.get(0);
         if (!inaddr.isLoopbackAddress())
         {
            bestInetAddr = inaddr;
         }
      }
      
      if (bestInetAddr != null)
      {
         String ipAddress = Utils.getIpAddressAsText(bestInetAddr.getAddress());
         if (!TextUtils.isEmpty(ipAddress))
         {            
            result = ipAddress;
         }
         else
         {
            Log.w(LOG_TAG, "Faild to get IP address from byte array");
         }
      }
      else
      {
         Log.w(LOG_TAG, "No valid InetAddress for the current Network Interface");
      }
      
      return result;
   }
   
   // Returns the local IP of the first VPN-like interface, or an empty string
   private String getVpnLocalIp()
   {
      printAllNetworkInterfaces();
      try
      {
         Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();

         if (en != null)
         {
            while (en.hasMoreElements())
            {
               NetworkInterface intf = en.nextElement();

               String netIfc = intf.getDisplayName();

               // An interface counts as VPN-like when its display name starts with ppp, tun, tap,
               // l2t or ips.
               if (netIfc != null && netIfc.length() >= 3
                           && (netIfc.substring(0, 3).equals("ppp") || netIfc.substring(0, 3).equals("tun")
                                       || netIfc.substring(0, 3).equals("tap") || netIfc.substring(0, 3).equals("l2t") || netIfc
                                       .substring(0, 3).equals("ips")))
               {
                  List<InetAddress> listIpAddr = Collections.list(intf.getInetAddresses());
                  if (listIpAddr.isEmpty() == false)
                  {
                     // The first such interface with addresses decides, even when
                     // getPreferableIpAddress returns "" for it.
                     return getPreferableIpAddress(listIpAddr);
                  }
               }
            }
         }
      }
      catch (SocketException e)
      {
         Log.e(LOG_TAG, e.toString());
      }

      return "";
   }

   // Returns true when VPN is used
   private boolean isVpnActive()
   {
      boolean vpnActive = false;

      // Needs the UseVpn setting and a VPN-like interface with a usable address. Each call
      // enumerates and logs all interfaces, so addAccount pays that cost several times.
      if (mSettingsCtrl.getBool(ESetting.UseVpn) == false)
      {
         Log.i(LOG_TAG, "Using VPN  is disabled by user.");

         Log.printlnSimplified(4, "Settings", "Using VPN  is disabled by user.");
      }
      else
      {
         if (TextUtils.isEmpty(getVpnLocalIp()) == false)
         {            
            vpnActive = true;
         }
      }
      
      return vpnActive;
   }

   private static boolean testCert(X509Certificate trustedCert, X509Certificate certificate)
   {
      if (!trustedCert.equals(certificate))
      {
         // System cert and our test certificate differs, test that the trusted cert issue is the
         // signer of our certificate
         try
         {
            trustedCert.verify(certificate.getPublicKey());
         }
         catch (Exception e)
         {
            return false;
         }
      }

      Log.i(LOG_TAG, "TRUSTED CERT");
      return true;
   }

   /**
    * Certificate text from the stack for the last untrusted chain when the user was to be
    * informed. fireOnRegError attaches it as the status tag and then clears it.
    */
   private String lastTlsCertInfo;

   /**
    * Builds X.509 certificates from the DER byte arrays in the given order and validates the path
    * with PKIX against the platform's default trusted issuers, with revocation checking off. A
    * listed exception means untrusted; then, with informUser set, the stack's certificate text is
    * kept for the next failure report.
    */
   private boolean isTlsCertValid(boolean informUser, byte[][] bCertChain, String certificateFromNative)
   {
      boolean certificateTrusted = false;
      lastTlsCertInfo = null;

      try
      {
         CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
         List<X509Certificate> chain = new ArrayList<X509Certificate>(bCertChain.length);

         for (byte[] cb : bCertChain)
         {
            ByteArrayInputStream inStream = new ByteArrayInputStream(cb);
            X509Certificate certificate = (X509Certificate)certFactory.generateCertificate(inStream);
            chain.add(certificate);
         }

         CertPath path = certFactory.generateCertPath(chain);

         TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         // A null KeyStore makes TrustManagerFactory use the platform's default trust store.
         tmf.init((KeyStore)null);
         X509TrustManager xtm = (X509TrustManager)tmf.getTrustManagers()[0];

         Set<TrustAnchor> caTrust = new HashSet<TrustAnchor>();

         for (X509Certificate caCert : xtm.getAcceptedIssuers())
         {
            caTrust.add(new TrustAnchor(caCert, null));
         }

         PKIXParameters validatorParams = new PKIXParameters(caTrust);
         validatorParams.setRevocationEnabled(false);
         CertPathValidator cpv = CertPathValidator.getInstance("PKIX");
         PKIXCertPathValidatorResult validatorResult = (PKIXCertPathValidatorResult)cpv.validate(path,
                     validatorParams);

         X509Certificate trustedCert = validatorResult.getTrustAnchor().getTrustedCert();

         Log.d(LOG_TAG, "Trusted CA DN = " + trustedCert.getSubjectDN());

         certificateTrusted = true;
      }
      catch (NoSuchAlgorithmException e)
      {
         Log.w(LOG_TAG, "NoSuchAlgorithmException: " + e.toString());
      }
      catch (KeyStoreException e)
      {
         Log.w(LOG_TAG, "KeyStoreException: " + e.toString());
      }
      catch (CertificateException e)
      {
         Log.w(LOG_TAG, "CertificateException: " + e.toString());
      }
      catch (InvalidAlgorithmParameterException e)
      {
         Log.w(LOG_TAG, "InvalidAlgorithmParameterException: " + e.toString());
      }
      catch (CertPathValidatorException e)
      {
         Log.w(LOG_TAG, "CertPathValidatorException: " + e.toString());
      }

      if (certificateTrusted == false)
      {
         Log.i(LOG_TAG, "UNTRUSTED CERT");

         if (informUser)
         {
            lastTlsCertInfo = certificateFromNative;
         }
      }

      return certificateTrusted;
   }

   /**
    * Creates only what is missing: a thread that already exists is reused and only the handler is
    * rebuilt. Nothing is created while shutting down, which leaves stackHandler null.
    */
   private void createStackThread()
   {
      Log.d(LOG_TAG, "createStackThread()");

      if (!mShuttingDown)
      {
         if (handlerThread == null)
         {
            handlerThread = new HandlerThread("SipStackThread");
            handlerThread.start();
         }

         if (stackHandler == null)
         {
            stackHandler = new StackHandler(handlerThread.getLooper());
         }
      }
      else
      {
         Log.d(LOG_TAG, "createStackThread() RegistrationManager destroyed");
      }
   }

   /**
    * Quitting discards messages still queued on the looper. Both references are set to null, so
    * the next sendStackHandlerMsg builds a fresh thread unless shutting down.
    */
   private void destroyStackThread()
   {
      Log.d(LOG_TAG, "destroyStackThread()");
      handlerThread.quit();
      handlerThread = null;
      stackHandler = null;
      
   }

}
