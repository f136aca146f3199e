/*
 * Turns system connectivity-change broadcasts into numeric messages for a registered Handler.
 * onReceive acts only between registerHandler and unregisterHandler. It first looks for a
 * connected network in the broadcast's main network info and then in its other-network info, and
 * it sends code 204 when neither is connected. For a connected network, netInfoToMsg picks a code
 * from the network type and mobile subtype, and the message also carries that type and subtype in
 * arg1 and arg2.
 */
package com.lanvino.common.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.lanvino.common.util.Log;

public class ConnectivityReceiver extends BroadcastReceiver
{

	private Handler _mHandler;

	private NetworkInfo mNetworkInfo;

	/**
	 * False until registerHandler is called, so broadcasts received before that, or after
	 * unregisterHandler, are only logged.
	 */
	private boolean mListening;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) && mListening)
		{
			boolean fConnectionExist = false;

			Log.i("ConnectivityReceiver", "onReceived() called OK " + intent);

			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

			if (noConnectivity)
			{
				Log.i("ConnectivityReceiver", " No connectivity!");
			} else
			{
				mNetworkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				if (mNetworkInfo != null && mNetworkInfo.isConnected())
				{
					fConnectionExist = true;
				} else
				{
					if (mNetworkInfo == null)
					{
						Log.w("ConnectivityReceiver", "EXTRA_NETWORK_INFO returns null");
					} else
					{
						Log.i("ConnectivityReceiver", "EXTRA_NETWORK_INFO is not in connected state");
					}

					// The fallback overwrites mNetworkInfo, so from here on it holds the
					// other-network info or null.
					mNetworkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
					if (mNetworkInfo != null && mNetworkInfo.isConnected())
					{
						fConnectionExist = true;
					} else
					{
						if (mNetworkInfo == null)
						{
							Log.w("ConnectivityReceiver", "EXTRA_OTHER_NETWORK_INFO returns null");
						} else
						{
							Log.i("ConnectivityReceiver", "EXTRA_OTHER_NETWORK_INFO is not in connected state");
						}
					}
				}
			}

			int msgType;

			// 204: not connected
			if (fConnectionExist)
			{
				// Reaching this branch means mNetworkInfo is non-null and connected, which
				// netInfoToMsg relies on.
				msgType = netInfoToMsg(mNetworkInfo);
			} else
			{
				msgType = 204;
			}

			if (_mHandler != null)
			{
				Message message = Message.obtain(_mHandler);
				message.what = msgType;
				// With code 204, mNetworkInfo may be null, so type and subtype are not read.
				if (msgType != 204)
				{
					message.arg1 = mNetworkInfo.getType();
					message.arg2 = mNetworkInfo.getSubtype();
				}
				_mHandler.sendMessage(message);
			}

		} else
		{
			Log.i("ConnectivityReceiver", "onReceived() called " + intent);
		}

	}

	public void registerHandler(Handler target)
	{
		_mHandler = target;

		mListening = true;
	}

	public void unregisterHandler()
	{
		_mHandler = null;
		mListening = false;
	}

	// Maps the current network info to a connectivity message code (500 when unknown)
	private int netInfoToMsg(NetworkInfo ni)
	{
		// Reads the mNetworkInfo field, which is the same object onReceive passes in as ni.
		int msgType = 500;

		if (mNetworkInfo.isAvailable())
		{
			Log.d("ConnectivityReceiver", "Connection available - type " + mNetworkInfo.getType());
			if (mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
			{
				msgType = 200;
			} else if (mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				// Worked example: a mobile network with subtype HSDPA gives 201, and EDGE gives
				// 209.
				switch (mNetworkInfo.getSubtype())
				{
				case TelephonyManager.NETWORK_TYPE_GPRS:
					msgType = 202;
					break;
				case TelephonyManager.NETWORK_TYPE_EDGE:
					msgType = 209;
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
					msgType = 201;
					break;
				case TelephonyManager.NETWORK_TYPE_CDMA:
					msgType = 205;
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
					msgType = 207;
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
					msgType = 208;
					break;
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					msgType = 206;
					break;
				case TelephonyManager.NETWORK_TYPE_HSDPA:
					msgType = 201;
					break;
				case TelephonyManager.NETWORK_TYPE_HSUPA:
					msgType = 201;
					break;
				case TelephonyManager.NETWORK_TYPE_HSPA:
					msgType = 210;
					break;
				case 12:
					msgType = 210;
					break;
				case 13:
					msgType = 210;
					break;
				case 14:
					msgType = 210;
					break;

				// An unmatched mobile subtype keeps the initial value of 500.
				default:
					break;
				}
			} else if (mNetworkInfo.getType() == ConnectivityManager.TYPE_WIMAX)
			{
				// WiMAX and any other non-Wi-Fi, non-mobile type get 201, the same code as UMTS.
				msgType = 201;
			} else
			{
				msgType = 201;
			}
		} else
		{
			// A connected but unavailable network gives 203, whatever its type.
			msgType = 203;
		}

		return msgType;
	}

}
