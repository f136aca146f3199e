/*
 * Holds three integers, an id, a name value and an image id, set by the constructor; toString
 * prints each on its own line.
 */
package com.lanvino.voip.ui.phone;

class QSItem
{
    public int mId;
    public int mName;
    public int mImageID;

    public QSItem(int aId, int aName, int aImageID)
    {
        mId = aId;
        mName = aName;
        mImageID = aImageID;
    }

    @Override
    public String toString()
    {
        // Ends with a blank line so several items printed one after another stay visually
        // separated.
        return "ID: " + mId + 
                "\nName: " + mName + 
                "\nImage ID: " + mImageID + 
                "\n\n";
    }
}
