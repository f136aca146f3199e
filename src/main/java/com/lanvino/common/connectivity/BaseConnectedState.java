/*
 * Base for connected states that holds the IP address and network interface name supplied through
 * the network-parameter setters. onEnter runs the parent entry, which sets the alive flag, and
 * then asks the subclass to refresh these values through updateNetworkParams. A null argument to
 * either setter is logged and ignored, so the field keeps its previous or empty value.
 */
package com.lanvino.common.connectivity;

import com.lanvino.common.util.Log;

/**
 * Base class for all connected states.
 *
 */
abstract class BaseConnectedState extends BaseConnectivityState implements
		ConnectivityController.INetworkParams
{
	protected String mIpAddr = "";
	protected String mNetIfc = "";
	protected String nativeIP = "";

	@Override
	public boolean onEnter()
	{
		super.onEnter();

		updateNetworkParams();

		return true;
	}

	@Override
	public void setIPAddress(String ipAddr)
	{
		if (ipAddr != null)
		{
			mIpAddr = ipAddr;
		}
		else
			Log.w("ConnectivityController", "ipAddr null, "
					+ this.getClass().getSimpleName() + " (BaseConnectedState), ");
	}

	@Override
	public void setNetworkIfcName(String infcName)
	{
		if (infcName != null)
		{
			mNetIfc = infcName;
		}
		else
			Log.w("ConnectivityController", "infcName null, "
					+ this.getClass().getSimpleName() + " (BaseConnectedState), ");
	}

	@Override
	public String getIPAddress()
	{
		return mIpAddr;
	}

	protected abstract void updateNetworkParams();
}
