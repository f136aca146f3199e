/*
 * Replacement for the unserved Android "chips" library's BaseRecipientAdapter: the dropdown adapter
 * of the recipient editor. Subclasses search and hand their results over through updateEntries;
 * entries of one contact are grouped (first number with name and photo, then its other numbers).
 * Written from the calls that this app makes; only those members.
 */
package com.android.ex.chips;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseRecipientAdapter extends BaseAdapter implements Filterable {

    /**
     * A search hit before it becomes a RecipientEntry.
     */
    protected static class TemporaryEntry {
        public final String displayName;
        public final String destination;
        public final int destinationType;
        public final String destinationLabel;
        public final long contactId;
        public final long dataId;
        public final String thumbnailUriString;
        public final int displayNameSource;
        public final boolean isGalContact;

        public TemporaryEntry(String displayName, String destination, int destinationType, String destinationLabel,
                long contactId, long dataId, String thumbnailUriString, int displayNameSource, boolean isGalContact) {
            this.displayName = displayName;
            this.destination = destination;
            this.destinationType = destinationType;
            this.destinationLabel = destinationLabel;
            this.contactId = contactId;
            this.dataId = dataId;
            this.thumbnailUriString = thumbnailUriString;
            this.displayNameSource = displayNameSource;
            this.isGalContact = isGalContact;
        }
    }

    /**
     * What a filter run hands to publishResults.
     */
    protected static class DefaultFilterResult {
        public final List<RecipientEntry> entries;
        public final LinkedHashMap<Long, List<RecipientEntry>> entryMap;
        public final List<RecipientEntry> nonAggregatedEntries;
        public final Set<Long> existingDestinations;
        public final List<?> paramsList;

        public DefaultFilterResult(List<RecipientEntry> entries, LinkedHashMap<Long, List<RecipientEntry>> entryMap,
                List<RecipientEntry> nonAggregatedEntries, Set<Long> existingDestinations, List<?> paramsList) {
            this.entries = entries;
            this.entryMap = entryMap;
            this.nonAggregatedEntries = nonAggregatedEntries;
            this.existingDestinations = existingDestinations;
            this.paramsList = paramsList;
        }
    }

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final int mPreferredMaxResultCount;
    private final int mQueryMode;

    protected LinkedHashMap<Long, List<RecipientEntry>> mEntryMap;
    protected List<RecipientEntry> mNonAggregatedEntries;
    protected Set<Long> mExistingDestinations;

    private List<RecipientEntry> mEntries = new ArrayList<RecipientEntry>();
    private List<RecipientEntry> mTempEntries;

    public BaseRecipientAdapter(Context context, int preferredMaxResultCount, int queryMode) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mPreferredMaxResultCount = preferredMaxResultCount;
        mQueryMode = queryMode;
    }

    public Context getContext() {
        return mContext;
    }

    public int getQueryMode() {
        return mQueryMode;
    }

    /**
     * Adds a hit: an aggregated hit joins the list of its contact (the first one of a contact is
     * its top-level entry), another hit is listed on its own. A data id already seen is skipped.
     */
    protected static void putOneEntry(TemporaryEntry entry, boolean isAggregatedEntry,
            LinkedHashMap<Long, List<RecipientEntry>> entryMap, List<RecipientEntry> nonAggregatedEntries,
            Set<Long> existingDestinations) {
        if (!existingDestinations.add(entry.dataId)) {
            return;
        }
        if (!isAggregatedEntry) {
            nonAggregatedEntries.add(toEntry(entry, true));
        } else if (entryMap.containsKey(entry.contactId)) {
            entryMap.get(entry.contactId).add(toEntry(entry, false));
        } else {
            List<RecipientEntry> entryList = new ArrayList<RecipientEntry>();
            entryList.add(toEntry(entry, true));
            entryMap.put(entry.contactId, entryList);
        }
    }

    private static RecipientEntry toEntry(TemporaryEntry entry, boolean topLevel) {
        if (topLevel) {
            return RecipientEntry.constructTopLevelEntry(entry.displayName, entry.displayNameSource, entry.destination,
                    entry.destinationType, entry.destinationLabel, entry.contactId, entry.dataId,
                    entry.thumbnailUriString, true, entry.isGalContact);
        }
        return RecipientEntry.constructSecondLevelEntry(entry.displayName, entry.displayNameSource, entry.destination,
                entry.destinationType, entry.destinationLabel, entry.contactId, entry.dataId,
                entry.thumbnailUriString, true, entry.isGalContact);
    }

    /**
     * The grouped entries of each contact, then the others, at most the preferred count.
     */
    protected List<RecipientEntry> constructEntryList(LinkedHashMap<Long, List<RecipientEntry>> entryMap,
            List<RecipientEntry> nonAggregatedEntries) {
        List<RecipientEntry> entries = new ArrayList<RecipientEntry>();
        for (Map.Entry<Long, List<RecipientEntry>> mapEntry : entryMap.entrySet()) {
            for (RecipientEntry entry : mapEntry.getValue()) {
                if (entries.size() < mPreferredMaxResultCount) {
                    entries.add(entry);
                }
            }
        }
        for (RecipientEntry entry : nonAggregatedEntries) {
            if (entries.size() < mPreferredMaxResultCount) {
                entries.add(entry);
            }
        }
        return entries;
    }

    protected void updateEntries(List<RecipientEntry> newEntries) {
        mEntries = newEntries;
        mTempEntries = null;
        notifyDataSetChanged();
    }

    /**
     * Keeps the shown entries while a search finds nothing.
     */
    protected void cacheCurrentEntries() {
        mTempEntries = new ArrayList<RecipientEntry>(mEntries);
    }

    protected void clearTempEntries() {
        mTempEntries = null;
    }

    protected List<RecipientEntry> getEntries() {
        return mTempEntries != null ? mTempEntries : mEntries;
    }

    @Override
    public int getCount() {
        return getEntries().size();
    }

    @Override
    public Object getItem(int position) {
        return getEntries().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Filter getFilter() {
        // This filter finds nothing and publishes nothing, so typing never changes the entries.
        // The chips library's default filter queries the contacts provider and passes its hits to
        // updateEntries.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                return new FilterResults();
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
            }
        };
    }

    /**
     * The row layout, with @android:id/title (name), text1 (number), text2 (number label) and
     * icon (photo).
     */
    protected abstract int getItemLayout();

    protected int getDisplayNameId() {
        return android.R.id.title;
    }

    protected int getDestinationId() {
        return android.R.id.text1;
    }

    protected int getDestinationTypeId() {
        return android.R.id.text2;
    }

    protected int getPhotoId() {
        return android.R.id.icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : mInflater.inflate(getItemLayout(), parent, false);
        RecipientEntry entry = getEntries().get(position);

        TextView displayName = (TextView) view.findViewById(getDisplayNameId());
        TextView destination = (TextView) view.findViewById(getDestinationId());
        TextView destinationType = (TextView) view.findViewById(getDestinationTypeId());
        ImageView photo = (ImageView) view.findViewById(getPhotoId());

        if (displayName != null) {
            displayName.setText(entry.getDisplayName());
            displayName.setVisibility(entry.isFirstLevel() ? View.VISIBLE : View.GONE);
        }
        if (destination != null) {
            destination.setText(entry.getDestination());
        }
        if (destinationType != null) {
            destinationType.setText(entry.getDestinationLabel());
        }
        if (photo != null) {
            photo.setVisibility(entry.isFirstLevel() ? View.VISIBLE : View.INVISIBLE);
            if (entry.isFirstLevel() && entry.getPhotoThumbnailUri() != null) {
                photo.setImageURI(entry.getPhotoThumbnailUri());
            } else {
                photo.setImageDrawable(null);
            }
        }
        return view;
    }
}
