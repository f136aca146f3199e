/*
 * Shows the system ringtones of one type as a single-choice list, with optional "default" and
 * "silent" entries at the top. On each pick it previews the ringtone, and on OK it stores the
 * choice. _init runs once from each constructor: it fills the entry labels and the entry values
 * (URI strings) from the RingtoneManager cursor. The dialog click listener records the picked
 * index and schedules run() on a Handler, and run() plays that entry. Playback is stopped when the
 * dialog closes, on a new pick and through activityStopped(). Values are not persisted, so callers
 * read and write them through getRingtoneUriStr/setRingtoneUriStr.
 */
package com.lanvino.voip.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.preference.ListPreference;
import android.provider.Settings;
import android.util.AttributeSet;

import com.lanvino.common.util.LocalString;
import com.genband.pldt.voip.R;

public class CustRingtonePref2 extends ListPreference implements Runnable, CustomRingtonePreference
{

    private int mRingtoneType;
    private boolean mShowDefault;
    private Uri mUriForDefaultItem;
    private boolean mShowSilent;
    private final RingtoneManager mRingtoneManager; 
    
    private Ringtone mDefaultRingtone;
    /**
     * Position of the "default" entry in the entry arrays, or -1 when that entry is not shown;
     * run() compares the picked index against it.
     */
    private int mDefaultRingtoneIndex;
    /**
     * Position of the "silent" entry, or -1 when it is not shown; picking it makes run() play
     * nothing.
     */
    private int mSilentRingtoneIndex;
    private Ringtone mCurrentPlayingRingtone;
    private Handler mHandler;
    
    /**
     * Number of fixed entries placed before the cursor rows: 2 when both default and silent are
     * shown, so cursor row 0 lands at array index 2.
     */
    private int mIndexOffset;
    
    /**
     * Index last clicked in the open dialog; both the delayed preview in run() and the value
     * committed in onDialogClosed read it.
     */
    private int mMineClickedDialogEntryIndex;
    
    /**
     * Uses the ringtone type with default and silent entries; getContext() must be an Activity
     * because _init casts it to set the volume stream.
     */
    public CustRingtonePref2(Context context)
    {
        super(context);
        mRingtoneType = RingtoneManager.TYPE_RINGTONE;
        mShowDefault = true;
        mShowSilent = true;
        mDefaultRingtone = null;
        mDefaultRingtoneIndex = -1;
        mSilentRingtoneIndex = -1;
        mIndexOffset = 0;
        mCurrentPlayingRingtone = null;
        mRingtoneManager = new RingtoneManager(getContext());
        _init();
    }
    
    public CustRingtonePref2(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        mRingtoneType = RingtoneManager.TYPE_RINGTONE;
        mShowDefault = true;
        mShowSilent = true;
        mDefaultRingtone = null;
        mDefaultRingtoneIndex = -1;
        mSilentRingtoneIndex = -1;
        mIndexOffset = 0;
        mCurrentPlayingRingtone = null;
        mRingtoneManager = new RingtoneManager(getContext());
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustRingtonePref2);

        // The first attribute of the CustRingtonePref2 styleable overrides the ringtone type; it
        // falls back to TYPE_RINGTONE when the attribute is absent.
        mRingtoneType = a.getInt(0, RingtoneManager.TYPE_RINGTONE);

