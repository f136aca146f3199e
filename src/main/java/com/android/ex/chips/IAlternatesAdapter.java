/*
 * Interface for adapters that can return the RecipientEntry at a given list position.
 */
package com.android.ex.chips;

public interface IAlternatesAdapter {
    public RecipientEntry getRecipientEntry(int position);
}
