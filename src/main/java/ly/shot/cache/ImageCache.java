/*
 * Loads images for display through two cache levels: a bounded in-memory map of finished bitmaps,
 * and disk storage from BaseCache. On disk, the downloaded original is kept under the bare address
 * and the processed result under an address-plus-size key. getBitmap checks memory on the calling
 * thread; on a miss it starts an ImageDownloaderTask, which runs getImageFromDiskOrNetwork in the
 * background and then hands the result to an ImageView or OnLoadedListener through setResultImage.
 * getImageFromDiskOrNetwork downloads the original only when it is absent or caching is off, then
 * subsamples, centre-crops non-square images, rounds corners and stores the outcome. One shared
 * instance is created by the first getInstance call.
 */
package ly.shot.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public class ImageCache extends BaseCache<String, Bitmap> {
	private static final String TAG = ImageCache.class.getSimpleName();
	/**
	 * When the map already holds this many entries, the next put empties the whole map instead of
	 * evicting one entry, so it never holds more than 200.
	 */
	private static final int MAX_MEM_CACHE = 200;
	/**
	 * Both timeouts are in milliseconds, as URLConnection expects.
	 */
	private static final int HTTP_CONNECT_TIMEOUT = 3000;
	private static final int HTTP_READ_TIME = 3000;
	/**
	 * Id given to every setBitmap request and to results delivered straight from the memory cache.
	 */
	private static final int DEFAULT_VIEW_ID = -1;
	/**
	 * A decoded image is treated as broken when its width and its height are both below this
	 * value; its original file is then deleted.
	 */
	private static final int BITMAP_MINIMUM_SIZE = 5;
	
	private static ImageCache mInstance = null;
	/**
	 * Source of the ids handed out by getNewID.
	 */
	private long mCounter = 0;

	// メモリにキャッシュする。
	private final HashMap<String, Bitmap> mMemoryCache = new HashMap<String, Bitmap>();
	
	/**
	 * Listener targets receive only results from background loads; a memory hit comes back as
	 * getBitmap's return value without a callback.
	 */
	public static interface OnLoadedListener {
		// 画像、WebImageの読み込みに成功したときの処理
		public void onLoad(long id, Uri imgUri, Bitmap bmp);
	}

	/**
	 * Keeps the request id and address with the bitmap, so setResultImage can compare the address
	 * against an ImageView's tag.
	 */
	private class ImageResult {
		final public long mId;
		final public Bitmap mBitmap;
		final public Uri mImgUri;
		
		public ImageResult(long _id, Uri _imageUri, Bitmap _bitmap) {
			mId = _id;
			mBitmap = _bitmap;
			mImgUri = _imageUri;
		}
	}
	
	/**
	 * Thread : getImageFromDiskOrNetwork()を実行するスレッド
	 * 		通信のためメインスレッドで実行させない
	 */
	private class ImageDownloaderTask extends AsyncTask<Object, Void, ImageResult> {
		
		private int mRoundCornerRadius = 0;
		private boolean mNoCaching = false;
		/**
		 * An ImageView or OnLoadedListener; it is used only in onPostExecute.
		 */
		private Object mTargetObject = null;
		
		public ImageDownloaderTask(int _roundCornerRadius, boolean _noCaching, Object _target) {
			mRoundCornerRadius = _roundCornerRadius;
			mTargetObject = _target;
			mNoCaching = _noCaching;
		}
		
		@Override
		protected ImageResult doInBackground(Object... _params) {	
			// The argument order must match scheduleLoadImage: id, address, width, height, repeat
			// count.
			final long id = (Long)_params[0];
			final Uri uri = (Uri)_params[1];
			int width = (Integer)_params[2];
			int height = (Integer)_params[3];
			// The do-while always makes at least one attempt: with a repeat count of 0, count
			// becomes 1, 1 < 0 fails, and the loop stops after a single try.
			final int repeatCount = (Integer)_params[4];
			int count = 0;
			
			try{
				Bitmap bitmap = null;
				do{
					// ローカルorネットワークから画像を取得する
					bitmap = getImageFromDiskOrNetwork(uri, width, height, mRoundCornerRadius, mNoCaching);
					count++;
				} while(bitmap == null && count < repeatCount);

				return (bitmap == null) ? null :new ImageResult(id, uri, bitmap);
			}catch(FileNotFoundException e){
				Log.w(TAG,"ImageDownloaderTask doInBackground()\n" + e.toString());
			}catch(IllegalArgumentException e){
				Log.w(TAG,"ImageDownloaderTask doInBackground()\n" + e.toString());
			}catch(OutOfMemoryError e){
				Log.w(TAG,"ImageDownloaderTask doInBackground()\n" + e.toString());
				// Empties the memory map to free bitmaps after running out of memory; the task
				// still ends with null.
				clearMemoryCache();
			}catch(ClientProtocolException e){
				Log.w(TAG,"ImageDownloaderTask doInBackground()\n" + e.toString());
			}catch(IOException e){
				Log.w(TAG,"ImageDownloaderTask doInBackground()\n" + e.toString());
			}catch(Exception e){
				e.printStackTrace();
			}
			
			// A null result makes onPostExecute skip delivery, so the target keeps whatever it
			// showed before.
			return null;
		}
		
		/**
		 * @param _result 取得した画像の結果
		 */
		@Override
		protected void onPostExecute(ImageResult _result) {
			if(_result != null) {
				// onPostExecute runs on the UI thread, so an ImageView target may be changed here.
				setResultImage(mTargetObject, _result);
			}
		}		
	}

	/**
	 * constructor
	 */	
	private ImageCache(Context _context) {
		super(_context);
	}

	/**
	 * constructor
	 */	
	private ImageCache(Context _context, String _path) {
		super(_context, _path);
	}
	
	/**
	 * インスタンス取得
	 */	
	public static ImageCache getInstance(Context _context) { 
		// The first call fixes the instance; later calls ignore their context.
		if(mInstance == null) {
			mInstance = new ImageCache(_context);
		}
		
		return mInstance;
	}
	/**
	 * インスタンス取得
	 */	
	public static ImageCache getInstance(Context _context, String _path) { 
		// If an instance already exists, _path is ignored and the existing instance is returned.
		if(mInstance == null) {
			mInstance = new ImageCache(_context, _path);
		}
		
		return mInstance;
	}
	
	public synchronized long getNewID() {
		// Ids start at 0 and rise by one per call; synchronization gives concurrent callers
		// distinct values.
		return mCounter++;
	}
	
	/************************************************************************************
	 * BaseCacheのオーバーライド
	 ***********************************************************************************/
    @Override
    protected Bitmap readValueFromDisk(String _key, InputStream _is) {
    	Bitmap bmp = null;
    	try{
			// decodeStream returns null for data it cannot decode, so an unreadable disk entry
			// reads as a miss.
			bmp = BitmapFactory.decodeStream(_is);	
    	}catch(OutOfMemoryError e){
			e.printStackTrace();
			clearMemoryCache();
		}finally{
    		// The stream is closed here whatever happens, so callers must not use it afterwards.
    		if(_is != null) {
    			try{
    				_is.close();
    			}catch(IOException e){
    				e.printStackTrace();
    			}
    		}
    	}

    	return bmp;
    }

    @Override
    protected void writeValueToDisk(String _key, Bitmap _bitmap, OutputStream _os) {
		if(_bitmap != null) {
	    	// PNG is lossless, so the quality value of 0 is ignored; a null bitmap writes nothing.
	    	_bitmap.compress(Bitmap.CompressFormat.PNG, 0, _os);
		}
	}

	public String getKey(Uri _uri) {
		// The bare address names the downloaded original on disk; processed results use the sized
		// key.
		return _uri.toString();
	}
	
	public synchronized Bitmap getBitmapFromMemory(String _key) throws IOException {	
		// Returns null when the key is absent; it does not check whether the stored bitmap has
		// been recycled.
		return mMemoryCache.get(_key);
	}
	
	/**
	 * メモリに格納する。
	 * @param _bitmap 画像
	 */	
	public synchronized void putBitmapToMemory(String _key, Bitmap _bitmap) {
		// The 201st put finds 200 entries, empties the map and leaves it holding only the new
		// entry.
		if(mMemoryCache.size() >= MAX_MEM_CACHE) {
			mMemoryCache.clear();
		}

		mMemoryCache.put(_key, _bitmap);
	}
	
	
	
	/**
	 * ローカルorネットワークから画像を取得する。
	 */
	public Bitmap getImage(Uri _uri) throws ClientProtocolException, IOException {
		return getImageFromDiskOrNetwork(_uri, 0, 0, 0, false);
	}
	
	/**
	 * ローカルorネットワークから画像を取得する。
	 */
	public Bitmap getImage(Uri _uri, int _width, int _height) throws ClientProtocolException, IOException {
		return getImageFromDiskOrNetwork(_uri, _width, _height, 0, false);
	}
	
	/**
	 * ローカルorネットワークから画像を取得する。
	 */
	public Bitmap getImage(Uri _uri, int _width, int _height, int _roundCornerRadius) throws ClientProtocolException, IOException {
		return getImageFromDiskOrNetwork(_uri, _width, _height, _roundCornerRadius, false);
	}
	
	/**
	 * ローカルorネットワークから画像を取得する。
	 */
	public Bitmap getImageFromDiskOrNetwork(Uri _uri, int _width, int _height, int _roundCornerRadius, boolean _noCaching) 
			throws ClientProtocolException, IOException {
	
		Bitmap bitmap = null;
		// For address U with 100 by 50, the processed key is "U?width=100&height=50" and the
		// original key is just "U".
		final String resizedKey = getKey(_uri, _width, _height);
		final String originKey = getKey(_uri);

		if(!_noCaching) {
			// Any failure reading the processed copy is swallowed and handled as a cache miss.
			try {
				// キャッシュから読み込む
				bitmap = getValueFromDisk(resizedKey);
			}catch(Exception e){}
		}
		// キャッシュになければ外部(ネットワーク)から読み込む
		if(bitmap == null) {
			// 画像が存在しなければネットワークから読み込む
			if(!isExist(originKey) || _noCaching) {
				// With _noCaching the original is downloaded even when it is already on disk. A
				// failed download is only logged; if no original file exists, getScaledBitmap then
				// throws FileNotFoundException, which leaves this method.
				try {
					downloadImageFromUrl(originKey, _uri); 
				}catch(FileNotFoundException e){
					Log.w(TAG, "getImageFromDiskOrNetwork()" + e.toString());
				}catch(ConnectException e){
					Log.w(TAG,"getImageFromDiskOrNetwork()\n" + e.toString());
				}catch(ConnectTimeoutException e){
					Log.w(TAG,"getImageFromDiskOrNetwork()\n" + e.toString());
				}catch(IOException e){
					Log.w(TAG,"getImageFromDiskOrNetwork()\n" + e.toString());
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
			// 画像と指定サイズからBitmapを生成する。
			bitmap = getScaledBitmap(getFileByKey(originKey), _width, _height);
			
			// Every non-square image is cut to 100 by 100 whatever size was requested; square
			// images keep their decoded size. If cropping fails, the uncropped bitmap carries on.
			if(bitmap != null && bitmap.getWidth() != bitmap.getHeight()){
				try{
					bitmap = cropBitmap(bitmap);		
				}catch(Exception e){
					e.printStackTrace();
				}
	    	}

			// 角丸半径が設定されていれば、画像の角を丸くする
			// Rounded after the crop, which would otherwise cut the corners away.
			if(_roundCornerRadius > 0 && bitmap != null) {
				bitmap = getRoundedCornerBitmap(bitmap, _roundCornerRadius);
			}
			
			
			// Deleting the original makes the next request download it again instead of reusing a
			// file that would not decode.
			if(bitmap == null) {
				// 画像が生成できない場合はファイルを削除する
				clearFileByOne(originKey);
			}else if(bitmap.getHeight() < BITMAP_MINIMUM_SIZE && bitmap.getWidth() < BITMAP_MINIMUM_SIZE) {
				// サイズが小さい場合はファイルを削除する
				clearFileByOne(originKey);
				// A 4 by 4 result is dropped, but 4 by 10 is kept, because both sides must be
				// under the minimum.
				bitmap = null;
			}else {
				// 作った画像をメモリにキャッシュ
				putBitmapToMemory(resizedKey, bitmap);
				// 最終的に作られた画像をキャッシュ
				putValueToDisk(resizedKey, bitmap);
			}
		}else{
			// ファイルから読み込んだ画像をメモリにキャッシュ
			putBitmapToMemory(resizedKey, bitmap);
		}

		// A disk hit is returned as stored, since it was already cropped and rounded when saved;
		// null means the image could not be produced.
		return bitmap;
	}
	
	public String getKey(Uri _uri, int _width, int _height) {
		// Width and height of 0 give a key distinct from any sized request for the same address.
		return _uri.toString() + "?width=" + _width + "&height=" + _height;
	}
	
	/**
	 * メモリキャッシュをクリアする
	 */
	public synchronized void clearMemoryCache() {
		// Bitmaps are only dropped from the map, not recycled.
		mMemoryCache.clear();
	}
	
	/**
	 * メモリキャッシュをクリアする(1つだけ)
	 */
	public synchronized void clearMemoryCacheOne(Uri _uri, int _width, int _height) {
		final String key = getKey(_uri, _width, _height);
		
		mMemoryCache.remove(key);
	}
	
	/**
	 * メモリキャッシュをリサイクルし、クリアする
	 */
	public synchronized void clearRecycleMemoryCache() {
		try{
			Bitmap temp = null;
			// Any bitmap taken from the memory cache earlier is recycled by this loop and must not
			// be drawn afterwards.
			Iterator<String> ids = mMemoryCache.keySet().iterator();
			while(ids.hasNext()) {
				temp = mMemoryCache.get(ids.next());
				if(temp != null && !temp.isRecycled()) {
					temp.recycle();
				}
			}	
		}catch(Exception e){
			Log.i(TAG, "clearRecycleMemoryCache() Fail!!\n" + e.toString());
		}
		
		// The map is emptied even if recycling failed partway through.
		mMemoryCache.clear();
		
	}
	
	/**
	 * メモリキャッシュをリサイクルし、クリアする(1つだけ)
	 */
	public synchronized void clearRecycleMemoryCacheOne(Uri _uri, int _width, int _height) {
		final String key = getKey(_uri, _width, _height);
		
		Bitmap temp = mMemoryCache.get(key);
		if(temp != null && !temp.isRecycled()) {
			temp.recycle();
		}
		mMemoryCache.remove(key);
	}
	
	/**
	 * Cache機能を使う。
	 */
	public void setBitmap(Uri _imgUri, ImageView _targetImageView) {
		try {
			// The returned bitmap is discarded; the image reaches the view directly or after the
			// background load.
			getBitmap(DEFAULT_VIEW_ID, _imgUri, 0, 0, 0, false, _targetImageView);
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * Cache機能を使う。
	 */
	public void setBitmap(Uri _imgUri, int _width, int _height, ImageView _targetImageView) {
		try {
			getBitmap(DEFAULT_VIEW_ID, _imgUri, _width, _height, 0, false, _targetImageView);
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Cache機能を使う。
	 */
	public void setBitmap(Uri _imgUri, int _width, int _height, int _roundCornerRadius, ImageView _targetImageView) {
		try {
			getBitmap(DEFAULT_VIEW_ID, _imgUri, _width, _height, _roundCornerRadius, false, _targetImageView);
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Cache機能を使う。
	 */
	public void setBitmap(Uri _imgUri, int _width, int _height, int _roundCornerRadius, boolean _noCaching, ImageView _targetImageView) {
		try {
			getBitmap(DEFAULT_VIEW_ID, _imgUri, _width, _height, _roundCornerRadius, _noCaching, _targetImageView);
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Cache機能を使う。
	 */
	public Bitmap getBitmap(long _id, Uri _imgUri, Object _target) throws IOException {
		return getBitmap(_id, _imgUri, 0, 0, 0, false, _target);
	}
	
	/**
	 * Cache機能を使う。
	 */
	public Bitmap getBitmap(long _id, Uri _imgUri, int _width, int _height, Object _target) throws IOException {
		return getBitmap(_id, _imgUri, _width, _height, 0, false, _target);
	}
	
	/**
	 * Cache機能を使う。
	 */
	public Bitmap getBitmap(long _id, Uri _imgUri, int _width, int _height, int _roundCornerRadius, Object _target) throws IOException {
		return getBitmap(_id, _imgUri, _width, _height, _roundCornerRadius, false, _target);
	}
	
	/**
	 * Cache機能を使う。
	 */
	public Bitmap getBitmap(long _id, Uri _imgUri, int _width, int _height, int _roundCornerRadius, boolean _noCaching, Object _target) throws IOException {
		// Returns the bitmap only on a memory hit; on a miss it returns null, and the result is
		// delivered to _target later.
		Bitmap bitmap = null;
		// An ImageView keeps the address it was last asked to show; an earlier load ending later is dropped.
		if(_target instanceof ImageView) {
			((ImageView)_target).setTag(_imgUri);
		}

		if(!_noCaching) {
			// With _noCaching the memory lookup is skipped, so every call starts a new load.
			bitmap = getBitmapFromMemory(getKey(_imgUri, _width, _height));
		}
		
		// メモリキャッシュになければ読み込む
		if(bitmap == null) {
			// Each miss starts its own task, so repeated requests for the same address load it
			// several times in parallel.
			scheduleLoadImage(_id, _imgUri, _width, _height, _roundCornerRadius, _noCaching, _target);
		}else if(!(_target instanceof OnLoadedListener)) {
			// A memory hit is shown in an ImageView at once under DEFAULT_VIEW_ID, whatever _id
			// was given.
			setResultImage(_target, new ImageResult(DEFAULT_VIEW_ID, _imgUri, bitmap));
		}
		
		return bitmap;
	}
	
	/***
	 * 画像をダウンロードするThreadを開始する。
	 */
	@SuppressLint("NewApi")
	public void scheduleLoadImage(long _id, Uri _imageUri, int _width, int _height, int _roundCornerRadius, boolean _noCaching, Object _target) {
		// A new task is made for each request because an AsyncTask can run only once.
		ImageDownloaderTask imt = new ImageDownloaderTask(_roundCornerRadius, _noCaching, _target);
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// On these versions plain execute runs tasks one at a time, so the thread pool
				// lets several images load in parallel. The last argument, 0, is the repeat count
				// and gives one attempt.
				imt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, _id, _imageUri, _width, _height, 0);
			}else{
				imt.execute(_id, _imageUri, _width, _height, 0);
			}
		}catch(RejectedExecutionException e){
			// A rejected task is only logged; the request is dropped and the target is never
			// updated.
			Log.w(TAG, "scheduleLoadImage()\n" + e.toString());
		}catch(IllegalStateException e){
			Log.w(TAG, "scheduleLoadImage()\n" + e.toString());
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/************************************************************************************
	 * others
	 ***********************************************************************************/
	/**
	 * ローカルに存在する画像ファイルからindSizeに合わせたBitmapを作成する。
	 */
	private Bitmap getScaledBitmap(File _file, int _width, int _height) throws FileNotFoundException, ClientProtocolException, IOException {
	    Bitmap bmp = null;
	    FileInputStream fis = null;
	    
		// Both checks throw before any decoding, and getImageFromDiskOrNetwork passes the
		// exception to its caller.
		if(!_file.exists()) {
			throw new FileNotFoundException();
		}
		
		if(!_file.canRead()) {
			throw new IOException();
		}
			
		/************************************************************************************
		 * まずはサイズの取得
		 ***********************************************************************************/
		BitmapFactory.Options opt1 = new BitmapFactory.Options();
		// Bitmap情報のみ取得し、メモリには読み込まない
		opt1.inJustDecodeBounds = true;

		// The first pass reads only the dimensions into opt1, without allocating pixels.
		try {
			fis = new FileInputStream(_file);
			if(fis != null) {
				BitmapFactory.decodeStream(fis, null, opt1);
			}
		}catch(OutOfMemoryError e) {
			clearMemoryCache();
			Log.w(TAG, "OutOfMemoryError occurred inf getScaledBitmap");
		}catch (Exception e) {
			e.printStackTrace();
			bmp = null;
		}finally {
			try {
				fis.close();
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		int tmpWidth = opt1.outWidth;
		int tmpHeight = opt1.outHeight;
		int scale = 1;
		
		
		// When either requested side is 0 or less, the image is decoded at full size with scale 1.
		if(_width > 0 && _height > 0) {

			/************************************************************************************
			 * 画像を一つ上のサイズにする。
			 ***********************************************************************************/

			while (true) { 
				// Halving stops as soon as either half would reach the requested size. For 1000 by
				// 800 requested at 200 by 200: 500 and 400 are both larger, so the size becomes
				// 500 by 400 with scale 2. Next, 200 <= 200 stops the loop, giving scale 2.
				if ((tmpWidth / 2 <= _width) || (tmpHeight / 2 <= _height)) break;  
				tmpWidth /= 2;
				tmpHeight /= 2;
				scale *= 2;
			}
		}
		/************************************************************************************
		 * 画像の読み込み
		 ***********************************************************************************/
		
		BitmapFactory.Options opt2 = new BitmapFactory.Options();
		// Scale is always a power of two, and the decoder shrinks each side by that factor.
		opt2.inSampleSize = scale;
		try{		
			// A fresh stream is opened because the first one was consumed and closed by the bounds
			// pass.
			fis = new FileInputStream(_file);
			if(fis != null) {
				
				bmp = BitmapFactory.decodeStream(fis, null, opt2);
			}

		}catch(FileNotFoundException e) {
			bmp = null;
		}catch(OutOfMemoryError e){
			bmp = null;
			clearMemoryCache();
			Log.w(TAG, "OutOfMemoryError occurred inf getScaledBitmap");
		}catch(Exception e) {
			e.printStackTrace();
			bmp = null;
		}finally {
			try{
				fis.close();
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		return bmp;
	}
	
	
	private void downloadImageFromUrl(String _key, Uri _uri) throws FileNotFoundException, ConnectException, ConnectTimeoutException, ClientProtocolException, IOException, Exception {
		// 外部の画像を読み込む
		URLConnection con = (new URL(_uri.toString())).openConnection();
		
		// コネクションのタイムアウトを設定。
		con.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
		// Without a read timeout, a stalled server could block the background task indefinitely.
		con.setReadTimeout(HTTP_READ_TIME);

		// キャッシュを使う。
		con.setUseCaches(true);
		

		// InputStream経由でデータを取得
		InputStream is = con.getInputStream();
		// Errors while storing are only printed; errors from getInputStream above propagate to
		// getImageFromDiskOrNetwork, which logs them.
		try{
			putInputStreamToDisk(_key, is);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(is != null) {
				is.close();
			}
		}
	}
	
	/************************************************************************************
	 * Result Image Setting
	 ***********************************************************************************/
	/**
	 * 取得した画像のBitmapを対象に渡す。
	 * _targetObjにはOnLoadedListener,ImageViewが使用可能
	 */
	private void setResultImage(Object _targetObj, ImageResult _result) {
		// Listeners receive every result, including its id; ImageViews go through the address
		// check below.
		if(_targetObj instanceof OnLoadedListener) {
			final OnLoadedListener listener = (OnLoadedListener)_targetObj;
			if(listener != null) {
				listener.onLoad(_result.mId, _result.mImgUri, _result.mBitmap);
			}
		}else if(_targetObj instanceof ImageView) {
			final ImageView imageView = (ImageView)_targetObj;
			// The tag holds the address the view last requested in getBitmap, so a slower, older
			// load cannot replace a newer image.
			if(_result.mBitmap != null && _result.mImgUri.equals(imageView.getTag())) {
				imageView.setImageBitmap(_result.mBitmap);
			}
		}else{
			// Results for any other target type are dropped after logging.
			Log.e(TAG, "not support target type!!!");			
		}
	}
	
	/**
	 * Bitmapの角丸
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap _bitmap, float _radius) {
	    // Because output starts as the input, any failure below returns the original bitmap
	    // unchanged.
	    Bitmap output = _bitmap;
	    
	    try {
		    output = Bitmap.createBitmap(_bitmap.getWidth(), _bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(output);
	
	        final Paint paint = new Paint();
	        final Rect rect = new Rect(0, 0, _bitmap.getWidth(), _bitmap.getHeight());
	        final RectF rectF = new RectF(rect);
	
	        paint.setAntiAlias(true);
	        // Starts from a fully transparent canvas, so pixels outside the rounded shape stay
	        // transparent.
	        canvas.drawARGB(0, 0, 0, 0);
	        // Only this paint's opaque alpha matters: with SRC_IN the later draw takes its colours
	        // from the bitmap.
	        paint.setColor(0xff424242);
	        canvas.drawRoundRect(rectF, _radius, _radius, paint);
	
	        // SRC_IN keeps bitmap pixels only where the rounded rectangle was painted, which cuts
	        // off the corners.
	        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	        canvas.drawBitmap(_bitmap, rect, rect, paint);
	    }catch(OutOfMemoryError err){
	    	err.printStackTrace();
	    	output = _bitmap;
	    }catch(Exception e){
	    	e.printStackTrace();
	    	output = _bitmap;
	    }

	    return output;
	}
	
	/**
	 * Scales the shorter side to 100 and the longer side in proportion, then cuts a centred 100 by
	 * 100 square.
	 */
	private Bitmap cropBitmap(Bitmap bitmap) throws Exception{
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		float dw = 100.0f;
		float dh = 100.0f;

		if(w> h){
			// For 400 by 200, dw = 400 × 100 / 200 = 200 and dh stays 100.
			dw = w * (dh/h);
		}else{
			dh = h * (dw/w);
		}

		Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, (int)dw, (int)dh, false);

		int x = 0;
		int y = 0;

		if(dw > 100.0f){
			// Continuing the example, x = (200 − 100) / 2 = 50 and y = 0, which centres the square
			// horizontally.
			x =((int)dw-100)/2;
		}
		if((int)dh > 100){
			y =((int)dh-100)/2;
		}
		// A shorter side of 0 would make the scale factor infinite; the caller catches the
		// resulting exception and keeps the uncropped bitmap.
		return Bitmap.createBitmap(bitmap2, x, y, 100, 100);
	}
}
