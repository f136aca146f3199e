/*
 * Supplies the quick start rows to the list view from a list of QSItem, drawing each row's text
 * and icon from the item's resource ids. getView inflates a new row on each call without reusing
 * convertView, applies fonts and tints the icon with the brand color. Item ids are the row
 * positions.
 */
package com.lanvino.voip.ui.phone;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.List;

class QuickStartPhoneScreenAdapter extends BaseAdapter {
	
	private int mItemLayout;
	private Context mCtx;
	private List<QSItem> mItems;
	
	/**
	 * Keeps the caller's list reference, so changes made to that list show up once
	 * notifyDataSetChanged is called.
	 */
	public QuickStartPhoneScreenAdapter(Context aCtx, int aItemLayout, List<QSItem> aData) {
		mItemLayout = aItemLayout;
		mCtx = aCtx;
		mItems = aData;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewGroup layout = (ViewGroup) View.inflate(mCtx, mItemLayout, null);

		TextView tv = (TextView) layout.findViewById(R.id.quickstart_item_text);
		ImageView iv = (ImageView) layout.findViewById(R.id.quickstart_item_icon);
		
		QSItem item = mItems.get(position);
		tv.setText(item.mName);
		iv.setImageResource(item.mImageID);
		
		Utils.applyFontsToAllChildViews(layout, false);

		List<ColoringData> mapping = new ArrayList<ColoringData>();
		mapping.add(new ColoringData(R.id.quickstart_item_icon, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
		ColoringHelper.colorViews(layout, mapping);
		return layout;
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void updateItems(List<QSItem> aData){
		// Only swaps the reference, and the caller must call notifyDataSetChanged afterwards for
		// the list view to redraw.
		mItems = aData;
	}

}
