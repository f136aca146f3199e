package com.lanvino.common.controller.commlog.db;

import android.net.Uri;

import com.lanvino.common.controller.commlog.CommLogConstants;

/**
 * The content URI of the call log table ("commlogs") that CallLogDBHelper serves.
 */
public final class CallLogColumns
{
	public static Uri getContentUri()
	{
		// Built on each call from the authority CommLogConstants gives at that time.
		return Uri.parse("content://" + CommLogConstants.getAuthority() + "/commlogs");
	}
}
