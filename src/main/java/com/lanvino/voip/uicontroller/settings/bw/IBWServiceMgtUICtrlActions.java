/*
 * The contract the UI uses to manage BroadWorks services. It holds the screen states, a bulk
 * reload, a get/set pair for each service, adding and removing Anywhere locations by phone number,
 * and a call action. Every setter, the location methods and the call action declare
 * BroadWorksException; the getters and the reload declare none.
 */
package com.lanvino.voip.uicontroller.settings.bw;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;

public interface IBWServiceMgtUICtrlActions extends IUICtrlEvents
{
	/**
	 * The screen states for the service management UI; eDefault is the state a controller starts
	 * in.
	 */
	public enum EBWServiceMgtUIState implements IUIStateEnum {
		eDefault,
		eMainScreen,
		eDetailedScreen;
	}

	/**
	 * Asks for every service's data again; the end is reported through the observer's
	 * onReloadDataFinished.
	 */
	public void reloadAllBroadWorksData();

	public BroadWorksAnywhere getBroadWorksAnywhere();
	public void setBroadWorksAnywhere(BroadWorksAnywhere broadWorksAnywhere) throws BroadWorksException;
	/**
	 * A location is removed by its phone number, but it is created from a full location object.
	 */
	public void deleteBWBroadWorksAnywhereLocation(String phoneNumber) throws BroadWorksException;
	public void createBWBroadWorksAnywhereLocation(BroadWorksAnywhereLocation broadWorksAnywhereLocation) throws BroadWorksException;

	public CallForwardingAlways getCallForwardingAlways(); 
	public void setCallForwardingAlways(CallForwardingAlways callForwardingAlways) throws BroadWorksException;

	public CallForwardingBusy getCallForwardingBusy(); 
	public void setCallForwardingBusy(CallForwardingBusy callForwardingBusy) throws BroadWorksException;

	public CallForwardingNoAnswer getCallForwardingNoAnswer(); 
	public void setCallForwardingNoAnswer(CallForwardingNoAnswer callForwardingNoAnswer) throws BroadWorksException;

	public DoNotDisturb getDoNotDisturb();
	public void setDoNotDisturb(DoNotDisturb doNotDisturb) throws BroadWorksException;

	public RemoteOffice getRemoteOffice();
	public void setRemoteOffice(RemoteOffice remoteOffice) throws BroadWorksException;

	public SimultaneousRingPersonal getSimultaneousRingPersonal();
	public void setSimultaneousRingPersonal(SimultaneousRingPersonal simultaneousRingPersonal) throws BroadWorksException;


	/**
	 * Places a call to the given number and can throw BroadWorksException.
	 */
	public void callEnterpriseNumber(String phoneNumber) throws BroadWorksException;

}
