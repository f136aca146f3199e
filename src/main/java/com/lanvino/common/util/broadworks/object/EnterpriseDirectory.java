/*
 * Keeps a list of DirectoryDetails records that grows through chained adds, is exposed only
 * through an iterator and is copied element by element in clone.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EnterpriseDirectory implements Serializable {
    private static final long serialVersionUID = 6136215568634706966L;

    private List<DirectoryDetails> directoryDetailsList;

    /**
     * Starts with an empty ArrayList, so addDirectoryDetails can be called straight away.
     */
    public EnterpriseDirectory() {
        directoryDetailsList = new ArrayList<DirectoryDetails>();
    }

    /**
     * Adopts the given list without copying it. A null list makes add and iterate throw
     * NullPointerException, while clone returns a directory whose list is also null.
     */
    public EnterpriseDirectory(List<DirectoryDetails> directoryDetailsList) {
        super();
        this.directoryDetailsList = directoryDetailsList;
    }

    public EnterpriseDirectory addDirectoryDetails(DirectoryDetails vDirectoryDetails)
            throws IndexOutOfBoundsException {
        directoryDetailsList.add(vDirectoryDetails);
        return this;
    }

    public Iterator<DirectoryDetails> iterateDirectoryDetails() {
        return directoryDetailsList.iterator();
    }

    @Override
    public String toString() {
        return "EnterpriseDirectory [directoryDetailsList=" + directoryDetailsList + "]";
    }

    /**
     * Calls clone on every DirectoryDetails in the list, so a null element would throw
     * NullPointerException here.
     */
    @Override
    public EnterpriseDirectory clone() {
        List<DirectoryDetails> newDirectoryDetailsList = null;
        if (directoryDetailsList != null) {
            newDirectoryDetailsList = new ArrayList<DirectoryDetails>();
            for (DirectoryDetails directoryDetails : directoryDetailsList) {
                newDirectoryDetailsList.add(directoryDetails.clone());
            }
            
        }
        return new EnterpriseDirectory(newDirectoryDetailsList);
    }    

}
