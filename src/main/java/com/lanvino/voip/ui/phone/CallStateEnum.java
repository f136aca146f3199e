/*
 * Names the call states: in a call, ended, none, or unknown.
 */
package com.lanvino.voip.ui.phone;

enum CallStateEnum {
    inCall, callEnded, noCalls, unknown
}
