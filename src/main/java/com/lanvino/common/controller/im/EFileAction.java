package com.lanvino.common.controller.im;

/**
 * Tells ImSessionHistory whether a history file name is wanted for reading or for writing.
 */
public enum EFileAction {
	Load,
	Save
}
