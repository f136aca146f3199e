/*
 * Gives the conversation screen lazy access to its controls: each getter looks up its view under
 * the base view on first call and caches it, so later calls skip the search. A lookup that finds
 * nothing leaves the field null and is tried again next time. Each cast follows the getter's
 * return type, so a layout view of an incompatible type throws ClassCastException in that getter.
 */
package com.lanvino.voip.ui.im;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.R;

class ImConversationScreenWrapper {
	
    private ImageButton mSendBtn;
    private ImageButton mCannedMessagesButton;
    private ImageButton mBackButton;
	private ImageButton mEmoticonButton;
	private EditText mMessageText;
    private ImageView mPresenceImage;
    private ImageView mContactImage;
    private ImageView mTypingImage;
    private TextView mContactName;
    private TextView mPresenceNote;
    private TextView mMoreOptions; 
    private TextView mCounter;
    private ImageView mAddMoreImage;
	
	/**
	 * Root of the inflated conversation layout; every lookup searches below it.
	 */
	private View mBaseView;
	
	public ImConversationScreenWrapper(View aBaseView){
		
		mBaseView = aBaseView;
	}
	
	public ImageView getPresenceImage(){
		if( mPresenceImage == null ){
            mPresenceImage = (ImageView)mBaseView.findViewById(R.id.im_message_screen_ivPresenceImage);	}
		return mPresenceImage;
		}
	
	/**
	 * Returns the add-more control typed as ImageView, which also works when the layout uses an
	 * ImageButton there, since ImageButton extends ImageView.
	 */
	public ImageView getAddMoreParticipantBtn(){
		if( mAddMoreImage == null ){
            mAddMoreImage = (ImageView)mBaseView.findViewById(R.id.im_message_screen_ibAddMore);	}
		return mAddMoreImage;
		}
	
	public ImageView getContactImage(){
		if( mContactImage == null ){
            mContactImage = (ImageView)mBaseView.findViewById(R.id.im_message_screen_ivContactImage);	}
		return mContactImage;
		}
	
	public TextView getContactName(){
		if( mContactName == null ){
            mContactName = (TextView)mBaseView.findViewById(R.id.im_message_screen_tvContactName);	}
		return mContactName;
		}
	
	public TextView getPresenceNote(){
		if( mPresenceNote == null ){
	            mPresenceNote = (TextView)mBaseView.findViewById(R.id.im_message_screen_tvPresenceNote);	}
			return mPresenceNote;
			}
	
	public TextView getMoreOptions(){
		if( mMoreOptions == null ){
	            mMoreOptions = (TextView)mBaseView.findViewById(R.id.im_message_screen_tvMoreOptions);	}
			return mMoreOptions;
			}
	
	public ImageView getTypingImage(){
		if( mTypingImage == null ){
	            mTypingImage = (ImageView)mBaseView.findViewById(R.id.im_message_screen_ivTyping);	}
			return mTypingImage;
			}
	/**
	 * Field where the user types; the send button and counter are looked up separately, and
	 * nothing in this class links them.
	 */
	public EditText getMessageText() {
		if (mMessageText == null) {
			mMessageText = (EditText) mBaseView.findViewById(R.id.im_message_screen_etMessageText);
		}
		return mMessageText;
	}
	
	public ImageButton getSendBtn() {
		if (mSendBtn == null) {
			mSendBtn = (ImageButton) mBaseView.findViewById(R.id.im_message_screen_ibSendMessage);
		}
		return mSendBtn;
	}
	
	/**
	 * Counter text view; this class only finds it and never sets its text.
	 */
	public TextView getCounter() {
		if (mCounter == null) {
			mCounter = (TextView) mBaseView.findViewById(R.id.im_message_screen_tvCounter);
		}
		return mCounter;
	}
	
	public ImageButton getCannedMessagesButton(){	
		if( mCannedMessagesButton == null )
		{
			mCannedMessagesButton = (ImageButton)mBaseView.findViewById(R.id.im_message_screen_btnCannedMessage);
		}
		return mCannedMessagesButton;
	}
	public ImageButton getBackButton(){	
		if( mBackButton == null )
		{
			mBackButton = (ImageButton)mBaseView.findViewById(R.id.im_message_screen_ibBack);
		}
		return mBackButton;
	}
	
	public ImageButton getEmoticonButton(){	
		if( mEmoticonButton == null )
		{
			mEmoticonButton = (ImageButton)mBaseView.findViewById(R.id.im_message_screen_btnAddEmoticon);
		}
		return mEmoticonButton;
	}
}
