/*
 * Wraps a list popup so callers use one API on every Android level. The constructor creates either
 * the platform ListPopupWindow or ListPopupWindowBackport, and every other method forwards its
 * call to whichever of the two was created. The constructor leaves exactly one delegate non-null,
 * so the two null checks in each method select that one. Callers set adapter, anchor, width,
 * offset and listener, then call show.
 */
package com.lanvino.voip.ui.backport;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.android.ex.chips.RecipientEditTextView;

public class ListPopupWindowWrapper {

	ListPopupWindow mDelegate;
	ListPopupWindowBackport mDelegateBackport;

	@SuppressLint("NewApi")
	public ListPopupWindowWrapper(Context context) {

		// GINGERBREAD_MR1 is API level 10, so the platform popup is used from API 11 upward, and
		// the backport is built on level 10 or lower.
		if (Build.VERSION_CODES.GINGERBREAD_MR1 < Build.VERSION.SDK_INT) {
			mDelegate = new ListPopupWindow(context);
		}
		else {
			mDelegateBackport = new ListPopupWindowBackport(context);
		}

	}

	public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
		if (mDelegate != null) {
			mDelegate.setOnItemClickListener(listener);
		}
		if (mDelegateBackport != null) {
			mDelegateBackport.setOnItemClickListener(listener);
		}
	}
	
	public boolean isShowing () {
		if (mDelegate != null) {
			return mDelegate.isShowing();
		}
		if (mDelegateBackport != null) {
			return mDelegateBackport.isShowing();
		}
		// Reached only if neither delegate exists, which the constructor does not allow; the same
		// holds for the null return in getListView.
		return false;
	}
	
	public void dismiss() {
		if (mDelegate != null) {
			mDelegate.dismiss();
		}
		if (mDelegateBackport != null) {
			mDelegateBackport.dismiss();
		}
	}

	public void setWidth(final int width) {
		if (mDelegate != null) {
			mDelegate.setWidth(width);
		}
		if (mDelegateBackport != null) {
			mDelegateBackport.setWidth(width);
		}
	}

	@SuppressLint("NewApi")
	public void setAnchorView(final RecipientEditTextView anchor) {
		if (mDelegate != null) {
			mDelegate.setAnchorView(anchor);
		}
		if (mDelegateBackport != null) {
			mDelegateBackport.setAnchorView(anchor);
		}
	}

	public void setVerticalOffset(final int offset) {
		if (mDelegate != null) {
			mDelegate.setVerticalOffset(offset);
		}
		if (mDelegateBackport != null) {
			mDelegateBackport.setVerticalOffset(offset);
		}
	}

	public void setAdapter(final ListAdapter adapter) {
		if (mDelegate != null) {
			mDelegate.setAdapter(adapter);
		}
		if (mDelegateBackport != null) {
			mDelegateBackport.setAdapter(adapter);
		}
	}

	public void show() {
		if (mDelegate != null) {
			mDelegate.show();
		}
		if (mDelegateBackport != null) {
			mDelegateBackport.show();
		}
	}

	public ListView getListView() {
		if (mDelegate != null) {
			return mDelegate.getListView();
		}
		if (mDelegateBackport != null) {
			return mDelegateBackport.getListView();
		}
		return null;
	}

}
