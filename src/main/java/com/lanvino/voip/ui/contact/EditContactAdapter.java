package com.lanvino.voip.ui.contact;

import android.content.Context;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * Keeps the list of phone number rows in step with _data. Row views are matched to entries by
 * index, and each row's tag holds that index.
 */
class EditContactAdapter implements View.OnClickListener, ITypeChooseCallback, ISettingsUiObserver {
	// array data - phones
	private ArrayList<PhoneNumber> _data;

	// Current selected phone info
	private PhoneNumber mPhoneNumber;
	/**
	 * -1 means no row has been clicked yet.
	 */
	private int _position = -1;

	private LayoutInflater mInflater;
	private MainActivity mMainAct;
	private EditContactNumberItemWrapper mItem;
	private ViewGroup mContainer;
	private LinearLayout mSinglePhoneItem;
	private PhoneTypeDialogChooser mPhoneTypeDialogChooser;
	private IIMPresenceExtensionChooseCallback mIMPresenceCallback;

	// new empty PhoneNumber
	private PhoneNumber mEmptyPhoneNumber;

	// Position of removed item. Set in deletePhoneNumber()
	private int mRemovePos = -1;
	/**
	 * Index of the row whose type was just chosen. redraw() sets that row's type label again; -1
	 * means none.
	 */
	private int mChooserRedrawPos = -1;

	/**
	 * Inner class. Passes changes of the self-inputed number text
	 * on to the data list.
	 */
	class CustomTextWatcher implements TextWatcher {
		private EditText mNumber;
		private String mOldNumber;
		private String mNewNumber;

		public CustomTextWatcher(EditText number) {
			this.mNumber = number;
			this.mOldNumber = null;
			this.mNewNumber = null;
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

			mOldNumber = s.toString();

		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			mNewNumber = s.toString();

		}

		public void afterTextChanged(Editable s) {

			// The number is passed on only when the text really changed, so setting the same text
			// again in updateItem does not trigger a callback.
			if (!mNewNumber.equals(mOldNumber)) {
				updateData(mNumber, mOldNumber, mNewNumber);
			}

		}

	}

	/**
	 * Ctor.
	 */
	public EditContactAdapter(MainActivity aMainAct, ViewGroup aContainer,
			IIMPresenceExtensionChooseCallback aIMPresenceCallback) {
		mMainAct = aMainAct;
		mContainer = aContainer;
		mIMPresenceCallback = aIMPresenceCallback;
		// The container must start empty because redraw() assumes child i belongs to _data entry
		// i.
		mContainer.removeAllViews();

		mInflater = (LayoutInflater) mMainAct
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		_data = new ArrayList<PhoneNumber>();
		mEmptyPhoneNumber = createEmptyNumber();
		// The list always ends with one empty entry, the field for typing a new number.
		_data.add(mEmptyPhoneNumber);

	}

	/**
	 * Add input data to container.
	 * 
	 * @param aData
	 * @param isBuddy
	 */
	public void assignData(final ArrayList<PhoneNumber> aData, boolean isBuddy) {
		_data.clear();
		// The list is replaced by a shallow copy, so adding the empty entry does not change the
		// caller's list. The PhoneNumber objects themselves are still shared.
		_data = (ArrayList<PhoneNumber>) aData.clone();

		if (isBuddy) {
			// -999 marks an entry that holds text rather than a phone number; redraw() gives such
			// fields a text keyboard.
			mEmptyPhoneNumber.setSubType(-999);
		} else {
			mEmptyPhoneNumber.setSubType(2);
		}
		_data.add(mEmptyPhoneNumber);

		redraw();
	}

	/**
	 * get a list of phones
	 * 
	 * @return
	 */
	public ArrayList<PhoneNumber> getPhoneList() {
		return _data;
	}

	/**
	 * onClick - choose phonetype, delete or add a number.
	 */
	public void onClick(View aView) {
		Object lObject = aView.getTag();
		try {
			// The tag holds the row index. If it cannot be parsed, _position and mPhoneNumber keep
			// their old values and the click is still handled with them.
			_position = Integer.parseInt(lObject.toString());
			mPhoneNumber = _data.get(_position);
		} catch (Exception e) {
			Log.e("EditContactAdapter", "Invalid convert to INT from: "
					+ lObject);
		}

		if (aView.getId() == R.id.contacts_edit_item_bPhoneType) {
			openPhoneTypeChooser();
			mChooserRedrawPos = _position;
		} else if (aView.getId() == R.id.contacts_edit_item_ibDelete) {
			deletePhoneNumber(_position);
		} else if (aView.getId() == R.id.contacts_edit_ibAddNumber) {
			addNewNumber();
		}
	}

