/*
 * Uploads a picture file with a hand-built multipart POST and downloads shot pictures into the
 * cache, where they are stored encrypted. One shared instance holds a pooled HTTP client, used by
 * upload on the caller's thread and by fetch on two background threads, and the AES key kept in
 * the "file_manager" preferences. download records each URL's state in mStates under the instance
 * lock and hands the work to fetch, which writes the IV and ciphertext to a ".part" file and then
 * renames it. getPhotoFile maps a URL to its path, loadDecryptPhoto reads the file back, and
 * removeItem forgets both the state and the file.
 */
package ly.shot.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Uploads pictures (multipart POST) and downloads shots in the background into
 * cacheDir/photo/<url part after "upload/">, stored AES encrypted (random IV first).
 */
public class FileManager {
	private static final String TAG = FileManager.class.getSimpleName();
	/**
	 * Used as both the connect timeout and the socket read timeout, so a transfer that stalls with
	 * no data fails after 30 s.
	 */
	private static final int TIMEOUT_MS = 30000;
	private static FileManager mInstance = null;

	public enum DownloadState {
		DOWNLOADING, COMPLETE, FAILED
	}

	private Context mContext = null;
	private DefaultHttpClient mClient = null;
	private SecretKeySpec mKey = null;
	/**
	 * Per-URL download state, read and written only while this instance's lock is held. It lives
	 * only in memory, so after a restart download rebuilds COMPLETE from the file on disk.
	 */
	private HashMap<String, DownloadState> mStates = new HashMap<String, DownloadState>();
	/**
	 * Two worker threads: at most two fetches run at once, and later downloads wait in the queue.
	 */
	private ExecutorService mExecutor = Executors.newFixedThreadPool(2);

