/*
 * Keeps an ordered list of Item entries that only grows by appending, with index-checked reads and
 * a count.
 */
package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Hardware implements Serializable {
    private static final long serialVersionUID = -348088421818232537L;
    
    private List<Item> _itemList;

    public Hardware() {
        super();
        _itemList = new ArrayList<Item>();
    }

    /**
     * Appends at the end and returns this for chaining; null and duplicate items are accepted.
     */
    public Hardware addItem(Item vItem) throws IndexOutOfBoundsException {
        _itemList.add(vItem);
        return this;
    }

    public Item getItem(int vIndex) throws IndexOutOfBoundsException {
        // With three items, index 3 fails and the message shows '[0..2]'; on an empty list every
        // index fails with '[0..-1]'.
        if ((vIndex < 0) || (vIndex >= _itemList.size())) {
            throw new IndexOutOfBoundsException(
                    "getItem: Index value '" + vIndex + "' not in range [0.." + (_itemList.size() - 1) + "]");
        }
        return _itemList.get(vIndex);
    }

    public int getItemCount() {
        return _itemList.size();
    }
}