	/**
	 * Implements ITypeChooseCallback
	 * 
	 * @param aChoosenSubType
	 * @param customLabel
	 */
	public void onSubTypeChoosen(int aChoosenSubType, String customLabel) {
		// Nothing happens until a row has been selected, by a click or by setPhoneNumber.
		if (mPhoneNumber != null) {
			int oldSubType = mPhoneNumber.getSubType();
			mPhoneNumber.setSubType(aChoosenSubType);
			if (!TextUtils.isEmpty(customLabel)) {
				mPhoneNumber.setSubtypeLabel(customLabel);
			}

			// The callback gets the old subtype so it can tell what the entry was before the
			// change.
			mIMPresenceCallback.onSoftphoneSubTypeChanged(oldSubType,
					mPhoneNumber);
			redraw();
		}
	}

	/**
	 * This method updates the UI containing the list of telephone numbers as
	 * well as the chooser for the telephone number type. This method is called
	 * whenever the content of the UI needs to be updated.
	 */
	private void redraw() {

		int liIndexPosition = -1;
		boolean hadFocus = false;

		for (Iterator<PhoneNumber> it = _data.iterator(); it.hasNext();) {
			PhoneNumber tPhone = it.next();
			// indexOf compares with equals, so if two entries are equal both get the index of the
			// first.
			liIndexPosition = _data.indexOf(tPhone);
			// A row without a view is new, and its view is inflated here. Rows that already have a
			// view are reused and updated.
			if (mContainer.getChildAt(liIndexPosition) == null) {
				mSinglePhoneItem = (LinearLayout) mInflater.inflate(
						R.layout.contacts_edit_item, null);
				mItem = new EditContactNumberItemWrapper(mSinglePhoneItem);
				updateItem(mItem, tPhone, liIndexPosition);
				mContainer.addView(mSinglePhoneItem);
				
				//auto focus on the new number field
                mItem.getNumber().requestFocus();

				// add textchange listener
				CustomTextWatcher lNumberChangedWatcher = new CustomTextWatcher(
						mItem.getNumber());
				// The watcher is added only when the view is created; reused views keep their
				// watcher and do not get a second one.
				mItem.getNumber().addTextChangedListener(lNumberChangedWatcher);
				
				//get applied setting 
				final ISettingsUiCtrlActions mSettingsController = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
				if(mSettingsController.getBool(ESetting.FeaturePhoneNumberFormatting)){
					mItem.getNumber().addTextChangedListener(new PhoneNumberFormattingTextWatcher());
				}
				
				// sub types -999 and -888 hold text instead of a phone number
				if (tPhone.getSubType() == -999
						|| tPhone.getSubType() == -888) {
					// set text type
					mItem.getNumber().setInputType(InputType.TYPE_CLASS_TEXT);
				} else {
					// set phone type
					mItem.getNumber().setInputType(InputType.TYPE_CLASS_PHONE);
				}
				
				//color icons
		  	    Collection<ColoringData> mapping = new ArrayList<ColoringData>();
		  	    mapping.add(new ColoringData(mItem.getDeleteButton().getId(), null, ESetting.ColorBrandDefault, ColoringHelper.EColoringMode.Simple, true));

		        ColoringHelper.colorViews(mSinglePhoneItem, mapping);				
				
			} else {
				// Reused view: the tag on its delete button still holds the index the row had
				// before the deletion.
				mItem = new EditContactNumberItemWrapper(mContainer.getChildAt(liIndexPosition));
				if ((Integer.parseInt(mItem.getDeleteButton().getTag()
						.toString())) == mRemovePos) {

					// If it has focus, set focus in saveInstanceState pattern.
					if (mItem.getNumber().hasFocus()) {
						hadFocus = true;
					}

					// delete selected item
					mContainer.removeViewAt(liIndexPosition);
					// reset mRemovePos field.
					mRemovePos = -1;

					// REDRAW THIS ITEM
					mItem = new EditContactNumberItemWrapper(mContainer.getChildAt(liIndexPosition));
					updateItem(mItem, tPhone, liIndexPosition);
					
					//focus correct field
					if (hadFocus) {
						mItem.getNumber().requestFocus();
					}
				} else{
					updateItem(mItem, tPhone, liIndexPosition);
				}
				// update phonetype which had reselected
				if ((Integer.parseInt(mItem.getDeleteButton().getTag()
						.toString())) == mChooserRedrawPos) {
					mItem.getPhoneType().setText(tPhone.getSubTypeString());
				}
				
				if (tPhone.getSubType() == -999
						|| tPhone.getSubType() == -888) {
					// set text type
					mItem.getNumber().setInputType(InputType.TYPE_CLASS_TEXT);
				} else {
					// set phone type
					mItem.getNumber().setInputType(InputType.TYPE_CLASS_PHONE);
				}
			
			}
		}

		// The removed item was the last one: its view is still there.
		if (mRemovePos > -1) {

			// If the removed view has focus, move the focus to the
			// previous item.
			mItem = new EditContactNumberItemWrapper(mContainer
					.getChildAt(liIndexPosition + 1));
			if (mItem.getNumber().hasFocus()) {
				if (liIndexPosition > -1) {
					mItem = new EditContactNumberItemWrapper(mContainer.getChildAt(liIndexPosition));
					mItem.getNumber().requestFocus();
				}
			}

			mContainer.removeViewAt(liIndexPosition + 1);
		}

		// Ensure count and the size of list is equal.
		while (mContainer.getChildAt(liIndexPosition + 1) != null) {
			mContainer.removeViewAt(liIndexPosition + 1);
		}

		// Reset mRemovePosField.
		mRemovePos = -1;

	}

