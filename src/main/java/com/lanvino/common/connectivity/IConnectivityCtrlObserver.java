package com.lanvino.common.connectivity;

public interface IConnectivityCtrlObserver
{
	public enum EDataConType
	{
		/** No connection to network established */
		eNone,

		/** Connected to the Wireless network. */
		eWiFi,

		/** Connected to the Mobile network. */
		eCell,
		
		/** Connected to VPN */
		eVPN
	}

	/**
	 * currentConnChanged is true when the active connection is a different one from before.
	 */
	public void onDataConnected(EDataConType conType, IConnectivityEvents.ECellType cellType, boolean currentConnChanged);

	/**
	 * Sent when no data connection remains.
	 */
	public void onDataDisconnected_();

	public void onServiceStatusChanged(EServiceState aServiceState);

	public enum EServiceState
	{
		/** The mobile device is back in network */
		eAvailable,

		/** no service, just lost service */
		eLost,

		/** work RF is turned off */
		ePowOff,

		/** The mobile device is in the emergency mode */
		eEmergency
	}

	/**
	 * True when data runs over the cellular network.
	 */
	public void onCellModeChanged(boolean isCellMode);

	/**
	 * Connectivity controller notifies observers about suspended state
	 */
	public void onDataSuspended(boolean fSuspended);
}
