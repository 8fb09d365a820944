/*
 * Shows a fixed notice page whose title and text are picked by the int extra status; the back
 * button finishes the activity.
 */
package com.privivan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovik.R;

public class Activity_Tips extends Activity{
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tips);
		
		int status = 0;
		Intent intent = getIntent();//接收驾到Item参数的Action
		Bundle bundle = intent.getExtras();
		// If the intent carries no extras, the bundle is null and the exception is ignored, so
		// status stays 0.
		try{
			status = bundle.getInt("status") ;
		}catch(Exception ex){
		}
		
		Button back = (Button)findViewById(R.id.button_back);
		back.setOnClickListener(back_Listener);
		
		ImageView title = (ImageView)findViewById(R.id.image_title);
		TextView textView = (TextView)findViewById(R.id.textView1);
		
		// Status 0 and 1 set the same title and text; any other value leaves the layout's
		// defaults.
		switch(status){
		case 0:
			title.setImageResource(R.drawable.title_0);
			textView.setText(R.string.mianze);
			break;
		case 1:
			title.setImageResource(R.drawable.title_0);
			textView.setText(R.string.mianze);
			break;
		}
	}
	
//	返回键
	public View.OnClickListener back_Listener = new View.OnClickListener(){

		@Override
		public void onClick(View arg0) {
			Activity_Tips.this.finish();
		}
	};
	
}
