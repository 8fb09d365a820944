/*
 * Builds the rows of a home-screen list with one adapter that holds four layouts, picked by the
 * hasMoreBtn and isNearByMode flags. The rows are an optional whole-city delivery header, the
 * first nowSize restaurants of a Results object, an optional "more" button, a call-log title row
 * and the entries returned by SQLite.getTels(). getCount, isEnabled and getView each redo the same
 * position arithmetic for the current flags, so a change to the row order must be made in all
 * three. The more button's click handler changes results.nowSize and hasMoreBtn, then calls
 * notifyDataSetChanged so the list asks for the count and the rows again.
 */
package com.welrovik;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

/**
 * Row order for each flag pair. Nearby with more: header at 0, restaurants at 1..nowSize, button
 * at nowSize+1, title at nowSize+2, calls after that. Not nearby with more: restaurants at
 * 0..nowSize-1, button at nowSize, title at nowSize+1. Nearby without more: header at 0,
 * restaurants at 1..nowSize, title at nowSize+1. Neither flag: restaurants at 0..nowSize-1, title
 * at nowSize, calls after that.
 */
public class HomeListViewAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Shared with the button handlers, which write nowSize; lists must hold at least nowSize
	 * entries, and total caps how far nowSize can grow.
	 */
	private Results results;
	private LayoutInflater mInflater;
	/**
	 * Public so the owner can set it before the first layout; the button handler clears it once
	 * every result is shown, which removes one row and shifts the title and call rows up by one.
	 */
	public boolean hasMoreBtn;
	/**
	 * When true, position 0 is the whole-city delivery row, so every restaurant row is one place
	 * later than its list index.
	 */
	public boolean isNearByMode;
	
	/**
	 * The inflater is made once here and reused by every getView call.
	 */
	public HomeListViewAdapter(Context c, Results r) {
		mContext = c;
		results = r;
		mInflater = LayoutInflater.from(mContext);
	}

	/**
	 * Adds the fixed rows to the restaurant and call-log counts: the title always, plus the button
	 * and the header when their flags are set. Example: nowSize 20, three call logs, both flags
	 * set gives 20 + 3 + 3 = 26 rows: header 0, restaurants 1 to 20, button 21, title 22, calls 23
	 * to 25.
	 */
	public int getCount() {
		if (hasMoreBtn) {
			return isNearByMode ? (results.nowSize + SQLite.getTels().size() + 3) : (results.nowSize + SQLite.getTels().size() + 2);
		}else {
			return isNearByMode ? (results.nowSize + SQLite.getTels().size() + 2) : (results.nowSize + SQLite.getTels().size() + 1);
		}
	}

	/**
	 * Returns the position itself, boxed as an Integer, rather than a data object; getItemId does
	 * the same.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Only the call-log title row is made unclickable; every other row, the more button included,
	 * falls through to BaseAdapter. Example: nowSize 20 with the button and without nearby mode
	 * disables row 21.
	 */
	public boolean isEnabled(int position) {
		if (hasMoreBtn) {
			if (isNearByMode) {
				if (position == (results.nowSize + 2)) {
					return false;
				}
			}else {
				if (position == (results.nowSize + 1)) {
					return false;
				}
			}
		}else {
			if (isNearByMode) {
				if (position == (results.nowSize + 1)) {
					return false;
				}
			}else {
				if (position == results.nowSize) {
					return false;
				}
			}
		}
		return super.isEnabled(position);
	}
	/**
	 * Every branch inflates a new view, so the convertView passed in is replaced, and the
	 * ViewHolder stored as its tag is not read back. Rows are picked by comparing position with
	 * results.nowSize as laid out on the class.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// A missing resource while building a row is caught below, and the method then returns
		// whatever convertView holds at that point.
		try {
		if (hasMoreBtn) {
			if (isNearByMode) {
				// The header row is used only in nearby mode and takes no data.
				if (position == 0) {
					convertView = mInflater.inflate(R.layout.item_whole_city_delivery, null);
				}else if (position == (results.nowSize + 1)) {
					convertView = mInflater.inflate(R.layout.btn_more, null);
					convertView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Each press shows 30 more restaurants. When 30 or fewer remain, the
							// press shows them all and the button goes away. Example: total 75
							// gives 30, then 60, then 75 without the button.
							if ((results.total - results.nowSize) <= 30) {
								results.nowSize = results.total;
								hasMoreBtn = false;
							} else {
								results.nowSize += 30;
							}
							// Makes the list call getCount and getView again, so the new
							// restaurant rows appear and the button row goes away once hasMoreBtn
							// is false.
							notifyDataSetChanged();
						}
					});					
				}else if (position == (results.nowSize + 2)) {//Call Logs Title 
					convertView = mInflater.inflate(R.layout.item_call_logs_title, null);
					// The layout's "no call logs" view stays visible only when getTels() is empty.
					if (SQLite.getTels().size() > 0) {
						convertView.findViewById(R.id.without_call_logs).setVisibility(View.GONE);
					}
				} else if(position > (results.nowSize + 2)) { // Call Logs List
					// Call-log rows show the stored restaurant's own foodStyle without the
					// food-style map lookup, hide the distance and use the blue arrow.
					convertView = mInflater.inflate(R.layout.item_home_list, null);
					ViewHolder viewHolder = new ViewHolder();
					viewHolder.name = (TextView) convertView.findViewById(R.id.name);
					viewHolder.rating = (RatingBar) convertView.findViewById(R.id.ratingbar);
					viewHolder.type = (TextView) convertView.findViewById(R.id.type);
					viewHolder.price = (TextView) convertView.findViewById(R.id.price);
					viewHolder.has_information = (ImageView) convertView.findViewById(R.id.has_information);
					viewHolder.has_menu = (ImageView) convertView.findViewById(R.id.has_menu);
					viewHolder.distance = (TextView) convertView.findViewById(R.id.distance);
					viewHolder.arrow = (ImageView) convertView.findViewById(R.id.arrow); 
					convertView.setTag(viewHolder);

					Restaurant restaurant;
					// The three rows before the calls are the header, the button and the title.
					// Example: nowSize 20 makes position 23 call log 0.
					restaurant = SQLite.getTels().get(position - results.nowSize - 3);
					viewHolder.name.setText(restaurant.name);
					viewHolder.rating.setRating(restaurant.startNum);
					viewHolder.type.setText(restaurant.foodStyle);
					// An averageCost of -1 means there is no cost, and the price text is cleared.
					if (restaurant.averageCost != -1) {
						// The cast drops the fraction, so an averageCost of 85.7 is shown as 85
						// after the symbol.
						viewHolder.price.setText("人均:"+ restaurant.symbol + String.valueOf((int)restaurant.averageCost));
					}else {
						viewHolder.price.setText("");
					}
					if(restaurant.hasPromotion)
						viewHolder.has_information.setVisibility(View.VISIBLE);
					else {
						viewHolder.has_information.setVisibility(View.INVISIBLE);
					}
					if (restaurant.hasMenu) {
						viewHolder.has_menu.setVisibility(View.VISIBLE);
					}else {
						viewHolder.has_menu.setVisibility(View.INVISIBLE);
					}
					viewHolder.distance.setVisibility(View.GONE);
					viewHolder.arrow.setBackgroundResource(R.drawable.arrow_blue);
				} else {
					// Restaurant rows are the positions between the header and the button, 1 to
					// nowSize here.
					convertView = mInflater.inflate(R.layout.item_home_list, null);
					ViewHolder viewHolder = new ViewHolder();
					viewHolder.name = (TextView) convertView.findViewById(R.id.name);
					viewHolder.rating = (RatingBar) convertView.findViewById(R.id.ratingbar);
					viewHolder.type = (TextView) convertView.findViewById(R.id.type);
					viewHolder.price = (TextView) convertView.findViewById(R.id.price);
					viewHolder.has_information = (ImageView) convertView.findViewById(R.id.has_information);
					viewHolder.has_menu = (ImageView) convertView.findViewById(R.id.has_menu);
					viewHolder.distance = (TextView) convertView.findViewById(R.id.distance); 
					convertView.setTag(viewHolder);
					
					Restaurant restaurant;
					// Subtracts one for the header row at 0, so position 1 shows lists entry 0.
					restaurant = results.lists.get(position - 1);
					// Names of restaurants that SQLite reports as tagged are drawn in red; the
					// others keep the layout's color.
					if (SQLite.isTaged(restaurant.id)) {
						viewHolder.name.setTextColor(mContext.getResources().getColor(R.color.red));
					}
					viewHolder.name.setText(restaurant.name);
					viewHolder.rating.setRating(restaurant.startNum);
					// This writes the looked-up style name back onto the restaurant. If the map has
					// no entry, the existing foodStyle is kept.
					if (WelroVik.foods.get(restaurant.foodStyleID) != null || restaurant.foodStyle != null) {
						if (WelroVik.foods.get(restaurant.foodStyleID) != null)
							restaurant.foodStyle = WelroVik.foods.get(restaurant.foodStyleID);
						viewHolder.type.setText(restaurant.foodStyle);
					}
					if (restaurant.averageCost != -1) {
						viewHolder.price.setText("人均:"+ restaurant.symbol + String.valueOf((int)restaurant.averageCost));//Money Symbol
					}else {
						viewHolder.price.setText("");
					}
					
					if(restaurant.hasPromotion)
						viewHolder.has_information.setVisibility(View.VISIBLE);
					else {
						viewHolder.has_information.setVisibility(View.INVISIBLE);
					}
					if (restaurant.hasMenu) {
						viewHolder.has_menu.setVisibility(View.VISIBLE);
					}else {
						viewHolder.has_menu.setVisibility(View.INVISIBLE);
					}
					if (restaurant.distance != -1) {//-1 could not find locate
						// Rounds to one decimal place: a distance of 2.345 gives round(23.45) =
						// 23, then 23 / 10.0 = 2.3, shown as "约2.3公里". When the distance is -1,
						// the layout's default text stays.
						viewHolder.distance.setText("约" + String.valueOf(Math.round(restaurant.distance * 10) / 10.0F) + "公里");
					}
				}
				
			}else {
				// With no header row, the button sits straight after the restaurant rows at index
				// nowSize.
				if(position == results.nowSize) {
					convertView = mInflater.inflate(R.layout.btn_more, null);
					convertView.setOnClickListener(new View.OnClickListener() {
						// Both button handlers change the same results object and flag, so they
						// must be kept in step.
						public void onClick(View v) {//when press the more      	
							if ((results.total - results.nowSize) <= 30) {
								results.nowSize = results.total;
								hasMoreBtn = false;
							} else {
								results.nowSize += 30;
							}
							notifyDataSetChanged();
						}
					});				
				}else if (position == (results.nowSize + 1)) {//Call Logs Title 
					convertView = mInflater.inflate(R.layout.item_call_logs_title, null);
					if (SQLite.getTels().size() > 0) {
						convertView.findViewById(R.id.without_call_logs).setVisibility(View.GONE);
					}
				} else if(position > (results.nowSize + 1)) { // Call Logs List
					convertView = mInflater.inflate(R.layout.item_home_list, null);
					ViewHolder viewHolder = new ViewHolder();
					viewHolder.name = (TextView) convertView.findViewById(R.id.name);
					viewHolder.rating = (RatingBar) convertView.findViewById(R.id.ratingbar);
					viewHolder.type = (TextView) convertView.findViewById(R.id.type);
					viewHolder.price = (TextView) convertView.findViewById(R.id.price);
					viewHolder.has_information = (ImageView) convertView.findViewById(R.id.has_information);
					viewHolder.has_menu = (ImageView) convertView.findViewById(R.id.has_menu);
					viewHolder.distance = (TextView) convertView.findViewById(R.id.distance);
					viewHolder.arrow = (ImageView) convertView.findViewById(R.id.arrow); 
					convertView.setTag(viewHolder);

					Restaurant restaurant;
					// Two rows, the button and the title, come before the calls here. Example:
					// nowSize 20 makes position 22 call log 0.
					restaurant = SQLite.getTels().get(position - results.nowSize - 2);
					viewHolder.name.setText(restaurant.name);
					viewHolder.rating.setRating(restaurant.startNum);
					viewHolder.type.setText(restaurant.foodStyle);
					if (restaurant.averageCost != -1) {
						viewHolder.price.setText("人均:"+ restaurant.symbol + String.valueOf((int)restaurant.averageCost));
					}else {
						viewHolder.price.setText("");
					}
					if(restaurant.hasPromotion)
						viewHolder.has_information.setVisibility(View.VISIBLE);
					else {
						viewHolder.has_information.setVisibility(View.INVISIBLE);
					}
					if (restaurant.hasMenu) {
						viewHolder.has_menu.setVisibility(View.VISIBLE);
					}else {
						viewHolder.has_menu.setVisibility(View.INVISIBLE);
					}
					viewHolder.distance.setVisibility(View.GONE);
					viewHolder.arrow.setBackgroundResource(R.drawable.arrow_blue);
				} else {
					convertView = mInflater.inflate(R.layout.item_home_list, null);
					ViewHolder viewHolder = new ViewHolder();
					viewHolder.name = (TextView) convertView.findViewById(R.id.name);
					viewHolder.rating = (RatingBar) convertView.findViewById(R.id.ratingbar);
					viewHolder.type = (TextView) convertView.findViewById(R.id.type);
					viewHolder.price = (TextView) convertView.findViewById(R.id.price);
					viewHolder.has_information = (ImageView) convertView.findViewById(R.id.has_information);
					viewHolder.has_menu = (ImageView) convertView.findViewById(R.id.has_menu);
					viewHolder.distance = (TextView) convertView.findViewById(R.id.distance); 
					convertView.setTag(viewHolder);
					
					Restaurant restaurant;
					// With no header, the position is used as the lists index directly.
					restaurant = results.lists.get(position);
					if (SQLite.isTaged(restaurant.id)) {
						viewHolder.name.setTextColor(mContext.getResources().getColor(R.color.red));
					}
					viewHolder.name.setText(restaurant.name);
					viewHolder.rating.setRating(restaurant.startNum);
					if (WelroVik.foods.get(restaurant.foodStyleID) != null || restaurant.foodStyle != null) {
						if (WelroVik.foods.get(restaurant.foodStyleID) != null)
							restaurant.foodStyle = WelroVik.foods.get(restaurant.foodStyleID);
						viewHolder.type.setText(restaurant.foodStyle);
					}
					if (restaurant.averageCost != -1) {
						viewHolder.price.setText("人均:"+ restaurant.symbol + String.valueOf((int)restaurant.averageCost));//Money Symbol
					}else {
						viewHolder.price.setText("");
					}	
					if(restaurant.hasPromotion)
						viewHolder.has_information.setVisibility(View.VISIBLE);
					else {
						viewHolder.has_information.setVisibility(View.INVISIBLE);
					}
					if (restaurant.hasMenu) {
						viewHolder.has_menu.setVisibility(View.VISIBLE);
					}else {
						viewHolder.has_menu.setVisibility(View.INVISIBLE);
					}
					if (restaurant.distance != -1) {//-1 could not find locate
						viewHolder.distance.setText("约" + String.valueOf(Math.round(restaurant.distance * 10) / 10.0F) + "公里");
					}
				}
			}
		}else {
			// Without the button, the title moves up to nowSize+1 and the calls start straight
			// after it.
			if (isNearByMode) {
				if (position == 0) {
					convertView = mInflater.inflate(R.layout.item_whole_city_delivery, null);
				}else if (position == (results.nowSize + 1)) {
					convertView = mInflater.inflate(R.layout.item_call_logs_title, null);
					if (SQLite.getTels().size() > 0) {
						convertView.findViewById(R.id.without_call_logs).setVisibility(View.GONE);
					}
				}else if(position > (results.nowSize + 1)) { // Call Logs List
					convertView = mInflater.inflate(R.layout.item_home_list, null);
					ViewHolder viewHolder = new ViewHolder();
					viewHolder.name = (TextView) convertView.findViewById(R.id.name);
					viewHolder.rating = (RatingBar) convertView.findViewById(R.id.ratingbar);
					viewHolder.type = (TextView) convertView.findViewById(R.id.type);
					viewHolder.price = (TextView) convertView.findViewById(R.id.price);
					viewHolder.has_information = (ImageView) convertView.findViewById(R.id.has_information);
					viewHolder.has_menu = (ImageView) convertView.findViewById(R.id.has_menu);
					viewHolder.distance = (TextView) convertView.findViewById(R.id.distance); 
					viewHolder.arrow = (ImageView) convertView.findViewById(R.id.arrow); 
					convertView.setTag(viewHolder);

					Restaurant restaurant;
					// Two rows, the header and the title, come before the calls in this mode, so
					// the offset is again nowSize + 2.
					restaurant = SQLite.getTels().get(position - results.nowSize - 2);
					viewHolder.name.setText(restaurant.name);
					viewHolder.rating.setRating(restaurant.startNum);
					viewHolder.type.setText(restaurant.foodStyle);
					if (restaurant.averageCost != -1) {
						viewHolder.price.setText("人均:"+ restaurant.symbol + String.valueOf((int)restaurant.averageCost));
					}else {
						viewHolder.price.setText("");
					}
					if(restaurant.hasPromotion)
						viewHolder.has_information.setVisibility(View.VISIBLE);
					else {
						viewHolder.has_information.setVisibility(View.INVISIBLE);
					}
					if (restaurant.hasMenu) {
						viewHolder.has_menu.setVisibility(View.VISIBLE);
					}else {
						viewHolder.has_menu.setVisibility(View.INVISIBLE);
					}
					viewHolder.distance.setVisibility(View.GONE);
					viewHolder.arrow.setBackgroundResource(R.drawable.arrow_blue);
				} else {
					convertView = mInflater.inflate(R.layout.item_home_list, null);
					ViewHolder viewHolder = new ViewHolder();
					viewHolder.name = (TextView) convertView.findViewById(R.id.name);
					viewHolder.rating = (RatingBar) convertView.findViewById(R.id.ratingbar);
					viewHolder.type = (TextView) convertView.findViewById(R.id.type);
					viewHolder.price = (TextView) convertView.findViewById(R.id.price);
					viewHolder.has_information = (ImageView) convertView.findViewById(R.id.has_information);
					viewHolder.has_menu = (ImageView) convertView.findViewById(R.id.has_menu);
					viewHolder.distance = (TextView) convertView.findViewById(R.id.distance); 
					convertView.setTag(viewHolder);

					Restaurant restaurant;
					// The header at 0 still shifts each restaurant by one.
					restaurant = results.lists.get(position - 1);
					if (SQLite.isTaged(restaurant.id)) {
						viewHolder.name.setTextColor(mContext.getResources().getColor(R.color.red));
					}
					viewHolder.name.setText(restaurant.name);
					viewHolder.rating.setRating(restaurant.startNum);
					if (WelroVik.foods.get(restaurant.foodStyleID) != null || restaurant.foodStyle != null) {
						if (WelroVik.foods.get(restaurant.foodStyleID) != null)
							restaurant.foodStyle = WelroVik.foods.get(restaurant.foodStyleID);
						viewHolder.type.setText(restaurant.foodStyle);
					}
					if (restaurant.averageCost != -1) {
						viewHolder.price.setText("人均:"+ restaurant.symbol + String.valueOf((int)restaurant.averageCost));//Money Symbol
					}else {
						viewHolder.price.setText("");
					}
					if(restaurant.hasPromotion)
						viewHolder.has_information.setVisibility(View.VISIBLE);
					else {
						viewHolder.has_information.setVisibility(View.INVISIBLE);
					}
					if (restaurant.hasMenu) {
						viewHolder.has_menu.setVisibility(View.VISIBLE);
					}else {
						viewHolder.has_menu.setVisibility(View.INVISIBLE);
					}
					if (restaurant.distance != -1) {//-1 could not find locate
						viewHolder.distance.setText("约" + String.valueOf(Math.round(restaurant.distance * 10) / 10.0F) + "公里");
					}
				}
			} else {
				// With neither flag, the title follows the last restaurant at index nowSize.
				if (position == (results.nowSize)) { // Call Logs Title
					convertView = mInflater.inflate(R.layout.item_call_logs_title, null);
					if (SQLite.getTels().size() > 0) {
						convertView.findViewById(R.id.without_call_logs).setVisibility(View.GONE);
					}
				}else if(position > (results.nowSize)) { // Call Logs List
					convertView = mInflater.inflate(R.layout.item_home_list, null);
					ViewHolder viewHolder = new ViewHolder();
					viewHolder.name = (TextView) convertView.findViewById(R.id.name);
					viewHolder.rating = (RatingBar) convertView.findViewById(R.id.ratingbar);
					viewHolder.type = (TextView) convertView.findViewById(R.id.type);
					viewHolder.price = (TextView) convertView.findViewById(R.id.price);
					viewHolder.has_information = (ImageView) convertView.findViewById(R.id.has_information);
					viewHolder.has_menu = (ImageView) convertView.findViewById(R.id.has_menu);
					viewHolder.distance = (TextView) convertView.findViewById(R.id.distance);
					viewHolder.arrow = (ImageView) convertView.findViewById(R.id.arrow); 
					convertView.setTag(viewHolder);

					Restaurant restaurant;
					// Only the title comes before the calls. Example: nowSize 20 makes position 21
					// call log 0.
					restaurant = SQLite.getTels().get(position - results.nowSize - 1);
					viewHolder.name.setText(restaurant.name);
					viewHolder.rating.setRating(restaurant.startNum);
					viewHolder.type.setText(restaurant.foodStyle);
					if (restaurant.averageCost != -1) {
						viewHolder.price.setText("人均:"+ restaurant.symbol + String.valueOf((int)restaurant.averageCost));
					}else {
						viewHolder.price.setText("");
					}
					if(restaurant.hasPromotion)
						viewHolder.has_information.setVisibility(View.VISIBLE);
					else {
						viewHolder.has_information.setVisibility(View.INVISIBLE);
					}
					if (restaurant.hasMenu) {
						viewHolder.has_menu.setVisibility(View.VISIBLE);
					}else {
						viewHolder.has_menu.setVisibility(View.INVISIBLE);
					}
					viewHolder.distance.setVisibility(View.GONE);
					viewHolder.arrow.setBackgroundResource(R.drawable.arrow_blue);
				} else {
					convertView = mInflater.inflate(R.layout.item_home_list, null);
					ViewHolder viewHolder = new ViewHolder();
					viewHolder.name = (TextView) convertView.findViewById(R.id.name);
					viewHolder.rating = (RatingBar) convertView.findViewById(R.id.ratingbar);
					viewHolder.type = (TextView) convertView.findViewById(R.id.type);
					viewHolder.price = (TextView) convertView.findViewById(R.id.price);
					viewHolder.has_information = (ImageView) convertView.findViewById(R.id.has_information);
					viewHolder.has_menu = (ImageView) convertView.findViewById(R.id.has_menu);
					viewHolder.distance = (TextView) convertView.findViewById(R.id.distance); 
					convertView.setTag(viewHolder);

					Restaurant restaurant;
					// Restaurant rows here are 0 to nowSize-1, matching the lists indices.
					restaurant = results.lists.get(position);
					if (SQLite.isTaged(restaurant.id)) {
						viewHolder.name.setTextColor(mContext.getResources().getColor(R.color.red));
					}
					viewHolder.name.setText(restaurant.name);
					viewHolder.rating.setRating(restaurant.startNum);
					if (WelroVik.foods.get(restaurant.foodStyleID) != null || restaurant.foodStyle != null) {
						if (WelroVik.foods.get(restaurant.foodStyleID) != null)
							restaurant.foodStyle = WelroVik.foods.get(restaurant.foodStyleID);
						viewHolder.type.setText(restaurant.foodStyle);
					}
					if (restaurant.averageCost != -1) {
						viewHolder.price.setText("人均:"+ restaurant.symbol + String.valueOf((int)restaurant.averageCost));//Money Symbol
					}else {
						viewHolder.price.setText("");
					}	
					if(restaurant.hasPromotion)
						viewHolder.has_information.setVisibility(View.VISIBLE);
					else {
						viewHolder.has_information.setVisibility(View.INVISIBLE);
					}
					if (restaurant.hasMenu) {
						viewHolder.has_menu.setVisibility(View.VISIBLE);
					}else {
						viewHolder.has_menu.setVisibility(View.INVISIBLE);
					}
					if (restaurant.distance != -1) {//-1 could not find locate
						viewHolder.distance.setText("约" + String.valueOf(Math.round(restaurant.distance * 10) / 10.0F) + "公里");
					}
				}
			}
		}
		} catch (Resources.NotFoundException e) {
			// The failure is only logged, and no fallback row is built.
			e.printStackTrace();
		}

		// This is the freshly inflated row, or the passed-in view if inflating failed in the first
		// step of a branch.
		return convertView;
	}

}
