package com.lanvino.common.controller.phone;

import android.content.Intent;
import android.net.Uri;

import com.lanvino.common.util.Validator;

import java.net.URI;

/** 
 * Parses a call URI passed in an intent into number, account, display name and dial flag.
 */
public class BriaCallUriBundle
{
    /**
     * Stays null when the URI has no scheme; otherwise holds the host, the rewritten host or the
     * raw scheme-specific text, with user info prepended when present.
     */
    private String  mNumber        = null;
    private String  mAccount       = null;
    private String  mDisplayName   = null;
    /**
     * Becomes true for a dial parameter with any value other than "false" (case-insensitive),
     * including a dial parameter with no value at all.
     */
    private boolean mDial          = false;
    
    // Cached objects
    private Intent mIntent = null;    
    /**
     * May be replaced by the rewritten URI with '//' added after the scheme, so the later user
     * info and query reads use that form.
     */
    private URI mData = null;
    private String mScheme = null;
    
    /**
     * Throws IllegalArgumentException when the intent or its data is null, and URISyntaxException
     * from java.net.URI when the data string or its rewritten form is not a valid URI.
     */
    public BriaCallUriBundle(Intent intent) throws Exception
    {
        if (intent == null || intent.getData() == null)
        {
            throw new IllegalArgumentException("Intent and Intent.data must be non-null values!");
        }
        
        mIntent = intent;
        
        // Converts the Android Uri to java.net.URI to use its parsing of host, user info and raw
        // query.
        mData    = new URI(mIntent.getData().toString());
        
        if (mData == null)
        {
            return;
        }
        
        mScheme  = mData.getScheme();

        // Without a scheme nothing is parsed and every field keeps its default.
        if ((mScheme == null || mScheme.trim().isEmpty()))
        {
            return;
        }
        
        
        mNumber  = mData.getHost();
        if (mNumber == null || mNumber.trim().isEmpty())
        {
            // Fix the scheme if necessary
            // We assume that if a schemeSpecificPart does not begin with '//' then the scheme does not
            // follow the proper rules, e.g. tel:1234 is used instead of tel://1234
            if (!mData.getSchemeSpecificPart().startsWith("//"))
            {
                mData = new URI(mData.toString().replaceFirst(mScheme + ":", mScheme + "://"));
                mNumber = mData.getHost();
            }

            if (mNumber == null || mNumber.trim().isEmpty())
            {
                // Take the number from the scheme specific part, skipping the leading '//'
                String tempString = mData.getSchemeSpecificPart();
                if (tempString != null)
                {
                    if (tempString.contains("?"))
                    {
                        // The scheme-specific part of a hierarchical URI still contains the query,
                        // hence the cut at '?'.
                        mNumber = tempString.substring(2, tempString.indexOf('?'));
                    }
                    else
                    {
                        mNumber = tempString.substring(2);
                    }
                }   
            }
        }
        
        if (mData.getUserInfo() != null && !mData.getUserInfo().trim().isEmpty())
        {
            mNumber = mData.getUserInfo().trim() + "@" + mNumber;
        }

    
        String query = mData.getRawQuery();
        if (query != null && !query.trim().isEmpty())
        {
            if (query.trim().startsWith("?"))
            {
                query = query.replaceFirst("?", "").trim();
            }
            
            String[] parameters = query.split("&");
            for (String p : parameters)
            {
                if (p != null && p.trim().isEmpty() == false)
                {
                    String name  = null;
                    String value = null;
                    
                    // The first non-empty piece becomes the name and the last later non-empty
                    // piece becomes the value, so a=b=c gives value c and a bare name leaves value
                    // null.
                    String[] split = p.split("=");
                    for (String part : split)
                    {
                        if (part != null && !part.trim().isEmpty())
                        {
                            if (name == null)
                            {
                                name = Uri.decode(part.trim());
                            }
                            else
                            {
                                value = Uri.decode(part.trim());
                            }
                        }
                    }
            
                    // account and display without a value are ignored.
                    if (name != null && name.equalsIgnoreCase("account") && value != null)
                    {
                        // Account parameter is a simple account name
                        mAccount = value.trim();
                    }
                    else if (name != null && name.equalsIgnoreCase("display") && value != null)
                    {
                        mDisplayName = value.trim();
                    }
                    else if (name != null && name.equalsIgnoreCase("dial"))
                    {
                        if (value != null && value.trim().equalsIgnoreCase("false"))
                        {
                            mDial = false;
                        }
                        else
                        {
                            mDial = true;
                        }
                    }
                }
            }
        }   
    }
    
    public String getNumber()
    {
        return mNumber;
    }
    
    public String getCleanNumber()
    {
        return Validator.cleanSipUri(getNumber());
    }
    
    public String getAccount()
    {
        return mAccount;
    }

    public String getDisplayName()
    {
        return mDisplayName;
    }
    
    public boolean getDial()
    {
        return mDial;
    }
    
}