	private FileManager(Context _context) {
		// The application context, so the shared instance keeps no activity alive.
		mContext = _context.getApplicationContext();
		mClient = new DefaultHttpClient();
		HttpParams params = mClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
		// https through the older socket factory API, which every client version's SSLSocketFactory has
		mClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// Rebuilt on a thread-safe connection manager with the same params and schemes, so upload
		// and both download threads can use one client at the same time.
		mClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params,
				mClient.getConnectionManager().getSchemeRegistry()), params);
		// The key lives in its own preferences file: a logout clears shotly_preference.
		SharedPreferences prefs = mContext.getSharedPreferences("file_manager", Context.MODE_PRIVATE);
		String key = prefs.getString("photo_key", "");
		// A key is made only when none is stored: 16 random bytes, an AES-128 key, saved with
		// commit so it is on disk before any file is written with it. Stored pictures can be read
		// only with the key they were written under.
		if (key.length() == 0) {
			byte[] raw = new byte[16];
			new SecureRandom().nextBytes(raw);
			key = Base64.encodeToString(raw, Base64.NO_WRAP);
			prefs.edit().putString("photo_key", key).commit();
		}
		mKey = new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES");
	}

	public static synchronized FileManager getInstance(Context _context) {
		if (mInstance == null) {
			mInstance = new FileManager(_context);
		}
		return mInstance;
	}

	/**
	 * Posts the file as multipart/form-data (part "file", file name _fileName).
	 * 
	 * @return the reply body (the stored file's URL), or an error text without "http".
	 */
	public String upload(String _fileName, String _path, String _url) {
		File file = new File(_path);
		if (!file.isFile()) {
			return "fail:no_file";
		}
		// A random hex boundary, so the picture bytes are unlikely to contain it.
		String boundary = "----" + Long.toHexString(new SecureRandom().nextLong());
		try {
			// Quotes are removed from the file name so it cannot end the filename parameter early.
			byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
					+ _fileName.replace("\"", "") + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8");
			byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
			InputStream body = new SequenceInputStream(new SequenceInputStream(new ByteArrayInputStream(head),
					new FileInputStream(file)), new ByteArrayInputStream(tail));
			// The body is streamed, not buffered. Its length is the three parts summed, so the
			// file must keep its size while it is being sent.
			InputStreamEntity entity = new InputStreamEntity(body, head.length + file.length() + tail.length);
			entity.setContentType("multipart/form-data; boundary=" + boundary);
			HttpPost post = new HttpPost(_url);
			post.setEntity(entity);
			try {
				HttpResponse response = mClient.execute(post);
				int status = response.getStatusLine().getStatusCode();
				String reply = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
				// Example: a 500 reply gives "fail:500", and an IOException gives
				// "fail:IOException".
				return status == 200 ? reply.trim() : "fail:" + status;
			} finally {
				// Closing the sequence also closes the file stream that is still open.
				body.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "upload : " + e.toString());
			return "fail:" + e.getClass().getSimpleName();
		}
	}

	/**
	 * Starts the download of _url once, in the background (again after a failure).
	 * 
	 * @return the current state.
	 */
	public synchronized DownloadState download(final String _url) {
		// A missing or FAILED state starts a new attempt. DOWNLOADING and COMPLETE are returned as
		// they are, so at most one task fetches a given URL at a time.
		DownloadState state = mStates.get(_url);
		if (state == DownloadState.DOWNLOADING || state == DownloadState.COMPLETE) {
			return state;
		}
		final File file = getPhotoFile(_url);
		if (file == null) {
			mStates.put(_url, DownloadState.FAILED);
			return DownloadState.FAILED;
		}
		// A file at the final path is always complete, because fetch only renames a finished file
		// there.
		if (file.exists()) {
			mStates.put(_url, DownloadState.COMPLETE);
			return DownloadState.COMPLETE;
		}
		mStates.put(_url, DownloadState.DOWNLOADING);
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// fetch runs outside the lock, so other calls are not held up by the network.
				boolean ok = fetch(_url, file);
				synchronized (FileManager.this) {
					// If removeItem dropped the record during the fetch, the result is not
					// recorded.
					if (mStates.get(_url) == DownloadState.DOWNLOADING) {
						mStates.put(_url, ok ? DownloadState.COMPLETE : DownloadState.FAILED);
					}
				}
				if (ok) {
					// lets the lists show the shot as ready
					mContext.sendBroadcast(new Intent("ACTION_RECEIVED_MESSAGE"));
				}
			}
		});
		return DownloadState.DOWNLOADING;
	}

	/** @return the decrypted picture, or null when it is missing or unreadable. */
	public Bitmap loadDecryptPhoto(File _file) {
		InputStream in = null;
		try {
			in = new FileInputStream(_file);
			// The first 16 bytes are the IV that fetch wrote before the ciphertext; a shorter file
			// gives null.
			byte[] iv = new byte[16];
			if (in.read(iv) != iv.length) {
				return null;
			}
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(iv));
			// Decrypts while decoding, so the plain picture exists only in memory.
			return BitmapFactory.decodeStream(new CipherInputStream(in, cipher));
		} catch (Exception e) {
			Log.e(TAG, "loadDecryptPhoto : " + e.toString());
			return null;
		} finally {
			close(in);
		}
	}

	/** Drops the download record and the stored file of _url. */
	public synchronized void removeItem(String _url) {
		// Synchronized with download, so this cannot interleave with its state check. The next
		// download of _url fetches again.
		mStates.remove(_url);
		File file = getPhotoFile(_url);
		if (file != null && file.exists()) {
			file.delete();
		}
	}

	/** @return cacheDir/photo/<part after "upload/">, or null for a URL without "upload". */
	private File getPhotoFile(String _url) {
		if (_url == null || _url.indexOf("upload") < 0) {
			return null;
		}
		return new File(new File(mContext.getCacheDir(), "photo"), _url.substring(_url.indexOf("upload") + 7));
	}

	/** Downloads into a temporary file, encrypting, and renames it when complete. */
	private boolean fetch(String _url, File _file) {
		// The ".part" name keeps an unfinished download away from the final path.
		File tmp = new File(_file.getPath() + ".part");
		boolean ok = false;
		InputStream in = null;
		OutputStream out = null;
		try {
			HttpResponse response = mClient.execute(new HttpGet(_url));
			HttpEntity entity = response.getEntity();
			if (entity == null) {
				return false;
			}
			if (response.getStatusLine().getStatusCode() != 200) {
				// Reads away the error body so the pooled connection can be used again.
				entity.consumeContent();
				return false;
			}
			// Creates cacheDir/photo and any subfolder that the URL path adds.
			_file.getParentFile().mkdirs();
			byte[] iv = new byte[16];
			// A fresh random IV for each file, written unencrypted ahead of the ciphertext.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
			FileOutputStream fos = new FileOutputStream(tmp);
			fos.write(iv);
			out = new CipherOutputStream(fos, cipher);
			in = entity.getContent();
			byte[] buf = new byte[8192];
			for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
				out.write(buf, 0, n);
			}
			// close writes the last padded block, so it must come before the rename. out is then
			// cleared so the finally block does not close it again.
			out.close();
			out = null;
			ok = tmp.renameTo(_file);
		} catch (Exception e) {
			Log.e(TAG, "download " + _url + " : " + e.toString());
		} finally {
			close(in);
			close(out);
			// Any failure, including a failed rename, removes the partial file.
			if (!ok) {
				tmp.delete();
			}
		}
		return ok;
	}

	/**
	 * Swallows close errors so that cleanup in a finally block cannot replace the real result.
	 */
	private void close(Closeable _stream) {
		try {
			if (_stream != null) {
				_stream.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "close : " + e.toString());
		}
	}
}
