/*
 * Caches a user's BroadWorks service settings fetched from the XSI server named in settings and
 * pushes edits back to it. The services are Anywhere, three kinds of call forwarding, do not
 * disturb, remote office and simultaneous ring. Every load, set, location change and enterprise
 * call runs on its own new thread, using the username, domain and password of the BroadWorks
 * account from the settings controller. Results land in the cached fields, and observers learn of
 * them through onDataChanged posted to the main thread. A full reload clears the cache, starts
 * seven loads half a second apart and counts their completions down, so onReloadDataFinished fires
 * once all seven have reported. Provisioning login stores credentials and starts that reload;
 * logout drops the cache, and failures show as short toasts.
 */
package com.lanvino.common.controller.settings.bw;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.contact.bw.IBWContactCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;

/**
 * Serves as the actions object handed out by getEvents and as a provisioning observer. The cached
 * fields are written by the per-request worker threads and by the main thread, and are read by
 * whatever thread calls the getters.
 */
public class BWServiceMgtController extends RCtrlBase<IBWServiceMgtCtrlObserver,IBWServiceMgtCtrlActions> implements IAccountsCtrlObserver, IProvisioningCtrlObserver, IBWServiceMgtCtrlActions {

	/**
	 * Tag passed to every Log call in this class.
	 */
	private static final String THIS_FILE  = "BWDoNotDisturbDetailsScreen";
	private Context context;
	private IController controller;
	private ISettingsCtrlActions settingsCtrl;
	
	/**
	 * Holds the result of the last successful load or set. Null means never loaded, cleared by
	 * clearData, or the last load failed. The getters hand out clones of these objects.
	 */
	private CallForwardingAlways callForwardingAlways = null;
	private CallForwardingBusy callForwardingBusy = null;
	private CallForwardingNoAnswer callForwardingNoAnswer = null;
	private DoNotDisturb doNotDisturb = null;
	private RemoteOffice remoteOffice = null;
	private SimultaneousRingPersonal simultaneousRingPersonal = null;
	private BroadWorksAnywhere broadWorksAnywhere = null;

	/**
	 * Number of load completions still expected in the current full reload. reloadData sets it to
	 * 7, and fireOnDataChanged decrements it and reports the reload finished when it reaches zero.
	 */
	private int reloadDataCounter;
	/**
	 * Wall-clock milliseconds when the latest enterprise call was started, or -1 when none counts.
	 * isEnterpriseCallTimePeriod reads it and resets it.
	 */
	private long lastEnterpriseCallTime = -1;
	
	/**
	 * Pause in milliseconds used by sleep between staggered requests. When it is zero or less,
	 * sleep returns at once.
	 */
	private static int SLEEP_TIME = 500;
	/**
	 * Length of the window in milliseconds, after an enterprise call is started, during which
	 * isEnterpriseCallTimePeriod can report true.
	 */
	private static long ENTERPRISE_CALL_TIME_PERIOD = 5000;
	
	public BWServiceMgtController(IController controller, Context context){
		this.context = context;
		this.controller = controller;
		// These settings actions supply both the BroadWorks account credentials and the XSI server
		// address for every request in this class.
		this.settingsCtrl = controller.getSettingsCtrl().getEvents();
		// This registration is what makes login start the automatic reload and logout clear the
		// cache.
		controller.getProvisioningCtrl().getObservable().attachObserver(this);
	}
	
	@Override
	public void shutDown() throws Throwable {
	}

	@Override
	public IBWServiceMgtCtrlActions getEvents() {
		return this;
	}

	@Override
	public void reloadAllBroadWorksData() {
		reloadData();

		// The call log is reloaded only when the enterprise call log setting is on. Otherwise
		// contacts are requested right away with no pause.
		if(settingsCtrl.getBool(ESetting.BroadWorksEnterpriseCallLog)){
			ICommLogCtrlEvents bwCommLogCtrl = controller.getBroadWorksCommLogCtrl().getEvents();
			bwCommLogCtrl.reloadCommLogData();
			sleep();
		}	
		
		IBWContactCtrlEvents bwContactCtrl = controller.getBWContactCtrl().getEvents();
		bwContactCtrl.reloadContactData();
	}
	
