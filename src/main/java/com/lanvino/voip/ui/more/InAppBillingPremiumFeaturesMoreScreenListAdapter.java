/*
 * Backs the premium features list and handles taps and long-press menus on its rows. The rows come
 * from the screen's availability check. Drawing, tapping and menu choices all ask the screen
 * whether an item is owned, or tell it to purchase. synchronizeViewWithData must run before the
 * list is shown, because every list position indexes mItems.
 */
package com.lanvino.voip.ui.more;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.facebook.android.R;

import java.util.ArrayList;

class InAppBillingPremiumFeaturesMoreScreenListAdapter extends BaseAdapter implements MenuItem.OnMenuItemClickListener, View.OnCreateContextMenuListener,
        AdapterView.OnItemClickListener
{
    /**
     * Holds only the available item types, in the enum's values() order. List positions index this
     * list directly.
     */
    private ArrayList<EInAppBillingPremiumFeaturesMoreScreenItemType> mItems;
    private MainActivity mMainActivity;
    private InAppBillingPremiumFeaturesMoreScreen mMoreScreen;

    public InAppBillingPremiumFeaturesMoreScreenListAdapter(MainActivity activity, InAppBillingPremiumFeaturesMoreScreen moreScreen)
    {
        mItems = new ArrayList<EInAppBillingPremiumFeaturesMoreScreenItemType>();
        mMainActivity = activity;
        mMoreScreen = moreScreen;
    }



    /**
     * Clears the list and refills it. For example, if only the G729 and Video flags are true, the
     * list ends up with those two entries in values() order.
     */
    public void synchronizeViewWithData()
    {
        mItems.clear();
        for (EInAppBillingPremiumFeaturesMoreScreenItemType item : EInAppBillingPremiumFeaturesMoreScreenItemType.values())
        {
            if (mMoreScreen.isAvailableForPurchase(item))
            {
                mItems.add(item);
            }
        }
    }

    @Override
    public int getCount()
    {
        return mItems.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the boxed position, not the item type stored at that position.
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A new row is inflated on every call and convertView is not used, so every row starts
        // from the layout defaults.
        ViewGroup vg = (ViewGroup)View.inflate(mMainActivity, R.layout.more_main_screen_inapp_premium_list_item, null);
        EInAppBillingPremiumFeaturesMoreScreenItemType item = mItems.get(position);

        ImageView iv = ((ImageView)vg.findViewById(R.id.iv_MainMoreScreenItem));
        ImageView iv2 = ((ImageView)vg.findViewById(R.id.iv_MainMoreScreenItem2));

        iv.setImageResource(item.getImageResId());

        TextView tv = ((TextView)vg.findViewById(R.id.tv_MainMoreScreenItem));
        tv.setSingleLine(false);
        tv.setText(item.getString());

        // Purchased rows get dimmed text and keep the second image. Unpurchased rows hide that
        // image with INVISIBLE, which still keeps its space in the layout.
        if(mMoreScreen.isPurchased(item))
        {
            tv.setTextColor(mMainActivity.getResources().getColor(R.color.neutralDoubleDimmedTextColor));
        }
        else
        {
            iv2.setVisibility(View.INVISIBLE);
        }
        return vg;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        EInAppBillingPremiumFeaturesMoreScreenItemType clickedItem = mItems.get(position);
        // A tap starts a purchase only for an item that is not owned. Tapping an owned item just
        // shows a long toast.
        if (!mMoreScreen.isPurchased(clickedItem))
        {
            mMoreScreen.purchase(clickedItem);
        }
        else
        {
            CustomToast.makeCustText(mMainActivity, R.string.tPremiumFeatureAlreadyPurchased, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo adaptContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        EInAppBillingPremiumFeaturesMoreScreenItemType item = mItems.get(adaptContextMenuInfo.position);

        // Owned items get no menu entries. G729 is the only type with a second entry, for entering
        // a license key.
        if (!mMoreScreen.isPurchased(item))
        {
            switch (item) {
                case eG729Codec:
                    menu.add(0, R.id.miPremiumPurchase, 0, R.string.tPurchaseG729).setOnMenuItemClickListener(this);
                    menu.add(0, R.id.miPremiumEnterLicenseKey, 0, R.string.tEnterLicenceKeyG729).setOnMenuItemClickListener(this);
                    break;
                case eIMPS:
                    menu.add(0, R.id.miPremiumPurchase, 0, R.string.tPurchaseIMPS).setOnMenuItemClickListener(this);
                    break;
                case eBW:
                    menu.add(0, R.id.miPremiumPurchase, 0, R.string.tPurchaseBWFeature).setOnMenuItemClickListener(this);
                    break;
                case eVideo:
                    menu.add(0, R.id.miPremiumPurchase, 0, R.string.tPurchaseVideoFeature).setOnMenuItemClickListener(this);
                    break;
                case eAMRWB:
                    menu.add(0, R.id.miPremiumPurchase, 0, R.string.tPurchaseAMRWB).setOnMenuItemClickListener(this);
                    break;
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        // The menu info belongs to the long-pressed row, and its position selects the item from
        // mItems.
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        EInAppBillingPremiumFeaturesMoreScreenItemType premiumItem = mItems.get(adapterContextMenuInfo.position);
        if (item.getItemId() == R.id.miPremiumPurchase)
        {
            mMoreScreen.purchase(premiumItem);
        }
        else if (item.getItemId() == R.id.miPremiumEnterLicenseKey)
        {
            // Opens the license screen in the details container, keyed to the G729 license, and
            // does so only for the G729 item.
            if (premiumItem == EInAppBillingPremiumFeaturesMoreScreenItemType.eG729Codec)
            {
                mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen,
                        new ScreenStateStorage.ScreenKey(EScreen.LicenseMoreScreen.getScreenID(), ELicenseType.eG729License, EScreen.G729LicenceKey));
            }
        }
        // Returns true for every menu id, so the click always counts as handled.
        return true;
    }

}
