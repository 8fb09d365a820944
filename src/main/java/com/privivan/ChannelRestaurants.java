package com.privivan;

import java.util.ArrayList;

/**
 * List of restaurants plus a nowSize counter that remove and clear keep equal to the list size.
 */
public class ChannelRestaurants {
	public ArrayList<Item_Restaurant> listRestaurants;
	int nowSize;
	public ChannelRestaurants(){
		listRestaurants = new ArrayList<Item_Restaurant>();
		nowSize = 0;
	}
	
	public void deleSize(){
		if(nowSize > 0)
			nowSize = listRestaurants.size() - 1;
	}
	
	public void remove(int index){
		
		// A negative index is ignored. An index at or past the size is not checked here and throws.
		if(index < 0)
			return;
		listRestaurants.remove(index);
		nowSize = listRestaurants.size();
	}
	
	public void clear() {
		listRestaurants.clear();
		nowSize = 0;
	}
}
