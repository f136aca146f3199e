/*
 * Backs the conversation list, where each InstantMessage in a private copy of the assigned list
 * becomes an incoming, outgoing or timestamp row. getView picks or recycles a layout by message
 * type and formats the text, marking failed outgoing messages with the error color. When the
 * resend feature is on, it also shows a clickable error icon whose onClick clears the error and
 * asks the UI controller to resend. The context menu stores the pressed message in
 * mSelectedMessage, and onMenuItemClick copies or deletes that same message.
 */
package com.lanvino.voip.ui.im;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.ClipboardManager;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.LayoutParams;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;
import com.lanvino.common.controller.im.protocols.IImManager.EImErrorType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.OnListDataChangedListener;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.android.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

class ImMessageListAdapter extends BaseAdapter implements OnMenuItemClickListener, OnClickListener, OnCreateContextMenuListener {
	
	/**
	 * Replaced as a whole by assignData, never changed in place, so positions stay valid until the
	 * next assignment.
	 */
	private List<InstantMessage> _data = new ArrayList<InstantMessage>();
	private Context mContext;
	/**
	 * Holds the message being drawn by the current getView call; it is overwritten on every call.
	 */
	private InstantMessage mInstantMessage;
	private IImUICtrlEvents mUIController;
	private ISettingsUiCtrlActions mSettingsUIController;
	/**
	 * Set in onCreateContextMenu and read in onMenuItemClick, so a menu item always acts on the
	 * message whose menu was last built.
	 */
	private InstantMessage mSelectedMessage;
	private OnListDataChangedListener mListener;
	/**
	 * Captured from the first outgoing row drawn, before any error color is set on it, and
	 * restored on later outgoing rows.
	 */
	private ColorStateList mOutgoingTextColors;
	
	public ImMessageListAdapter(MainActivity aMainActivity, OnListDataChangedListener listener) {
		mContext = aMainActivity;
		mListener = listener;
		mUIController = aMainActivity.getUIController().getImUICBase().getUICtrlEvents();
		mSettingsUIController = aMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		_data = new ArrayList<InstantMessage>();
		
		// Listeners are told about the change even for the initial empty list.
		if (mListener != null) {
			mListener.onListDataChanged();
		}
	}
	
	public void assignData(List<InstantMessage> aData) {
		// Copies the list, so later additions or removals in the caller's list do not reach the
		// adapter until assignData is called again.
		_data = new ArrayList<InstantMessage>(aData);
		notifyDataSetChanged();
		
		if (mListener != null) {
			mListener.onListDataChanged();
		}
	}

	@Override
	public int getCount() {
		return _data.size();
	}

	@Override
	public Object getItem(int aPosition) {
		return _data.get(aPosition);
	}

	@Override
	public long getItemId(int aPosition) {
		return aPosition;
	}

