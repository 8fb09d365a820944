/*
 * Shows the about screen and wires its two buttons: back closes the activity, and the email button
 * opens a chooser for a plain-text send intent prefilled with a support recipient and a feedback
 * subject.
 */
package com.welrovik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

public class Activity_About extends Activity {

	public View.OnClickListener back_Listener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	public View.OnClickListener email_Listener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_EMAIL,
					new String[] { "android_support@app.example" });
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "吃外卖 Android 版反馈");
			// The chooser lets the user pick any installed app that handles ACTION_SEND with
			// text/plain.
			startActivity(Intent.createChooser(emailIntent, "发送电邮"));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		// The layout must be set first, since findViewById looks the buttons up in it.
		ImageButton back = (ImageButton) findViewById(R.id.btn_back);
		back.setOnClickListener(back_Listener);

		Button btnEmail = (Button) findViewById(R.id.btn_email);
		btnEmail.setOnClickListener(email_Listener);
	}
}
