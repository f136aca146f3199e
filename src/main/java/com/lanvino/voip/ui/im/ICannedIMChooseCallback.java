/*
 * Receives the message text of the canned-message row the user tapped.
 */
package com.lanvino.voip.ui.im;

interface ICannedIMChooseCallback
{
    public void onCannedIMChoosen( String message );
}
