/*
 * Plain holder for the views of one video row (image, title, duration, rating and detail button),
 * kept as public fields.
 */
package com.privivan;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

public class VideoHolder {
	/**视频图片*/
	public ImageView imageView;
	/**视频标题*/
	public TextView titleView;
	/**视频时长*/
	public TextView durationView;
	/**视频评分*/
	public RatingBar rateView;
	/**详细情况按钮*/
	public ImageButton detailBtn;
}
