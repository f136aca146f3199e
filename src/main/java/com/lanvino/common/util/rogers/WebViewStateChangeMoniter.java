package com.lanvino.common.util.rogers;

// ===========================================================================
/**
 * Tracks which kind of page a web view shows, based on its encoded title.
 */
public class WebViewStateChangeMoniter
{
    private WebViewEncodedStateDecoder mDecoder    = new WebViewEncodedStateDecoder();
    public boolean mIsRulePage = false;
    public boolean mIsE911Page = false;
    public String mPageHash    = "";
    public String mPageTitle   = "";

    // ---------------------------------------------------------------------------
    public void parseTitle(String url, String newTitle)
    {
        mDecoder.parse(newTitle);

        mIsRulePage = false;
        mIsE911Page = false;
        if (mDecoder.getIsRulePage())
        {
            mIsRulePage = true;
        }
        if (mDecoder.getIsE911Page())
        {
            mIsE911Page = true;
        }
        mPageHash = mDecoder.getHash();
        mPageTitle = mDecoder.mPageTitle;
    }
}
