package com.lanvino.common.util.timer;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;

import java.util.TimerTask;

public class TimeoutTask extends TimerTask
{
    protected ITimerTask _mTimerTask;

    public TimeoutTask(ITimerTask aTimerTask) 
    { 
        _mTimerTask = aTimerTask; 
    }

    @Override
    public void run()
    {
        Runnable lRunner = new Runnable()
        {
            @Override
            public void run()
            {
                try 
                { 
                    _mTimerTask.onTimeout(); 
                } 
                catch(Throwable t) 
                { 
                    Log.e("TimeoutTask", "Timer exception: " + t.getMessage()); 
                }
            }
        };
        
        Threading.executeOnMainThread(lRunner);
    }
}
