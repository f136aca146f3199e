/*
 * Shows canned messages as rows added directly to a given container view, not through an Android
 * list adapter, and reports the text of a tapped row to the callback. assignData replaces the data
 * and redraws. redraw reuses existing children by position, inflates only the missing ones and
 * removes any extra children.
 */
package com.lanvino.voip.ui.im;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.facebook.android.R;

import java.util.ArrayList;

@SuppressLint("InflateParams")
class ImCannedMessageListAdapter implements View.OnClickListener
{
    private ArrayList<CannedIM> _data = new ArrayList<CannedIM>();
    private Context mContext;
    private LayoutInflater mInflater;
    private ViewGroup mContainer;
    private LinearLayout mSingleCannedIMItem;
    private ICannedIMChooseCallback mCallback;
    
    private CannedIMWrapper mItem;
    
    public ImCannedMessageListAdapter(Context c, ViewGroup aContainer, ICannedIMChooseCallback callback )
    {
        mContext = c;
        mContainer = aContainer;
        mCallback = callback;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        _data = new ArrayList<CannedIM>();
    }

    public void assignData( ArrayList<CannedIM> aData )
    {
    	_data = aData;
        redraw();
    }
    
    /**
     * Keeps child i showing message i. Missing children are inflated, coloured and appended, which
     * places them at index i because earlier indices are already filled. Afterwards every child
     * past the last index is removed, so five children and three messages keep children 0 to 2 and
     * remove two. With empty data the index stays -1, so all children are removed.
     */
    private void redraw()
    {
        int liIndexPosition = -1;
        for ( CannedIM tCannedIM : _data )
        {
            // CannedIM does not override equals, so indexOf matches by identity; the same instance
            // listed twice maps both passes to its first index.
            liIndexPosition = _data.indexOf( tCannedIM );

            if ( mContainer.getChildAt( liIndexPosition ) == null )
            {
                mSingleCannedIMItem = (LinearLayout) mInflater.inflate( R.layout.canned_im_item, null );
                mItem = new CannedIMWrapper( mSingleCannedIMItem );
                updateItem( mItem, tCannedIM, liIndexPosition );
                
                // coloring
                ArrayList<ColoringData> mapping = new ArrayList<ColoringData>();
                mapping.add( new ColoringData( R.id.canned_im_item_tvCannedIM, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true ) );
                ColoringHelper.colorViews(mSingleCannedIMItem, mapping);

                mContainer.addView( mSingleCannedIMItem );
            }
            // Rebinds every row, including one just inflated, so reused rows show the current
            // text.
            mItem = new CannedIMWrapper( mContainer.getChildAt( liIndexPosition ) );
            updateItem( mItem, tCannedIM, liIndexPosition );
        }

        while ( mContainer.getChildAt( liIndexPosition+1 ) != null )
        {
        	mContainer.removeViewAt( liIndexPosition+1 );
        }
    }

    private void updateItem( CannedIMWrapper item, CannedIM tCannedIM, int aPosition )
    {
        item.getCannedIMtv().setText( tCannedIM.getMessage() );
        // The message is stored as the tag so onClick can recover it from the tapped view alone.
        item.getCannedIMtv().setTag( tCannedIM.getMessage() );
        item.getCannedIMtv().setOnClickListener( this );
    }

    @Override
    public void onClick(View v) {
        mCallback.onCannedIMChoosen(v.getTag().toString());
    }

}
