package com.lanvino.common.util.timer;

/**
 * Work run by a TimeoutTask when its timer fires; onTimeout is called on the main thread.
 */
public interface ITimerTask
{
    public void onTimeout();
}
