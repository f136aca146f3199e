/*
 * Cellular technology categories reported with connectivity events, with the ordinal of each noted
 * beside it.
 */
package com.lanvino.common.connectivity;

public interface IConnectivityEvents
{
	
	public enum ECellType
	{
		eNone, // 0
		e2G, // 1
		e2_5G, // 2
		e3G, // 3
		e3_5G, // 4
		e3_75G,	// 5
		e4G, // 6
		eCdma, // 7 
		e1RxTT, //8
		eEvDo0, //9
		eEvDoA, //10
	}
	
}
