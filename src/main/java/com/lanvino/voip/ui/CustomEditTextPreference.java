package com.lanvino.voip.ui;

import java.lang.reflect.Field;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.facebook.android.R;

/**
 * Custom {@link EditTextPreference}. <br/>
 * There are implemented some custom ways of checking whether entered value is
 * valid or not. <br/>
 * This custom EditTextPreference color of title and summary view can be
 * adjusted, together with usage custom validation methods.
 */
public class CustomEditTextPreference extends EditTextPreference {
	
	/**
	 * Different validation options.
	 */
	public enum EPreferenceValidationMethod {

		/** Not initialized dummy */
		eNotDefined,

		/** Expected format is a valid nickname (see {@link Validator}) */
		eNickname,

		/** Expected format is a valid display name or empty (see {@link Validator}) */
		eDisplayName,

		/** Expected format is a valid user name or empty */
		eUserName,

		/** Expected: text */
		ePassword,

		/** Expected format is a valid IP address (A.B.C.D) or host name */
		eDomain,

		/** Expected format is a valid IP address (A.B.C.D) or host name */
		eOutboundProxy,

		/** Expected format is a valid authorization name or empty */
		eAuthName,

		/** Expected format is a valid phone number */
		eVoiceMail,

		/** Expected format is a valid registration interval */
		eStrRegInterval,
		
		/** Expected format is a valid STUN server host name */
		eStunServer,

		/** Expected format is a valid RTP port value number */
		eRtpPortInterval,

		/** Expected format is a valid tail length number */
		eTailLenInterval,
		
		/** Expected format is a valid interval number */
		eKeepAliveInterval,
		
		eXmppPriority,
		
		ePublishSubscribeRefresh,
		
		eQosSipDscpValue,

		eQosRtpDscpValue,
		
		eDnsServer,
		
		eChairPIN,
		};
		
		
	/** The {@link String} that represents entered text by user. <br/>
	 * It is set in {@link #onDialogClosed(boolean)} method. */
	private String mEnteredText;

	/** Last good value entered by user. <br/>
	 * It is remembered before dialog is shown in 
	 * {@link #showDialog(Bundle)} method. */
	private String mLastGoodValue;
	
	/** {@link EPreferenceValidationMethod} - by default not defined. */
	private EPreferenceValidationMethod mPreferenceValidatonMethod = EPreferenceValidationMethod.eNotDefined;
	
	/** Color used for coloring title in {@link #onBindView(View)}. */
	private int mTitleTextColor = -1;
	
	/** Color used for coloring title in {@link #onBindView(View)} when preference is disabled. */
	private int mTitleTextColorDisabled = -1;
	
	/** Color used for coloring summary in {@link #onBindView(View)}. */
	private int mSummaryTextColor = -1;

	/** Color used for coloring summary in {@link #onBindView(View)} when preference is disabled. */
	private int mSummaryTextColorDisabled = -1;

	
	/**
	 * Simple constructor to use when creating a preference from code.
	 *
	 * @param context The Context in which to store resources
	 */
	public CustomEditTextPreference(Context context) {
		super(context);
	}