	private void updateItem(EditContactNumberItemWrapper aItem, final PhoneNumber aPhone, final int aiPosition){

		aItem.getPhoneType().setText(aPhone.getSubTypeString());
		// The same index goes on the type button, the number field and the delete button; onClick
		// and updateData read it back.
		aItem.getPhoneType().setTag(aiPosition);
		aItem.getPhoneType().setOnClickListener(this);

		aItem.getNumber().setTag(aiPosition);
		aItem.getNumber().setText(aPhone.getNumber());

		aItem.getDeleteButton().setTag(aiPosition);
		aItem.getDeleteButton().setOnClickListener(this);

	}
	
	/**
	 * create a empty number
	 * 
	 * @return
	 */
	private PhoneNumber createEmptyNumber() {
		PhoneNumber lPhone = new PhoneNumber();
		// Subtype 2 is the default for a new number; assignData changes it to -999 for buddies.
		lPhone.setSubType(2);
		lPhone.setNumber("");
		return lPhone;
	}

	/**
	 * Create phone type chooser
	 */
	public void createPhoneTypeDialogChooser() {
		mPhoneTypeDialogChooser = new PhoneTypeDialogChooser(mMainAct, this);
	}

	/**
	 * This method displays the chooser for the type of the telephone number.
	 */
	public void openPhoneTypeChooser() {
		createPhoneTypeDialogChooser();
		mPhoneTypeDialogChooser.showPhoneType();

	}

	/**
	 * Get PhoneTypeChooser.
	 * 
	 * @return
	 */
	public PhoneTypeDialogChooser getPhoneTypeDialogChooser() {
		return mPhoneTypeDialogChooser;
	}

	/**
	 * get item position
	 * 
	 * @return
	 */
	public int getItemPosition() {
		return _position;
	}

	/**
	 * Set item position
	 * 
	 * @param position
	 */
	public void setItemPosition(int position) {
		_position = position;
	}

	/**
	 * Set phone number.
	 * 
	 * @param position
	 */
	public void setPhoneNumber(int position) {
		// Positions outside the list are ignored and leave the selection as it was.
		if (position >= 0 && position < _data.size()) {
			mPhoneNumber = _data.get(position);
			_position = position;
		}

	}

	/**
	 * delete selected phone number
	 * 
	 * @param aiPosition
	 */
	private synchronized void deletePhoneNumber(int aiPosition) {
		if(aiPosition >= 0 && aiPosition < _data.size()){
			PhoneNumber pNumber = _data.get(aiPosition);
			_data.remove(aiPosition);
			// redraw() reads mRemovePos to find the view to remove and resets it to -1 afterwards.
			mRemovePos = aiPosition;
			redraw();
	
			// fire the callback to notify the removal
			mIMPresenceCallback.onSoftphoneDeleted(pNumber);
		}
	}

	/**
	 * add new empty number
	 */
	private synchronized void addNewNumber() {

		mEmptyPhoneNumber = createEmptyNumber();
		_data.add(mEmptyPhoneNumber);

		redraw();

	}

	/**
	 * update the data list
	 * 
	 * @param aNumber
	 * @param aOldNumber
	 * @param aNewNumber
	 */
	private synchronized void updateData(EditText aNumber, String aOldNumber,
			String aNewNumber) {
		// get position and phoneNumber
		final PhoneNumber lPhoneNumber = _data.get(Integer.parseInt(aNumber
				.getTag().toString()));
		lPhoneNumber.setNumber(aNewNumber);

		// fire the callback to notify account modify
		mIMPresenceCallback.onSoftphoneNumberChanged(aOldNumber, lPhoneNumber);
	}

	@Override
	public void onSettingsChanged(Set<ESetting> aChangedSettings) {		
	}

}
