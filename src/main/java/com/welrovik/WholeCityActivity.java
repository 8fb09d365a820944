/*
 * Lists restaurants that deliver city-wide. onCreate shows a loading dialog, starts a SearchTask
 * for "全城外送" that fills the shared Results, and binds a WholeCityAdapter to those same Results.
 * When the task reports, the handler publishes the new size to the adapter and removes the dialog.
 * Tapping a row opens RestaurantActivity with that restaurant's details.
 */
package com.welrovik;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

/**
 * 全城外卖活动。
 */
public class WholeCityActivity extends Activity{
	
	private static final int DLG_LOADING = 0;
	
	private ListView mListView;
	private WholeCityAdapter listViewAdapter;
	/**
	 * Shared by the search task, which fills lists, and the adapter, which reads nowSize and
	 * lists.
	 */
	private Results results = new Results();
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.whole_city);
		
		mListView = (ListView) findViewById(R.id.lv_whole_city);
		
		// 添加标题。
		View item_whole_city_title = getLayoutInflater().inflate(R.layout.item_whole_city_title, null);
		mListView.addHeaderView(item_whole_city_title);
		
		showDialog(DLG_LOADING);
		
		//搜索全城外卖餐厅，并且监听是否搜索成功，如果成功显示于mListView中
		SearchTask searchTask = new SearchTask("全城外送", results);
		// Starting the task before the adapter is set works because the handler runs on this
		// thread's looper, so its message is handled only after onCreate returns.
		searchTask.execute(handler);
		
		listViewAdapter = new WholeCityAdapter(this, results,mListView);
		mListView.setAdapter(listViewAdapter);
		
		// 点击进入餐厅。
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 位置 0 是标题栏。
				if (position < 1) {
					return;
				}
				// The header sits at position 0, so a tap at position 3 reads
				// results.lists.get(2).
				Restaurant restaurant = results.lists.get(position-1);
				Intent detailIntent = new Intent(WholeCityActivity.this, RestaurantActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("id", restaurant.id);
				bundle.putString("name", restaurant.name);
				bundle.putString("type", restaurant.foodStyle);
				bundle.putBoolean("isWholeCity", true);
				bundle.putFloat("distance", restaurant.distance);
				bundle.putFloat("startNum", restaurant.startNum);
				bundle.putBoolean("hasMenu", restaurant.hasMenu);
				bundle.putBoolean("hasPromotion", restaurant.hasPromotion);
				detailIntent.putExtras(bundle);
				startActivity(detailIntent);
			}
			
		});
		
	}
	
	/**
	 * 回到顶部。
	 * 点击事件。
	 * @param v
	 */
	public void clickTop (View v) {
		if (mListView != null) {
			try {
				// Position 0 is the header view, so this scrolls to the very top.
				mListView.setSelection(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 回到上一个。
	 * 点击事件。
	 */
	public void clickBackBtn (View v) {
		WholeCityActivity.this.finish();
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 搜索成功。
			case SearchTask.SUCCESS:
				// The adapter counts nowSize, not lists.size, so new rows appear only after this
				// copy and the notify that follows.
				results.nowSize = results.lists.size();
				listViewAdapter.notifyDataSetChanged();

				// removeDialog dismisses and discards the dialog, so a later showDialog rebuilds
				// it through onCreateDialog.
				removeDialog(DLG_LOADING);
				break;
				
			// 搜索失败。
			case SearchTask.FAIL:
				removeDialog(DLG_LOADING);
				Toast.makeText(getApplicationContext(), "搜索失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	/**
	 * 显示搜索中Dalog。
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dlg = null;
		switch (id) {
		case DLG_LOADING:
			dlg = new ProgressDialog(this);
			dlg.setMessage("正在搜索全城外送餐厅...");
			dlg.setIndeterminate(true);
			// Cancelable, so back closes the dialog while the search keeps running; ids other than
			// DLG_LOADING return null.
			dlg.setCancelable(true);
			break;
		}
		return dlg;
	}

}
