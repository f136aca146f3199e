/*
 * Samples the packet counters of one call from CallManager on a java.util.Timer thread and keeps
 * the last ten samples of each counter for audio and video. It reports quality to its
 * IPhoneCtrlCallStat owner. On each tick, onTimeout fetches video statistics into the shared mStat
 * list and shifts them into the video rows, then clears mStat, fetches audio statistics and shifts
 * those into the audio rows, so mStat holds audio values when checkQuality reads it. The first ten
 * audio samples only set a baseline and fill the window; after that every tick runs checkQuality.
 * goodQualityProven compares the latest counters with the baseline, and finishCall stops the
 * timer.
 */
package com.lanvino.common.controller.phone;

import com.lanvino.common.suainterface.CallManager;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.timer.ITimerTask;
import com.lanvino.common.util.timer.TimeoutTask;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Class for gathering call statistic
 */
class CallStatHandler implements ITimerTask
{
	private final String LOG_TAG = "CallStatHandler";
	
    private int mCallId;  // ID of a call for which the call statistic is being gathered
    private IPhoneCtrlCallStat mPhoneCtrlStat;
	private CallManager mCallManager;
    /**
     * Reused buffer filled by CallManager.getCallStatistic; by position, 0, 1 and 2 feed the TX
     * packet, loss and reordered windows, 4, 5 and 6 the RX ones, and 3 and 7 are read directly as
     * TX and RX jitter.
     */
    private List <Integer> mStat;
    /**
     * The timer runs onTimeout on its own thread; finishCall cancels it and nulls both fields.
     */
    private TimeoutTask  mOneSecTimerTask;
    private Timer mOneSecTicker;
    /**
     * Set by checkQuality when the audio packet counter did not move across the window;
     * goodQualityProven refuses good quality while either flag is true, which includes the time
     * before the first check.
     */
    private boolean mRxPkgCountNotProgressed = true;
    private boolean mTxPkgCountNotProgressed = true;
    /**
     * Each row is a sliding window with slot 0 newest and slot 9 oldest, shifted by
     * addNewStatEntry; packet rows start at -1 to mark slots not yet filled.
     */
    private int last10PkgRx [][] = new int[2][10]; // 0 - audio, 1 - video
    private int last10PkgTx [][]; // 0 - audio, 1 - video
    private int last10LossRx [][]; // 0 - audio, 1 - video
    private int last10LossTx [][] = new int[2][10]; // 0 - audio, 1 - video
    private int last10ReorderedRx [][]; // 0 - audio, 1 - video
    private int last10ReorderedTx [][]; // 0 - audio, 1 - video
    /**
     * Audio counter values from the first successful audio sample, used by goodQualityProven as
     * the baseline.
     */
    private int mFirstLossRx = 0;
    private int mFirstPkgRx = 0;
    private int mFirstLossTx = 0;
    private int mFirstPkgTx = 0;
    /**
     * Compared directly with the jitter values at mStat indices 7 and 3; set to 200 in the
     * constructor when mFeaturePoorNetworkQuality is on.
     */
    private int mJitterLimit;
    private boolean mRxProcessingStarted = false;
    private boolean mRxVidPkgCountProgressed  = false;
    private boolean mRxVidProcessingActive  = false;
    private boolean mRxVidProcessingStarted = false;
    private int mVideoSampleCnt;
    /**
     * Initialised true and not changed in this class, so the constructor allocates every window
     * and checkQuality runs the reorder, jitter and network-issue steps.
     */
    private boolean mFeaturePoorNetworkQuality = true;
    /**
     * Copied from the owner at construction; when true, each audio check fires an ePacketLossEvent
     * carrying the TX loss percentage.
     */
    boolean bShowLossInCall = false;
    
    // Number of initial audio samples collected before quality checks start
    private int mInitCntAud = 10;

