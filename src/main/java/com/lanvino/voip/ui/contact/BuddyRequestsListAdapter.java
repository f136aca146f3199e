/*
 * Backs the list of pending buddy requests with a snapshot taken from the buddy UI controller, and
 * serves both as the list's item-click handler and as the click handler of the accept-all and
 * decline-all buttons. Each answer goes to the controller and is followed by refreshData, which
 * takes a new snapshot, marks all requests seen and redraws. A tap opens a dialog whose choices
 * depend on the request's type; the chosen index is turned into the controller's response enum.
 */
package com.lanvino.voip.ui.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvino.common.controller.contact.buddy.BuddyRequest;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the pending buddy requests. A tap on a request offers the answers of its type (accept,
 * block or ignore for XMPP; approve, approve and add, decline or show offline for Genband); the
 * accept-all and decline-all buttons answer every request at once.
 */
public class BuddyRequestsListAdapter extends BaseAdapter
        implements AdapterView.OnItemClickListener, View.OnClickListener
{
    private MainActivity mMainActivity;
    private IBuddyUICtrlEvents mBuddyUIController;
    /**
     * A copy, so the rows change only in refreshData; empty until refreshData first runs.
     */
    private List<BuddyRequest> mRequests = new ArrayList<BuddyRequest>();

    public BuddyRequestsListAdapter(MainActivity aActivity)
    {
        mMainActivity = aActivity;
        // Resolved once here, so the activity's UI controller must be ready when the adapter is
        // built.
        mBuddyUIController = aActivity.getUIController().getBuddyUICBase().getUICtrlEvents();
    }

    /**
     * Reloads the requests from the buddy controller; they count as seen once listed.
     */
    public void refreshData()
    {
        mRequests = new ArrayList<BuddyRequest>(mBuddyUIController.getBuddyRequestsList());
        // Listing the requests is what marks them seen, so a refresh after one answer also clears
        // the unseen state of the others.
        mBuddyUIController.setAllBuddyRequestsSeen();
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return mRequests.size();
    }

    @Override
    public BuddyRequest getItem(int aPosition)
    {
        return mRequests.get(aPosition);
    }

    @Override
    public long getItemId(int aPosition)
    {
        // Ids are positions, so they do not stay with a request across refreshes.
        return aPosition;
    }

    @Override
    public View getView(int aPosition, View aConvertView, ViewGroup aParent)
    {
        View lRow = aConvertView;
        if (lRow == null)
        {
            lRow = LayoutInflater.from(mMainActivity).inflate(R.layout.buddy_request_item, aParent, false);
        }
        BuddyRequest lRequest = getItem(aPosition);
        // A request without a display name shows its URI on both lines.
        String lsName = TextUtils.isEmpty(lRequest.getDisplayName()) ? lRequest.getUri() : lRequest.getDisplayName();
        ((TextView) lRow.findViewById(R.id.buddy_request_item_tvName)).setText(lsName);
        ((TextView) lRow.findViewById(R.id.buddy_request_item_tvUri)).setText(lRequest.getUri());
        return lRow;
    }

    @Override
    public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aId)
    {
        final BuddyRequest lRequest = getItem(aPosition);
        // The type picks between two answer lists: four choices for this type, three for every
        // other.
        final boolean lbGenband = lRequest.getType() == IBuddyRequest.EBuddyRequestType.Genband;
        String[] lsItems = lbGenband
                ? new String[] { mMainActivity.getString(R.string.tAccept), mMainActivity.getString(R.string.tApproveAndAdd),
                        mMainActivity.getString(R.string.tDecline), mMainActivity.getString(R.string.tShowOffline) }
                : new String[] { mMainActivity.getString(R.string.tAccept), mMainActivity.getString(R.string.tBlock),
                        mMainActivity.getString(R.string.tIgnore) };

        AlertDialog.Builder lBuilder = new AlertDialog.Builder(mMainActivity);
        // The title uses the same name fallback as the row.
        lBuilder.setTitle(TextUtils.isEmpty(lRequest.getDisplayName()) ? lRequest.getUri() : lRequest.getDisplayName());
        lBuilder.setItems(lsItems, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface aDialog, int aWhich)
            {
                // The items are listed in the order of the response enums.
                if (lbGenband)
                    mBuddyUIController.handleGenbandResponse(lRequest, IBuddyRequest.EGenbandResponseType.values()[aWhich]);
                else
                    mBuddyUIController.handleXmppResponse(lRequest, IBuddyRequest.EXmppResponseType.values()[aWhich]);
                // Reloads the list so the rows match what the controller now holds.
                refreshData();
            }
        });
        lBuilder.create().show();
    }

    @Override
    public void onClick(View aView)
    {
        int liId = aView.getId();
        // Two ids lead to each action, so either set of buttons works; any other view only
        // refreshes.
        if (liId == R.id.buddy_requests_button_acceptAll || liId == R.id.gb_buddy_requests_button_acceptAll)
        {
            mBuddyUIController.acceptAllBuddyRequests();
        }
        else if (liId == R.id.buddy_requests_button_declineAll || liId == R.id.gb_buddy_requests_button_declineAll)
        {
            mBuddyUIController.declineAllBuddyRequests();
        }
        refreshData();
    }
}