	/**
	 * Clears the cache on the calling thread, so the getters return null at once, and then loads
	 * all seven services from a worker thread.
	 */
	private void reloadData(){
		clearData();
		
		Runnable run = new Runnable() {
			@Override
			public void run() {
				try{
					// This count must match the seven load calls below. Each load posts exactly
					// one fireOnDataChanged whether it succeeds or fails, so seven completions
					// bring the counter to zero and fire onReloadDataFinished once. Adding or
					// removing a service means changing this number too.
					reloadDataCounter = 7;

					// Each load call only starts its own thread and returns, so the sleeps space
					// out the request starts rather than waiting for responses. With 500 ms
					// between them, the seventh request starts about 3 seconds after the first.
					loadBroadWorksAnywhere();
					sleep();
					loadCallForwardingAlways();
					sleep();
					loadCallForwardingBusy();
					sleep();
					loadCallForwardingNoAnswer();
					sleep();
					loadDoNotDisturb();
					sleep();
					loadRemoteOffice();
					sleep();
					loadSimultaneousRingPersonal();
					sleep();
				}
				catch (BroadWorksException e) {
					// A BroadWorksException reaching here skips the loads after the failing one
					// and shows a toast on the main thread. With no data connection, the generic
					// failure text is paired with a no-network hint instead of the exception
					// message.
					Log.w(THIS_FILE, e.getLocalizedMessage());
					final String message = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							if(controller.getNetworkCtrl().getEvents().getConnectionStatus() == INetworkCtrlObserver.EConnType.None){
								Toast.makeText(context, Utils.getResourceString("tBroadWorksServiceManagementLoadingFailed") + "\n" + Utils.getResourceString("tNoDataNetworkAvailable"), Toast.LENGTH_SHORT).show();
							}
							else{
								Toast.makeText(context, Utils.getResourceString("tBroadWorksServiceManagementLoadingFailed") + "\n" + message, Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		};
		new Thread(run).start();
	}
	
	/**
	 * Blocks the current thread for SLEEP_TIME. An interruption is logged and the method returns
	 * early instead of propagating it.
	 */
	private void sleep(){
		if(SLEEP_TIME > 0){
			try {
				Thread.sleep(SLEEP_TIME);
			} catch (InterruptedException e) {
				Log.w(THIS_FILE, e.getLocalizedMessage());
			}
		}
	}
	
	/**
	 * Drops every cached service object. It does not touch reloadDataCounter and does not notify
	 * observers.
	 */
	private void clearData(){
		callForwardingAlways = null;
		callForwardingBusy = null;
		callForwardingNoAnswer = null;
		doNotDisturb = null;
		remoteOffice = null;
		simultaneousRingPersonal = null;
		broadWorksAnywhere = null;
	}

	@Override
	public BroadWorksAnywhere getBroadWorksAnywhere() {
		// Returns a clone of the cached value, or null when nothing is cached because of no load
		// yet, a cleared cache or a failed load.
		return broadWorksAnywhere!=null?broadWorksAnywhere.clone():null;
	}

	@Override
	public void setBroadWorksAnywhere(final BroadWorksAnywhere broadWorksAnywhere) throws BroadWorksException {
		// The account is read on the calling thread and the server write happens on a new thread,
		// so server errors come back as a toast, not as a thrown exception. On success the cache
		// takes the passed object and no onDataChanged is fired. On failure observers get
		// onDataChanged while the getter still returns the previous value.
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();

		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					BroadWorksConnectionManager.setBroadWorksAnywhere(broadWorksAnywhere, broadWorksAccount.getStr(EAccSetting.BwUserName), broadWorksAccount.getDomain(), broadWorksAccount.getStr(EAccSetting.BwPassword), settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
					// Stores the caller's own object reference, not a clone, unlike what the
					// getter hands out.
					BWServiceMgtController.this.broadWorksAnywhere = broadWorksAnywhere;
				}
				catch (BroadWorksException e) {
					final String exceptionMessage = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							Log.w(THIS_FILE, exceptionMessage);
							Toast.makeText(context, Utils.getResourceString("tBroadWorksAnywhereLoadingFailed") + "\n" + exceptionMessage, Toast.LENGTH_SHORT).show();
							fireOnDataChanged();
						}
					});
				}
			}
		};
		new Thread(run).start();
	}	
	
	/**
	 * Fetches the Anywhere settings on a new thread and replaces the cache. On success or failure
	 * it posts one fireOnDataChanged, which notifies observers and also counts toward a running
	 * full reload.
	 */
	public void loadBroadWorksAnywhere() throws BroadWorksException {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();

		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					broadWorksAnywhere = BroadWorksConnectionManager.loadBroadWorksAnywhere(broadWorksAccount.getStr(EAccSetting.BwUserName), broadWorksAccount.getDomain(), broadWorksAccount.getStr(EAccSetting.BwPassword), settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
				}
				catch (BroadWorksException e) {
					final String exceptionMessage = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							// Cleared on the main thread so that a failed load leaves no earlier
							// value in the cache.
							broadWorksAnywhere = null;
							Log.w(THIS_FILE, exceptionMessage);
							Toast.makeText(context, Utils.getResourceString("tBroadWorksAnywhereLoadingFailed") + "\n" + exceptionMessage, Toast.LENGTH_SHORT).show();
						}
					});
				}
				// Posted outside the try so it runs after both outcomes; the reload counter relies
				// on this single post per load.
				Threading.executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						fireOnDataChanged();
					}
				});

			}
		};
		new Thread(run).start();    	
	}
	
	
	@Override
	public void deleteBWBroadWorksAnywhereLocation(final String number) throws BroadWorksException{
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();

		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					BroadWorksConnectionManager.deleteBroadWorksAnywhereLocation(broadWorksAccount.getStr(EAccSetting.BwUserName), broadWorksAccount.getDomain(), broadWorksAccount.getStr(EAccSetting.BwPassword), settingsCtrl.getStr(ESetting.BroadWorksXsiServer), number);
					// loadBroadWorksAnywhere starts a further thread; this worker ends without
					// waiting for it.
					loadBroadWorksAnywhere();
				}
				catch (BroadWorksException e) {
					final String exceptionMessage = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							Log.w(THIS_FILE, exceptionMessage);
							Toast.makeText(context, Utils.getResourceString("tBroadWorksAnywhereLoadingFailed") + "\n" + exceptionMessage, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		};
		new Thread(run).start();
	}

	@Override
	public void createBWBroadWorksAnywhereLocation(final BroadWorksAnywhereLocation obj) throws BroadWorksException {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();

		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					BroadWorksConnectionManager.createBroadWorksAnywhereLocation(obj, broadWorksAccount.getStr(EAccSetting.BwUserName), broadWorksAccount.getDomain(), broadWorksAccount.getStr(EAccSetting.BwPassword), settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
					loadBroadWorksAnywhere();
				}
				catch (BroadWorksException e) {
					final String exceptionMessage = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							Log.w(THIS_FILE, exceptionMessage);
							Toast.makeText(context, Utils.getResourceString("tBroadWorksAnywhereLoadingFailed") + "\n" + exceptionMessage, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		};
		new Thread(run).start();
	}

	@Override
	public CallForwardingAlways getCallForwardingAlways() {
		// Returns a clone of the cached always-forwarding settings, or null when none are cached.
		return callForwardingAlways!=null?callForwardingAlways.clone():null;
	}

	@Override
	public void setCallForwardingAlways(final CallForwardingAlways callForwardingAlways) throws BroadWorksException {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();

		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					BroadWorksConnectionManager.setCallForwardingAlways(callForwardingAlways, broadWorksAccount.getStr(EAccSetting.BwUserName), broadWorksAccount.getDomain(), broadWorksAccount.getStr(EAccSetting.BwPassword), settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
					BWServiceMgtController.this.callForwardingAlways = callForwardingAlways;
				}
				catch (BroadWorksException e) {
					final String exceptionMessage = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							Log.w(THIS_FILE, exceptionMessage);
							Toast.makeText(context, Utils.getResourceString("tBroadWorksCallForwardingAlwaysLoadingFailed") + "\n" + exceptionMessage, Toast.LENGTH_SHORT).show();
							fireOnDataChanged();
						}
					});
				}
			}
		};
		new Thread(run).start();
	}

	/**
	 * Fetches always-forwarding settings on a new thread and replaces the cache. On failure it
	 * nulls the cache and shows a toast, and both outcomes post one fireOnDataChanged.
	 */
	public void loadCallForwardingAlways() throws BroadWorksException {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();

		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					callForwardingAlways = BroadWorksConnectionManager.loadCallForwardingAlways(broadWorksAccount.getStr(EAccSetting.BwUserName), broadWorksAccount.getDomain(), broadWorksAccount.getStr(EAccSetting.BwPassword), settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
				}
				catch (BroadWorksException e) {
					final String exceptionMessage = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							callForwardingAlways = null;
							Log.w(THIS_FILE, exceptionMessage);
							Toast.makeText(context, Utils.getResourceString("tBroadWorksCallForwardingAlwaysLoadingFailed") + "\n" + exceptionMessage, Toast.LENGTH_SHORT).show();
						}
					});
				}
				Threading.executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						fireOnDataChanged();
					}
				});

			}
		};
		new Thread(run).start();    	
	}

	@Override
	public CallForwardingBusy getCallForwardingBusy() {
		// Returns a clone of the cached busy-forwarding settings, or null when none are cached.
		return callForwardingBusy!=null?callForwardingBusy.clone():null;
	}

	@Override
	public void setCallForwardingBusy(final CallForwardingBusy callForwardingBusy)throws BroadWorksException {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();

		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					BroadWorksConnectionManager.setCallForwardingBusy(callForwardingBusy, broadWorksAccount.getStr(EAccSetting.BwUserName), broadWorksAccount.getDomain(), broadWorksAccount.getStr(EAccSetting.BwPassword), settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
					BWServiceMgtController.this.callForwardingBusy = callForwardingBusy;
				}
				catch (BroadWorksException e) {
					final String exceptionMessage = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							Log.w(THIS_FILE, exceptionMessage);
							Toast.makeText(context, Utils.getResourceString("tBroadWorksCallForwardingBusyLoadingFailed") + "\n" + exceptionMessage, Toast.LENGTH_SHORT).show();
							fireOnDataChanged();
						}
					});
				}
			}
		};
		new Thread(run).start();
	}

	/**
	 * Fetches busy-forwarding settings on a new thread. The cache is nulled on failure, and one
	 * completion notification is posted either way.
	 */
	public void loadCallForwardingBusy() throws BroadWorksException {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();

		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					callForwardingBusy = BroadWorksConnectionManager.loadCallForwardingBusy(broadWorksAccount.getStr(EAccSetting.BwUserName), broadWorksAccount.getDomain(), broadWorksAccount.getStr(EAccSetting.BwPassword), settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
				}
				catch (BroadWorksException e) {
					final String exceptionMessage = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							callForwardingBusy = null;
							Log.w(THIS_FILE, exceptionMessage);
							Toast.makeText(context, Utils.getResourceString("tBroadWorksCallForwardingBusyLoadingFailed") + "\n" + exceptionMessage, Toast.LENGTH_SHORT).show();
						}
					});
				}
				Threading.executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						fireOnDataChanged();
					}
				});

			}
		};
		new Thread(run).start();    	
	}

	@Override
	public CallForwardingNoAnswer getCallForwardingNoAnswer() {
		// Returns a clone of the cached no-answer forwarding settings, or null when none are
		// cached.
		return callForwardingNoAnswer!=null?callForwardingNoAnswer.clone():null;
	}

	@Override
	public void setCallForwardingNoAnswer(final CallForwardingNoAnswer callForwardingNoAnswer)throws BroadWorksException {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();

		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					BroadWorksConnectionManager.setCallForwardingNoAnswer(callForwardingNoAnswer, broadWorksAccount.getStr(EAccSetting.BwUserName), broadWorksAccount.getDomain(), broadWorksAccount.getStr(EAccSetting.BwPassword), settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
					BWServiceMgtController.this.callForwardingNoAnswer = callForwardingNoAnswer;
				}
				catch (BroadWorksException e) {
					final String exceptionMessage = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							Log.w(THIS_FILE, exceptionMessage);
							Toast.makeText(context, Utils.getResourceString("tBroadWorksCallForwardingNoAnswerLoadingFailed") + "\n" + exceptionMessage, Toast.LENGTH_SHORT).show();
							fireOnDataChanged();
						}
					});
				}
			}
		};
		new Thread(run).start();
	}

	/**
	 * Fetches no-answer forwarding settings on a new thread. A failure nulls the cache, and one
	 * fireOnDataChanged follows either outcome.
	 */
	public void loadCallForwardingNoAnswer() throws BroadWorksException {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();

		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					callForwardingNoAnswer = BroadWorksConnectionManager.loadCallForwardingNoAnswer(broadWorksAccount.getStr(EAccSetting.BwUserName), broadWorksAccount.getDomain(), broadWorksAccount.getStr(EAccSetting.BwPassword), settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
				}
				catch (BroadWorksException e) {
					final String exceptionMessage = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							callForwardingNoAnswer = null;
							Log.w(THIS_FILE, exceptionMessage);
							Toast.makeText(context, Utils.getResourceString("tBroadWorksCallForwardingNoAnswerLoadingFailed") + "\n" + exceptionMessage, Toast.LENGTH_SHORT).show();
						}
					});
				}
				Threading.executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						fireOnDataChanged();
					}
				});

			}
		};
		new Thread(run).start();    	
	}

	@Override
	public DoNotDisturb getDoNotDisturb() {
		// Returns a clone of the cached do-not-disturb settings, or null when none are cached.
		return doNotDisturb!=null?doNotDisturb.clone():null;
	}

	@Override
	public void setDoNotDisturb(final DoNotDisturb doNotDisturb)throws BroadWorksException {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();

		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					BroadWorksConnectionManager.setDoNotDisturb(doNotDisturb, broadWorksAccount.getStr(EAccSetting.BwUserName), broadWorksAccount.getDomain(), broadWorksAccount.getStr(EAccSetting.BwPassword), settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
					BWServiceMgtController.this.doNotDisturb = doNotDisturb;
				}
				catch (BroadWorksException e) {
					final String exceptionMessage = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							Log.w(THIS_FILE, exceptionMessage);
							Toast.makeText(context, Utils.getResourceString("tBroadWorksDoNotDisturbLoadingFailed") + "\n" + exceptionMessage, Toast.LENGTH_SHORT).show();
							fireOnDataChanged();
						}
					});
				}
			}
		};
		new Thread(run).start();
	}

	/**
	 * Fetches do-not-disturb settings on a new thread. A failure nulls the cache, and one
	 * completion notification is posted either way.
	 */
	public void loadDoNotDisturb() throws BroadWorksException {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();

		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					doNotDisturb = BroadWorksConnectionManager.loadDoNotDisturb(broadWorksAccount.getStr(EAccSetting.BwUserName), broadWorksAccount.getDomain(), broadWorksAccount.getStr(EAccSetting.BwPassword), settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
				}
				catch (BroadWorksException e) {
					final String exceptionMessage = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							doNotDisturb = null;
							Log.w(THIS_FILE, exceptionMessage);
							Toast.makeText(context, Utils.getResourceString("tBroadWorksDoNotDisturbLoadingFailed") + "\n" + exceptionMessage, Toast.LENGTH_SHORT).show();
						}
					});
				}
				Threading.executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						fireOnDataChanged();
					}
				});

			}
		};
		new Thread(run).start();    	
	}
	
	@Override
	public RemoteOffice getRemoteOffice() {
		// Returns a clone of the cached remote office settings, or null when none are cached.
		return remoteOffice!=null?remoteOffice.clone():null;
	}

	@Override
	public void setRemoteOffice(final RemoteOffice remoteOffice)throws BroadWorksException {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();

		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					BroadWorksConnectionManager.setRemoteOffice(remoteOffice, broadWorksAccount.getStr(EAccSetting.BwUserName), broadWorksAccount.getDomain(), broadWorksAccount.getStr(EAccSetting.BwPassword), settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
					BWServiceMgtController.this.remoteOffice = remoteOffice;
				}
				catch (BroadWorksException e) {
					final String exceptionMessage = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							Log.w(THIS_FILE, exceptionMessage);
							Toast.makeText(context, Utils.getResourceString("tBroadWorksRemoteOfficeLoadingFailed") + "\n" + exceptionMessage, Toast.LENGTH_SHORT).show();
							fireOnDataChanged();
						}
					});
				}
			}
		};
		new Thread(run).start();
	}

	/**
	 * Fetches remote office settings on a new thread. A failure nulls the cache, and one
	 * fireOnDataChanged follows either outcome.
	 */
	public void loadRemoteOffice() throws BroadWorksException {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();

		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					remoteOffice = BroadWorksConnectionManager.loadRemoteOffice(broadWorksAccount.getStr(EAccSetting.BwUserName), broadWorksAccount.getDomain(), broadWorksAccount.getStr(EAccSetting.BwPassword), settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
				}
				catch (BroadWorksException e) {
					final String exceptionMessage = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							remoteOffice = null;
							Log.w(THIS_FILE, exceptionMessage);
							Toast.makeText(context, Utils.getResourceString("tBroadWorksRemoteOfficeLoadingFailed") + "\n" + exceptionMessage, Toast.LENGTH_SHORT).show();
						}
					});
				}
				Threading.executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						fireOnDataChanged();
					}
				});

			}
		};
		new Thread(run).start();    	
	}
	
	@Override
	public SimultaneousRingPersonal getSimultaneousRingPersonal() {
		// Returns a clone of the cached simultaneous ring settings, or null when none are cached.
		return simultaneousRingPersonal!=null?simultaneousRingPersonal.clone():null;
	}

	@Override
	public void setSimultaneousRingPersonal(final SimultaneousRingPersonal simultaneousRingPersonal)throws BroadWorksException {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();

		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					BroadWorksConnectionManager.setSimultaneousRingPersonal(simultaneousRingPersonal, broadWorksAccount.getStr(EAccSetting.BwUserName), broadWorksAccount.getDomain(), broadWorksAccount.getStr(EAccSetting.BwPassword), settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
					BWServiceMgtController.this.simultaneousRingPersonal = simultaneousRingPersonal;
				}
				catch (BroadWorksException e) {
					final String exceptionMessage = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							Log.w(THIS_FILE, exceptionMessage);
							Toast.makeText(context, Utils.getResourceString("tBroadWorksSimultaneousRingLoadingFailed") + "\n" + exceptionMessage, Toast.LENGTH_SHORT).show();
							fireOnDataChanged();
						}
					});
				}
			}
		};
		new Thread(run).start();
	}
	
	/**
	 * Fetches simultaneous ring settings on a new thread. This is the seventh load in a full
	 * reload; a failure nulls the cache, and one completion notification is posted either way.
	 */
	public void loadSimultaneousRingPersonal() throws BroadWorksException {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();

		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					simultaneousRingPersonal = BroadWorksConnectionManager.loadSimultaneousRingPersonal(broadWorksAccount.getStr(EAccSetting.BwUserName), broadWorksAccount.getDomain(), broadWorksAccount.getStr(EAccSetting.BwPassword), settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
				}
				catch (BroadWorksException e) {
					final String exceptionMessage = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							simultaneousRingPersonal = null;
							Log.w(THIS_FILE, exceptionMessage);
							Toast.makeText(context, Utils.getResourceString("tBroadWorksSimultaneousRingLoadingFailed") + "\n" + exceptionMessage, Toast.LENGTH_SHORT).show();
						}
					});
				}
				Threading.executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						fireOnDataChanged();
					}
				});

			}
		};
		new Thread(run).start();    	
	}
	
	@Override
	public void callEnterpriseNumber(final String phoneNumber) throws BroadWorksException{
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();

		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					BroadWorksConnectionManager.callEnterpriseNumber(phoneNumber, broadWorksAccount.getStr(EAccSetting.BwUserName), broadWorksAccount.getDomain(), broadWorksAccount.getStr(EAccSetting.BwPassword), settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
				}
				catch (BroadWorksException e) {
					final String exceptionMessage = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							Log.w(THIS_FILE, exceptionMessage);
							// A failed call resets the time to -1 so that no call window is
							// reported for it.
							lastEnterpriseCallTime = -1;
							Toast.makeText(context, Utils.getResourceString("tBroadWorksEnterpriseCallCannotBeCompleted") + "\n" + exceptionMessage, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		};
		lastEnterpriseCallTime = System.currentTimeMillis();
		new Thread(run).start();
	}

	@Override
	public boolean isEnterpriseCallTimePeriod() {
		long tempLastEnterpriseCallTime = lastEnterpriseCallTime;
		lastEnterpriseCallTime = -1;
		// The >= 0 test stops -1 (no call recorded, already queried, or failed) from counting as a
		// recent call.
		return tempLastEnterpriseCallTime >= 0 && System.currentTimeMillis()-tempLastEnterpriseCallTime < ENTERPRISE_CALL_TIME_PERIOD;
	}
	
	/**
	 * Notifies observers, then counts down only while a reload is in progress; outside a reload
	 * the counter stays at 0. After reloadData sets 7, the seventh call takes it from 1 to 0 and
	 * fires onReloadDataFinished once.
	 */
	private void fireOnDataChanged(){
		notifyObserver(new INotificationAction<IBWServiceMgtCtrlObserver>() {
			@Override
			public void execute(IBWServiceMgtCtrlObserver a_observer) {
				a_observer.onDataChanged();
			}
		});
		
		if(reloadDataCounter > 0){
			reloadDataCounter--;
			if(reloadDataCounter == 0){
				fireOnReloadDataFinished();
			}
		}
	}
	
	private void fireOnReloadDataFinished(){
		notifyObserver(new INotificationAction<IBWServiceMgtCtrlObserver>() {
			@Override
			public void execute(IBWServiceMgtCtrlObserver a_observer) {
				a_observer.onReloadDataFinished();
			}
		});
	}

	/**
	 * Account callbacks trigger no action here.
	 */
	@Override
	public void onAccountStatusChanged(Account account, EAccountStatus newAccountStatus, int errorCode, String errorMsg) {}

	@Override
	public void onPrimaryAccountChanged(Account primaryAccount) {}

	@Override
	public void onAccountChangedDeletedOrAdded(Account account) {}

	@Override
	public void onAccountVMNumberChanged(VoiceMail vmAccount) {}

	@Override
	public void onVpnConnectionFailed(int status, String status_txt) {}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> a_ctrl) {}

	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState a_state) {
		if(a_state == EProvisioningLoginState.LoggedIn){
			String bwUsername = settingsCtrl.getStr(ESetting.BroadWorksXsiUsername);
			String bwPassword = settingsCtrl.getStr(ESetting.BroadWorksXsiPassword);
			// The fallback applies to the pair: if either XSI value is empty, both are replaced by
			// the provisioning username and password, so an XSI username is never combined with a
			// provisioning password.
			if(TextUtils.isEmpty(bwUsername) || TextUtils.isEmpty(bwPassword)){
				bwUsername = settingsCtrl.getStr(ESetting.ProvisioningUsername);
				bwPassword = settingsCtrl.getStr(ESetting.ProvisioningPassword);
			}
			// The chosen values may still be null, in which case the account is left alone and no
			// reload starts. Empty strings pass this check.
			if(bwUsername != null && bwPassword != null){
				try {
					Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
					broadWorksAccount.set(EAccSetting.BwUserName, bwUsername);
					broadWorksAccount.set(EAccSetting.BwPassword, bwPassword);

					// Runs before reloadData, so each load reads the account only after it has
					// been changed and saved here.
					controller.getAccountsCtrl().getEvents().changeAccount(broadWorksAccount, true);

					reloadData();
				}
				catch (BroadWorksException e) {
					// A BroadWorksException from this block is logged at info level, and the
					// reload is skipped if it had not started.
					Log.i(THIS_FILE, e.getMessage());
				}
			}
		}
		else if(a_state == EProvisioningLoginState.LoggedOut){
			// Only the cache is cleared. Observers are not notified and the reload counter is left
			// as it is.
			clearData();
		}
	}

	/**
	 * Provisioning errors trigger no action here.
	 */
	@Override
	public void onProvisioningError(ProvisioningError a_error) {}




}