	/**
	 * Constructor: initialize data for gathering
	 */
	public CallStatHandler(int callId, IPhoneCtrlCallStat phoneCtrl)
	{
	    mCallId = callId;
	    // With a null owner no list, task or timer is created, so onTimeout never runs and the
	    // instance only answers getID.
	    if (phoneCtrl == null)
	    {
	        Log.e(LOG_TAG, "phoneCtrl is null");
	        return;
	    }
	    mPhoneCtrlStat = phoneCtrl;
		mStat = new ArrayList <Integer>();	
        mOneSecTimerTask = new TimeoutTask(this);
        mOneSecTicker = new Timer ("OneSecTicker_" + mCallId);
	    Log.d(LOG_TAG, "Initiating call statistic gathering for call ID: " + mCallId);
	    bShowLossInCall = phoneCtrl.showingPacketLossInfo();
	    
        mCallManager = CallManager.getInstance();
        
        // Because mFeaturePoorNetworkQuality starts true this branch is taken, allocating all
        // window rows and sampling once per second starting immediately.
        if (!(phoneCtrl.isThisVersionRated()) || bShowLossInCall || mFeaturePoorNetworkQuality)
        {
            last10PkgTx = new int [2][10];
            for (int i = 0; i < 10; i++)
            {
                last10PkgTx [0][i] = -1;
                last10PkgTx [1][i] = -1;
            }
            if (mFeaturePoorNetworkQuality)
            {
                last10PkgRx = new int [2][10];
                for (int i = 0; i < 10; i++)
                {
                    last10PkgRx [0][i] = -1;
                    last10PkgRx [1][i] = -1;
                }
                last10LossRx = new int [2][10];
                last10ReorderedRx = new int [2][10];
                last10ReorderedTx = new int [2][10];
                mJitterLimit = 200;
            }
            mOneSecTicker.scheduleAtFixedRate(mOneSecTimerTask, 0, 1000);
        }
        else
        { 
            // Poll every 5 seconds
            mOneSecTicker.scheduleAtFixedRate(mOneSecTimerTask, 0, 5000);
        }
        
        mVideoSampleCnt = 0;
	}
	
	public int getID()
	{
	    return mCallId;
	}
	
    /**
     * Pushes one sample from mStat into the six windows of the given media row; the jitter values
     * at indices 3 and 7 are not kept in windows.
     */
    private void fillLastStatData(int mediaIDX)
    {
        addNewStatEntry(last10PkgTx [mediaIDX],mStat.get(0));
        addNewStatEntry(last10LossTx[mediaIDX],mStat.get(1));
        addNewStatEntry(last10PkgRx [mediaIDX],mStat.get(4));
        addNewStatEntry(last10LossRx[mediaIDX],mStat.get(5));
        addNewStatEntry(last10ReorderedRx[mediaIDX],mStat.get(6));
        addNewStatEntry(last10ReorderedTx[mediaIDX],mStat.get(2));
    }

	/**
	 * Execution of task triggered periodically (set in the constructor) 
	 */
	@Override
        public void onTimeout() 
    {
        if (mCallManager != null)
        {
            // Video is sampled first; the second clear makes sure that the later index-based reads
            // see only audio values.
            mStat.clear(); // Needed
            handleVideoStats();

            mStat.clear(); 
            // The false argument goes with filling the audio row 0, while handleVideoStats passes
            // true and fills the video row 1.
            if (mCallManager.getCallStatistic(mCallId, mStat, false) == true)
            {
                mRxProcessingStarted = mCallManager.getRxProcessed();
                fillLastStatData(0);
                // mInitCntAud counts down from 10. The first sample sets the baseline, the next
                // nine only fill the window, and from the eleventh audio sample on every tick runs
                // checkQuality, by which time slot 9 holds a real value instead of -1.
                if (mInitCntAud <= 0)
                {
                    checkQuality(0);
                }
                else
                {
                    if (mInitCntAud == 10)
                    {
                        mFirstLossRx = mStat.get(5);
                        mFirstPkgRx  = mStat.get(4);
                        mFirstLossTx = mStat.get(1);
                        mFirstPkgTx  = mStat.get(0);
                    }
                    mInitCntAud--;
                }
            }
        }
	}
	
	/**
	 * Shifts slots 0 to 8 down one place, dropping the value in slot 9, then stores newVal in slot
	 * 0; e.g. {5,4,…} with 6 becomes {6,5,4,…}.
	 */
	private void addNewStatEntry(int stat[], int newVal)
	{
    for (int i = 9; i > 0; i--)
    {
      stat [i] = stat [i-1];
    }
    stat[0] = newVal;
	}
	
	/**
	 * Returns missingPkg as a percentage of denominator, rounded to the nearest integer with exact
	 * halves rounded down, or -1 when the denominator is zero or negative. Example: 7 of 45 gives
	 * 700/45 = 15 remainder 25, and 25 > 22, so the result is 16; 7 of 40 gives 17 remainder 20,
	 * which is not above 20, so the result stays 17.
	 */
	private int calculatePercent(int missingPkg, int denominator)
	{
      if (denominator <= 0)
      {
          Log.w(LOG_TAG, "Division by null!");
          return -1;
      }
      else
      {
          int ratio = missingPkg  * 100 / denominator;
          int rest = (missingPkg *100) % denominator;
          if ( rest > denominator/2 )
          {
              ratio++;  

          }
          return ratio;
      }
	}
	