	/**
	 * Constructor that is used to retrieve the attributes specified in the XML file for the preference.
	 *
	 * @param context The Context in which the Preference will be inflated
	 * @param attrs   The set of attributes in the XML file, or null if none exist
	 */
	public CustomEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initializeTextColorValues(context, attrs); 
	}


	
	/**
	 * Constructor that is used to retrieve the attributes specified in the XML file for the preference.
	 *
	 * @param context  The Context in which the Preference will be inflated
	 * @param attrs    The set of attributes in the XML file, or null if none exist
	 * @param defStyle The resource id of a style to be applied to this preference
	 */
	public CustomEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initializeTextColorValues(context, attrs);
	}
	
	
	
    @Override
    public void setText(String strValue) {
        super.setText(strValue);
        
        String prefKey = getKey();

        // Secret fields show a fixed mask instead of their value, and the empty-value text when
        // nothing is set.
        if (TextUtils.equals(prefKey, LocalString.getStr(R.string.Password_PrefKey))         ||
        		TextUtils.equals(prefKey, LocalString.getStr(R.string.LdapPassword_PrefKey))     ||
        		TextUtils.equals(prefKey, LocalString.getStr(R.string.ChairmanPin_PrefKey))      ||
        		TextUtils.equals(prefKey, LocalString.getStr(R.string.IMAPSyncPassword_PrefKey))) {
            // hiding password in summary
            setSummary(TextUtils.isEmpty(strValue) ? LocalString.getStr(R.string.tEmptyPreference) : "********");
        } 
        else if (TextUtils.equals(prefKey, LocalString.getStr(R.string.DisplayName_PrefKey))) {
            setSummary(TextUtils.isEmpty(strValue) ? LocalString.getStr(R.string.tEmptyDisplayNamePreference) : strValue);
        } 
        else if (TextUtils.equals(prefKey, LocalString.getStr(R.string.UserName_PrefKey))) {
            setSummary(TextUtils.isEmpty(strValue) ? LocalString.getStr(R.string.tEmptyUsernamePreference) : strValue);
        } 
        else {
            // Keys not matched above show the value itself, or the generic empty text.
            setSummary(TextUtils.isEmpty(strValue) ? this.getContext().getString(R.string.tEmptyPreference) : strValue);
        }
        
    }


	/**
	 * Initializes title and summary colors used in {@link #onBindView(View)} method.
	 * @param context Application context.
	 * @param attrs Custom XML attributes.
	 */
	private void initializeTextColorValues(Context context, AttributeSet attrs) {
		TypedArray typedArray;
		// Indexes 0 to 4 below follow the attribute order of the CustomEditTextPreference
		// styleable.
		typedArray = context.obtainStyledAttributes(attrs, com.genband.pldt.voip.R.styleable.CustomEditTextPreference);
		// -1 means "not set", and onBindView keeps the default color for it. An attribute whose
		// color resolves to -1 (opaque white, 0xFFFFFFFF) is read the same way, so it is never
		// applied.
		mTitleTextColor = typedArray.getColor(0, -1);
		mTitleTextColorDisabled  = typedArray.getColor(1, -1);
		mSummaryTextColor = typedArray.getColor(2, -1);
		mSummaryTextColorDisabled = typedArray.getColor(3, -1);
		
		// Optional name of an android.text.InputType constant, looked up by reflection, e.g.
		// "TYPE_CLASS_NUMBER".
		String textInputTypeName = typedArray.getString(4);
		if (textInputTypeName != null && !"".equals(textInputTypeName))
		{
			try {
				// An unknown name throws and is swallowed, leaving the default input type.
				Field fiealTextInputType = Class.forName("android.text.InputType").getField(textInputTypeName);
				int textInputType = fiealTextInputType.getInt(null);
				this.getEditText().setInputType(textInputType);
			} catch (Exception e) {
				/*  invalid input type name - do not set input type  */
			}
		}
		// The TypedArray must be recycled after the last read.
		typedArray.recycle();
	}

	
	
	/**
	 * Opens dialog with given text written inside.
	 * @param aboutToBeOpenedWithText Text which will be displayed in 
	 * opened {@link EditText}.
	 */
	public void openDialog(String aboutToBeOpenedWithText) {
		
		// open dialog ... 
		showDialog(null);
		
		// set given text inside 
		getEditText().setText(aboutToBeOpenedWithText);
	}


	@Override
	protected void showDialog(Bundle state) {
		// Snapshot taken before the dialog opens; onDialogClosed restores it when validation
		// fails.
		mLastGoodValue = getText();

		super.showDialog(state);
		
    	// 8 == Android 2.2
		if ((Utils.isHTCWildfire() && (8 == Utils.getApiLevel()))) {
			_makeMoreRoomForEditText();
		}
	}
	
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		/* positive button pressed  */
		if (positiveResult) {
			mEnteredText = getText().toString().trim();
			String warningMess = validateString(mEnteredText);
			Log.d("CustEditTxtPref", "OnDialogClosed()");
			// The trimmed value is stored before validation is acted on, so for a moment the
			// preference holds the rejected text until the rollback below.
			setText(mEnteredText);
			/* warning  */
			if (null != warningMess) {
				CustomToast.makeCustText(getContext(), warningMess, Toast.LENGTH_LONG).show();
				// On a failed check the stored value is rolled back to what it held when the
				// dialog opened, then the dialog is reopened with the rejected text so the user
				// can correct it instead of retyping.
				setText(mLastGoodValue);
				openDialog(mEnteredText);
			}
		}
	}			
	
	
	/**
	 * Validates user inserted value according to defined 
	 * {@link EPreferenceValidationMethod}.<br/>
	 * If inserted value is not valid according to defined 
	 * {@link EPreferenceValidationMethod} then warning message is 
	 * returned, otherwise {@code null}. <br/>
	 * @param aStringToValidate Enter string which will be validated.
	 * @return Warning message if {@link EPreferenceValidationMethod} is not valid,
	 * {@code null} otherwise.
	 */
	private String validateString(String aStringToValidate) {
		
		String retValue = null;
		
		switch (mPreferenceValidatonMethod) {
		
		case eNickname:
			if (!Validator.isValidNickname(aStringToValidate))
				retValue = LocalString.getStr(R.string.tEnteredNicknameIsNotCorrect); 
			break;
			
		case eDisplayName:
			// Empty passes for this and the other fields that test TextUtils.isEmpty alongside the
			// validator.
			if (!Validator.isValidDisplayName(aStringToValidate) && !TextUtils.isEmpty(aStringToValidate))
				retValue = LocalString.getStr(R.string.tEnteredDisplayNameIsNotCorrect); 
			break;
			
		case eUserName:
			// empty value is allowed
			if (!Validator.isValidUserName(aStringToValidate) && !TextUtils.isEmpty(aStringToValidate))
				retValue = LocalString.getStr(R.string.tEnteredUserNameIsNotCorrect1);
			break;
			
		case eAuthName:
			// empty value is allowed
			if (!Validator.isValidAuthName(aStringToValidate) && !TextUtils.isEmpty(aStringToValidate))
				retValue = LocalString.getStr(R.string.tEnteredUserNameIsNotCorrect1); 
			break;
			
		case eVoiceMail:
			if (!Validator.isValidPhoneNumber(aStringToValidate) && !TextUtils.isEmpty(aStringToValidate))
				retValue = LocalString.getStr(R.string.tPhoneNumberIncorrect);
			break;
			
		case eDomain:
		// Accepts an IP, a host name, either with a port, or an empty value.
		case eStunServer:
			/* no warning if value is correct for one of context`s  */
			if ( !Validator.isValidIpAddress(aStringToValidate) &&
					!Validator.isValidHostName(aStringToValidate) &&  
					!Validator.isValidIPAddressPortCombination(aStringToValidate) &&
					!Validator.isValidHostPortCombination(aStringToValidate) && 
					!TextUtils.isEmpty(aStringToValidate)) {
				retValue = LocalString.getStr(R.string.tEnteredServerAddressIsNotCorrect1); 
			}
			
			break;
		case eOutboundProxy:			
			if ( !Validator.isValidIpAddress(aStringToValidate) &&
				 !Validator.isValidHostName(aStringToValidate) &&					
				 !Validator.isValidIPAddressPortCombination(aStringToValidate) &&
				 !Validator.isValidHostPortCombination(aStringToValidate) &&
				 !TextUtils.isEmpty(aStringToValidate))
					retValue = LocalString.getStr(R.string.tEnteredServerAddressIsNotCorrect1);				
			break;
			
		case ePassword:
			break;
			
		case eStrRegInterval:
			// No empty check here, so an empty value is accepted only if the validator allows it.
			if (!Validator.isValidRegistrationInterval(aStringToValidate))
				retValue = LocalString.getStr(R.string.tRegIntervalIncorrect);
			break;
			
		/* rtp ports interval  */
		case eRtpPortInterval:
			// Empty is rejected; the message is formatted with the 1024 to 65535 range.
			if (TextUtils.isEmpty(aStringToValidate) || !Validator.isValidRtpPort(aStringToValidate)) {
				retValue = String.format(LocalString.getStr(R.string.tRTPPortStartNumberIncorrect),
											1024,
											65535);
			}
			break;
		
		/* tail len interval - must not be empty  */
		case eTailLenInterval:
			// Must not be empty; the value must be between 0 and 1000.
			if (TextUtils.isEmpty(aStringToValidate) || 
				!Validator.isValidInteger(aStringToValidate, 
						0, 
						1000)) {
				
				retValue = String.format(LocalString.getStr(R.string.tECTailStartNumberIncorrect),
						0, 
						1000);
			}
			break;
			
		/* keep alive interval - can be int from <0,maxInt> interval */
		case eKeepAliveInterval:	
			if (!Validator.isValidInteger(aStringToValidate, 
										0, 
										Integer.MAX_VALUE)) {
					retValue = LocalString.getStr(R.string.tKeepAliveIntervalIncorrect);
			}		
			break;

		/* xmpp priority */
		case eXmppPriority:
			if (!Validator.isValidInteger(aStringToValidate, 0, Integer.MAX_VALUE))
				retValue = LocalString.getStr(R.string.tNumberIncorrect);
			break;
		
		case ePublishSubscribeRefresh:
			// Minimum 30; the message shows that bound.
			if (!Validator.isValidInteger(
					aStringToValidate, 30, Integer.MAX_VALUE))
				retValue = String.format(
						LocalString.getStr(R.string.tPublishSunscribeRefreshNumberIncorrect),
						30);
			break;
			
		case eQosSipDscpValue:
			// Valid range is 0 to 56.
			if (!Validator.isValidInteger(aStringToValidate,
					0, 56))
				retValue = String.format(
						LocalString.getStr(R.string.tValueIncorrect),
						0, 56);
			break;
			
		case eQosRtpDscpValue:
			if (!Validator.isValidInteger(aStringToValidate,
					0, 56))
				retValue = String.format(
						LocalString.getStr(R.string.tValueIncorrect),
						0, 56);
			break;
			
		case eDnsServer:
		    // Empty is allowed; otherwise only a plain IP address passes, without a port.
		    if ( !TextUtils.isEmpty(aStringToValidate) && 
		         !Validator.isValidIpAddress(aStringToValidate) )
		        retValue = LocalString.getStr(R.string.tDnsServerValueIncorect);
		    break;
		    
		case eChairPIN:
		    if (!TextUtils.isEmpty(aStringToValidate)) {
		        // A non-empty PIN must have 4 to 10 characters; the characters themselves are not
		        // checked.
		        if (aStringToValidate.length() < 4 || aStringToValidate.length() > 10)
		          retValue = LocalString.getStr(R.string.tChairmanPinValueIncorect);
		    }
		    break;
		
		// With no method set, every value is accepted and only an error is logged.
		case eNotDefined:
			Log.e("CustEditTxtPref", "Undefined EPreferenceValidationMethod, not initialized");
			break;
			
		default:
			Log.e("CustEditTxtPref", "Not expected EPreferenceValidationMethod, mPreferenceValidatonMethod = " + mPreferenceValidatonMethod);
			break;
		}
		
		return retValue;
	}

	
	
	/**
	 * Sets preference validation method.
	 * @param aPreferenceValidationMethod New {@link EPreferenceValidationMethod}.
	 */
	public void setPreferenceValidatonMethod(EPreferenceValidationMethod aPreferenceValidationMethod) {
		mPreferenceValidatonMethod = aPreferenceValidationMethod;
	}


	@Override
	public boolean shouldDisableDependents() {
		return !isEnabled();
	}


	@Override
	public View getView(View convertView, ViewGroup parent) {
		View view = onCreateView(parent);
		onBindView(view);
		return view;
	}


	@Override
	protected void onBindView(View view) {

		/*  dynamicly get TextView ids from OS implementation  */
		int titleTextViewId    = -1;
		int summaryTextViewId  = -1;

		// The title and summary ids are private platform resources read by reflection; on failure
		// they stay -1 and the lookups below return null, so no text or color is applied.
		try {
			Field fTitle = Class.forName("com.android.internal.R$id").getField("title");
			titleTextViewId = (Integer)fTitle.get(null);
			
			Field fSummary = Class.forName("com.android.internal.R$id").getField("summary");
			summaryTextViewId = (Integer)fSummary.get(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		TextView textView = (TextView) view.findViewById(titleTextViewId);
		if (null != textView) {
			textView.setText(getTitle());
			if(isEnabled()) {
				if(mTitleTextColor != -1) {
					textView.setTextColor(mTitleTextColor);
				}
			} else {
				if(mTitleTextColorDisabled != -1) {
					textView.setTextColor(mTitleTextColorDisabled);
				}
			}
		}
		
		textView = (TextView) view.findViewById(summaryTextViewId);
		if (null != textView) {
			CharSequence summaryText = getSummary();
			// An empty summary hides the view with GONE so it takes no space in the row.
			if (!TextUtils.isEmpty(summaryText)) {
				
				if (textView.getVisibility() != View.VISIBLE) {
					textView.setVisibility(View.VISIBLE);
				}
				textView.setText(getSummary());
			} else {
				
				if (textView.getVisibility() != View.GONE) {
					textView.setVisibility(View.GONE);
				}
			}
			
			if(isEnabled()) {
				if(mSummaryTextColor != -1) {
					textView.setTextColor(mSummaryTextColor);
				}
			} else {
				if(mSummaryTextColorDisabled != -1) {
					textView.setTextColor(mSummaryTextColorDisabled);
				}
			}
		}
		
		// Mirrors the base class: the whole row, including children, follows the enabled state.
		if (getShouldDisableView()) {
			setEnabledStateOnViews(view, isEnabled());
		}
	}


	private void setEnabledStateOnViews(View v, boolean enabled) {
		v.setEnabled(enabled);

		if (v instanceof ViewGroup) {
			final ViewGroup vg = (ViewGroup) v;
			// Recursive, so every nested child gets the same enabled flag.
			for (int i = vg.getChildCount() - 1; i >= 0; i--) {
				setEnabledStateOnViews(vg.getChildAt(i), enabled);
			}
		}	
		
	}

	/**
	 * Walks a fixed five-level parent chain from the EditText and assumes each level exists; a
	 * different dialog layout would throw here.
	 */
	private void _makeMoreRoomForEditText() {
		EditText et = getEditText() ;
		View v1 = (View) et.getParent();
		View v2 = (View) v1.getParent();
		View v3 = (View) v2.getParent();
		View v4 = (View) v3.getParent();
		View v5 = (View) v4.getParent();
		
		// de-pad textEdit
		et.setPadding(et.getPaddingLeft(), 0, et.getPaddingRight(), 0);

		// de-pad next view under
		v1.setPadding(v1.getPaddingLeft(), 0, v1.getPaddingRight(), 0);
		// Reuses v1's left and right padding for v3 while v2 and v4 are left untouched.
		v3.setPadding(v1.getPaddingLeft(), 0, v1.getPaddingRight(), 0);
		v5.setPadding(v5.getPaddingLeft(), 0, v5.getPaddingRight(), 0);

		// de-pad the title inside the last/top view
		ViewGroup vg5 = (ViewGroup) v5;
		View vTitle = vg5.getChildAt(0);		
		// Assumes the first child of v5 is the title view; its top and bottom padding become 3
		// pixels.
		vTitle.setPadding(vTitle.getPaddingLeft(), 3, vTitle.getPaddingRight(), 3);
		
	}


	@Override
	protected boolean shouldPersist() {
		return false;
	}

}
