package com.lanvino.common.util.rogers;

import com.lanvino.common.util.Log;

// ===========================================================================
/**
 * Decoder for encoded state strings of the form "title:hash".
 * <p>
 * The first token tells whether a rule page (call forwarding, do not disturb,
 * ring my numbers) or the E911 page is shown; the second token is kept as the
 * page hash.
 */
public class WebViewEncodedStateDecoder
{
    public boolean mIsRulePage = false;
    public boolean mIs911Page  = false;
    public String mPageHash    = "";
    public String mPageTitle   = "";

    // ---------------------------------------------------------------------------
    public void parse(String e)
    {
        Log.d("WebViewEncodedStateDecoder", e);

        if ((e != null) && e.contains(":"))
        {
            String[] tt = e.split(":");
            if (tt.length >= 2)
            {
                if (isRulePage(tt[0]))
                {
                    mIsRulePage = true;
                    mIs911Page = false;
                }
                else if (isE911Page(tt[0]))
                {
                    mIsRulePage = false;
                    mIs911Page = true;
                }
                else
                {
                    mIsRulePage = false;
                    mIs911Page = false;
                }

                mPageHash = tt[1];
                mPageTitle = tt[0];
            }
        }
        else
        {
            mIsRulePage = false;
            mIs911Page = false;
            mPageHash = "";
            mPageTitle = "";
        }
    }

    // ---------------------------------------------------------------------------
    public boolean isRulePage(String e)
    {
        return e.equalsIgnoreCase("callforwarding") || e.equalsIgnoreCase("donotdisturb")
                || e.equalsIgnoreCase("ringmynumbers");
    }

    // ---------------------------------------------------------------------------
    public boolean isE911Page(String e)
    {
        return e.equalsIgnoreCase("e911");
    }

    // ---------------------------------------------------------------------------
    public boolean getIsRulePage()
    {
        return mIsRulePage;
    }

    // ---------------------------------------------------------------------------
    public boolean getIsE911Page()
    {
        return mIs911Page;
    }

    // ---------------------------------------------------------------------------
    public String getHash()
    {
        return mPageHash;
    }
}