	/**
	 * Compares the newest slot with the oldest, which spans nine sampling intervals. Both loss
	 * tests always run; the reorder and jitter tests run only while every earlier test passed. The
	 * combined outcome goes out as one eNetworkissueEvent per call.
	 */
	private void checkQuality(int mediaIDX)
	{
      boolean bQualityOK = true;
      int difLoss, difPkgRx, difPkgTx, percent;

      difPkgRx = last10PkgRx[mediaIDX][0] - last10PkgRx[mediaIDX][9];
      difPkgTx = last10PkgTx[mediaIDX][0] - last10PkgTx[mediaIDX][9];

      if ((mFeaturePoorNetworkQuality) || (mediaIDX == 0))
      {
          difLoss = last10LossRx[mediaIDX][0] - last10LossRx[mediaIDX][9];
        
          mRxPkgCountNotProgressed = (difPkgRx == 0);
    	  	  
          // The range test skips the ratio when a counter went backwards or the losses exceed the
          // packets; e.g. 30 lost of 500 received gives 6%, which is above 5% and marks quality as
          // poor.
          if ( (difLoss >= 0) && (difLoss <= difPkgRx) )
          {
              // check only with 5%
              percent = calculatePercent(difLoss, difPkgRx);
              if (percent > 5)
              {
                  bQualityOK = false;
                  Log.d(LOG_TAG,(mediaIDX == 0 ? "Audio stream " : "Video stream ") + " RX  Loss ratio " + percent + "%");
              }
          }
          difLoss = last10LossTx[mediaIDX][0] - last10LossTx[mediaIDX][9];
        
          mTxPkgCountNotProgressed = (difPkgTx == 0);
        
          if ( (difLoss >= 0) && (difLoss <= difPkgTx) )
          {
              // With no TX packets in the window calculatePercent returns -1, which passes the 5%
              // test and is what the packet-loss event then carries.
              percent = calculatePercent(difLoss, difPkgTx);
              if (mediaIDX == 0)
              {
                  if (bShowLossInCall)
                  {
                      mPhoneCtrlStat.fireCallStatEvent(IPhoneCtrlCallStat.ECallStatEvent.ePacketLossEvent, false, percent, mCallId);
                  }
              }
              if (percent > 5)
              {
                  bQualityOK = false;
                  Log.d(LOG_TAG,(mediaIDX == 0 ? "Audio stream " : "Video stream ") + " TX  Loss ratio " + percent + "%");
              }
          }
      }
      
      if (mFeaturePoorNetworkQuality)
      {
      
          if (bQualityOK)
          {
              difLoss = last10ReorderedRx[mediaIDX][0] - last10ReorderedRx[mediaIDX][9]; 
              if ( (difLoss >= 0) && (difLoss <= difPkgRx) )
              {
            	  // check only with 2%
                          percent = calculatePercent(difLoss, difPkgRx);
                  if (percent > 2)
                  {
                      bQualityOK = false;
                      Log.d(LOG_TAG,(mediaIDX == 0 ? "Audio stream " : "Video stream ") + " RX  reordered ratio " + percent + "%");
                  }
              }
          }
          if (bQualityOK)
          {
              difLoss = last10ReorderedTx[mediaIDX][0] - last10ReorderedTx[mediaIDX][9];
              if ((difLoss >= 0) && (difLoss <= difPkgTx))
              {
            		  // check only 2%
            		  percent = calculatePercent(difLoss, difPkgTx);
                  if (percent > 2)
                  {
                      bQualityOK = false;
                      Log.d(LOG_TAG,(mediaIDX == 0 ? "Audio stream " : "Video stream ") + " TX  reordered ratio " + percent + "%");
                  }
              }
          }
          if (bQualityOK)
          {
              // Jitter comes from the latest audio sample in mStat rather than from a window;
              // index 7 is treated as RX and index 3 as TX.
              percent = mStat.get(7); // jitter
              if (percent > mJitterLimit)
              {
                  bQualityOK = false;
                  Log.d(LOG_TAG,(mediaIDX == 0 ? "Audio stream " : "Video stream ") + " RX  Jitter " + percent);
              }
          }
          if (bQualityOK)
          {
              percent = mStat.get(3); // jitter
              if (percent > mJitterLimit)
              {
                  bQualityOK = false;
                  Log.d(LOG_TAG,(mediaIDX == 0 ? "Audio stream " : "Video stream ") + " TX  Jitter " + percent);
              }
          }
      
          // Fired on every check, carrying true when any test failed and 0 as the percentage.
          mPhoneCtrlStat.fireCallStatEvent(IPhoneCtrlCallStat.ECallStatEvent.eNetworkissueEvent, !bQualityOK, 0, mCallId);
      }
    }

