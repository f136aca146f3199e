/*
 * Runs two kinds of timers and holds a wake lock while each one is handled. Integer-id timers end
 * in RegistrationManager.firePJTimer. String-keyed timers end by sending a stored Message to its
 * Handler. String-keyed timers and integer timers of 1000 ms or more go through AlarmManager
 * broadcasts back to onReceive, which starts a worker thread. Integer timers under 1000 ms start a
 * sleeping TimerJob directly. The pending-id list, the immediate-job table and three index-aligned
 * lists are shared by callers and worker threads under the instance monitor. The static entry
 * points lazily call create with Utils.getContext() when no instance exists yet.
 */
package com.lanvino.common.suainterface;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Timer allow to schedule a task to be processed at a given moment.
 * Wrap the android alarm engine, to allow schedule from JNI level, and process
 * this schedule when it expires.
 * If the schedule request is for an interval less than 1 sec, use immediate
 * processing on a separate thread. The processing threads hold a wake lock
 * while processing the timer entry.
 *
 */
public class BriaTimerWrapper extends BroadcastReceiver
{
	/**
	 * Overwritten in the constructor with the package name plus the current time. The IntentFilter
	 * and every PendingIntent are built after that, so they all use the unique value.
	 */
	private static String TIMER_ACTION = "com.Bria.CPUTimer";
	private static BriaTimerWrapper mInstance;
	private static final Object mInstanceLock = new Object();
	private AlarmManager mAlarmManager;
	private Context mService;
	/**
	 * Set only while this receiver is registered, so setContext never registers twice and quit
	 * unregisters only once.
	 */
	private boolean mServiceRegistered=false;;
	private BriaWakeLock mWakeLock;
	/**
	 * Ids of integer timers still pending, whether in AlarmManager or as a sleeping TimerJob. A
	 * TimerJob fires only if its id is still here when it wakes, so removing the id suppresses the
	 * timer.
	 */
	private final List<Integer> mScheduleEntries = new ArrayList<Integer>();	
	/**
	 * Sleeping TimerJobs keyed by id, so doSchedule and doCancel can find the thread and interrupt
	 * it. Jobs with no delay are never put here.
	 */
	private Hashtable<Integer, TimerJob> mImmediateJobs = new Hashtable();
	
	/**
	 * Index-aligned with the handler and message lists below: position i in all three is one
	 * entry. Every add and remove must touch all three at the same index.
	 */
	private final List<String> mScheduleJavaEntries = new ArrayList<String>();
	private final List<Handler> mScheduleJavaHandlers = new ArrayList<Handler>();
	private final List<Message> mScheduleJavaMessages = new ArrayList<Message>();

	/**
	 * The action is assigned before setContext because setContext builds the IntentFilter from it.
	 */
	private BriaTimerWrapper(Context ctxt) {
		super();
		TIMER_ACTION = Utils.getPackageName() + System.currentTimeMillis(); //to make the Timer action unique
		setContext(ctxt);
	}

	/**
	 * A different context first runs quit, which unregisters, cancels all alarms and clears every
	 * list, and then binds the new services. The registration check runs separately, so after quit
	 * the receiver is registered again with the new context. On the first call every field is
	 * still null or empty, so quit does nothing.
	 */
	private synchronized void setContext(Context ctxt) {
		if (mService != ctxt) {
			quit();
			mService = ctxt;
			mAlarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
			mWakeLock = new BriaWakeLock((PowerManager)ctxt.getSystemService(Context.POWER_SERVICE));
		}
		if (!mServiceRegistered) {
			IntentFilter filter = new IntentFilter(TIMER_ACTION);
			filter.addDataScheme("timer");
			Log.d("BriaTimerWrapper", "Register alarm expiry listener");
			mService.registerReceiver(this, filter);
			mServiceRegistered=true;
		}
	}
	
