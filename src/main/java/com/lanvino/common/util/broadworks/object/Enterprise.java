/*
 * Pairs three record counters (start index, number of records and total available) with an
 * EnterpriseDirectory. The counters are plain ints with no checks against each other or against
 * the directory's size, and they have setters but no getters, so toString is the only place they
 * are read. clone copies the counters and clones the directory, and a null directory stays null.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

public class Enterprise implements Serializable {
    private static final long serialVersionUID = 176815134078125110L;

    private int startIndex;
    private int numberOfRecords;
    private int totalAvailableRecords;
    private EnterpriseDirectory enterpriseDirectory;

    public Enterprise() {
    }

    /**
     * Stores the directory reference as given, so changes made to it through another reference
     * show up here.
     */
    public Enterprise(int startIndex, int numberOfRecords, int totalAvailableRecords,
            EnterpriseDirectory enterpriseDirectory) {
        super();
        this.startIndex = startIndex;
        this.numberOfRecords = numberOfRecords;
        this.totalAvailableRecords = totalAvailableRecords;
        this.enterpriseDirectory = enterpriseDirectory;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public void setNumberOfRecords(int numberOfRecords) {
        this.numberOfRecords = numberOfRecords;
    }

    public void setTotalAvailableRecords(int totalAvailableRecords) {
        this.totalAvailableRecords = totalAvailableRecords;
    }

    public EnterpriseDirectory getEnterpriseDirectory() {
        return enterpriseDirectory;
    }

    public void setEnterpriseDirectory(EnterpriseDirectory enterpriseDirectory) {
        this.enterpriseDirectory = enterpriseDirectory;
    }

    @Override
    public String toString() {
        return "Enterprise [startIndex=" + startIndex + ", numberOfRecords=" + numberOfRecords + ", totalAvailableRecords=" + totalAvailableRecords + ", enterpriseDirectory=" + enterpriseDirectory + "]";
    }

    /**
     * Deep copies the directory through EnterpriseDirectory.clone, which also calls clone on each
     * of its DirectoryDetails.
     */
    @Override
    public Enterprise clone() {
        return new Enterprise(startIndex,
                              numberOfRecords,
                              totalAvailableRecords,
                              enterpriseDirectory != null ? enterpriseDirectory.clone() : null);
    }
}
