/*
 * Shared base for contact list screens. The constructor gets the contact and buddy UI controller
 * event interfaces and the index letter size, then picks which search box layout to use by
 * checking which subclass is being built. If that layout exists, it wires the search text, the
 * clear icon and the add and sync buttons. As the user types, the query goes to the adapter's
 * filter when the adapter is Filterable, otherwise to the subclass's searchContacts, except on
 * LDAP screens, which search only on an editor action. Subclasses provide the adapter and the
 * search routine.
 */
package com.lanvino.voip.ui.contact;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.facebook.android.R;

public abstract class ContactBaseScreen extends BaseScreen {
	protected static final int MENU_OPTIONS_BASE = 0;

	private TextWatcher searchWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The clear icon is shown only while the query is non-empty; the null checks cover
			// screens whose search layout has no clear icon.
			if (TextUtils.isEmpty(s) && mSearchClear != null) {
				mSearchClear.setVisibility(View.GONE);
			} else {
				if (mSearchClear != null)
					mSearchClear.setVisibility(View.VISIBLE);
			}

			// LDAP searches run on the editor action instead of on every keystroke
			if (getCurrentAdapter() instanceof Filterable) {
				((Filterable) getCurrentAdapter()).getFilter().filter(
						s.toString().trim());
			} else if (mSearchView.getId() != R.id.ldap_screen_search_box_layout){
				searchContacts(s.toString().trim());
			}
			if (mSearchEdit != null) {
				// A query that is empty or only whitespace keeps the text centred, and any real
				// text aligns it left.
				if (mSearchEdit.getText().toString().trim().isEmpty())
					mSearchEdit.setGravity(Gravity.CENTER);
				else
					mSearchEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			}
		}
	};

	protected abstract BaseAdapter getCurrentAdapter();

	protected abstract void searchContacts(CharSequence inputedText);

	private IContactsUICtrlEvents mContactUICtrl;
	private IBuddyUICtrlEvents mBuddyUICtrl;
    
	protected ViewGroup mSearchView = null;
	protected ViewGroup mRefreshView = null;

	protected EditText mSearchEdit = null;
	protected ImageView mSearchClear = null;
	protected ImageButton mAddContactBtn = null;
	protected ImageButton mSyncContactsBtn = null;
	protected int mMaxLetterSize = -1;

	public ContactBaseScreen(MainActivity aMainActivity) {
		super(aMainActivity);
		mContactUICtrl = aMainActivity.getUIController()
				.getContactsUICBase().getUICtrlEvents();
		mBuddyUICtrl = aMainActivity.getUIController().getBuddyUICBase()
				.getUICtrlEvents();
		mMaxLetterSize = getMainActivity().getResources()
				.getDimensionPixelSize(R.dimen.maxIndexLetterSize);

        // -1 is View.NO_ID; findViewById returns null for it, so a subclass matching none of the
        // checks below skips the whole search setup.
        int searchViewId = -1;

		// instanceof also matches subclasses, so ContactListScreen, a ContactScreen, takes the
		// contact_screen branch.
		if (this instanceof BuddyListScreen) {
			searchViewId = R.id.buddy_screen_search_box_layout;
		} else if (this instanceof ContactScreen) {
			searchViewId = R.id.contact_screen_search_box_layout;
		} else if (this instanceof GBFriendsContactListScreen) {
			searchViewId = R.id.gb_search_box_layout;
		} else if (this instanceof GBDirectoryContactListScreen) {
			searchViewId = R.id.gb_directory_search_box_layout;
		} else if (this instanceof BWContactListScreen) {
			searchViewId = R.id.broadworks_contacts_search_box_layout;
		} else if (this instanceof LdapContactListScreen) {
			searchViewId = R.id.ldap_screen_search_box_layout;
		}

		// The screen layout must already be inflated by the BaseScreen constructor, because this
		// lookup runs inside the constructor chain.
		mSearchView = (ViewGroup) getScreenLayout().findViewById(searchViewId);

        if (mSearchView != null) {
    		mSearchEdit = (EditText)mSearchView.findViewById(R.id.search_edit);
    		mSearchEdit.addTextChangedListener(searchWatcher);

    		mSearchClear = (ImageView)mSearchView.findViewById(R.id.search_cancel);

    		mSearchClear.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				if (mSearchEdit != null) {
    					// The controller's filter is cleared first; setText("") then fires the
    					// watcher, which hides the clear icon and reruns the search with an empty
    					// query.
    					getContactUICtrl().setFilterText("");
    					mSearchEdit.setText("");
    				}
    			}
    		});

    		if (this instanceof LdapContactListScreen) {
    			mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

    				@Override
    				public boolean onEditorAction(TextView v, int actionId,
    						KeyEvent event) {

    					searchContacts(mSearchEdit.getText().toString().trim());
    					// Returning false leaves the event unconsumed, so the keyboard's default
    					// handling for the action still runs.
    					return false;
    				}
    			});
    		}

    		mAddContactBtn = (ImageButton) mSearchView.findViewById(R.id.add_contact);
    		mSyncContactsBtn = (ImageButton) mSearchView.findViewById(R.id.sync_contacts);
        }


		// The refresh bar is looked up whether or not a search box was found.
		mRefreshView = (ViewGroup) getScreenLayout().findViewById(R.id.contact_screen_refresh_bar_layout);
	}


	public IContactsUICtrlEvents getContactUICtrl() {
        return mContactUICtrl;
    }
	
	public IBuddyUICtrlEvents getBuddyUICtrl() {
        return mBuddyUICtrl;
    }
	
	public EditText getSearchEdit() {
		return mSearchEdit;
	}

}
