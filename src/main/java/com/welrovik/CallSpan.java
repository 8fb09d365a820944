/*
 * A clickable text span that, when tapped, starts an ACTION_CALL intent for the stored tel URI
 * through the stored context; ACTION_CALL needs the call-phone permission.
 */
package com.welrovik;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 点击后拨打电话的文字链接
 */
public class CallSpan extends ClickableSpan {
	private Context context;
	private Uri uri;

	public CallSpan(Context context, Uri uri) {
		this.context = context;
		this.uri = uri;
	}

	@Override
	public void onClick(View widget) {
		Intent callIntent = new Intent(Intent.ACTION_CALL, uri);
		context.startActivity(callIntent);
	}
}
