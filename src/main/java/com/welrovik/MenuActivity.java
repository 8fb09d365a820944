/*
 * Shows a restaurant's menu as a series of images, one page at a time, with call and feedback
 * actions. onCreate sizes a bitmap cache to the menu image list and calls setPage, which updates
 * the page counter and calls loadImage; the previous and next handlers move nowPosition and repeat
 * that step. loadImage serves a cached bitmap or fetches it through asyncImageLoader behind the
 * loading dialog, retrying on failure. The feedback button posts a JSON-RPC report on a background
 * task, and the outcome comes back to the UI thread through handler as a toast. onDestroy nulls
 * mDrawables, which pending callbacks check before touching the screen.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.privivan.PCenterActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuActivity extends Activity {
	//nowPosition starts from 0, the page shown starts from 1
	private int nowPosition, totalImg;
	private TextView tv_pg;
	/**
	 * Row chosen in the phone dialog; reset to 0 each time the dialog opens.
	 */
	private int which_tel;
	private ImageView iv_menu;

	/**
	 * One slot per menu image, indexed by nowPosition; a null slot means the image is not loaded
	 * yet, so loadImage fetches it.
	 */
	private Bitmap[] mDrawables;
	private AsyncImageCacheLoader asyncImageLoader = new AsyncImageCacheLoader();
	private static final int DLG_LOADING = 0;
	/**
	 * Built while the activity is created, so its messages are handled on the main thread, where
	 * the toasts can be shown; the report task sends what 0 or -1 from its background thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				Toast.makeText(getApplicationContext(), "已提交，谢谢", Toast.LENGTH_LONG).show();
				break;
			case -1:
				Toast.makeText(getApplicationContext(), "提交失败，请重试", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	//反馈
	private String url_report = "http://service.takeout.example/restaurant/feedback/json";
	/**
	 * JSON-RPC method name put in each report envelope.
	 */
	private String method_report = "reportError";
	/**
	 * Sent as the version field of each report.
	 */
	private String version = Profile.version;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu);

		TextView tvTitle = (TextView)this.findViewById(R.id.title);
		tvTitle.setText(WelroVik.mRestaurant.name);

		tv_pg = (TextView)this.findViewById(R.id.tv_pg);
		iv_menu = (ImageView)this.findViewById(R.id.iv_menu);
		iv_menu.setOnTouchListener(new MulitPointTouchListener());
		
		// Page count and cache size are fixed here; the cache length must match the image list
		// because loadImage indexes both with the same position.
		totalImg = WelroVik.mRestaurant.menuImage.size();
		mDrawables = new Bitmap[totalImg];

		// Opens on the first page, since nowPosition starts at its default of 0.
		setPage();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Image callbacks and delayed retries test this field for null and stop, so it must be
		// cleared here.
		mDrawables = null;
		asyncImageLoader.clearImage();
		asyncImageLoader = null;
	}

	private void loadImage() {
		// Copied to a final local so the bitmap lands in the slot it was requested for even if the
		// user pages on; e.g. requested for 2, user moves to 3, the bitmap still goes to slot 2
		// and is not shown.
		final int position = nowPosition;
		if (mDrawables[position] != null) {
				iv_menu.setImageBitmap(mDrawables[position]);
		} else {
			// The dialog is built by onCreateDialog; removeDialog in the callback drops it, so the
			// next load builds a fresh one.
			showDialog(DLG_LOADING);
			asyncImageLoader.loadDrawable(WelroVik.mRestaurant.menuImage.get(position), new AsyncImageCacheLoader.ImageCallback() {
				
				@Override
				public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
					// The screen was closed while the image loaded.
					if (mDrawables == null)
						return;
					if (imageDrawable != null) {
						// The bitmap is stored under the page it was loaded for, and shown only
						// while that page is open.
						mDrawables[position] = imageDrawable;
						if (position == nowPosition)
							iv_menu.setImageBitmap(imageDrawable);
						removeDialog(DLG_LOADING);
					}
					else {
						// A null bitmap starts another load of the page after a pause. This
						// repeats while the screen and that page stay open.
						removeDialog(DLG_LOADING);
						Toast.makeText(getApplicationContext(), "加载失败,重试中...", Toast.LENGTH_LONG).show();
						// Posted on the image view, so the retry check runs on the UI thread after
						// 3000 ms.
						iv_menu.postDelayed(new Runnable() {
							public void run() {
								if (mDrawables != null && position == nowPosition)
									loadImage();
							}
						}, 3000);
					}
				}
			});
		}
	}

	private void setPage() {
		// Shows the 1-based page over the total, e.g. nowPosition 2 with 5 images gives "3/5".
		tv_pg.setText(nowPosition + 1 + "/" +totalImg);
		
        loadImage();
	}

	public void clickBackBtn(View v){
		finish();
	}

	public void clickTelBtn(View v){
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("请选择电话");
			which_tel = 0;

			String[] tels;
			// Lists every number from telArray when it is present; otherwise the single tels
			// string is the only row.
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
					// A tap also copies the chosen number into the shared tels field, so tels
					// holds the last choice after the dialog.
					which_tel = which;
					if (WelroVik.mRestaurant.telArray != null) {
						WelroVik.mRestaurant.tels = WelroVik.mRestaurant.telArray[which_tel];
					}
				}
			});

			builder.setPositiveButton("拨 打", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					// which_tel starts at 0 on each opening, which matches the row preselected by
					// setSingleChoiceItems, so dialing without a tap uses the first number.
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
	
	public void clickPreBtn(View v) {
		// Same as nowPosition > 0: the first page does not step below index 0.
		if (nowPosition + 1 > 1) {
			nowPosition--;
			setPage();
		}
	}

	public void clickNextBtn(View v) {
		// Stops at the last index, totalImg - 1; e.g. with 4 images, nowPosition 3 does not
		// advance.
		if (nowPosition + 1 < totalImg) {
			nowPosition++;
			setPage();
		}
	}
	
	public void clickNotClear(View v) {
		executeReport();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog progress;
		switch (id) {
		case DLG_LOADING:
			dialog = progress = new ProgressDialog(this);
			progress.setMessage("载入菜单...");
			progress.setIndeterminate(true);
			progress.setCancelable(true);
			break;

		default:
			break;
		}
		return dialog;
	}
	
	//网络请求
	private void executeReport() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// userID is the logged-in user's id or -1, errorTypeID is the fixed 57, and a null
				// deliveryTime is sent as an empty string.
				JSONObject jparams = new JSONObject();
				
				try {
					if (PCenterActivity.isLogIn(MenuActivity.this)) {
						jparams.put("userID", PCenterActivity.user_id);
					}
					else {
						jparams.put("userID", -1);
					}
					jparams.put("restaurantID", WelroVik.mRestaurant.id);
					jparams.put("errorTypeID", 57);
					jparams.put("minOrder", WelroVik.mRestaurant.minOrder);
					jparams.put("deliveryTime", WelroVik.mRestaurant.deliveryTime == null ? "" : WelroVik.mRestaurant.deliveryTime);
					jparams.put("version", version);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				try {
					URL url = new URL(url_report);
					HttpURLConnection urlconn = (HttpURLConnection)url.openConnection();
 
					// Set to POST
					urlconn.setDoOutput(true);
					urlconn.setDoInput(true);
					urlconn.setRequestMethod("POST");
 
					urlconn.setUseCaches(false);
					urlconn.setInstanceFollowRedirects(true);
					urlconn.setRequestProperty("Connection","keep-alive");
					urlconn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
					
					// Getting the output stream opens the connection; the body is a JSON-RPC 2.0
					// envelope written as bytes in the platform default charset.
					OutputStream objOutputStrm = urlconn.getOutputStream();

					JSONObject obj = new JSONObject();
					obj.put("jsonrpc", "2.0");
					obj.put("method", method_report);
					obj.put("params", jparams);
					obj.put("id", 1);
					byte[] buffer = obj.toString().getBytes();
					objOutputStrm.write(buffer);
					objOutputStrm.flush();
					
					InputStream is = urlconn.getInputStream();
					// Get and process response from server
					String jsonString = F.convertStreamToString(is);
					F.ot("jsonString:" + jsonString);
					// A response without result or returnValue throws JSONException, which the
					// last catch reports as failure.
					JSONObject jsonObject = new JSONObject(jsonString);
					JSONObject result = jsonObject.getJSONObject("result");
					int status = result.getInt("returnValue");
					// Only 0 and -1 send a message; any other returnValue shows no toast.
					if (status == 0) {
						Message msg = Message.obtain();
						msg.what = 0;
						handler.sendMessage(msg);
					}
					else if (status == -1) {
						Message msg = Message.obtain();
						msg.what = -1;
						handler.sendMessage(msg);
					}
					
				} catch (MalformedURLException e) {
					e.printStackTrace();
					Message msg = Message.obtain();
					msg.what = -1;
					handler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
					Message msg = Message.obtain();
					msg.what = -1;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = Message.obtain();
					msg.what = -1;
					handler.sendMessage(msg);
				}

				return null;
			}
		}.execute();
	}
}
