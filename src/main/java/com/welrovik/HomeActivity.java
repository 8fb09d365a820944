/*
 * Runs the home screen's restaurant search, by typed keywords or near the current location, and
 * lists the results with a title header, an "others" footer and a clickable feedback footer.
 * CityTask, FoodTask and SearchTask report back through the shared handler, which fills the
 * distance and food spinners, asks for a default city and refreshes the list. Filtering keeps its
 * state in copy_Restaurants, tempRestaurants and the two remembered spinner positions, and
 * setupFilter clears that state before each new search. Row clicks are mapped back to data using
 * the adapter's hasMoreBtn and isNearByMode flags together with results.nowSize, and
 * judgeHasMoreBtn keeps those in step with results.lists.
 */
package com.welrovik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class HomeActivity extends Activity{

	/**
	 * Built again each time showCityChoiceDialog runs.
	 */
	private AlertDialog.Builder builder;
	Location location;
	LocationManager locationManager;
	private ListView listView;
	/**
	 * Most recent search task; each new search replaces it with a task bound to the current
	 * results.
	 */
	private SearchTask searchTask;
	/**
	 * Shared with the adapter and the running SearchTask, so replacing this object also needs a
	 * new adapter, as onResume does.
	 */
	private Results results;
	/**
	 * Its hasMoreBtn and isNearByMode flags decide the extra rows the list shows, and
	 * itemClickListener reads the same flags to turn a position into an item.
	 */
	private HomeListViewAdapter listViewAdapter;
	private EditText searchBox;
	/**
	 * Index picked in the city dialog; starts at 0 to match the item the dialog pre-checks.
	 */
	private int cityPosition;
	/**
	 * Read from preferences in onCreate; while false, a loaded city list opens the city dialog and
	 * a failed load closes the screen.
	 */
	private boolean isSetDefaultCity;
	/** 标示是否有搜索历史记录,默认是false*/
	private boolean hasSearchHistory=false;
	private ImageButton btn_gps;
	private PopupWindow popupWindow;
	private View item_search_result_title;
	private View item_report_restaurant_feedback;
	private TextView without_search_history;
	private Spinner distance_filter;
	private Spinner order_filter;
	private Spinner food_filter;
	private ArrayAdapter<CharSequence> filterAdapter;
	private ArrayAdapter<String> scopeAdapter;
	private ArrayAdapter<String> foodAdapter;
	/**
	 * The list results.lists held when the first filter ran after setupFilter; every distance
	 * filter starts again from it, so widening the range brings restaurants back. It is null until
	 * that first filter.
	 */
	public ArrayList<Restaurant> copy_Restaurants;
	/**
	 * Makes the snapshot above be taken only once per search.
	 */
	private boolean isCopyRestaurants;
	/**选择主TabView距离filter时的位置*/
	private int filterDistancePosition;
	/**选择主TabView菜系filter时的位置*/
	private int filterFoodsPosition;
	/**
	 * Output of the latest filter pass; the order spinner sorts this list in place and then
	 * installs it as results.lists.
	 */
	private ArrayList<Restaurant> tempRestaurants;
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions count the header as 0. In near-by mode position 1 opens the whole-city
			// screen and results start at 2; otherwise results start at 1. With the more button,
			// the row after the shown results does nothing and saved restaurants start one row
			// later. Example: near-by with more button and nowSize 30 gives results at 2..31,
			// nothing at 32, and position 34 opens SQLite.getTels() index 0.
			if(listViewAdapter.hasMoreBtn){
				if(listViewAdapter.isNearByMode){
						if(position==1){
							Intent wholeCityIntent = new Intent(HomeActivity.this, WholeCityActivity.class);
							startActivity(wholeCityIntent);
						}else if(position<=results.nowSize+1){
							Restaurant restaurant = results.lists.get(position-2);
							goRestaurant(restaurant);
						}else if(position==results.nowSize+2){
						}else{
							// Index example: nowSize 30 and position 34 give 34-30-4 = 0. Any
							// exception from the lookup or the start is printed and the click is
							// ignored.
							try {
								Restaurant restaurant = SQLite.getTels().get(position-results.nowSize-4);
								telToRestaurant(restaurant);
							} catch (Exception e) {
								e.printStackTrace();
							}	
						}
				}else{
					if(position<=results.nowSize){
						Restaurant restaurant = results.lists.get(position-1);
						goRestaurant(restaurant);
					}else if(position==results.nowSize+1){
					}else{
						// Keyword mode with more button: nowSize 30 and position 33 give saved
						// entry 33-30-3 = 0.
						try {
							Restaurant restaurant = SQLite.getTels().get(position-results.nowSize-3);
							telToRestaurant(restaurant);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}else{
				if(listViewAdapter.isNearByMode){
					if(position==1){
						Intent wholeCityIntent = new Intent(HomeActivity.this, WholeCityActivity.class);
						startActivity(wholeCityIntent);
					}else if(position<=results.nowSize+1){
						Restaurant restaurant = results.lists.get(position-2);
						goRestaurant(restaurant);
					}else{
						// Near-by mode without more button: nowSize 5 and position 8 give 8-5-3 =
						// 0.
						try {
							Restaurant restaurant = SQLite.getTels().get(position-results.nowSize-3);
							telToRestaurant(restaurant);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}else{
					if(position<=results.nowSize){
						Restaurant restaurant = results.lists.get(position-1);
						goRestaurant(restaurant);
					}else{
						try {
							// Keyword mode without more button: nowSize 5 and position 7 give
							// 7-5-2 = 0.
							Restaurant restaurant = SQLite.getTels().get(position-results.nowSize-2);
							telToRestaurant(restaurant);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			
			}
		}
	};
	
	/**
	 * The handler runs on this same main thread, so task replies cannot be handled before onCreate
	 * returns, and isSetDefaultCity is set in time even though it is read after the tasks start.
	 * The header and footers are inflated before setListAdapter because it attaches them and
	 * touches without_search_history, and the spinners are looked up before setupSortFilter uses
	 * order_filter.
	 */
	@Override 
	protected void onCreate(Bundle savedInstanceState) {	    
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		//If Citys is empty then goto get it
		if(WelroVik.citys.isEmpty()){
			// The outcome arrives in the handler as CityTask.SUCCESS or CityTask.FAIL.
			CityTask cityTask = new CityTask();
			cityTask.execute(handler); 
		}
		
		//If Foods is empty then goto get it
		if(WelroVik.foods.isEmpty()){
			FoodTask foodTask = new FoodTask();
			foodTask.execute(handler); 
		}

		//Judge if user set default city
		isSetDefaultCity = WelroVik.getPreferenceBoolean("isSetDefaultCity");
		
		btn_gps = (ImageButton)this.findViewById(R.id.btn_gps);
		listView = (ListView)this.findViewById(R.id.home_list);
		searchBox = (EditText)this.findViewById(R.id.search_box);
		
		item_search_result_title = getLayoutInflater().inflate(R.layout.item_search_result_title, null);
		without_search_history = (TextView) item_search_result_title.findViewById(R.id.without_search_history);
		item_report_restaurant_feedback = getLayoutInflater().inflate(R.layout.item_report_restaurant_feedback, null);
		
		setListAdapter();
		
		distance_filter = (Spinner) findViewById(R.id.distance_filter);
		food_filter = (Spinner) findViewById(R.id.food_filter);
		order_filter= (Spinner) findViewById(R.id.order_filter);
		setupSortFilter();
	}
	
	/**
	 * Every order choice first runs doFilter with the remembered distance and food positions, so
	 * sorting always works on the filtered list. Collections.sort is stable, so ties keep their
	 * filtered order. Choice 0 keeps the filter order. Tag, menu, promotion, rating and popularity
	 * put the higher value first, while distance and average cost put the lower value first.
	 */
	private void setupSortFilter(){
		
		filterAdapter = ArrayAdapter.createFromResource(this,R.array.orders,R.layout.textview);
		filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		order_filter.setAdapter(filterAdapter);
		order_filter.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int selected, long id) {
				switch(selected){
					case(0):
						//by 默认
						doFilter(filterDistancePosition,filterFoodsPosition);
						results.lists = tempRestaurants;
						listViewAdapter.notifyDataSetChanged();
						break;
					case(1):
						//by 标记
						doFilter(filterDistancePosition,filterFoodsPosition);
						Collections.sort(tempRestaurants, new TagComparator());
						results.lists = tempRestaurants;
						listViewAdapter.notifyDataSetChanged();
						break;
					case(2):
						//by 有菜单
						doFilter(filterDistancePosition,filterFoodsPosition);
						Collections.sort(tempRestaurants, new MenuComparator());
						results.lists = tempRestaurants;
						listViewAdapter.notifyDataSetChanged();
						break;
					case(3):
						//by 有优惠
						doFilter(filterDistancePosition,filterFoodsPosition);
						Collections.sort(tempRestaurants, new PromotionComparator());
						results.lists = tempRestaurants;
						listViewAdapter.notifyDataSetChanged();
						break;
					case(4):
						//by 距离
						doFilter(filterDistancePosition,filterFoodsPosition);
						Collections.sort(tempRestaurants, new DistanceComparator());
						results.lists = tempRestaurants;
						listViewAdapter.notifyDataSetChanged();
						break;
					case(5):
						//by 评分
						doFilter(filterDistancePosition,filterFoodsPosition);
						Collections.sort(tempRestaurants, new StarComparator());
						results.lists = tempRestaurants;
						listViewAdapter.notifyDataSetChanged();
						break;
					case(6):
						//by 人均
						doFilter(filterDistancePosition,filterFoodsPosition);
						Collections.sort(tempRestaurants, new PriceComparator());
						results.lists = tempRestaurants;
						listViewAdapter.notifyDataSetChanged();
						break;
					case(7):
						//by 人气
						doFilter(filterDistancePosition,filterFoodsPosition);
						Collections.sort(tempRestaurants, new PopComparator());
						results.lists = tempRestaurants;
						listViewAdapter.notifyDataSetChanged();
						break;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}		
		});
	}
	
	/**
	 * Clearing the snapshot lets the next filter capture the new search's list rather than the
	 * previous one. All three spinners get fresh adapters and listeners.
	 */
	private void setupFilter(){
		copy_Restaurants = null;
		isCopyRestaurants = false;
		setupScopeFilter();
		setupFoodFilter();
		setupSortFilter();
	}
	
	/**
	 * Header and footers are added before setAdapter, which older platform versions require. The
	 * header and the "others" title are added as not selectable; the feedback footer is selectable
	 * and opens FeedbackActivity.
	 */
	private void setListAdapter(){
		
		results = new Results();
		listView.addHeaderView(item_search_result_title,null,false);
		listView.addFooterView(getLayoutInflater().inflate(R.layout.item_others_title,null),null,false);
		listView.addFooterView(item_report_restaurant_feedback,null,true);
		if(hasSearchHistory){
			without_search_history.setVisibility(TextView.GONE);
		}
		
		item_report_restaurant_feedback.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent feedbackIntent = new Intent(HomeActivity.this, FeedbackActivity.class);
				startActivity(feedbackIntent);
			}
		});
		listViewAdapter = new HomeListViewAdapter(this,results);
		listView.setAdapter(listViewAdapter);
		listView.setOnItemClickListener(itemClickListener);
		
	}
	
	/**
	 * 单击title的时候滚到listView的顶部
	 * @param btn
	 */
	public void clickTop(View btn){
		// Selecting position 0 brings the header row to the top of the list.
		if(listView !=null)
			try {
				listView.setSelection(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Dismisses the first-run tips popup so its window is not left attached after the activity is
	 * gone.
	 */
	@Override
	protected void onDestroy() {
		if(popupWindow != null)
			popupWindow.dismiss();
		super.onDestroy();
	}

	/**
	 * A pending near-by request clears its flag before searching, so it runs only once. When at
	 * least 3600*1000 ms (one hour) have passed since the last search started, the old results are
	 * dropped: the filter bar is hidden, the no-history text is shown, and a new Results with a
	 * new adapter replaces the old pair. A search started earlier in this same call has just reset
	 * initTime, so it is never cleared here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		showFirstTimeTips();
		
		if(WelroVik.isSearchNearBy){
			WelroVik.isSearchNearBy = false;
			goSearchNearby();
			
		}
		if((System.currentTimeMillis()-WelroVik.initTime) >= 3600*1000){
			findViewById(R.id.FilterBar).setVisibility(TextView.GONE);
			without_search_history.setVisibility(TextView.VISIBLE);
			listView.setAdapter(null);
			results = new Results();
			listViewAdapter = new HomeListViewAdapter(this,results);
			listView.setAdapter(listViewAdapter);
		}
		
		// A favourite location copies its coordinates into the current ones before the near-by
		// search reads them.
		if(WelroVik.isFavLocation){
			WelroVik.isFavLocation =false;
			WelroVik.Latitude = WelroVik.FavLatitude;
			WelroVik.Longitude = WelroVik.FavLongitude;
			goSearchNearby();
		}
		
		if(listViewAdapter!=null){
			listViewAdapter.notifyDataSetChanged();
		}
		
	}
	
	/**
	 * Order matters: filters reset, initTime is stamped for the one-hour expiry in onResume, and
	 * the loading dialog is shown; the handler removes it on SUCCESS or FAIL. Near-by mode is set
	 * before the list is cleared so the adapter and click mapping both expect the whole-city row.
	 * Paging counters restart at 0, and SearchTask is built without keywords.
	 */
	private void goSearchNearby(){
		setupFilter();
		WelroVik.initTime = System.currentTimeMillis();
		this.showDialog(DLG_LOADING);
		//Clear tagHistory
		SQLite.clearTagHistory();
		item_search_result_title.findViewById(R.id.without_search_history).setVisibility(TextView.GONE);
		
		listViewAdapter.isNearByMode = true;
		
		results.lists.clear();
		results.nowPage=0;
		results.nowSize =0;
		searchTask = new SearchTask(results);
		searchTask.execute(handler);
	}
	
	/**
	 * If first time to use system, show the tips.
	 * The tips of fixed gps location.
	 */
	private void showFirstTimeTips(){
		// The popup is placed inside a global layout listener because btn_gps has no width until
		// layout has run. Measuring the popup with UNSPECIFIED gives its natural width. The x
		// offset btnWidth - popupWidth lines up the right edges; for example a 48 px button and a
		// 200 px popup give -152. The listener is removed and the preference saved only on
		// success, so a failure tries again on the next layout pass.
		boolean isNotFirstTime = WelroVik.getPreferenceBoolean("isNotFirstTime");
		if(!isNotFirstTime){
			ViewTreeObserver vto = btn_gps.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					try {
						View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pop_window_tips, null,false);
						popupWindow = new PopupWindow(v);
						popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
						Drawable bg = getResources().getDrawable(R.drawable.transparent);
						popupWindow.setBackgroundDrawable(bg);
						popupWindow.setOutsideTouchable(true);
						v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
						popupWindow.showAsDropDown(btn_gps,btn_gps.getWidth()-v.getMeasuredWidth(), -WelroVik.dip2px(4));
						WelroVik.savePreference("isNotFirstTime",true);
						btn_gps.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * 第一次进入的时候说明的Tips
	 * @param v
	 */
	public void clickTipsConfirmBtn(View v) {
		// If the tips popup was never created, popupWindow is null and the exception is printed.
		try {
			popupWindow.dismiss();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	public void clickGpsBtn(View v){
		Intent gpsIntent = new Intent(this, GPSActivity.class);
		startActivity(gpsIntent);
	}
	
	/**
	 * Input that is empty after trimming starts no search; the keyboard is hidden either way.
	 */
	public void clickSearchBtn(View btn){
		hideKeyboard();
		
		if(!searchBox.getText().toString().trim().equals("")){
			goSearch(searchBox.getText().toString().trim());
		}
	}
	
	/**
	 * Same steps as goSearchNearby, but isNearByMode is false, so the list has no whole-city row
	 * and SearchTask gets the keywords.
	 */
	private void goSearch(String keywords){
		setupFilter();
		WelroVik.initTime = System.currentTimeMillis();
		this.showDialog(DLG_LOADING);
		//Clear tagHistory
		SQLite.clearTagHistory();
		
		listViewAdapter.isNearByMode = false;
		
		results.lists.clear();
		results.nowPage=0;
		results.nowSize =0;
		searchTask = new SearchTask(results,keywords);
		searchTask.execute(handler);
	}
	
	/**
	 * Only hides the keyboard when the search box has focus.
	 */
	private void hideKeyboard(){
		if(searchBox.isFocused()){
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchBox.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
    
    /**
     * Labels follow the order of WelroVik.citys, so the picked index maps straight back to a city
     * id. The dialog uses the parent activity as its context, so this screen must run inside a
     * parent activity. Confirming saves the flag, the city name and its id at cityPosition;
     * cancelling closes this activity.
     */
    private void showCityChoiceDialog(){
        final CharSequence[] items = new CharSequence[WelroVik.citys.size()]; 
        for(int i=0;i<WelroVik.citys.size();i++){
        	items[i] = WelroVik.citys.get(i).name;
        }
        
        builder = new AlertDialog.Builder(this.getParent());
        
        builder.setTitle("请选择所在城市");   
        //setSingleChoiceItems第二个参数表示根据第一个参数对应的条目来设置默认被选中条目。   
        builder.setSingleChoiceItems(items, 0,
        		new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {  
		            	cityPosition = whichButton;
		            }  
        		} 
        );        
        builder.setPositiveButton("确认",   
        		new DialogInterface.OnClickListener(){
		            public void onClick(DialogInterface dialog,    
		                                int whichButton) {  
		                try {
		                	isSetDefaultCity = true;
							WelroVik.savePreference("isSetDefaultCity",isSetDefaultCity);
			            	WelroVik.savePreference("defaultCityName",items[cityPosition].toString());
			                WelroVik.savePreference("defaultCityId",WelroVik.citys.get(cityPosition).id);
						} catch (Exception e) {
							e.printStackTrace();
						}
		         }  
        }); 
        
        builder.setNegativeButton("取消",   
        		new DialogInterface.OnClickListener(){
		            public void onClick(DialogInterface dialog,    
		                                int whichButton) {	                                	
		            	finish();
		            }
		});
        
        AlertDialog alert = builder.create();
        alert.show();
		
	}
	
	/**
	 * Only DLG_LOADING is known; any other id gives null. The dialog can be cancelled, which hides
	 * it without stopping the search.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DLG_LOADING:
			ProgressDialog progressDialog = new ProgressDialog(this);
			// The search replies call removeDialog, so a new dialog is built for each search.
			progressDialog.setMessage("正在搜索...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			dialog = progressDialog;
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
	
    /**
     * Dialog id used by showDialog, onCreateDialog and removeDialog.
     */
    private static final int DLG_LOADING = 0;
    /**
     * Created as a field, so it is tied to the main thread and every task reply runs on the UI
     * thread. All SUCCESS and FAIL codes of the three tasks share one switch, so as compile-time
     * constants they must all differ.
     */
    private Handler handler = new Handler() {
        public void handleMessage(final Message m) {
            super.handleMessage(m);
            switch (m.what) {
            case CityTask.SUCCESS:
            	//city list loaded
            	try {
            		if(!isSetDefaultCity)
            			showCityChoiceDialog();
				} catch (Exception e) {
					e.printStackTrace();
				}
				setupScopeFilter();
				break;
            case CityTask.FAIL:
            	//city list failed
            	if(!isSetDefaultCity){
            		Toast.makeText(getApplicationContext(), "获取城市数据失败", Toast.LENGTH_LONG).show();
            		finish();
            	}
            	break;
            // The food spinner is filled only after the food styles arrive; no food failure code
            // is handled.
            case FoodTask.SUCCESS:
            	//food styles loaded
            	setupFoodFilter();
            	break;
            case SearchTask.SUCCESS:
            	//search results arrived
            	judgeHasMoreBtn();
        		F.ot("nowSize:"+results.nowSize);
            	if(results.nowSize>0){
            		findViewById(R.id.FilterBar).setVisibility(TextView.VISIBLE);
            		item_search_result_title.findViewById(R.id.without_search_history).setVisibility(TextView.GONE);
            	}else{
            		findViewById(R.id.FilterBar).setVisibility(TextView.GONE);
            		if(!listViewAdapter.isNearByMode)
            			item_search_result_title.findViewById(R.id.without_search_history).setVisibility(TextView.VISIBLE);
        			Toast.makeText(getApplicationContext(), "请按右上角的地球按纽开始位置搜索", Toast.LENGTH_SHORT).show();
            	}
        		listViewAdapter.notifyDataSetChanged();
        		removeDialog(DLG_LOADING);
            	break;
            case SearchTask.FAIL:
            	//search failed
        		removeDialog(DLG_LOADING);
        		Toast.makeText(getApplicationContext(), "搜索失败",
        				Toast.LENGTH_SHORT).show();
            	break;

            }
        }
    };
    
	/**
	 * 根据不同的选项，对List重新过滤
	 * @param position 距离选择的位置
	 * @return
	 */
	private ArrayList<Restaurant> filterDistance(int position){
		// Returns the list the food filter should start from. Position 0 is the "默认距离" entry and
		// applies no limit, but it hands back a new copy of the snapshot so later sorting cannot
		// reorder it. Position p above 0 keeps restaurants whose distance is at most
		// WelroVik.scopes[p-1]; for example with scopes [1, 3, 5], position 2 keeps distance <= 3.
		// The position is saved for the other spinners.
		filterDistancePosition = position;
		if(!isCopyRestaurants){
			copy_Restaurants = results.lists;
			isCopyRestaurants = true;
		}
		results.lists = copy_Restaurants;
		
		if(position != 0){
			float distance = WelroVik.scopes.get(position-1);
			Results filterResults = new Results();
			for(int j =0 ; j<results.lists.size() ; j++){
				Restaurant r = results.lists.get(j);
				float d = r.distance;
				if(d<=distance){
					filterResults.lists.add(r);
				}
			}
			results.lists = filterResults.lists;
			judgeHasMoreBtn();
			listViewAdapter.notifyDataSetChanged();
			tempRestaurants=results.lists;
			return tempRestaurants;
		}else{
			listViewAdapter.notifyDataSetChanged();
			tempRestaurants=new ArrayList<Restaurant>(copy_Restaurants);
			return tempRestaurants;
		}
	}
	
	/**
	 * Example: 45 restaurants give total 45, nowSize 30 and a more button; 12 give total 12,
	 * nowSize 12 and no button. It must run after every change to results.lists, because the click
	 * mapping depends on nowSize and hasMoreBtn.
	 */
	private void judgeHasMoreBtn(){
		if(results.lists.size()>30){
			listViewAdapter.hasMoreBtn = true;
			results.total = results.lists.size();
			results.nowSize = 30;
		}else{
			listViewAdapter.hasMoreBtn = false;
			results.total = results.lists.size();
			results.nowSize = results.lists.size();
		}
	}
	
	
	/**
	 * 根据不同的选项，对List重新过滤
	 * @param position 菜系选择的位置
	 * @return
	 */
	private ArrayList<Restaurant> filterFoodStyle(ArrayList<Restaurant> restaurants,int position){
		// Receives the distance filter's output. For a position above 0 it looks up the spinner
		// label foods[position] in WelroVik.foods_reverse, so setupFoodFilter must have built
		// foods and each label must be a key there. Only restaurants with that foodStyleID are
		// kept. Position 0 installs the input list unchanged.
		filterFoodsPosition = position;
		if(!isCopyRestaurants){
			copy_Restaurants = results.lists;
			isCopyRestaurants = true;
		}
		results.lists = restaurants;

		if(position != 0){
			int foodSyleId = WelroVik.foods_reverse.get(foods[position]);
			Results filterResults = new Results();
			for(int j =0 ; j<results.lists.size() ; j++){
				Restaurant r = results.lists.get(j);
				int fid = r.foodStyleID;
				if(fid == foodSyleId){
					filterResults.lists.add(r);
				}
			}
			results.lists = filterResults.lists;
			judgeHasMoreBtn();
			listViewAdapter.notifyDataSetChanged();
			tempRestaurants=results.lists;
			return tempRestaurants;
		}else{
			judgeHasMoreBtn();
			listViewAdapter.notifyDataSetChanged();
			return restaurants;
		}
	}
	
	/**
	 * Opens the detail screen with isFavRestaurant set and no distance, unlike goRestaurant.
	 */
	private void telToRestaurant(Restaurant restaurant){
		Intent detailIntent = new Intent(this, RestaurantActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("id", restaurant.id);
		bundle.putString("name", restaurant.name);
		bundle.putString("type", restaurant.foodStyle);
		bundle.putFloat("startNum", restaurant.startNum);
		bundle.putBoolean("hasMenu", restaurant.hasMenu);
		bundle.putBoolean("hasPromotion", restaurant.hasPromotion);
		bundle.putBoolean("isFavRestaurant", true);
		detailIntent.putExtras(bundle);
		startActivity(detailIntent);
	}
    
	/**
	 * Passes distance, which telToRestaurant leaves out.
	 */
	private void goRestaurant(Restaurant restaurant){
		Intent detailIntent = new Intent(this, RestaurantActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("id", restaurant.id);
		bundle.putString("name", restaurant.name);
		bundle.putString("type", restaurant.foodStyle);
		bundle.putFloat("distance", restaurant.distance);
		bundle.putFloat("startNum", restaurant.startNum);
		
		bundle.putBoolean("hasMenu", restaurant.hasMenu);
		bundle.putBoolean("hasPromotion", restaurant.hasPromotion);
		detailIntent.putExtras(bundle);
		startActivity(detailIntent);
	}
	
	/**
	 * Spinner labels: index 0 is the "菜式" placeholder and indexes 1..n follow the iteration order
	 * of WelroVik.foods.values(); filterFoodStyle maps a label back to an id by name.
	 */
	private String[] foods;
	/**
	 * With no food styles loaded it does nothing, and food_filter keeps any earlier adapter.
	 */
	private void setupFoodFilter(){
		int foodSize = WelroVik.foods.size();
		if(foodSize==0){
			
		}else{
			foods = new String[foodSize+1];
			Iterator<String> fn = WelroVik.foods.values().iterator();
			foods[0]="菜式";
			for(int i=1;i<=foodSize;i++){
				foods[i] = fn.next();
			}
			foodAdapter = new ArrayAdapter<String>(this,R.layout.textview,foods);
			foodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			food_filter.setAdapter(foodAdapter);
			food_filter.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					doFilter(filterDistancePosition,position);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}		
			});
		}
	}
	
	/**
	 * 设置距离筛选下拉栏
	 *
	 */
	private void setupScopeFilter(){
		// Sets WelroVik.scope to the last entry of WelroVik.scopes; with three scopes that is
		// index 2. Label 0 means no distance limit, so label i matches scope i-1. With no scopes
		// loaded the spinner is left as it was.
		int scopeSize = WelroVik.scopes.size();
		if(scopeSize==0){
			
		}else{
			//set Default scope
			WelroVik.scope = WelroVik.scopes.get(scopeSize-1);
			String[] scopes = new String[scopeSize+1];
			scopes[0] = "默认距离";
			for(int i=1;i<=scopeSize;i++){
				// Labels use the same order as WelroVik.scopes, so filterDistance can index it with
				// position-1.
				scopes[i] = "附近"+WelroVik.scopes.get(i-1)+"公里";
			}
			scopeAdapter = new ArrayAdapter<String>(this,R.layout.textview,scopes);
			scopeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			distance_filter.setAdapter(scopeAdapter);
			distance_filter.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					doFilter(position,filterFoodsPosition);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}		
			});
		}
		
	}

	/**
	 * Lets the parent activity decide what Back does.
	 */
	@Override
	public void onBackPressed() {
		getParent().onBackPressed();
	}
	
	/**
	 * 根据过滤条件对List进行过滤
	 * @param distancePosition 距离筛选选项位置
	 * @param foodPosition 菜系筛选选项位置
	 */
	private void doFilter(int distancePosition,int foodPosition){
		// Runs the distance filter first, then the food filter on its output. Each spinner passes
		// its own new position and the other's remembered one, so the two filters combine.
		ArrayList<Restaurant> r = filterDistance(distancePosition);
		filterFoodStyle(r,foodPosition);
	}
    
	/*******************************************************
	 * Sort With Comparator                               *
	 *******************************************************/
	@SuppressWarnings("unchecked")
	private class DistanceComparator implements Comparator {  
	    /**
	     * Orders by distance, nearest first, using the sign of the float difference.
	     */
	    public int compare(Object object1, Object object2) {
	    	Restaurant obj1= (Restaurant) object1;
	    	Restaurant obj2= (Restaurant) object2;
	    	float distance1 = obj1.distance;
	    	float distance2 = obj2.distance;
	    	float ret = distance1-distance2;
	    	if(ret<0){
		    	return -1;
			}else if(ret==0){
				return 0;
			}else{
		    	return 1;
			}
	    }  
	}  
	
	/**
	 * Orders by startNum, highest first.
	 */
	@SuppressWarnings("unchecked")
	private class StarComparator implements Comparator {  
	    public int compare(Object object1, Object object2) {
	    	Restaurant obj1= (Restaurant) object1;
	    	Restaurant obj2= (Restaurant) object2;
	    	float star1 = obj1.startNum;
	    	float star2 = obj2.startNum;
	    	float ret = star1-star2;
	    	if(ret>0){
		    	return -1;
			}else if(ret==0){
				return 0;
			}else{
		    	return 1;
			}
	    }  
	} 
	
	/**
	 * Orders by popularity, highest first.
	 */
	@SuppressWarnings("unchecked")
	private class PopComparator implements Comparator {  
	    public int compare(Object object1, Object object2) {
	    	Restaurant obj1= (Restaurant) object1;
	    	Restaurant obj2= (Restaurant) object2;
	    	float popularity1 = obj1.popularity;
	    	float popularity2 = obj2.popularity;
	    	float ret = popularity1-popularity2;
	    	if(ret>0){
		    	return -1;
			}else if(ret==0){
				return 0;
			}else{
		    	return 1;
			}
	    }  
	}
	
	/**
	 * Puts restaurants with a menu before those without.
	 */
	@SuppressWarnings("unchecked")
	private class MenuComparator implements Comparator {  
	    public int compare(Object object1, Object object2) {
	    	Restaurant obj1= (Restaurant) object1;
	    	Restaurant obj2= (Restaurant) object2;
	    	float menu1 = obj1.hasMenu? 1:0;
	    	float menu2 = obj2.hasMenu? 1:0;
	    	float ret = menu1-menu2;
	    	if(ret>0){
		    	return -1;
			}else if(ret==0){
				return 0;
			}else{
		    	return 1;
			}
	    }  
	}
	
	/**
	 * Puts restaurants with a promotion before those without.
	 */
	@SuppressWarnings("unchecked")
	private class PromotionComparator implements Comparator {  
	    public int compare(Object object1, Object object2) {
	    	Restaurant obj1= (Restaurant) object1;
	    	Restaurant obj2= (Restaurant) object2;
	    	float promotion1 = obj1.hasPromotion? 1:0;
	    	float promotion2 = obj2.hasPromotion? 1:0;
	    	float ret = promotion1-promotion2;
	    	if(ret>0){
		    	return -1;
			}else if(ret==0){
				return 0;
			}else{
		    	return 1;
			}
	    }  
	}
	
	/**
	 * Orders by averageCost, cheapest first.
	 */
	@SuppressWarnings("unchecked")
	private class PriceComparator implements Comparator {  
	    public int compare(Object object1, Object object2) {
	    	Restaurant obj1= (Restaurant) object1;
	    	Restaurant obj2= (Restaurant) object2;
	    	float cost1 = obj1.averageCost;
	    	float cost2 = obj2.averageCost;
	    	float ret = cost1-cost2;
	    	if(ret<0){
		    	return -1;
			}else if(ret==0){
				return 0;
			}else{
		    	return 1;
			}
	    }  
	} 
	
	/**
	 * Puts tagged restaurants first, calling SQLite.isTaged for both items on every comparison.
	 */
	@SuppressWarnings("unchecked")
	private class TagComparator implements Comparator {  
	    public int compare(Object object1, Object object2) {
	    	Restaurant obj1= (Restaurant) object1;
	    	Restaurant obj2= (Restaurant) object2;
	    	
	    	float tag1 = SQLite.isTaged(obj1.id)? 1:0;
	    	float tag2 = SQLite.isTaged(obj2.id)? 1:0;
	    	float ret = tag1-tag2;
	    	if(ret>0){
		    	return -1;
			}else if(ret==0){
				return 0;
			}else{
		    	return 1;
			}
	    }  
	}
}
