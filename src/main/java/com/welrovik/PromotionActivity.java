/*
 * Shows a restaurant's promotion as pages: page 0 holds the title, validity and text, and pages 1
 * to totalImg each show one promotion image. onCreate fills the text views, sets totalPage to the
 * image count plus one and calls setPage; the previous and next handlers swap between the text
 * views and the image view at the page 0 boundary, move nowPosition and call setPage again. Image
 * pages go through loadImage, which keeps bitmaps in mDrawables and fetches missing ones through
 * asyncImageLoader with a loading dialog and timed retries. The call and share buttons start
 * system intents.
 */
package com.welrovik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class PromotionActivity extends Activity {
	//nowPosition starts from 0, the page shown starts from 1
	private int nowPosition, totalImg, totalPage;
	private TextView tv_pg;
	private int which_tel;
	private ImageView iv_promotion;
	private LinearLayout ll_content;
	private TextView promotionTitle, promotionContent, promotionDate;
	private Promotion mPromotion;

	/**
	 * Indexed by image, one less than the page: page 1 uses slot 0.
	 */
	private Bitmap[] mDrawables;
	private AsyncImageCacheLoader asyncImageLoader = new AsyncImageCacheLoader();
	private static final int DLG_LOADING = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promotion);

		TextView tvTitle = (TextView)this.findViewById(R.id.title);
		tvTitle.setText(WelroVik.mRestaurant.name);

		// Taken from the shared restaurant data; its title, date and content are shown directly.
		mPromotion = WelroVik.mRestaurant.promotion;
		
		promotionTitle = (TextView)findViewById(R.id.promotion_title);
		promotionContent = (TextView)findViewById(R.id.promotion_content);
		promotionDate = (TextView)findViewById(R.id.promotion_date);
		ll_content = (LinearLayout)findViewById(R.id.ll_content);

		promotionTitle.setText(mPromotion.title);
		promotionDate.setText("有效期:" + mPromotion.dateScope);
		promotionContent.setText(mPromotion.content);
		
		// A null image list counts as zero images, leaving a single text page.
		if (mPromotion.promotionImages != null) {
			totalImg = mPromotion.promotionImages.size();
		}
		else{
			totalImg = 0;
		}
		totalPage = totalImg + 1;
		
		tv_pg = (TextView)this.findViewById(R.id.tv_pg);
		iv_promotion = (ImageView)this.findViewById(R.id.iv_promotion);
		iv_promotion.setOnTouchListener(new MulitPointTouchListener());
		
		// Zero-length when there are no images; setPage never calls loadImage then, since
		// nowPosition stays 0.
		mDrawables = new Bitmap[totalImg];

		setPage();
	}
	
	private void setPage() {
		tv_pg.setText(nowPosition + 1 + "/" +totalPage);
		
		// Page 0 is the text page, so no image is loaded for it.
		if (nowPosition != 0) {
			loadImage();
		}
	}

	private void loadImage() {
		// Converts the page to an image index; e.g. with 3 images, the counter "3/4" means
		// nowPosition 2 and slot 1.
		final int position = nowPosition - 1;
		if (mDrawables[position] != null) {
				iv_promotion.setImageBitmap(mDrawables[position]);
		} else {
			showDialog(DLG_LOADING);
			asyncImageLoader.loadDrawable(mPromotion.promotionImages.get(position), new AsyncImageCacheLoader.ImageCallback() {
				
				@Override
				public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
					// The screen was closed while the image loaded.
					if (mDrawables == null)
						return;
					if (imageDrawable != null) {
						// Kept for its own page, and shown only while that page is open.
						mDrawables[position] = imageDrawable;
						if (position == nowPosition - 1)
							iv_promotion.setImageBitmap(imageDrawable);
						removeDialog(DLG_LOADING);
					}
					else {
						removeDialog(DLG_LOADING);
						Toast.makeText(getApplicationContext(), "加载失败,重试中...", Toast.LENGTH_LONG).show();
						// Tried again after a pause, while the screen and its page are open.
						iv_promotion.postDelayed(new Runnable() {
							public void run() {
								if (mDrawables != null && position == nowPosition - 1)
									loadImage();
							}
						}, 3000);
					}
				}
			});
		}
	}
	
	public void clickPreBtn(View v) {
		// Leaving page 1 for page 0 brings back the text views and hides the image view before
		// setPage runs.
		if (nowPosition == 1) {
			promotionTitle.setVisibility(View.VISIBLE);
			ll_content.setVisibility(View.VISIBLE);
			iv_promotion.setVisibility(View.GONE);
		}
		// Equivalent to nowPosition > 0.
		if (nowPosition + 1 > 1) {
			nowPosition--;
			setPage();
		}
	}

	public void clickNextBtn(View v) {
		// Leaving page 0 switches to the image view only when there is an image; with none,
		// totalPage is 1 and the page does not change either.
		if (nowPosition == 0 && totalImg != 0) {
			promotionTitle.setVisibility(View.GONE);
			ll_content.setVisibility(View.GONE);
			iv_promotion.setVisibility(View.VISIBLE);
		}
		if (nowPosition + 1 < totalPage) {
			nowPosition++;
			setPage();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending image callbacks and retries test this for null and stop.
		mDrawables = null;
		asyncImageLoader.clearImage();
		asyncImageLoader = null;
	}

	public void clickBackBtn(View v){
		finish();
	}
	
	public void clickTelBtn(View v){
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("请选择电话");
			// Matches the preselected first row of the list.
			which_tel = 0;

			String[] tels;
			if (WelroVik.mRestaurant.telArray != null) {
				tels = new String[WelroVik.mRestaurant.telArray.length];
				for (int i = 0; i < tels.length; i++) {
					tels[i] = WelroVik.mRestaurant.telArray[i];
				}
			}
			else {
				tels = new String[1];
				tels[0] = WelroVik.mRestaurant.tels;
			}

			builder.setSingleChoiceItems(tels, 0, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// A tap also writes the chosen number into the shared tels field.
					which_tel = which;
					if (WelroVik.mRestaurant.telArray != null) {
						WelroVik.mRestaurant.tels = WelroVik.mRestaurant.telArray[which_tel];
					}
				}
			});

			builder.setPositiveButton("拨 打", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					if (WelroVik.mRestaurant.telArray != null) {
						callIntent.setData(Uri.parse("tel:" + WelroVik.mRestaurant.telArray[which_tel]));
					}
					else {
						callIntent.setData(Uri.parse("tel:" + WelroVik.mRestaurant.tels));
					}
					startActivity(callIntent);
					
					SQLite.addToTelHistory();
				}
			});

			Dialog dialog = builder.create();
			dialog.show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void clickShareBtn(View v){
		// Built from the restaurant name and promotion title plus fixed promotional text.
		String shareString = WelroVik.mRestaurant.name + "的" + WelroVik.mRestaurant.promotion.title + "，看来不错哦@吃外卖手机APP，推荐你下载iPhone/Android app http://www.takeout.example/mobile";
		shareRestaurant("餐厅分享", shareString);
	}
	
	/**
	 * Sends plain text through a chooser, so the user picks the target app each time.
	 */
	public void shareRestaurant(String subject, String text) {
		 final Intent intent = new Intent(Intent.ACTION_SEND);
		 intent.setType("text/plain");
		 intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		 intent.putExtra(Intent.EXTRA_TEXT, text);
		 startActivity(Intent.createChooser(intent, "分享"));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only the loading dialog is built; other ids return null. It is cancelable, and
		// cancelling it does not stop the load.
		Dialog dialog = null;
		ProgressDialog progress;
		switch (id) {
		case DLG_LOADING:
			dialog = progress = new ProgressDialog(this);
			progress.setMessage("载入中...");
			progress.setIndeterminate(true);
			progress.setCancelable(true);
			break;

		default:
			break;
		}
		return dialog;
	}
}
