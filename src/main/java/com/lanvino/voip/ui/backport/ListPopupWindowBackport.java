/*
 * Keeps a ListView inside a PopupWindow with a white background that reacts to outside touches.
 * The setters only store width, anchor and vertical offset; show() applies them, updating a popup
 * already on screen or dropping a new one below the anchor, so setAnchorView must come before
 * show().
 */
package com.lanvino.voip.ui.backport;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * A list shown in a PopupWindow below an anchor view, for API levels that have no
 * ListPopupWindow (10 and below). Only what ListPopupWindowWrapper calls.
 */
public class ListPopupWindowBackport {

	private final PopupWindow mPopup;
	private final ListView mListView;
	private View mAnchor;
	/**
	 * WRAP_CONTENT until setWidth is called; a pixel width or a LayoutParams constant goes
	 * straight to the popup.
	 */
	private int mWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
	private int mVerticalOffset;

	public ListPopupWindowBackport(Context context) {
		mListView = new ListView(context);
		mPopup = new PopupWindow(context);
		mPopup.setContentView(mListView);
		// On these API levels a PopupWindow needs a background drawable for outside touches to
		// dismiss it.
		mPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		mPopup.setOutsideTouchable(true);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mListView.setOnItemClickListener(listener);
	}

	public boolean isShowing() {
		return mPopup.isShowing();
	}

	public void dismiss() {
		mPopup.dismiss();
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public void setAnchorView(View anchor) {
		mAnchor = anchor;
	}

	public void setVerticalOffset(int offset) {
		mVerticalOffset = offset;
	}

	public void setAdapter(ListAdapter adapter) {
		mListView.setAdapter(adapter);
	}

	public void show() {
		mPopup.setWidth(mWidth);
		mPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		if (mPopup.isShowing())
			mPopup.update(mAnchor, 0, mVerticalOffset, mWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		else
			mPopup.showAsDropDown(mAnchor, 0, mVerticalOffset);
	}

	public ListView getListView() {
		return mListView;
	}
}
