/*
 * Keeps a list of locations with a nowSize counter. remove skips out-of-range indexes, and both
 * remove and clear reset nowSize to the list's size.
 */
package com.privivan;

import java.util.ArrayList;

public class ChannelLocation {
	public ArrayList<Item_Location> listLocation;
	int nowSize;
	public ChannelLocation(){
		listLocation = new ArrayList<Item_Location>();
		nowSize = 0;
	}
	
	public void deleSize(){
		if(nowSize > 0)
			nowSize = listLocation.size() - 1;
	}
	
	public void remove(int index){
		
		if(index < 0)
			return;
		if(index >= listLocation.size())
			return;
		listLocation.remove(index);
		nowSize = listLocation.size();
	}
	
	public void clear() {
		listLocation.clear();
		nowSize = 0;
	}
	
}
