/*
 * Wraps a list of Location values with chained adding, iteration and a clone that copies each
 * Location.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Locations implements Serializable {
    private static final long serialVersionUID = -267431738169745990L;

    private List<Location> locationList;

    public Locations() {
        locationList = new ArrayList<Location>();
    }

    /**
     * Uses the given list directly, so the caller and this object see the same additions; passing
     * null makes addLocation and iterateLocation throw NullPointerException.
     */
    public Locations(List<Location> locationList) {
        super();
        this.locationList = locationList;
    }

    public Locations addLocation(Location vLocation) throws IndexOutOfBoundsException {
        locationList.add(vLocation);
        return this;
    }

    public Iterator<Location> iterateLocation() {
        return locationList.iterator();
    }

    @Override
    public String toString() {
        return "Locations [locationList=" + locationList + "]";
    }

    /**
     * A null list gives a copy with a null list; otherwise the copy holds a new ArrayList of
     * Location.clone results, so two locations give two fresh copies.
     */
    @Override
    public Locations clone() {
        List<Location> newLocationList = null;
        if (locationList != null) {
            newLocationList = new ArrayList<Location>();
            for (Location location : locationList) {
                newLocationList.add(location.clone());
            }
            
        }
        return new Locations(newLocationList);
    }        

}
