/*
 * Controller operations for a user's BroadWorks call services: call forwarding when busy, on no
 * answer and always; do not disturb; BroadWorks Anywhere and its locations; remote office; and
 * personal simultaneous ring. Each service has a getter that returns its settings object and a
 * setter that takes a changed object and can throw BroadWorksException. Beyond these, the
 * interface offers a bulk reload, an enterprise call time period check and a call to an enterprise
 * number.
 */
package com.lanvino.common.controller.settings.bw;

import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;

public interface IBWServiceMgtCtrlActions {
    void reloadAllBroadWorksData();

    CallForwardingBusy getCallForwardingBusy();
    void setCallForwardingBusy(CallForwardingBusy cfb) throws BroadWorksException;

    CallForwardingNoAnswer getCallForwardingNoAnswer();
    void setCallForwardingNoAnswer(CallForwardingNoAnswer cfna) throws BroadWorksException;

    CallForwardingAlways getCallForwardingAlways();
    void setCallForwardingAlways(CallForwardingAlways cfa) throws BroadWorksException;

    DoNotDisturb getDoNotDisturb();
    void setDoNotDisturb(DoNotDisturb dnd) throws BroadWorksException;

    BroadWorksAnywhere getBroadWorksAnywhere();
    /**
     * Anywhere locations are also deleted and created one at a time; deletion is by location name.
     */
    void deleteBWBroadWorksAnywhereLocation(String locationName) throws BroadWorksException;
    void createBWBroadWorksAnywhereLocation(BroadWorksAnywhereLocation waLocation) throws BroadWorksException;
    void setBroadWorksAnywhere(BroadWorksAnywhere om) throws BroadWorksException;

    RemoteOffice getRemoteOffice();
    void setRemoteOffice(RemoteOffice rm) throws BroadWorksException;

    SimultaneousRingPersonal getSimultaneousRingPersonal();
    void setSimultaneousRingPersonal(SimultaneousRingPersonal srp) throws BroadWorksException;

    boolean isEnterpriseCallTimePeriod();
    void callEnterpriseNumber(String sNumberToCall) throws BroadWorksException;
}
