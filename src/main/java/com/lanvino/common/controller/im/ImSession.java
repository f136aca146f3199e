package com.lanvino.common.controller.im;

public class ImSession {
	public enum ESessionType { eSMS, eIM }
}