        a.recycle();   
        _init();
    }
    
    /**
     * Builds both entry arrays from the manager's cursor; the stream type is taken from the
     * manager after setType, so the type must be set first.
     */
    private void _init() {
        mHandler = new Handler();
        
        if (mShowDefault) {
            // When the system has no default URI for this type, the generic default ringtone
            // setting is used instead.
            mUriForDefaultItem = RingtoneManager.getDefaultUri(mRingtoneType);
            if (mUriForDefaultItem == null)
            {
                mUriForDefaultItem = Settings.System.DEFAULT_RINGTONE_URI;
            }
        }

        if (mRingtoneType != -1) {
            this.mRingtoneManager.setType(mRingtoneType);
        }

        ((Activity)getContext()).setVolumeControlStream(this.mRingtoneManager.inferStreamType());

        Cursor cursor = this.mRingtoneManager.getCursor();
        int length = cursor.getCount();
        CharSequence[] entries = null;
        CharSequence[] entryValues = null;
        // When the cursor is empty and moveToFirst fails, entries and entryValues stay null and
        // are set as null.
        if (length != 0 || cursor.moveToFirst())
        {
            // The "default" and "silent" items, when shown, come before the ringtones from the cursor
            mIndexOffset = 0;
            if (mShowDefault)
            {
            	mDefaultRingtoneIndex = mIndexOffset;
            	mIndexOffset++;
            }

            if (mShowSilent)
            {
            	mSilentRingtoneIndex = mIndexOffset;
            	mIndexOffset++;	
            }
            
            // Example: with default and silent shown and 3 cursor rows, both arrays have 5 slots:
            // default at 0, silent at 1, rows at 2 to 4.
            entries = new CharSequence[length + mIndexOffset];
            entryValues = new CharSequence[length + mIndexOffset];
            
            String ringtoneUri = null;
            
            if (mShowDefault)
            {
            	entryValues[mDefaultRingtoneIndex] = mUriForDefaultItem.toString();
            	entries[mDefaultRingtoneIndex] = LocalString.getStr(com.facebook.android.R.string.tDefaultRingtone);
            	// The default entry's value stays the symbolic default URI, but its label is
            	// decorated using the ringtone actually set as the system default; a missing one
            	// is recorded as "" so it can be labelled silent.
            	Uri ringtoneUriObj = RingtoneManager.getActualDefaultRingtoneUri(this.getContext(), mRingtoneType);
            	if ( ringtoneUriObj != null ) {
            		ringtoneUri = ringtoneUriObj.toString(); 
            	} else {
            		ringtoneUri = "";
            	}
            }

            if (mShowSilent)
            {
            	// The silent entry's value is an empty string, so storing it means "no ringtone".
            	entryValues[mSilentRingtoneIndex] = "";
            	entries[mSilentRingtoneIndex] = LocalString.getStr(com.facebook.android.R.string.tSilentRingtone);
            }
            
            if ( mDefaultRingtoneIndex > -1 && ringtoneUri != null) {
        		if ("".equals(ringtoneUri)) {
        			entries[mDefaultRingtoneIndex] = entries[mDefaultRingtoneIndex]  
        					                        + " ("+LocalString.getStr(com.facebook.android.R.string.tSilentRingtone)+")";
        		} 
        	}
            
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                int position = cursor.getPosition();
                String title = cursor.getString(1);
                String uri = cursor.getString(2);
                String id = cursor.getString(0);
                
                entryValues[mIndexOffset+position] =  uri + "/" + id;
                entries[mIndexOffset+position] =  title;   
                
                if ( mDefaultRingtoneIndex > -1 && ringtoneUri != null) {
                	// When this row is the current system default, its title is appended to the
                	// default label, e.g. "Default (Chimes)".
                	if (ringtoneUri.equals(entryValues[mIndexOffset + position]))  {
                		entries[mDefaultRingtoneIndex] = entries[mDefaultRingtoneIndex]  
                				                        + " ("+ entries[mIndexOffset + position] +")";
                	}
                }
                
                cursor.moveToNext();
            }
        }

        // Releases the cursor's data once the arrays are filled; the cursor is not read again.
        cursor.deactivate();
        
        this.setEntries(entries); 
        this.setEntryValues(entryValues);
    }

    /**
     * Returns -1 when the current value matches no entry value, which leaves no item checked in
     * the dialog.
     */
    private int getValueIndex()
    {
        return this.findIndexOfValue(this.getValue());
    }

    /**
     * Shows the entries as single-choice items; picking one previews its ringtone.
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        
        super.onPrepareDialogBuilder(builder);
        
        // Starts the dialog's selection at the stored value so that OK without a click keeps it.
        mMineClickedDialogEntryIndex = getValueIndex();
        builder.setSingleChoiceItems(getEntries(), mMineClickedDialogEntryIndex,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    	mMineClickedDialogEntryIndex=which;
                    	// The preview starts 300 ms after the click; a quicker second click
                    	// cancels the first preview before it plays.
                    	playRingtone(which, 300);
                    }

                });
        
		builder.setPositiveButton(android.R.string.ok, this);
    }
    
    /**
     * Stops the current preview and re-posts this Runnable, so at most one preview is pending;
     * run() reads the clicked index from mMineClickedDialogEntryIndex.
     */
    private void playRingtone(int position, int delayMs) {
    	_stopAnyPlayingRingtone();    	
        mHandler.removeCallbacks(this);
        mHandler.postDelayed(this, delayMs); 
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);
        // The pending preview is removed before stopping playback, so no ringtone starts after the
        // dialog is gone.
        mHandler.removeCallbacks(this);
        _stopAnyPlayingRingtone();
        // The index can be -1 when nothing matched and nothing was clicked, and the arrays can be
        // null after an empty cursor; in both cases nothing is stored.
        if(positiveResult && mMineClickedDialogEntryIndex>=0 && getEntryValues()!=null)
        {
            String value = getEntryValues()[mMineClickedDialogEntryIndex].toString();
            // The listener can veto the change, in which case the old value remains.
            if(callChangeListener(value))
            {
                setValue(value);
            }
        }
    }
    
    /**
     * Plays the entry at mMineClickedDialogEntryIndex: nothing for silent, a cached Ringtone for
     * the default entry (created once and given the inferred stream type), otherwise a Ringtone
     * parsed from the entry value.
     */
    public void run() {
    	Uri uri = null;
    	Ringtone ringtone = null;
    	if (mMineClickedDialogEntryIndex != mSilentRingtoneIndex) {
    		if (mMineClickedDialogEntryIndex == mDefaultRingtoneIndex) {
    			if (mDefaultRingtone == null) {
    				mDefaultRingtone = RingtoneManager.getRingtone(getContext(), mUriForDefaultItem);
    			}
    			if (mDefaultRingtone != null) {
    				mDefaultRingtone.setStreamType(mRingtoneManager.inferStreamType());
    			}
    			ringtone = mDefaultRingtone;
    		} else {
    			String entryValue = this.getEntryValues()[mMineClickedDialogEntryIndex].toString();
    			uri = Uri.parse(entryValue);
    			ringtone = RingtoneManager.getRingtone(getContext(), uri);
    		}
    		mCurrentPlayingRingtone = ringtone;
    		if (mCurrentPlayingRingtone != null) {
    			mCurrentPlayingRingtone.play();
    		}
    	}
    }
    
    /**
     * Stops and forgets the preview only while it is playing; a finished ringtone stays referenced
     * until the next play replaces it.
     */
    private void _stopAnyPlayingRingtone() {
    	if (mCurrentPlayingRingtone != null && mCurrentPlayingRingtone.isPlaying())
        {
            mCurrentPlayingRingtone.stop();
            mCurrentPlayingRingtone = null;
        }
    }
    
    @Override
    public void setValue(String value)
    {
        super.setValue(value);
        // Keeps the summary equal to the label of the new value, or null if the value matches no
        // entry.
        setSummary(this.getEntry());
    }

    public String getRingtoneUriStr()
    {
        return getValue();
    }

    public void setRingtoneUriStr(String uri)
    {
        setValue(uri);
    }

    @Override
    protected boolean shouldPersist()
    {
        return false;
    }

    /**
     * For the hosting activity's onStop, so a preview does not keep playing in the background.
     */
    public void activityStopped() {
    	_stopAnyPlayingRingtone();
    }

}
