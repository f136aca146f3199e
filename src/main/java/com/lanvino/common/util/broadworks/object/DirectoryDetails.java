/*
 * Holds one directory entry as six strings, filled either by the full constructor or by the
 * no-argument constructor plus setters. Any field may stay null, and toString prints such a field
 * as the text "null". clone gives a copy whose later setter calls leave the source alone.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

/**
 * One user of the enterprise directory.
 */
public class DirectoryDetails implements Serializable {
    /**
     * Fixed serial version, so serialized entries still read back while the field set stays the
     * same.
     */
    private static final long serialVersionUID = 1622937484520187036L;

    private String userId;
    private String firstName;
    private String lastName;
    private String groupId;
    private String number;
    private String extension;

    public DirectoryDetails() {
    }

    public DirectoryDetails(String userId, String firstName, String lastName, String groupId, String number, String extension) {
        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.groupId = groupId;
        this.number = number;
        this.extension = extension;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    @Override
    public String toString() {
        return "DirectoryDetails [userId=" + userId + ", firstName=" + firstName + ", lastName=" + lastName + ", groupId=" + groupId + ", number=" + number + ", extension=" + extension + "]";
    }

    @Override
    public DirectoryDetails clone() {
        // Passes the fields in constructor order; String is immutable, so copying the references
        // is a full copy. It never calls Object.clone, so no Cloneable check applies.
        return new DirectoryDetails(userId, firstName, lastName, groupId, number, extension);
    }
}
