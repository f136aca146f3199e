/*
 * Collects SimRingLocation entries in a list that can be grown with chained adds, counted,
 * iterated and copied element by element.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SimRingLocations implements Serializable {
    private static final long serialVersionUID = -2496067747805932851L;

    /**
     * Null only when passed in through the list constructor; in that case count, add and iterate
     * all throw NullPointerException.
     */
    private List<SimRingLocation> simRinglocationList;

    public SimRingLocations() {
        simRinglocationList = new ArrayList<SimRingLocation>();
    }

    public SimRingLocations(List<SimRingLocation> simRinglocationList) {
        super();
        this.simRinglocationList = simRinglocationList;
    }

    /**
     * Returns this; for example, new
     * SimRingLocations().addSimRingLocation(a).addSimRingLocation(b) gives a count of 2.
     */
    public SimRingLocations addSimRingLocation(SimRingLocation vSimRingLocation) throws IndexOutOfBoundsException {
        simRinglocationList.add(vSimRingLocation);
        return this;
    }
    
    /**
     * Reports the current list size, so it also reflects adds made directly to a list the caller
     * passed in.
     */
    public int getSimRingLocationCount() {
    	return simRinglocationList.size();
    }

    public Iterator<SimRingLocation> iterateSimRingLocation() {
        return simRinglocationList.iterator();
    }

    @Override
    public String toString() {
        return "SimRingLocations [simRinglocationList=" + simRinglocationList + "]";
    }

    /**
     * Clones each element into a new ArrayList, and a null list stays null.
     */
    @Override
    public SimRingLocations clone() {
        List<SimRingLocation> newSimRinglocationList = null;
        if (simRinglocationList != null) {
            newSimRinglocationList = new ArrayList<SimRingLocation>();
            for (SimRingLocation simRingLocation : simRinglocationList) {
                newSimRinglocationList.add(simRingLocation.clone());
            }
        }
        return new SimRingLocations(newSimRinglocationList);
    }
}
