/*
 * Loads bitmaps by URL from three places in turn: an in-memory map of soft references, a picture
 * directory named by convertUrlToName, and a network download. loadDrawable returns a
 * still-referenced cached bitmap at once. Otherwise it returns null and starts an AsyncTask whose
 * result is cached and passed to the caller's ImageCallback through a Handler created on the
 * calling thread. Downloaded bitmaps are written back to the directory as JPEG so later loads can
 * skip the network.
 */
package com.welrovik;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;

/**
 * 异步加载缓存图片
 */
public class AsyncImageCacheLoader {
	/**
	 * Soft references let the garbage collector reclaim bitmaps under memory pressure; a cleared
	 * entry just triggers a reload.
	 */
	private HashMap<String, SoftReference<Bitmap>> imageCache;

	private int message;
    private static final int FAIL  = 0;
    private static final int SUCCESS = 1;

    private static final int BUFFER_IO_SIZE = 8000;

    public interface ImageCallback {
		public void imageLoaded(Bitmap bitmap, String imageUrl);
	}

    public AsyncImageCacheLoader() {
        imageCache = new HashMap<String, SoftReference<Bitmap>>();
    }

	public Bitmap loadDrawable(final String imageUrl,
			final ImageCallback imageCallback) {
		// new Handler() binds to the calling thread's Looper, so loadDrawable must be called from
		// a thread with one, such as the UI thread. The callback then runs on that thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {

				switch (message.what) {
					case FAIL:
                        F.ot("Load Image Failed");
                        imageCallback.imageLoaded(null,imageUrl);
                        break;
                    case SUCCESS:
                        imageCallback.imageLoaded( (Bitmap) message.obj, imageUrl);
                        break;
                    default:
                        break;
				}
			}
		};

		// A key can map to a null bitmap, either because a failed load was cached or because the
		// reference was cleared. In both cases the code falls through and loads again.
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Bitmap> softReference = imageCache.get(imageUrl);
			Bitmap bitmap = softReference.get();
			if (bitmap != null) {
				return bitmap;
			}
		}

		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
                return loadImageFromUrl(imageUrl);
			}

			@Override
			protected void onPostExecute(Bitmap d) {
				imageCache.put(imageUrl, new SoftReference<Bitmap>(d));
				// Told by this task's own bitmap: the message field is shared with the other loads.
				Message msg = handler.obtainMessage(null != d ? SUCCESS : FAIL, d);
				handler.sendMessage(msg);

			}
		}.execute();

		// null means the bitmap is not in memory yet; the callback delivers it, or null on
		// failure, later.
		return null;
	}

	/**
	 * 清理图片
	 */
	public void clearImage() {
		for (int i = 0; i < imageCache.size(); i++) {
			if (imageCache.get(i) != null) {
				imageCache.get(i).get().recycle();
				imageCache.get(i).clear();
			}
		}
		imageCache.clear();
	}

	/**
	 * 从本地缓存或网络地址获取图片
	 */
	public Bitmap loadImageFromUrl(String url) {
        Bitmap m = null;
        try {
			// The directory is scanned for the name derived from the URL. A null listing or any
			// other exception is caught, and the code falls through to the network.
			String[] list = WelroVik.DIRECTORY_PICTURES.list();
			for (int i = 0; i < list.length; i++) {
				String fn = convertUrlToName(url);
				if (fn.equals(list[i])) {
					m = BitmapFactory.decodeFile(WelroVik.DIRECTORY_PICTURES.getAbsolutePath() + File.separator + fn);
                    // A file that decodes to null does not stop the scan; the download below is
                    // tried instead.
                    if (m != null) {
						message = SUCCESS;
						return m;
                    }
				}
			}
		} catch (OutOfMemoryError e1) {
			e1.printStackTrace();
			clearImage();
			message = FAIL;
		} catch (Exception e) {
			message = FAIL;
			e.printStackTrace();
		}

        try {
            // The whole response is buffered in memory before decoding, with 8000-byte buffers on
            // both sides.
            BufferedInputStream bis = new BufferedInputStream(new URL(url).openStream(), BUFFER_IO_SIZE);
            ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            BufferedOutputStream out = new BufferedOutputStream(dataStream, BUFFER_IO_SIZE);
            copy(bis, out);
            bis.close();
            out.flush();
            m = BitmapFactory.decodeByteArray(dataStream.toByteArray(), 0,
                    dataStream.size());
            message = null != m ? SUCCESS : FAIL;
			// saveBmpToSD ignores a null bitmap, so a failed decode returns null and writes
			// nothing.
			saveBmpToSD(m,url);
			return m;
        } catch (OutOfMemoryError e1) {
            e1.printStackTrace();
            clearImage();
            message = FAIL;
        } catch (IOException e) {
            message = FAIL;
            e.printStackTrace();
        } catch (Exception e) {
            message = FAIL;
            e.printStackTrace();
        }
        return null;
    }

    private void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 256-byte chunks until read returns a negative count at end of stream.
        byte[] b = new byte[256];
        while (true) {
            int read = in.read(b);
            if (read < 0) {
                break;
            }
            out.write(b, 0, read);
        }
    }

	private void saveBmpToSD(Bitmap bm, String url) {
		if (bm != null) {
			try {
				// If a file with this name already exists, FileOutputStream overwrites it.
				File file = new File(WelroVik.DIRECTORY_PICTURES,convertUrlToName(url));
                file.createNewFile();

				OutputStream outStream = new FileOutputStream(file);
				// Quality 100 is JPEG's highest setting.
				bm.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
				outStream.flush();
				outStream.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null when hashing throws. A null name then makes the directory lookup and the save
	 * throw, and those catches absorb it.
	 */
	private String convertUrlToName(String url) {
		String filenameWithoutExtension = null;
		try {
			// The whole URL is hashed, so pictures of the same name in other folders stay apart.
			filenameWithoutExtension = F.getMd5Value(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return filenameWithoutExtension;
	}

}
