package com.welrovik;

import java.util.ArrayList;

/**
 * List of coupons plus a nowSize counter that remove and clear keep equal to the list size.
 */
public class Channel {
	public ArrayList<Item_Coupon> itemList;
	/**
	 * Kept apart from itemList.size(), so adding to itemList directly leaves it behind until
	 * refreSize is called.
	 */
	int nowSize;

	public Channel() {
		itemList = new ArrayList<Item_Coupon>();
		nowSize = 0;
	}

	public int getSize() {
		return nowSize;
	}

	public void refreSize() {
		nowSize = itemList.size();
	}

	public void deleSize() {
		if (nowSize > 0)
			nowSize = itemList.size() - 1;
	}

	/**
	 * Indexes outside the list are ignored rather than thrown.
	 */
	public void remove(int index) {
		if (index < 0)
			return;
		if (index >= itemList.size())
			return;
		itemList.remove(index);
		nowSize = itemList.size();
	}

	public void clear() {
		itemList.clear();
		nowSize = 0;
	}
}
