/*
 * Bare holder of one restaurant row's widgets; WholeCityAdapter uses its own nested ViewHolder,
 * not this class.
 */
package com.welrovik;

import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

/**
 * 实现 ViewHolder。
 */
public class ViewHolder {
	public TextView name;
	public RatingBar rating;
	public TextView type;
	public TextView price;
	public TextView distance;
	public ImageView has_information;
	public ImageView has_menu;
	public ImageView arrow;
}
