/*
 * Extends CustomListPreference so each dialog row shows a title, an optional summary line and a
 * checked indicator. onPrepareDialogBuilder installs a BaseAdapter that marks the current value's
 * index, then runs the parent's preparation. Row summaries come from the first entry of the
 * CustomListPreferenceWithItemSummary styled attributes, so they exist only with the XML
 * constructor. ListItemWrapper caches each row's child views in the row's tag so recycled rows
 * skip repeated lookups.
 */
package com.lanvino.voip.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.genband.pldt.voip.R;

/**
 * Custom Version of CustomListPreference
 *
 */
public class CustomListPreferenceWithItemSummary extends CustomListPreference {
	/**
	 * Per-entry summary texts, matched to entries by index; null when no attribute set was given.
	 */
	private CharSequence[] mEntrySummeries;

	/**
	 * Context used to get the layout inflater for list rows.
	 */
	private Context mContext;

	/**
	 * Adapter over getEntries(); the selected index is fixed when the adapter is created, once per
	 * dialog preparation.
	 */
	private class CustomListPreferenceAdapter extends BaseAdapter {
		/**
		 * -1 means no row is marked as selected.
		 */
		int selected = -1;

		public CustomListPreferenceAdapter() {
			selected = findIndexOfValue(getValue());
		}

		/**
		 * Searches from the end, so with duplicate entry values the last match wins. Example:
		 * values {"A","B","A"} and "A" give 2. A null value or null array gives -1.
		 */
		protected int findIndexOfValue(String value) {
			CharSequence[] values = getEntryValues();
			if (value != null && values != null) {
				for (int i = values.length - 1; i >= 0; i--) {
					if (values[i].equals(value)) {
						return i;
					}
				}
			}
			return -1;
		}

		@Override
		public int getCount() {
			// Zero rows when no entries are defined, so an unset list shows an empty dialog
			// instead of failing.
			return (getEntries() == null) ? 0 : getEntries().length;
		}

		@Override
		public Object getItem(int position) {
			return getEntries()[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// New rows are inflated once and tagged with a wrapper; recycled rows reuse the
			// wrapper from their tag.
			ListItemWrapper lItem;

			if (convertView == null) {
				convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(com.facebook.android.R.layout.preference_list_item, null);
				lItem = new ListItemWrapper(convertView);
				convertView.setTag(lItem);
			}
			else {
				lItem = (ListItemWrapper) convertView.getTag();
			}

			if (lItem != null) {
				lItem.getTitle().setText(getEntries()[position]);
				// Needs mEntrySummeries to be at least as long as the entries; with the
				// one-argument constructor it is null and the rows show no summary.
				lItem.getSummery().setText((mEntrySummeries != null) ? mEntrySummeries[position] : null);
				// Exactly one row, the one at the selected index, is shown checked; every other
				// row is cleared because views are reused.
				if(position == selected) {
					lItem.getIndicator().setChecked(true);
				} else {
					lItem.getIndicator().setChecked(false);
				}
			}

			return convertView;
		}

	}

	public CustomListPreferenceWithItemSummary(Context context) {
		super(context);
		init(context);
	}

	public CustomListPreferenceWithItemSummary(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);

		// Summaries are read from index 0 of the styleable. The TypedArray is recycled straight
		// after, as Android requires.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomListPreferenceWithItemSummary);
		mEntrySummeries = a.getTextArray(0);
		a.recycle();
	}

	private void init(Context context) {
		this.mContext = context;
	}

	/**
	 * The custom adapter is set before the parent prepares the builder, so the parent's own
	 * preparation still runs on top of it.
	 */
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CustomListPreferenceAdapter adpater = new CustomListPreferenceAdapter();
		builder.setAdapter(adpater, null);
		super.onPrepareDialogBuilder(builder);
	}

	/**
	 * Lazily finds and caches the title, summary and indicator views of one row.
	 */
	class ListItemWrapper {
		private TextView mTitle;
		private TextView mSummery;
		private CheckableImageView mIndicator;
		private View mBaseView;

		public ListItemWrapper(View aBaseView) {
			mBaseView = aBaseView;
		}

		public TextView getTitle() {
			if (mTitle == null)
				mTitle = (TextView) mBaseView.findViewById(com.facebook.android.R.id.preference_list_item_title);
			return mTitle;
		}

		public TextView getSummery() {
			if (mSummery == null)
				mSummery = (TextView) mBaseView.findViewById(com.facebook.android.R.id.preference_list_item_summary);
			return mSummery;
		}

		public CheckableImageView getIndicator() {
			if(mIndicator == null)
				mIndicator = (CheckableImageView) mBaseView.findViewById(com.facebook.android.R.id.preference_list_item_selected);
			return mIndicator;
		}
	}

}
