/*
 * Groups the placed, received and missed call logs, each a CallLogsEntries list, into one
 * serializable object. Any of the three may be null, and clone copies each non-null group through
 * CallLogsEntries.clone, so the copy shares no lists with the original.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

public class CallLogs implements Serializable {
    private static final long serialVersionUID = 388930806831510832L;
 
    private CallLogsEntries placed;
    private CallLogsEntries received;
    private CallLogsEntries missed;

    public CallLogs() {
    }

    public CallLogs(CallLogsEntries placed, CallLogsEntries received, CallLogsEntries missed) {
        this.placed = placed;
        this.received = received;
        this.missed = missed;
    }

    public CallLogsEntries getPlaced() {
        return placed;
    }

    public void setPlaced(CallLogsEntries placed) {
        this.placed = placed;
    }

    public CallLogsEntries getReceived() {
        return received;
    }

    public void setReceived(CallLogsEntries received) {
        this.received = received;
    }

    public CallLogsEntries getMissed() {
        return missed;
    }

    public void setMissed(CallLogsEntries missed) {
        this.missed = missed;
    }

    @Override
    public String toString() {
        return "CallLogs [placed=" + placed + ", received=" + received + ", missed=" + missed + "]";
    }

    /**
     * Each group is cloned on its own; for example, a CallLogs with only missed set yields a copy
     * whose placed and received are null.
     */
    @Override
    public CallLogs clone() {
        return new CallLogs(placed != null ? placed.clone() : null,
                            received != null ? received.clone() : null,
                            missed != null ? missed.clone() : null);
    }    

}
