/*
 * Carries one incoming buddy request: URI, display name, account nickname, request type and a flag
 * marking it as new. Only the flag has a setter. equals and hashCode rest on URI, type and account
 * nickname alone, so requests that differ only in display name or new flag count as the same
 * request in sets and list lookups.
 */
package com.lanvino.common.controller.contact.buddy;

public class BuddyRequest implements IBuddyRequest {
    String mUri ;
    String mDisplayName ;
    String mAccountNickname ;
    EBuddyRequestType mType ;

    /**
     * Left out of equals and hashCode, so marking a request as seen does not change its identity.
     */
    boolean mIsNewRequest;

    public BuddyRequest(String aUri, String aDisplayName, String aAccountNickname, EBuddyRequestType aType, boolean aIsNewRequest) {
        mUri = aUri;
        mDisplayName = aDisplayName;
        mAccountNickname = aAccountNickname;
        mType = aType;
        mIsNewRequest = aIsNewRequest;
    }

    @Override
    public String getUri() { return mUri; }

    @Override
    public String getDisplayName()  { return mDisplayName; }

    @Override
    public EBuddyRequestType getType() {
        return mType ;
    }

    public boolean isNewRequest() {
        return mIsNewRequest;
    }

    public void setIsNewRequest(boolean aIsNewRequest) {
        mIsNewRequest = aIsNewRequest;
    }

    public String getAccountNickname() {
        return mAccountNickname;
    }
    /**
     * Combines the same three fields that equals compares, with null counted as 0, so equal
     * requests always get equal hash codes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((mAccountNickname == null) ? 0 : mAccountNickname.hashCode());
        result = prime * result + ((mType == null) ? 0 : mType.hashCode());
        result = prime * result + ((mUri == null) ? 0 : mUri.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BuddyRequest other = (BuddyRequest) obj;
        if (mAccountNickname == null) {
            if (other.mAccountNickname != null)
                return false;
        } else if (!mAccountNickname.equals(other.mAccountNickname))
            return false;
        // Enum constants are singletons, so comparing references is enough and also treats two
        // null types as equal.
        if (mType != other.mType)
            return false;
        if (mUri == null) {
            if (other.mUri != null)
                return false;
        } else if (!mUri.equals(other.mUri))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "BuddyRequest [mUri=" + mUri + ", mDisplayName=" + mDisplayName
                + ", mAccountNickname=" + mAccountNickname + ", mType=" + mType
                + ", mIsNewRequest=" + mIsNewRequest + "]";
    }
}
