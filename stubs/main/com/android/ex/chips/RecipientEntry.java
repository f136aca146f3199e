/*
 * Replacement for the unserved Android "chips" library's RecipientEntry: one recipient (a contact's
 * phone number) shown in the recipient editor's dropdown and in its chips. Written from the calls
 * that this app makes; only those members.
 */
package com.android.ex.chips;

import android.net.Uri;

public class RecipientEntry {

    private final boolean mFirstLevel;
    private final String mDisplayName;
    private final int mDisplayNameSource;
    private final String mDestination;
    private final int mDestinationType;
    private final String mDestinationLabel;
    private final long mContactId;
    private final long mDataId;
    private Uri mPhotoThumbnailUri;
    private final boolean mIsValid;

    private RecipientEntry(boolean firstLevel, String displayName, int displayNameSource, String destination,
            int destinationType, String destinationLabel, long contactId, long dataId, String thumbnailUriAsString,
            boolean isValid) {
        mFirstLevel = firstLevel;
        mDisplayName = displayName;
        mDisplayNameSource = displayNameSource;
        mDestination = destination;
        mDestinationType = destinationType;
        mDestinationLabel = destinationLabel;
        mContactId = contactId;
        mDataId = dataId;
        mPhotoThumbnailUri = thumbnailUriAsString != null ? Uri.parse(thumbnailUriAsString) : null;
        mIsValid = isValid;
    }

    /**
     * The first entry of a contact: the dropdown shows its name and photo.
     */
    public static RecipientEntry constructTopLevelEntry(String displayName, int displayNameSource, String destination,
            int destinationType, String destinationLabel, long contactId, long dataId, String thumbnailUriAsString,
            boolean isValid, boolean isGalContact) {
        // isGalContact is ignored here and in constructSecondLevelEntry, and the entry has no
        // accessor for it. The library keeps the flag on the entry.
        return new RecipientEntry(true, displayName, displayNameSource, destination, destinationType, destinationLabel,
                contactId, dataId, thumbnailUriAsString, isValid);
    }

    /**
     * A further number of the same contact: the dropdown shows the number only.
     */
    public static RecipientEntry constructSecondLevelEntry(String displayName, int displayNameSource, String destination,
            int destinationType, String destinationLabel, long contactId, long dataId, String thumbnailUriAsString,
            boolean isValid, boolean isGalContact) {
        return new RecipientEntry(false, displayName, displayNameSource, destination, destinationType, destinationLabel,
                contactId, dataId, thumbnailUriAsString, isValid);
    }

    public boolean isFirstLevel() {
        return mFirstLevel;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public int getDisplayNameSource() {
        return mDisplayNameSource;
    }

    public String getDestination() {
        return mDestination;
    }

    public int getDestinationType() {
        return mDestinationType;
    }

    public String getDestinationLabel() {
        return mDestinationLabel;
    }

    public long getContactId() {
        return mContactId;
    }

    public long getDataId() {
        return mDataId;
    }

    public Uri getPhotoThumbnailUri() {
        return mPhotoThumbnailUri;
    }

    public void setPhotoUri(Uri photoUri) {
        mPhotoThumbnailUri = photoUri;
    }

    public boolean isValid() {
        return mIsValid;
    }

    @Override
    public String toString() {
        return mDisplayName + " <" + mDestination + ">";
    }
}
