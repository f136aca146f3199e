package com.facebook.model;

/**
 * Stand-in for Facebook SDK 3's GraphUser (the signed-in Facebook user): the phone screens only
 * receive it in onFacebookCurrentUserChanged. No Facebook sign-in exists here.
 */
public interface GraphUser {

	public String getId();

	public String getName();
}
