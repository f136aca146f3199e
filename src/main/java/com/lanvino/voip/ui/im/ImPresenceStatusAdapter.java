/*
 * Supplies the presence statuses a user can choose from and marks the current choice. The
 * constructor reads two settings once and fixes one status array for the adapter's lifetime.
 * getView shows each status's icon and text and shows the check image only at the selected index.
 * Both setSelectedItem overloads fall back to the first entry when the argument is not found or is
 * out of range, and then refresh the list.
 */
package com.lanvino.voip.ui.im;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.facebook.android.R;

class ImPresenceStatusAdapter extends BaseAdapter {
	
	private Presence.EPresenceStatus mPresenceStatus;
	private MainActivity mMainActivity;
	/**
	 * An index into _data; it starts at 0, so the first status is selected until a setter is
	 * called.
	 */
	private int mSelectedItem = 0;
	
	/**
	 * Assigned once in the constructor and not changed afterwards.
	 */
	private Presence.EPresenceStatus[] _data;
	
	public ImPresenceStatusAdapter(MainActivity aMainActivity) {
		mMainActivity = aMainActivity;
		
        boolean genbandEnabled = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().genbandEnabled();
        boolean passivePresence = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeaturePassivePresence);

		// When genbandEnabled is true, the seven-entry list is used and the passive-presence value
		// is ignored. Otherwise the list has five entries with passive presence and six without
		// it.
		if (genbandEnabled) {
			_data = new Presence.EPresenceStatus[] {
					Presence.EPresenceStatus.eConnected, 
					Presence.EPresenceStatus.eAway,
					Presence.EPresenceStatus.eOutToLunch,
					Presence.EPresenceStatus.eBusy, 
					Presence.EPresenceStatus.eOnVacation,
					Presence.EPresenceStatus.eDoNotDisturb,
					Presence.EPresenceStatus.eAppearOffline
			};
		} else {
        	if(passivePresence) { // No "on the phone" option for passive presence.
        		_data = new Presence.EPresenceStatus[] {
        				Presence.EPresenceStatus.eAvailable,
        				Presence.EPresenceStatus.eAway,
        				Presence.EPresenceStatus.eBusy, 
        				Presence.EPresenceStatus.eDoNotDisturb,
        				Presence.EPresenceStatus.eAppearOffline
        		};
        	} else {
        		_data = new Presence.EPresenceStatus[] {
        				Presence.EPresenceStatus.eAvailable,
        				Presence.EPresenceStatus.eAway,
        				Presence.EPresenceStatus.eBusy, 
        				Presence.EPresenceStatus.eDoNotDisturb,
        				Presence.EPresenceStatus.eOnThePhone,
        				Presence.EPresenceStatus.eAppearOffline
        		};
        	}
      }
	}
	
	@Override
	public int getCount() {
		return _data.length;
	}

	@Override
	public Object getItem(int aPosition) {
		return _data[aPosition];
	}

	@Override
	public long getItemId(int aPosition) {
		return aPosition;
	}
	
	public Presence.EPresenceStatus getSelectedItem() {
		return _data[mSelectedItem];
	}
	
	public void setSelectedItem(Presence.EPresenceStatus aPresenceStatus) {
		// A linear search using equals. A status missing from the chosen array selects index 0;
		// for example, eOnThePhone under passive presence selects the first entry.
		mSelectedItem = 0;
		for (int i = 0; i < _data.length; i++) {
			if (_data[i].equals(aPresenceStatus)) {
				mSelectedItem = i;
				break;
			}
		}
		notifyDataSetChanged();
	}
	
	public void setSelectedItem(int aSelectedItem) {
		mSelectedItem = 0;
		// An index at or past the array length selects 0. For example, 6 on the six-entry list
		// gives 0.
		if (aSelectedItem < _data.length) {
			mSelectedItem = aSelectedItem;
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int aPosition, View aView, ViewGroup aParent) {
		View lRow = aView;
		PresenceStatusItemWrapper lItem = null;

		// There is only one row layout, so any recycled row can be reused, and its wrapper comes
		// from the tag.
		if (lRow == null) {
			LayoutInflater lInflater = (LayoutInflater)mMainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			lRow = lInflater.inflate(R.layout.im_personal_status_item, null);
			lItem = new PresenceStatusItemWrapper(lRow);			
			lRow.setTag(lItem);
		}else {
			lItem = (PresenceStatusItemWrapper)lRow.getTag();
		}

		// The field is overwritten on every call and holds the status of the last row drawn.
		mPresenceStatus = _data[aPosition];
		Drawable lDrawable = mPresenceStatus.getIcon();
		lItem.getPresenceImage().setImageDrawable(lDrawable);
		lItem.getPresenceText().setText(mPresenceStatus.getString());
		
		// Visibility is set in both branches because a recycled row may still show the check from
		// its earlier position.
		if(aPosition==mSelectedItem){
				lItem.getSelectedImage().setVisibility(View.VISIBLE);		
		}else{
			lItem.getSelectedImage().setVisibility(View.GONE);
		}
		
        Utils.applyFontsToAllChildViews((ViewGroup)lRow, true);
		return lRow;
	}
}
