/*
 * Started service that downloads one APK named by the intent extras into the app's external files
 * directory and shows progress in an ongoing notification. onStartCommand posts 0% and hands the
 * file to a DownloadTask, whose loop publishes percentages that showProgress turns into a rebuilt
 * notification. onPostExecute replaces that notification with a failure or install message, opens
 * the installer on success and stops the service.
 */
package com.welrovik;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载服务: downloads the extra "url" as "name" with a progress notification, then offers the
 * file for installation.
 */
public class UpdateService extends Service {
	/**
	 * Progress and final notifications share this id, so each one replaces the last.
	 */
	private static final int NOTIFY_ID = 100;
	private NotificationManager notificationManager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String url = intent.getStringExtra("url");
		String name = intent.getStringExtra("name");
		// The file is the name extra plus .apk, so a second download with the same name overwrites
		// it.
		File file = new File(getExternalFilesDir(null), name + ".apk");
		showProgress(name, 0);
		new DownloadTask(name, file).execute(url);
		return START_NOT_STICKY;
	}

	private void showProgress(String name, int percent) {
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.update);
		views.setTextViewText(R.id.textViewLabelDownload, name);
		views.setTextViewText(R.id.tvProcess, percent + "%");
		views.setProgressBar(R.id.pbDownload, 100, percent, false);
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.icon)
				.setTicker("正在下载 " + name)
				.setContent(views)
				.setOngoing(true)
				.getNotification();
		notificationManager.notify(NOTIFY_ID, notification);
	}

	private class DownloadTask extends AsyncTask<String, Integer, File> {
		private String name;
		private File file;

		DownloadTask(String name, File file) {
			this.name = name;
			this.file = file;
		}

		@Override
		protected File doInBackground(String... urls) {
			try {
				HttpURLConnection urlconn = (HttpURLConnection) new URL(urls[0]).openConnection();
				// getContentLength gives -1 when the server sends no length; then no progress is
				// published and the bar stays at 0%.
				int total = urlconn.getContentLength();
				InputStream in = urlconn.getInputStream();
				FileOutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[4096];
				int done = 0;
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					done += read;
					if (total > 0) {
						// Multiplying before dividing keeps integer precision: 2048 of 8192 bytes
						// gives 25. done * 100 stays within int range only up to about 21 million
						// bytes.
						publishProgress(done * 100 / total);
					}
				}
				out.close();
				in.close();
				return file;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			showProgress(name, values[0]);
		}

		@Override
		protected void onPostExecute(File result) {
			Notification.Builder builder = new Notification.Builder(UpdateService.this)
					.setSmallIcon(R.drawable.icon)
					.setContentTitle(name)
					.setAutoCancel(true);
			// A null result comes from any exception in doInBackground, such as a network or file
			// error.
			if (result == null) {
				builder.setContentText("下载失败");
			} else {
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(Uri.fromFile(result), "application/vnd.android.package-archive");
				// The flag is needed because the installer is started from a service, not from an
				// activity.
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				builder.setContentText("下载完成，点击安装")
						.setContentIntent(PendingIntent.getActivity(UpdateService.this, 0, install,
								PendingIntent.FLAG_UPDATE_CURRENT));
				startActivity(install);
			}
			notificationManager.notify(NOTIFY_ID, builder.getNotification());
			stopSelf();
		}
	}
}
