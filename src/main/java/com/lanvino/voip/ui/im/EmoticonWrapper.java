/*
 * Wraps one emoticon cell and finds its image view on first request, keeping it so later calls
 * skip the lookup. If the id is absent, null is returned and the search repeats on the next call.
 */
package com.lanvino.voip.ui.im;

import android.view.View;
import android.widget.ImageView;

import com.facebook.android.R;

class EmoticonWrapper {

    private ImageView mEmoticonImageView;
    private View mBaseView;
    
    public EmoticonWrapper(View aBaseView){
        mBaseView = aBaseView;
    }
    
    public ImageView getEmoticonImageView(){
        
        if(mEmoticonImageView == null){
            mEmoticonImageView = (ImageView)mBaseView.findViewById(R.id.emoticonContainerImageView);
        }
        
        return mEmoticonImageView;
    }
}