	/**
	 * Check if the call quality is good enough at the moment. 
	 */
      public boolean goodQualityProven()
    {
        // Good quality needs at least 1000 RX and 1000 TX audio packets since the baseline, both
        // counters moving in the last check, and then RX and TX loss since the baseline of at most
        // 2% each after rounding. Example: 36 losses in 1200 packets gives 3% and fails, while 30
        // in 1200 is exactly 2.5%, which rounds down to 2 and passes.
        boolean goodQuality = false;
        int difRxPkg, difTxPkg, difLoss, percent;
        final int MIN_PKG_COUNT   = 1000; // Analyze the quality at least after 1000 pkg
     
        Log.d(LOG_TAG, "Code statistics for the call with callID = " + mCallId + ":");
        Log.d(LOG_TAG, "RxPkgCnt/RxPkgLost = " + 
                  last10PkgRx[0][0] + "/" + last10LossRx[0][0] + 
            ";   TxPkgCnt/TxPkgLost = " + 
                  last10PkgTx[0][0] + "/" + last10LossTx[0][0]);  
            
        // Reads slot 0 of the audio windows, so before the first sample this is the initial -1
        // minus a zero baseline.
        difRxPkg = last10PkgRx[0][0] - mFirstPkgRx;
        Log.d(LOG_TAG, "difRxPkg=" + difRxPkg + ", mFirstPkgRx=" + mFirstPkgRx);
        if (difRxPkg >= MIN_PKG_COUNT)
        {
          difTxPkg = last10PkgTx[0][0] - mFirstPkgTx;
          Log.d(LOG_TAG, "difTxPkg=" + difTxPkg + ", mFirstPkgTx=" + mFirstPkgTx); 
          if (last10PkgTx[0][0] - mFirstPkgTx < MIN_PKG_COUNT)
          {
              Log.d(LOG_TAG, "difTxPkg is less than MIN_COUNT");
          }
          else if (mRxPkgCountNotProgressed)
          {
              Log.d(LOG_TAG, "dmRxPkgCountNotProgressed is true");
          }
          else if (mTxPkgCountNotProgressed)
          {
              Log.d(LOG_TAG, "mTxPkgCountNotProgressed is true");
          }
          else
          {
              difLoss = last10LossRx[0][0] - mFirstLossRx;
              Log.d(LOG_TAG, "difRXLoss=" + difLoss + ", mFirstLossRx=" + mFirstLossRx);
              percent = calculatePercent(difLoss, difRxPkg);
              if (percent > 2)
              {
                  Log.d(LOG_TAG, "RxLossRation is bigger than 2%");
              }
              else 
              {
                  difLoss = last10LossTx[0][0] - mFirstLossTx;
                  Log.d(LOG_TAG, "difTXLoss=" + difLoss + ", mFirstLossTx=" + mFirstLossTx);
                  percent = calculatePercent(difLoss, difTxPkg);
                  if (percent > 2)
                  {
                      Log.d(LOG_TAG, "TxLossRation is bigger than 2%");
                  }
                  else
                  {
                      goodQuality = true;
                  }
              }
          }

        }
        return goodQuality;
    }
	
	/**
	 * Stop gathering statistic
	 */
	public void finishCall()
	{
	    Log.d(LOG_TAG, "Finishing call statistic gathering for call ID: " + mCallId);
	    // A second call finds the timer already null and only logs; cancel on the Timer stops any
	    // further onTimeout runs.
	    if (mOneSecTicker != null)
	    {
    		mOneSecTicker.cancel();
    		mOneSecTicker.purge();
    		mOneSecTicker = null;
    		mOneSecTimerTask = null;
	    }
	}
	
    private void handleVideoStats()
    {
      if (mCallManager.getCallStatistic(mCallId, mStat, true) == true)
      {
          fillLastStatData(1);
          mVideoSampleCnt++;
          // Compares the two newest video samples, so video counts as progressing only when RX
          // packets rose during the last interval.
          if (last10PkgRx[1][0] > last10PkgRx[1][1])
          {
              mRxVidPkgCountProgressed = true;
          }
          else
          {
              mRxVidPkgCountProgressed = false;
          }

          mRxVidProcessingStarted = mCallManager.getVideoRxProcessed();
          
          if (mRxVidPkgCountProgressed && mRxVidProcessingStarted)
          {
              mRxVidProcessingActive = true;
          }
          else
          {
              mRxVidProcessingActive = false;
          }
            
          // Report the receiving video state on every other sample
          if ((mVideoSampleCnt % 2) != 0)
          {
        	  // The count is 1 after the first sample, so reports go out on the 1st, 3rd, 5th and
        	  // later odd video samples, every second tick.
        	  mPhoneCtrlStat.updateReceivingVideostate(mCallId, mRxVidProcessingActive);
          }
        }
    }

    /**
     * Holds what CallManager.getRxProcessed returned on the latest successful audio fetch; false
     * before the first one.
     */
    public boolean isAudioProcessingStarted() 
    {
        return mRxProcessingStarted;
    }
}