	private synchronized void quit() {
		Log.d("BriaTimerWrapper", "Unregister alarm expiry listener");
		if (mServiceRegistered) {
			mServiceRegistered=false;
			// unregisterReceiver throws IllegalArgumentException if the receiver is not registered
			// with that context. The exception is only logged, so teardown goes on.
			try{
				mService.unregisterReceiver(this);
			} catch (IllegalArgumentException e) {
				Log.e("BriaTimerWrapper", "Failed unregistering alarm expiry listener", e);
			}
		}
		if (mWakeLock!=null) {
			mWakeLock.reset();
		}				
		if (mAlarmManager!=null) {
			for (Integer entryId: mScheduleEntries) {
				mAlarmManager.cancel(getPendingIntentForTimer(entryId));
			}
			
			for (String entryId: mScheduleJavaEntries) {
			    mAlarmManager.cancel(getPendingIntentForTimerForJava(entryId));
			}
		}
		mScheduleEntries.clear();
		mScheduleJavaEntries.clear();
		mScheduleJavaHandlers.clear();
		mScheduleJavaMessages.clear();
	}
	
	private PendingIntent getPendingIntentForTimer(int entryId) {
		Intent intent = new Intent(TIMER_ACTION);
		String toSend = "timer://" + Integer.toString(entryId);
		intent.setData(Uri.parse(toSend));

		intent.putExtra("com.lanvino.entry", entryId);
		return PendingIntent.getBroadcast(mService, 2, intent, PendingIntent.FLAG_CANCEL_CURRENT);		
	}
	
	
	private PendingIntent getPendingIntentForTimerForJava(String entryId) {
		Intent intent = new Intent(TIMER_ACTION);
		String toSend = "timer://" + entryId;
		intent.setData(Uri.parse(toSend));

		intent.putExtra("com.lanvino.entryjava", entryId);
		return PendingIntent.getBroadcast(mService, 2, intent, PendingIntent.FLAG_CANCEL_CURRENT);		
	}
	
	
	/**
	 * Rescheduling an id replaces it. The old alarm is cancelled, the id is dropped from the list,
	 * and any sleeping job is marked cancelled and interrupted. For example, 250 ms starts a
	 * TimerJob that sleeps 250 ms, while 1500 ms sets a wakeup alarm at elapsedRealtime + 1500. An
	 * interval of 0 or less starts a job that runs at once without being tracked in
	 * mImmediateJobs. Returns 0 only when there is no instance on the short path.
	 */
	private synchronized int doSchedule(int entryId, int intervalMs) {
		boolean rc = true;
		PendingIntent pendingIntent = getPendingIntentForTimer(entryId);
		mAlarmManager.cancel(pendingIntent);
		// The Integer cast selects remove(Object) instead of remove(int index).
		mScheduleEntries.remove((Integer)entryId);
		TimerJob oldJob = mImmediateJobs.remove(Integer.valueOf(entryId));
		if (oldJob != null) {
			oldJob.mCancelled = true;
			oldJob.interrupt();
		}
		// Intervals under 1 sec are processed on a separate thread instead of the alarm manager
		if (intervalMs<1000) {
			Log.d("BriaTimerWrapper", "Schedule small interval=" + intervalMs + " entryId=" + entryId);
			if (mInstance==null) {
				Log.w("BriaTimerWrapper", "Not initialized 1");
				rc=false;
			} else {
				// The id is added before the job starts, because the job checks membership before
				// firing.
				mScheduleEntries.add((Integer)entryId);
				mInstance.treatAlarm(entryId, intervalMs);
			}
		} else {
			long firstTime = SystemClock.elapsedRealtime() + intervalMs;
			mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,firstTime, pendingIntent);
			mScheduleEntries.add((Integer)entryId);
		}
		return (rc ? 1 : 0);
	}

	/**
	 * Builds the key "category type" plus " obj" when obj is not null. Any pending entry with the
	 * same key is cancelled and its handler and message are dropped. The alarm is always set
	 * through AlarmManager, even for short delays, with a floor of 10 ms. For example, 0 becomes
	 * now + 10 and 500 becomes now + 500. Always returns 1.
	 */
	private synchronized int doScheduleForJava(String category, int type, String obj, Handler handle, Message msg, long intervalMs) {
	    
	    String entryId=category + " " + type;
	    
	    if (obj!=null) {   
	        entryId += " " + obj;
	    }
	    
	    PendingIntent pendingIntent = getPendingIntentForTimerForJava(entryId);
	    mAlarmManager.cancel(pendingIntent);
	    int pos = -1;
	    
	    for (int i=0; i<mScheduleJavaEntries.size(); i++) {
	        String tt = mScheduleJavaEntries.get(i);
	        if (tt.equals(entryId)) {
	            pos = i;
	            break;
	        }
	    }
	    
	    if (pos>-1) {
	        mScheduleJavaEntries.remove(pos);
	        mScheduleJavaHandlers.remove(pos);
	        mScheduleJavaMessages.remove(pos);
	    }
	    
	    long firstTime = SystemClock.elapsedRealtime();
	    if (intervalMs < 10) {
		firstTime += 10;
	    }
	    else {
		firstTime += intervalMs;
	    }
	    
	    mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,firstTime, pendingIntent);
	    mScheduleJavaEntries.add(entryId);
	    mScheduleJavaHandlers.add(handle);
	    mScheduleJavaMessages.add(msg);
	    
	    return 1;
	    
	}
	
	/**
	 * Returns 0 and leaves everything untouched when the id is not pending. A sleeping job is
	 * interrupted but stays in mImmediateJobs. The job's own finally block removes it.
	 */
	private int doCancel(int entryId) {
		boolean rc = true;
		synchronized (this) {				
			if (mScheduleEntries.contains((Integer)entryId)) {
				mAlarmManager.cancel(getPendingIntentForTimer(entryId));
				mScheduleEntries.remove((Integer)entryId);
			} else {
				rc=false;
			}
			if (rc && mImmediateJobs.containsKey(entryId)) {
				TimerJob tj = mImmediateJobs.get(entryId);
				if (tj != null) {
					tj.mCancelled = true;
					tj.interrupt();
				}
			}	
		}
		return (rc ? 1 : 0);
	}
	
	/**
	 * With obj, only the exact key is cancelled. Without obj, every entry of that category and
	 * type is cancelled whatever its obj. For example, category "reg" with type 3 removes "reg 3"
	 * and "reg 3 acc1" but not "reg 31 x", because the type token is compared whole. Always
	 * returns 1, even when nothing matched.
	 */
	private synchronized int doCancelForJava(String category, int type, String obj) {
	    
	    if (obj!=null) {    
		String entryId = category + " " + type + " " + obj;
		mAlarmManager.cancel(getPendingIntentForTimerForJava(entryId));
		int pos = -1;
		
		for (int i=0; i<mScheduleJavaEntries.size(); i++) {
		    String tt = mScheduleJavaEntries.get(i);
		    if (tt.equals(entryId)) {
			pos=i;
			break;
		    }
		}
	    
		if (pos>-1) {
		    mScheduleJavaEntries.remove(pos);
		    mScheduleJavaHandlers.remove(pos);
		    mScheduleJavaMessages.remove(pos);
		}
	    }
	    else {
		// The loop runs backwards so removing index i does not shift entries that are still to be
		// visited.
		for (int i=mScheduleJavaEntries.size() - 1; i>-1; i--) {
		    
		        String entryId = mScheduleJavaEntries.get(i);
			// The category is the text before the first space, and the type is the next token.
			int idx = entryId.indexOf(' ');
			String cat = entryId.trim();
			String tpe = null;
			
			if (idx > -1) {
			    cat = entryId.substring(0, idx).trim();
			    tpe = entryId.substring(idx + 1).trim();
			}
			
			if (cat.equals(category) && tpe != null) {
			    idx = tpe.indexOf(' ');
			    if (idx >-1) {
				tpe = tpe.substring(0, idx).trim();    
			    }
			    
			    // "" + type turns the int into its decimal text so it can be compared with the
			    // parsed token.
			    if (tpe.equals("" + type)) {
				mAlarmManager.cancel(getPendingIntentForTimerForJava(entryId));
				mScheduleJavaEntries.remove(i);
				mScheduleJavaHandlers.remove(i);
				mScheduleJavaMessages.remove(i);
			    }
			}
		}
	    }

	    return 1;
	}

	
	/**
	 * String-keyed alarms carry the entryjava extra. Integer alarms carry only the int extra,
	 * which defaults to -1. Integer alarms are passed on with delay 0, so the job runs at once.
	 * Any exception while starting the job is only logged.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (TIMER_ACTION.equalsIgnoreCase(intent.getAction()))
			if (mInstance==null) {
				Log.w("BriaTimerWrapper", "Not initialized");				
			} else {
				int timerEntry = -1;
				timerEntry = intent.getIntExtra("com.lanvino.entry",-1);
	
				try {
					
					String extraEntryForJava = intent.getStringExtra("com.lanvino.entryjava");
					
					if (extraEntryForJava!=null) {
					    mInstance.treatAlarmForJava(extraEntryForJava);
					}
					else {
					    mInstance.treatAlarm(timerEntry,0);
					}
					
				} catch (Exception e) {
					Log.d("BriaTimerWrapper", "Error: Received unexpected alarm manager event " + timerEntry + " (" + TIMER_ACTION + ")");
				}
		}
	}

	/**
	 * Does nothing when RegistrationManager.IGNORE_BRIA_TIMERTASK is set. Only delayed jobs are
	 * recorded, replacing any earlier mapping, so they can be interrupted. It is also called from
	 * doSchedule while the instance lock is held.
	 */
	public void treatAlarm(int entry, int delay) {
		if (!RegistrationManager.IGNORE_BRIA_TIMERTASK) {
			TimerJob t = new TimerJob(entry, delay);
			if (delay>0) {
				mImmediateJobs.remove(Integer.valueOf(entry));
				mImmediateJobs.put(Integer.valueOf(entry), t);
			}
			t.start();
		}
	}
	
	
	/**
	 * Starts one thread per expiry. The thread looks up and consumes the entry itself.
	 */
	public void treatAlarmForJava(String entry) {
	    TimerJobForJava t = new TimerJobForJava(entry);
	    t.start();
	}
	
	// Public methods =======================================================
	static public void create(Context ctxt) {
		synchronized(mInstanceLock) {
			if (mInstance == null) {
				mInstance = new BriaTimerWrapper(ctxt);
			} else {
				mInstance.setContext(ctxt);
			}
		}
	}


	public static int schedule(int entryId, int time) {
		if (mInstance==null) {   
			Log.d("BriaTimerWrapper", "Timer NOT initialized yet (1). Create it");
			create(Utils.getContext());
		}		
		return mInstance.doSchedule(entryId, time);
	}

	
	
	public static int cancel(int entryId) {
		if (mInstance==null) {
			Log.d("BriaTimerWrapper", "Timer NOT initialized yet (2). Create it");
			create(Utils.getContext());
		}		
		return mInstance.doCancel(entryId);
	}
	
	
	
	
	/**
	 * handler, what and relatedObject are never used. A null obj cancels every entry of the
	 * category and type.
	 */
	public static int cancelADelayedMessage(String category, int type, String obj, Handler handler, int what, Object relatedObject) {
	    if (mInstance==null) {
		Log.d("BriaTimerWrapper", "Timer NOT initialized yet (3). Create it");
		create(Utils.getContext());
	    }

	    // Entries are matched by category, type and obj only
	    return mInstance.doCancelForJava(category, type, obj);
	}


	/**
	 * If the key is already pending it is replaced. At expiry, msg is sent to handler.
	 */
	public static int scheduleADelayedMessage(String category, int type, String obj, Handler handler, Message msg, long delayInMillis) {
	    if (mInstance==null) {
		Log.d("BriaTimerWrapper", "Timer NOT initialized yet (3). Create it");
		create(Utils.getContext());
	    }

	    return mInstance.doScheduleForJava(category, type, obj, handler, msg, delayInMillis);
	}
	
	
	
	/**
	 * Utility class to deliver a scheduled message when its alarm expires.
	 *
	 */
	private class TimerJobForJava extends Thread {

	    private final String entryId;
	    
	    /**
	     * The wake lock is taken in the constructor, before start, and released in run's finally
	     * block.
	     */
	    public TimerJobForJava(String anEntry) {
		super("TimerJobForJava");
		entryId = anEntry;
		mWakeLock.acquire(this);
	    }
	    
	    @Override
	    public void run() {
		
		boolean doFire = false;
		Handler handler = null;
		Message msg = null;
		            
                try {
                    // This is the same monitor the synchronized schedule and cancel methods use,
                    // so the three lists are read and cut in step. The message is sent after the
                    // lock is released.
                    synchronized (BriaTimerWrapper.this) {
    			    
   			int pos = -1;
   						    
   			for (int i=0; i<mScheduleJavaEntries.size(); i++) {
			    String tt = mScheduleJavaEntries.get(i);
			    if (tt.equals(entryId)) {
				pos=i;
				break;
			    }
   			}
   		    
   			if (pos>-1) {
			    mScheduleJavaEntries.remove(pos);
			    handler = mScheduleJavaHandlers.remove(pos);
			    msg = mScheduleJavaMessages.remove(pos);
			    doFire = true;
   			}
                    }
	
                    if (doFire && handler != null && msg != null) {
                	handler.sendMessage(msg);
                    } else {
                	// The key is missing when it was cancelled or rescheduled after its alarm was
                	// delivered.
                	Log.w("BriaTimerWrapper", "Timertask not in record: " + entryId);
                    }		
                } catch (Exception e) {
                    Log.e("BriaTimerWrapper", "Processing timertask error: ", e);
                } finally {
		
                    // After a message was sent, the wake lock is held for another 2000 ms before
                    // release.
                    if (doFire && handler != null && msg != null) {
                	try {
                	    Thread.sleep(2000);
                	} catch (Exception e) {
                	}
                    }
			
                    mWakeLock.release(this);
                }	
	    }
	}
	
	
	
	/**
	 * Utility class to process the jobs when the delay is under 1 sec.
	 *
	 */
	private class TimerJob extends Thread {
		private int mDelay = 0;
		/**
		 * Set by doSchedule and doCancel from other threads, and checked both after the sleep and
		 * under the instance lock.
		 */
		public boolean mCancelled = false;
		private final int entryId;
		/**
		 * The wake lock is taken here and released on every exit path of run.
		 */
		public TimerJob(int anEntry, int delay) {
			super("TimerJob");
			entryId = anEntry;
			mDelay = delay;
			mWakeLock.acquire(this);
		}
		@Override
		public void run() {			
			if (mDelay>0) {
				try{
					Thread.sleep(mDelay);
				} catch (Exception e) {
					// An interrupt from doCancel or doSchedule ends the job without firing.
					if (e instanceof InterruptedException) {
						mCancelled = true;
						mWakeLock.release(this);
						return;
					}
				} finally {
					// The job removes its entry only if it still maps to this job. A replacement
					// job stored by a reschedule must stay in place.
					synchronized (mImmediateJobs) {
						if (mImmediateJobs.get(Integer.valueOf(entryId)) == this) {
							mImmediateJobs.remove(Integer.valueOf(entryId));
						}
					}
				}				
			}
			// A cancel can arrive after the sleep has ended without an interrupt. It is checked
			// here and again under the lock.
			if (mCancelled) {
				mWakeLock.release(this);
			} else {			
				try {
					boolean doFire = false;
					synchronized (BriaTimerWrapper.this) {				
						// The job fires only while it is not cancelled and the id is still
						// recorded, so a cancel or reschedule suppresses the timer.
						if (!mCancelled && mScheduleEntries.contains((Integer)entryId)) {
							mScheduleEntries.remove((Integer)entryId);
							doFire=true;
						}
					}
					if (doFire) {
						// When RegistrationManager has no instance, the id is still consumed and
						// nothing fires.
						if (RegistrationManager.getInstance()!=null) {
							RegistrationManager.getInstance().firePJTimer(entryId);
						}
					} else {
						Log.w("BriaTimerWrapper", "Timertask not in record: " + entryId);
					}
				} catch (Exception e) {
					Log.e("BriaTimerWrapper", "Processing timertask error: ", e);
				} finally {
					mWakeLock.release(this);
				}
			}
		}
	}
}