	@Override
	public View getView(int aPosition, View aView, ViewGroup parent) {
		View lRow = aView;
		ImMessageItemWrapper lItem = null;
		
		mInstantMessage = _data.get(aPosition);

		// The tag is always an ImMessageItemWrapper set below. A recycled row is kept only if it
		// was built for the same message type; otherwise a new layout is inflated. Incoming uses
		// the left layout, Outgoing the right layout, and any other type the timestamp layout.
		if (lRow != null && ((ImMessageItemWrapper)lRow.getTag()).getMessageType() == mInstantMessage.getMessageType()) {
			lItem = (ImMessageItemWrapper)lRow.getTag();
		} else {
			LayoutInflater lInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (mInstantMessage.getMessageType() == EInstantMessageType.Incoming) {
				lRow = lInflater.inflate(R.layout.im_message_item_left, null);
			}else if (mInstantMessage.getMessageType() == EInstantMessageType.Outgoing) {
				lRow = lInflater.inflate(R.layout.im_message_item_right, null);			
			}else {
				lRow = lInflater.inflate(R.layout.im_message_item_timestamp, null);
			}
			
			lItem = new ImMessageItemWrapper(lRow, mInstantMessage.getMessageType());			
			lRow.setTag(lItem);			
		}

		CharSequence lMessage;
		if (mInstantMessage.getMessageType() == EInstantMessageType.TimeStamp) {
			// Timestamp rows show the message date in the default locale, with a long date and a
			// short time.
			DateFormat lDateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
			lMessage = lDateFormat.format(mInstantMessage.getMessageDate());
		}else {
			lMessage = mUIController.getMessageWithUTF8Emoticons(mInstantMessage.getMessage());
			
			boolean loError = false;
			// Only outgoing messages can count as failed; a null error type is treated the same as
			// eNoError.
			if (mInstantMessage.getMessageType() == EInstantMessageType.Outgoing && mInstantMessage.getErrorType() != null && mInstantMessage.getErrorType() != EImErrorType.eNoError) {
				loError = true;
				
			}					
			
			boolean featureResendMessages = mSettingsUIController.getBool(ESetting.FeatureResendFailedMessages);
			
			// When the feature is off, the icon's visibility is left unchanged. When it is on, a
			// failed row gets the icon with its position as the tag for onClick, and a good
			// outgoing row hides it, since the recycled row may have shown it.
			if(featureResendMessages) {
				if(loError) {
					lItem.getErrorSymbol().setVisibility(View.VISIBLE);
					lItem.getErrorSymbol().setOnClickListener(this);
					lItem.getErrorSymbol().setTag(aPosition);
				}else if (mInstantMessage.getMessageType() == EInstantMessageType.Outgoing){
					lItem.getErrorSymbol().setVisibility(View.GONE);
				}
			}

			// Outgoing rows get the layout's text colors back before the error color is applied,
			// so a recycled row that showed an error does not keep that color.
			if (mInstantMessage.getMessageType() == EInstantMessageType.Outgoing) {
				if (mOutgoingTextColors == null) {
					mOutgoingTextColors = lItem.getMessageText().getTextColors();
				} else {
					lItem.getMessageText().setTextColor(mOutgoingTextColors);
				}
			}
			if (loError) {
				int liColor = mContext.getResources().getColor(R.color.textInstantMessageError);
				lItem.getMessageText().setTextColor(liColor);	
			}
			
			
		}
		// Linkify runs after setText so that web addresses and email addresses in the new text
		// become links.
		lItem.getMessageText().setText(lMessage);
        Linkify.addLinks(lItem.getMessageText(), Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        
        Utils.applyFontsToAllChildViews((ViewGroup)lRow, true);
        // Rows inflated with a null parent have no layout params yet, so wrap-content params are
        // created here. A row that already has params only gets its width reset to wrap content.
        LayoutParams params = (LayoutParams) lRow.getLayoutParams(); 
        if(params==null)
        {
        	 LayoutParams newParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
        	 lRow.setLayoutParams(newParams);
        }
        else
        {        
        	lRow.getLayoutParams().width = AbsListView.LayoutParams.WRAP_CONTENT;
        }
        Utils.applyFontsToAllChildViews((ViewGroup)lRow, false);
		return lRow;
	}

	@Override
	public int getViewTypeCount() {
		// Must cover every value returned by getItemViewType, which is 0, 1 or 2.
		return 3;
	}
	
	/**
	 * Incoming gives 0, Outgoing gives 1, and every other type, such as TimeStamp, gives 2.
	 */
	public int getItemViewType(int position) {
	    int viewType = 0;
	    switch (_data.get(position).getMessageType()) {
	      case Incoming: viewType = 0; break;
	      case Outgoing: viewType = 1; break;
	      default: viewType = 2; break;
	    }
	    return viewType;
	  }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		Log.d(ImMessageListAdapter.class.getSimpleName(), "onCreateContextMenu");		
	    AdapterContextMenuInfo lMenuInfo;
	    try {
	         // If the menu info is of another class, the error is logged and the menu gets no
	         // items.
	         lMenuInfo = (AdapterContextMenuInfo) menuInfo;
	    } catch (ClassCastException e) {
	        Log.e(ImMessageListAdapter.class.getSimpleName(), "bad menuInfoIn", e);
	        return;
	    }

	    InstantMessage lSelectedMessage;

	    try{
	    	// Header rows count in the menu position, so they are subtracted when v is a ListView.
	    	// For example, position 3 with one header selects item 2. Any other view uses the
	    	// position unchanged.
	    	ListView lv = (ListView) v;
	    	lSelectedMessage = _data.get(lMenuInfo.position - lv.getHeaderViewsCount());
	    }catch (ClassCastException e){
	    	Log.w(ImMessageListAdapter.class.getSimpleName(), "Not a ListView", e);
	    	lSelectedMessage = _data.get(lMenuInfo.position);
	    }
	    mSelectedMessage = lSelectedMessage; 

	    // Copy (id 1) and Delete (id 2) are offered only for non-timestamp messages with non-empty
	    // text; other rows get an empty menu.
	    if (lSelectedMessage.getMessageType() != EInstantMessageType.TimeStamp && lSelectedMessage.getMessage() != null && !lSelectedMessage.getMessage().equals("")) {
	        menu.add(Menu.NONE, 1, Menu.NONE, R.string.tMessageCopy).setOnMenuItemClickListener(this);
	        menu.add(Menu.NONE, 2, Menu.NONE, R.string.menu_delete).setOnMenuItemClickListener(this);
	    }
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		Log.d(ImMessageListAdapter.class.getSimpleName(),
						"onContextItemSelected! Item id is: " + item.getItemId());

		// Ids 1 and 2 match those added in onCreateContextMenu. Any other id returns false, so the
		// click is not reported as handled.
		boolean returnValue = true;
		switch (item.getItemId()) {
		case 1:
			ClipboardManager lClipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
			lClipboard.setText(mSelectedMessage.getMessage());
			break;
		case 2:
			// The toast reports whether the UI controller's delete call succeeded.
			if (mUIController.deleteInstantMessage(mSelectedMessage)) {
				CustomToast.makeCustText(mContext, R.string.tMessageDeleted, Toast.LENGTH_LONG).show();
			} else {
				CustomToast.makeCustText(mContext, R.string.tMessageNotDeleted, Toast.LENGTH_LONG).show();
			}
			break;
		default:
			Log.w(ImMessageListAdapter.class.getSimpleName(),
					"onContextItemSelected! Wrong!");
			returnValue = false;
		}
		return returnValue;
	}

	@Override
	public void onClick(View v) {		
		if (v.getId() == R.id.im_message_item_ivMessageErrorSynbol) {
			// The tag is the row position stored by getView, so it indexes the current data list.
			int tempID = (Integer)v.getTag();
			InstantMessage Message = (InstantMessage) getItem(tempID);
			// The error is cleared and the list redrawn before the resend request is made, so the
			// row stops showing the error icon and error color.
			Message.setErrorType(EImErrorType.eNoError);
			v.setVisibility(View.GONE);
			notifyDataSetChanged();
			mUIController.resendFailedMessage(Message);
		}
	}
}
