package com.lanvino.common.controller.im;

public class InstantMessage {
	public enum EInstantMessageType { Incoming, Outgoing, TimeStamp, Local }
}
