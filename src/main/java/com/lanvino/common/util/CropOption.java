package com.lanvino.common.util;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * One application offered to crop a picture: its label, its icon and the intent that starts it.
 */
public class CropOption {
	/**
	 * Plain holder: the fields are set directly, and nothing here checks them for null.
	 */
	public CharSequence title;
	public Drawable icon;
	public Intent appIntent;
}
