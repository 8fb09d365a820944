/*
 * Lists recommended apps and lets the user download one. onPostResume resets the title bar and
 * passes INIT and handler to F.sendMessage. The handler's INIT case makes a new list, shows a
 * loading dialog and runs Task_getAppRecomList with the handler. The task's SUCCESS and FAIL cases
 * hide the dialog and then either bind the list to a new Adapter_AppRecom or show an error dialog.
 * Tapping a row asks for confirmation, then starts UpdateService with the app's name and URL and
 * posts a download log record.
 */
package com.welrovik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class AppRecomActivity extends Activity {
    /**
     * DLG_LOADING and INIT share the value 1 but never meet: one is a dialog id and the other a
     * message code.
     */
    public static final int DLG_LOADING = 1;
    public static final int INIT = 1;
    public static final int DLG_GET_AppRecom_ERROR = 4;
    private ListView listView;
    private Button rightButton;
    private Button leftButton;
    private ImageView titleImageView;
    private boolean showLoading;
    private ArrayList<AppRecom> ListApp;
    private int selectedPosition;
    private Adapter_AppRecom AdapterAppRecom;
    private RelativeLayout noItem;

    public View.OnClickListener back_Listener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        F.ot("------------------------------App_Recom-------onCreate--------------------------------");
        setContentView(R.layout.app_recom);
        // findViews must run first, because setListeners uses listView, which is assigned there.
        findViews();
        setListeners();
    }

    private void findViews() {
        titleImageView = (ImageView) findViewById(R.id.image_title);
        leftButton = (Button) findViewById(R.id.button_back);
        leftButton.setOnClickListener(back_Listener);
        noItem = (RelativeLayout) findViewById(R.id.noItem);
        rightButton = (Button) findViewById(R.id.button_right);
        listView = (ListView) findViewById(R.id.recom_list);
    }

    private void setListeners() {

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AppRecomActivity.this);
                builder.setMessage("确定下载?")
                        .setCancelable(true)
                        .setPositiveButton("是",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // position is captured when the row is tapped, so the
                                        // confirmed download is for that row's app.
                                        AppRecom ar = ListApp.get(position);
                                        Intent i = new Intent(AppRecomActivity.this, UpdateService.class);
                                        i.putExtra("name", ar.appName);
                                        i.putExtra("url", ar.url);
                                        startService(i);
                                        // The device id from TelephonyManager goes into the log
                                        // record. On Android, getDeviceId needs the
                                        // READ_PHONE_STATE permission.
                                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                        String imei = tm.getDeviceId();
                                        HashMap<String, String> data = new HashMap<String, String>();
                                        data.put("action", "download_recomend_app");
                                        // appID is sent as decimal text, so 42 becomes "42".
                                        data.put("app_id", String.valueOf(ar.appID));
                                        data.put("imei", imei);
                                        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(data);
                                        asyncHttpPost.execute("http://log.app.example/system/log/user");
                                    }
                                })
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int id) {
                                        // Cancelling closes the dialog without starting the
                                        // service or logging.
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

    }

    /**
     * All list loading goes through this handler on the main thread. Any exception is printed and
     * swallowed, so it does not propagate out of handleMessage.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                F.ot("msg.what:" + msg.what);
                super.handleMessage(msg);
                switch (msg.what) {
                    case INIT: {
                        // A fresh list each time keeps a later load from appending to earlier
                        // items. The task gets this list object, and the SUCCESS case reads that
                        // same object.
                        ListApp = new ArrayList<AppRecom>();
                        new Task_getAppRecomList(ListApp).execute(handler);
                        showLoading(true);
                        break;
                    }
                    // list loaded
                    case Task_getAppRecomList.SUCCESS: {
                        showLoading(false);
                        // With 0 apps the empty-state view is shown over an empty list; with 5 it
                        // is hidden.
                        if (ListApp.size() == 0) {
                            noItem.setVisibility(View.VISIBLE);
                        } else {
                            noItem.setVisibility(View.GONE);
                        }
                        // The adapter gets listView so its icon callbacks can find rows by tag.
                        AdapterAppRecom = new Adapter_AppRecom(AppRecomActivity.this, ListApp, handler, listView);
                        listView.setAdapter(AdapterAppRecom);
                        AdapterAppRecom.notifyDataSetChanged();
                        break;
                    }
                    // loading failed
                    case Task_getAppRecomList.FAIL: {
                        showLoading(false);
                        showDialog(DLG_GET_AppRecom_ERROR);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    @Override
    protected void onPostResume() {
        F.ot("------------------------------App_Recom-------onPostResume--------------------------------");
        super.onPostResume();
        initView();
        F.sendMessage(INIT, handler);
    }

    private void initView() {
        rightButton.setVisibility(View.GONE);
        titleImageView.setImageResource(R.drawable.apprecom_title);
        leftButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DLG_LOADING: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage("载入中...");
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                return dialog;
            }
            case DLG_GET_AppRecom_ERROR:
                // A null button listener means OK only dismisses the dialog.
                return new AlertDialog.Builder(this).setMessage("数据获取失败")
                        .setPositiveButton("确定", null).setCancelable(true).create();
        }
        return null;
    }

    private void showLoading(boolean show) {
        if (show) {
            showDialog(DLG_LOADING);
        } else {
            // removeDialog discards the dialog instead of hiding it, so the next showDialog builds
            // a fresh one here.
            removeDialog(DLG_LOADING);
            showLoading = false;
        }
    }

}
