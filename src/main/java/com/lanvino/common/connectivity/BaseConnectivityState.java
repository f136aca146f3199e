/*
 * Default state for the connectivity state machine, where every event handler does nothing, so
 * subclasses override only the events they react to. Each onEnter overload sets the alive flag.
 * onExit cancels and forgets every timer made with CreateTimer and then clears the flag.
 * CreateTimer starts a one-shot java.util.Timer that runs a TimeoutTask built with this state.
 */
package com.lanvino.common.connectivity;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.timer.ITimerTask;
import com.lanvino.common.util.timer.TimeoutTask;

import java.util.Iterator;
import java.util.Timer;
import java.util.Vector;

public class BaseConnectivityState implements IConnectivityEvents, ITimerTask
{
	public ConnectivityController.EStates type = null;

	/**
	 * Only timers created through CreateTimer are tracked here, and only these are cancelled by
	 * onExit.
	 */
	Vector<Timer> _timers = new Vector<Timer>();

	boolean _alive = false;

	/**
	 * Helper for creating and adding a timer in the timer vector.
	 * 
	 * @param tname timer name
	 * @param msec delay in milliseconds
	 */
	Timer CreateTimer(String tname, long msec)
	{
		Timer timer = new Timer(tname);
		// Integer division truncates the logged seconds, so a 2500 ms delay is logged as 2.
		String msg = Utils.getResourceString("tTimeMessage") + " " + (msec / 1000)
				+ " " + Utils.getResourceString("tTimeSec");
		Log.i("BaseConnectivityState", "Created: " + tname + ", " + msg);
		timer.schedule(new TimeoutTask(this), msec);
		// Recording the timer lets onExit cancel it if the state is left before the delay expires.
		_timers.add(timer);
		return timer;
	}

	public boolean onEnter()
	{
		_alive = true;
		return true;
	}

	public boolean onEnter(String ipAddr)
	{
		_alive = true;
		return true;
	}

	public boolean onEnter(boolean fMandatory)
	{
		_alive = true;
		return true;
	}

	public boolean onEnter(String ipAddr, ECellType cellType)
	{
		_alive = true;
		return true;
	}

	public void onExit()
	{
		if (!_timers.isEmpty())
		{
			for (Iterator<Timer> itr = _timers.iterator(); itr.hasNext();)
			{
				itr.next().cancel();
			}
			// Cancelled timers cannot be rescheduled, so the list is emptied before the state can
			// be entered again.
			_timers.clear();

			Log.i("BaseConnectivityState", "Clear all timers: " + this.getClass().getSimpleName());
		}
		_alive = false;
	}

	/**
	 * Base states have no address. Connected states override this method to return their stored
	 * value.
	 */
	public String getIPAddress()
	{
		return null;
	}

	public void onTimeout()
	{
	};

	public void onConnectedWifi()
	{
	};

	public void onConnectedCell(ECellType cellType)
	{
	};

	public void onDisconnected()
	{
	};

	public void onCellDisconnected()
	{
	};
	
	public void onSuspended()
	{
	};

	public void onPowerOff()
	{
	};

	public void onCell(ECellType cellType)
	{
	};
	
}
