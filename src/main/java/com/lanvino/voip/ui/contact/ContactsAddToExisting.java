/*
 * Shows a full-screen dialog of contacts with a search box, in which the user picks an existing
 * contact for a given number. Typing, show() and contact-list changes reported by the controller
 * all run filter(), which refilters the adapter and updates the empty-list message. A tap turns
 * the chosen contact into a ContactFullInfo, hands it and the number to the callback, and closes
 * the dialog. The dialog attaches itself as a contacts observer in its constructor and detaches in
 * onStop.
 */
package com.lanvino.voip.ui.contact;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.List;

public class ContactsAddToExisting extends Dialog implements AdapterView.OnItemClickListener, IContactsUICtrlObserver {
	private ListView mContactList;
	private ContactTabScreenListAdapter mAdapter;
	private TextView mEmptyList;
	private EditText mSearch;
	private MainActivity mMainActivity;
	/**
	 * Last filter text. It is reused when the controller reports a change, so the list keeps the
	 * user's search.
	 */
	private String mFilter;
	private String mNumber;
	private IContactsAddToExistingCallback mCallback;
	private IContactsUICtrlEvents mContactUIEvents;
	
    TextWatcher mFilterTextWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence aText, int aStart, int aBefore, int aCount) {
        	// Runs on every keystroke with the trimmed text, so leading or trailing spaces do not
        	// change the match.
        	filter(aText.toString().trim());
        }
        
        public void beforeTextChanged(CharSequence aText, int aStart, int aCount, int aAfter) {}
        
        public void afterTextChanged(Editable aText) {}
    };

	/**
	 * The adapter must exist before setAdapter below. The observer is attached last, after
	 * mMainActivity is set, because onStop reads that field to detach.
	 */
	public ContactsAddToExisting(MainActivity aMainActivity, IContactsAddToExistingCallback aCallback, String aNumber, int themeResId) {
		super(aMainActivity, themeResId);
		mCallback = aCallback;
		mContactUIEvents = aMainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
		mNumber = aNumber;
		
		mAdapter = new ContactTabScreenListAdapter(aMainActivity);
		
		setTitle(R.string.updateExistingLogContactDetails);
		setContentView(R.layout.contacts_list);

		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mSearch = (EditText) findViewById(R.id.et_cl_search);
		mSearch.addTextChangedListener(mFilterTextWatcher);
		mContactList = (ListView) findViewById(R.id.contact_list);
		mContactList.setOnItemClickListener(this);
		mContactList.setAdapter(mAdapter);

		mEmptyList = (TextView) findViewById(R.id.tv_cl_empty);
		mContactList.setEmptyView(mEmptyList);
		
		ViewGroup layout = (ViewGroup) findViewById(android.R.id.content);

		List<ColoringData> mapping = new ArrayList<ColoringData>();
		mapping.add(new ColoringData(R.id.contact_list, null,
				ESetting.ColorSelection,
				ColoringHelper.EColoringMode.Simple, true));
		ColoringHelper.colorViews(layout, mapping);
		
		Utils.applyFontsToAllChildViews(layout, true);
		
		mMainActivity = aMainActivity;
		mMainActivity.getUIController().getContactsUICBase().getObservable().attachObserver(this);
	}


	@Override
	public void onStop() {
		mMainActivity.getUIController().getContactsUICBase().getObservable().detachObserver(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> aAdapterView, View aView, int aPosition, long aId) {
		// The item comes from the adapter, so the position refers to the currently filtered list.
		// Facebook-only contacts are wrapped directly, while merged and other contacts are fetched
		// in full from the controller.
		ContactData loItem = (ContactData)aAdapterView.getAdapter().getItem(aPosition);
		ContactFullInfo lContact;
		int conId = loItem.getId();
		if(loItem.isFacebookOnly() ) {
			lContact = new ContactFullInfo(loItem);
		} else if (loItem.isFacebookMerged()){
			lContact = mContactUIEvents.getFullDataForFbMergedContact(loItem);
		}else {
			lContact = mContactUIEvents.getFullContactData(conId);
		}
		// If no full data is found, the callback is skipped but the dialog still closes.
		if (lContact != null) {
			mCallback.onExistingContactSelected(lContact, mNumber);
		}
		
		dismiss();
	}

	protected void filter(String aFilter) {
		mFilter = aFilter;
		mAdapter.filterContactsForAddToExisting(mFilter);
		// The empty-view message depends on whether the search box holds any characters, not on
		// the trimmed filter.
		if (mSearch.length() == 0) {
			mEmptyList.setText(R.string.cl_warning_no_contacts);
		} else {
			mEmptyList.setText(R.string.cl_warning_no_matches);
		}
	}
	
	@Override
	public void show() {
		// Resets the list to every contact each time the dialog opens, before it becomes visible.
		filter("");
		super.show();
	}
	
	@Override
	public void onContactListChanged() {
		// mFilter may still be null if the controller reports before show(). The adapter treats
		// null as no filter and lists every contact.
		filter(mFilter);
	}
	
	@Override
	public void onContactsLoaded() {
		filter(mFilter);
	}
	
	@Override
	public void onContactDeleted() {
		// do nothing
	}
}
