/*
 * A last-in, first-out stack of screen keys: push adds to the end of the list, and pop removes
 * from the end and returns null when the stack is empty.
 */
package com.lanvino.voip.ui.base;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;

import java.util.ArrayList;

public class ScreenBackStack {

	private ArrayList<ScreenStateStorage.ScreenKey> mBackStack = new ArrayList<ScreenStateStorage.ScreenKey>();

	public void push(ScreenStateStorage.ScreenKey screen) {
		mBackStack.add(screen);
	}

	public ScreenStateStorage.ScreenKey pop() {
		if (isEmpty())
			return null;
		return mBackStack.remove(mBackStack.size() - 1);
	}

	public boolean isEmpty() {
		return mBackStack.size() == 0;
	}

	public void clear() {
		mBackStack.clear();
	}
}
