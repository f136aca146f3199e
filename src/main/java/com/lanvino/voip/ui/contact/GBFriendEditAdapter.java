/*
 * Holds the editable phone numbers of a friend, one PhoneNumber per sub type in a Hashtable keyed
 * by that sub type, and draws one edit row per entry into the given container. Construction seeds
 * six empty entries but draws nothing. assignData resets the map to those seeds, overlays the
 * supplied numbers and redraws. Each row's text watcher writes edits back into the map under its
 * sub type, so getPhoneList returns the current values, empty seeds included.
 */
package com.lanvino.voip.ui.contact;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

class GBFriendEditAdapter {
    
    private MainActivity mMainAct;
    /**
     * Keys are sub types, so each sub type has at most one entry; rows follow the Hashtable's
     * iteration order, not the order in which entries were added.
     */
    private Hashtable<Integer, PhoneNumber> _data;
    /**
     * This field and mItem are overwritten for each drawn row, so after redraw they refer only to
     * the last row.
     */
    private LinearLayout mSinglePhoneItem;
    private EditContactNumberItemWrapper mItem;
    private ViewGroup mContainer;
    private LayoutInflater mInflater;

    
    
    public GBFriendEditAdapter(MainActivity aMainAct, ViewGroup aContainer) {
        mMainAct = aMainAct;
        mContainer = aContainer;
        mInflater = (LayoutInflater) mMainAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _data = new Hashtable<Integer, PhoneNumber>(6);
        createEmptyNumbers();
    }
    
    public void assignData(ArrayList<PhoneNumber> aData) {
        _data.clear();
        createEmptyNumbers();
        // Numbers overwrite the seeded entry of the same sub type. A later duplicate sub type
        // replaces an earlier one, and a sub type outside the seeds adds a new entry and a new
        // row.
        if (!aData.isEmpty()) {
            for (final PhoneNumber tPhone : aData) {
                addNumber(tPhone.getSubType(), tPhone.getNumber());
                if (!_data.containsKey(tPhone.getSubType())) {
                    Log.e("GBFriendEditAdapter", "Error for PhoneType.Subtype(" + tPhone.getSubType() + ") - this CAN'T happen!");
                }
            }
        }
        redraw();
    }
    
    public ArrayList<PhoneNumber> getPhoneList() {
        // A new list, but its elements are the same PhoneNumber objects that the rows keep
        // editing.
        return new ArrayList<PhoneNumber>(_data.values());
    }
    
    void redraw() {
        // Old rows and their watchers are dropped before one row per entry is rebuilt.
        mContainer.removeAllViews();
        final Collection<PhoneNumber> tData = _data.values();
        
        for (final PhoneNumber tPhone : tData) {
            mSinglePhoneItem = (LinearLayout) mInflater.inflate(R.layout.contacts_edit_item, null);
            mItem = new EditContactNumberItemWrapper(mSinglePhoneItem);
        
            //Set to proper phone type; sub type 5 is shown as fax2
            if (tPhone.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber && tPhone.getSubType() == 5){
                mItem.getPhoneType().setText(R.string.tFax2);
            } else {
                mItem.getPhoneType().setText(tPhone.getSubTypeString());
            }
            
            //Set phone number
            boolean showUriDomain = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ShowUriDomain);
            // Whether the number is shown with its URI domain follows the ShowUriDomain setting at
            // draw time.
            String lsPhoneNumber = tPhone.getNumber(showUriDomain);
            
            if (lsPhoneNumber != null) {
                // The tag carries the sub type and is set only when a number string is present.
                mItem.getNumber().setTag(tPhone.getSubType());
                mItem.getNumber().setText(lsPhoneNumber);
            }
            
            // sub types -888 and -999 take free text, the rest are phone numbers
            if (tPhone.getSubType() == -888 || tPhone.getSubType() == -999) {
                mItem.getNumber().setInputType(InputType.TYPE_CLASS_TEXT);
            } else {
                mItem.getNumber().setInputType(InputType.TYPE_CLASS_PHONE);
            }
            // The watcher is bound to the sub type, not to a row index, so edits land on the right
            // map entry whatever the drawing order.
            mItem.getNumber().addTextChangedListener(new CustomTextWatcher(tPhone.getSubType()));
            mItem.getDeleteButton().setVisibility(View.GONE);

            int genericMargin = mMainAct.getResources().getDimensionPixelSize(R.dimen.genericPadding);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(genericMargin, 0, 0, 0);
            
            mItem.getPhoneType().setLayoutParams(params);
            LinearLayout layout = (LinearLayout)mItem.getPhoneType().getParent();
            // The parent row's width grows by the same margin given to the label's left edge.
            layout.getLayoutParams().width += genericMargin;
            mContainer.addView(mSinglePhoneItem);
        }

    }
    
    private void createEmptyNumbers() {
        final String lsEmptyString = "";

        // one empty entry for each editable sub type
        addNumber(-999, lsEmptyString);
        addNumber(3, lsEmptyString);
        addNumber(1, lsEmptyString);
        addNumber(2, lsEmptyString);
        addNumber(6, lsEmptyString);
        addNumber(5, lsEmptyString);

    }
    
    private void addNumber(int aPhoneType, String aPhoneNumber) {

        // Existing entries are updated in place, so repeated calls for one sub type keep a single
        // object.
        if (_data.containsKey(aPhoneType)) {
            final PhoneNumber tPhoneNumber = _data.get(aPhoneType);
            tPhoneNumber.setNumber(aPhoneNumber);
        } else {
            final PhoneNumber lPhone = new PhoneNumber();
            lPhone.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
            lPhone.setSubType(aPhoneType);
            lPhone.setNumber(aPhoneNumber);
            _data.put(aPhoneType, lPhone);
        }
    }
    
    /**
     * Looks the entry up by its sub type key and is synchronized on the adapter.
     */
    private synchronized void updateData(int aPosition, String aNewNumber) {
        final PhoneNumber lPhoneNumber = _data.get(aPosition);
        lPhoneNumber.setNumber(aNewNumber);
    }
    
    class CustomTextWatcher implements TextWatcher {
        /**
         * Holds the sub type key despite its name.
         */
        private int mPosition;
        private String mOldNumber;
        private String mNewNumber;

        public CustomTextWatcher(int aPosition) {
            this.mPosition = aPosition;
            mOldNumber = null;
            mNewNumber = null;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Android calls beforeTextChanged and onTextChanged before this method, so both
            // strings are set here; an edit that leaves the text unchanged is not written back.
            if (!mNewNumber.equals(mOldNumber)) {
                updateData(mPosition, mNewNumber);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mOldNumber = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mNewNumber = s.toString();
        }
    }
}
