/*
 * Shows a captured photo as the screen background and lets the user draw coloured strokes over it,
 * place a draggable text caption and pick a countdown of 1 to 10 seconds. The photo path,
 * recipient list, user id and caller name arrive as intent extras. On save or send, editImageSave
 * reloads the photo, stamps the strokes and caption onto it and writes a JPEG. Saving announces
 * the file to the media scanner. Sending either opens the friend chooser or uploads in an
 * AsyncTask and passes the returned link and the timer to XMPPHelper. The activity and the inner
 * FingerPaintView share mPaint, mPaintColor and isPaint, and onTouch and editImageSave share the
 * caption offset mMoveH.
 */
package ly.shot.activity.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import obdadex.android.ObdadexAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import ly.shot.R;
import ly.shot.activity.coach.CoachMarkActivity;
import ly.shot.activity.common.ChooseFriendListActivity;
import ly.shot.helper.XMPPHelper;
import ly.shot.manager.FileManager;
import ly.shot.util.NetworkUtil;
import ly.shot.vo.PathVo;

/**
 * One instance handles clicks for all seven buttons, takes colours from the hue bar through
 * HSVCallback, and moves the caption through OnTouchListener.
 */
public class CameraView extends Activity implements View.OnClickListener,
		HueBarView.HSVCallback, View.OnTouchListener {

	private Context mContext;
	private HueBarView hueBar;
	private RelativeLayout mPhotoImg;
	private Button btnRetake, btnSend, btnTimer, btnPaint, btnSave,
			btnEditText, btnUndo;
	private FrameLayout mFrameLayout;
	private Intent mIntent = null;
	/**
	 * Path of the captured image file from the "data" extra; initPhoto and the upload both read
	 * it, and a successful send clears it.
	 */
	private String mData = null;
	/**
	 * Countdown in seconds, 1 to 10, stored under "time" in the preferences; the wheel index is
	 * always mTime - 1.
	 */
	private int mTime = 0;
	private String mActivityName = "";
	/**
	 * While false, FingerPaintView refuses touches and pressing the paint button turns painting
	 * on.
	 */
	private boolean isPaint = false;
	private String mUserId = "";
	private String mClassName = "";
	private WheelView mWheelView;
	private LinearLayout mColorPicker;
	/**
	 * Stays null when the caller passes no "jid" extra; it is only handed back to CameraActivity.
	 */
	private ArrayList<String> mJid;
	/**
	 * Blank screen-sized layer that FingerPaintView.onDraw paints before any strokes; the local of
	 * the same name in editImageSave is a separate variable.
	 */
	private Bitmap mBitmap;
	/**
	 * Stroke paint shared with FingerPaintView, whose draws() switches its colour for each stored
	 * path.
	 */
	private Paint mPaint;
	private Uri mUri;
	private String sdcardPath = Environment.getExternalStorageDirectory()
			.getAbsolutePath();
	private RelativeLayout.LayoutParams layoutParams;
	private boolean mIsShownWheelView = false;
	private FingerPaintView mPaintView = null;
	/**
	 * Zero means no colour has been chosen yet, so the paint button falls back to red.
	 */
	private int mPaintColor = 0;
	/**
	 * Distance between the finger's raw Y and the caption's top margin at touch-down, which keeps
	 * the caption from jumping under the finger.
	 */
	private int dY; // to fix touch position
	private int oldY = 0;
	/**
	 * Starting top margin of the caption, half the screen height minus 30 px; a 1920 px tall
	 * screen gives 930.
	 */
	private int mEditHeight = 0;
	private int mMoveH = 0;
	private SharedPreferences mPrefs;
	private int mScreenWidth = 0;
	private int mScreenHeight = 0;
	private PhotoCaptionView mCaptionView;
	private long mEntryTime = 0; // 중복클릭 방지용 속성
	private UploadAsyncTask mUploadAsyncTask = null;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_view);
		mContext = this;
		ObdadexAgent.onPageView(mContext);
		ObdadexAgent.onTrace(mContext,
				getString(R.string.obdadex_trace_key), 2);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mScreenWidth = metrics.widthPixels;
		mScreenHeight = metrics.heightPixels;
		mEditHeight = (mScreenHeight / 2) - 30;

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(getResources().getDimensionPixelSize(
				R.dimen.paint_stroke_width));

		// The preferences must be loaded before initCoach, which reads them on the next step.
		mPrefs = getSharedPreferences("shotly_preference", Activity.MODE_PRIVATE);
		mTime = mPrefs.getInt("time", 5);

		initCoach();

		mIntent = getIntent();
		mData = mIntent.getStringExtra("data");

		if (mIntent.getStringArrayListExtra("jid") != null) {
			mJid = mIntent.getStringArrayListExtra("jid");
		}

		if (mIntent.getStringExtra("mUserID") != null) {
			mUserId = mIntent.getStringExtra("mUserID");
		}

		if (mIntent.getStringExtra("mClassName") != null) {
			mClassName = mIntent.getStringExtra("mClassName");
		}

		// Runs after mData is read, because initPhoto decodes that path.
		initPhoto();

		mColorPicker = (LinearLayout) findViewById(R.id.colorPicker);
		mWheelView = (WheelView) findViewById(R.id.wheelView);

		btnRetake = (Button) findViewById(R.id.camera_view_retake);
		btnSend = (Button) findViewById(R.id.camera_view_send);
		btnTimer = (Button) findViewById(R.id.camera_view_timer);
		btnPaint = (Button) findViewById(R.id.camera_paint_edit);
		btnSave = (Button) findViewById(R.id.camera_view_save);
		btnEditText = (Button) findViewById(R.id.camera_view_text);
		btnUndo = (Button) findViewById(R.id.camera_view_repaint);

		btnRetake.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		btnTimer.setOnClickListener(this);
		btnPaint.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		btnEditText.setOnClickListener(this);
		btnUndo.setOnClickListener(this);

		btnTimer.setText(new StringBuilder().append(mTime).toString());

		hueBar = (HueBarView) findViewById(R.id.hueBar);
		hueBar.setHSVCallback(this);

		mFrameLayout = (FrameLayout) findViewById(R.id.fingerPanintLayout);
		// Sized to the whole screen so it covers the paint view no matter where it is laid out.
		mBitmap = Bitmap.createBitmap(mScreenWidth, mScreenHeight,
				Bitmap.Config.ARGB_8888);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Raw screen Y does not shift as the caption moves, so the offset stays stable during the
		// drag.
		int Y = (int) event.getRawY();
		// mMoveH follows the caption's top margin as it is dragged, and editImageSave uses it as
		// the caption's vertical position in the output image.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			layoutParams = (RelativeLayout.LayoutParams) mCaptionView
					.getLayoutParams();
			// Pressing at raw Y 1000 on a caption with top margin 930 gives dY 70; moving to 1100
			// then sets the margin to 1030.
			dY = Y - layoutParams.topMargin;
			// set old Y
			oldY = Y;
			break;

		case MotionEvent.ACTION_MOVE:
			int delta = Y - dY;
			layoutParams = (RelativeLayout.LayoutParams) mCaptionView
					.getLayoutParams();
			layoutParams.topMargin = delta;
			mMoveH = delta;
			mCaptionView.setLayoutParams(layoutParams);
			break;
		case MotionEvent.ACTION_UP:
			// A drag of under 10 px counts as a tap and brings up the keyboard for the caption.
			if (Math.abs(oldY - Y) < 10) {
				mCaptionView.setCursorVisible(true);
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mCaptionView.getWindowToken(), 0);
				imm.showSoftInput(mCaptionView, 0);
			}
			break;
		}
		// Consuming every event stops the caption's own touch handling, which is why the cursor
		// and keyboard are shown by hand above.
		return true;
	}

	@Override
	public void onChangeHSV(float[] hsv, float x) {
		// touch_up reads mPaintColor, so each stroke finished after this change takes the new
		// colour.
		mPaintColor = Color.HSVToColor(hsv);
		mPaint.setColor(mPaintColor);
		hueBar.setHSV(hsv);
		hueBar.invalidate();
	}

	private void initCoach() {
		String key = "coach_type2";

		// The coach screen opens whenever "coach_type2" is true or absent; this class never writes
		// that key.
		boolean isShow = mPrefs.getBoolean(key, true);
		if (isShow) {
			Intent it = new Intent(this, CoachMarkActivity.class);
			it.putExtra("coach_type", 2);
			startActivity(it);
		}
	}

	private void initPhoto() {
		mPhotoImg = (RelativeLayout) findViewById(R.id.photoView);
		// Kept as a URI so editImageSave can reload the full image from the same file.
		mUri = Uri.parse("file://" + mData);
		Bitmap bmp = BitmapFactory.decodeFile(mData);
		Drawable drawable = new BitmapDrawable(getResources(), bmp);
		setPicture(drawable);
	}

	/**
	 * Sets the picture.
	 * 
	 * @param drawable
	 *            the new picture
	 */
	private void setPicture(Drawable drawable) {
		try {
			String method = "";
			// API 16 and above use setBackground; older ones use setBackgroundDrawable. Both are
			// called by reflection, and any failure is ignored, leaving no background.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				method = "setBackground";
			} else {
				method = "setBackgroundDrawable";
			}

			mPhotoImg
					.getClass()
					.getMethod(method, Drawable.class)
					.invoke(mPhotoImg, drawable);
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.camera_view_retake:
			// Retake opens a new camera screen and closes this one, so no edits carry over.
			Intent mIntent = new Intent(mContext, CameraActivity.class);
			mIntent.putExtra("activityName", mActivityName);
			mIntent.putExtra("jid", mJid);
			startActivity(mIntent);
			finish();
			break;
		case R.id.camera_view_save:
			editImageSave(mPaintView, mUri, "save");
			break;
		case R.id.camera_view_timer:
			initWheel();
			break;
		case R.id.camera_view_repaint:
			// Undo drops only the most recently finished stroke.
			if (mPaintView != null) {
				mPaintView.removePath();
			}
			break;
		case R.id.camera_view_text:
			// The caption view is looked up once; each later press moves it back to mEditHeight.
			if (mCaptionView == null) {
				mCaptionView = (PhotoCaptionView) findViewById(R.id.textEdit);
				mCaptionView.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				mCaptionView.setGravity(Gravity.CENTER);
			}

			mCaptionView.setVisibility(View.VISIBLE);
			mCaptionView.setOnTouchListener(this);

			mCaptionView.setCursorVisible(true);
			layoutParams = (RelativeLayout.LayoutParams) mCaptionView
					.getLayoutParams();
			layoutParams.topMargin = mEditHeight;
			mMoveH = mEditHeight;
			mCaptionView.setLayoutParams(layoutParams);

			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// Hiding before showing makes the keyboard appear even when it was already up.
			imm.hideSoftInputFromWindow(mCaptionView.getWindowToken(), 0);
			imm.showSoftInput(mCaptionView, 0);

			break;
		case R.id.camera_paint_edit:
			if (isPaint) {
				mColorPicker.setVisibility(View.GONE);
				// Colour 0 is fully transparent; the paint view also ignores touches while paint
				// mode is off.
				mPaint.setColor(0);
				isPaint = false;
			} else {
				mFrameLayout.setVisibility(View.VISIBLE);
				mColorPicker.setVisibility(View.VISIBLE);

				// mPaintColor of 0 means no colour has been picked yet, so red is the default.
				if (mPaintColor == 0) {
					mPaintColor = Color.RED;
					mPaint.setColor(mPaintColor);
				} else {
					mPaint.setColor(mPaintColor);
				}

				// Created once and reused, so strokes remain when painting is switched off and on.
				if (mPaintView == null) {
					mPaintView = new FingerPaintView(mFrameLayout.getContext());
					mFrameLayout.addView(mPaintView);
				}
				isPaint = true;
			}
			break;
		case R.id.camera_view_send:
			// 중복클릭 방지용
			if (checkDoubleClick()) {
				break;
			}

			editImageSave(mPaintView, mUri, "send");
			break;
		}
	}

	private void initWheel() {
		if (mIsShownWheelView) {
			mWheelView.setVisibility(View.INVISIBLE);
			mIsShownWheelView = false;
		} else {
			// Items run from 1 to 10, so item index = seconds - 1; a stored time of 5 selects
			// index 4.
			mWheelView.setViewAdapter(new NumericWheelAdapter(mContext, 1, 10,
					"%d seconds"));
			mWheelView.setCurrentItem(mTime - 1);
			mWheelView.setBackgroundResource(R.drawable.bg_btn_white);
			mWheelView.setVisibility(View.VISIBLE);

			// wheel listener
			mWheelView.addChangingListener(new OnWheelChangedListener() {
				@Override
				public void onChanged(WheelView wheel, int oldValue, int newValue) {
					// The index is converted back to seconds, so index 0 gives 1.
					mTime = newValue + 1;
					btnTimer.setText("" + mTime);
				}
			});

			// wheel listener
			mWheelView.addClickingListener(new OnWheelClickedListener() {
				@Override
				public void onItemClicked(WheelView wheel, int itemIndex) {
					// Tapping an item selects it and closes the wheel in one step.
					wheel.setCurrentItem(itemIndex);
					mWheelView.setVisibility(View.INVISIBLE);
					mIsShownWheelView = false;
				}
			});

			// wheel listener
			mWheelView.addScrollingListener(new OnWheelScrollListener() {
				@Override
				public void onScrollingStarted(WheelView wheel) {
				}

				@Override
				public void onScrollingFinished(WheelView wheel) {
				}
			});

			mIsShownWheelView = true;
		}
	}

	public void editImageSave(FingerPaintView view, Uri imageUri, String mode) {
		// The gallery folder is created on demand for save mode.
		File folderfile = new File(sdcardPath + "/DCIM/Camera/Shotly/");
		if (!folderfile.exists()) {
			folderfile.mkdirs();
		}
		String mImagePath = sdcardPath + "/DCIM/Camera/Shotly/%d.jpg";
		String mFileName;
		if ("send".equals(mode)) {
			// Send mode writes one fixed cache file that each send overwrites.
			mFileName = getCacheDir() + "/photo/tmp.jpg";
		} else {
			// Save mode names the file after the current time in milliseconds, so each save makes
			// a new file.
			mFileName = String.format(mImagePath, System.currentTimeMillis());
		}

		Bitmap mBitmap = null;

		try {
			// The photo is decoded again from the file rather than taken from the screen
			// background.
			mBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),
					imageUri);
			Bitmap.Config bitmapConfig = mBitmap.getConfig();
			// set default bitmap config if none
			if (bitmapConfig == null) {
				bitmapConfig = Bitmap.Config.ARGB_8888;
			}
			// resource bitmaps are imutable,
			// so we need to convert it to mutable one
			mBitmap = mBitmap.copy(bitmapConfig, true);
			Canvas c;
			if (view == null) {
				c = new Canvas();
				c.setBitmap(mBitmap);
			} else {
				// The photo is scaled to the paint view's size so strokes line up with it;
				// view.draw then runs onDraw, which paints the screen layer and all strokes on
				// top.
				mBitmap = Bitmap.createScaledBitmap(mBitmap, view.getWidth(),
						view.getHeight(), true);
				c = new Canvas();
				c.setBitmap(mBitmap);
				view.draw(c);
			}

			if (mCaptionView != null) {
				Paint pnt = new Paint();
				pnt.setAntiAlias(true);
				mCaptionView.buildDrawingCache();
				Bitmap cacheBitmap = mCaptionView.getDrawingCache();
				// The caption is stamped at mMoveH, its top margin after the last drag, or
				// mEditHeight if it was never dragged.
				c.drawBitmap(cacheBitmap, 0, mMoveH, pnt);
			}

			OutputStream outStream = new FileOutputStream(mFileName);
			// JPEG at quality 70.
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 70, outStream);
			outStream.close();

		} catch (FileNotFoundException e) {
			// On a write failure the user sees a toast, and nothing is sent or scanned.
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.state_filed), Toast.LENGTH_SHORT).show();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.state_filed), Toast.LENGTH_SHORT).show();
			return;
		}
		if (mBitmap != null) {
			// Recycled once the JPEG has been written.
			mBitmap.recycle();
		}

		if ("send".equals(mode)) {
			// A History caller with a user, or a caller with neither user nor class, goes to the
			// friend chooser; any other case uploads straight to mUserId.
			if (mClassName.equals("History") && !mUserId.equals("")) {
				// The chosen timer is stored so the next visit starts with it.
				mPrefs.edit().putInt("time", mTime).commit();

				Intent mIntent = new Intent(mContext,
						ChooseFriendListActivity.class);
				mIntent.putExtra("mTime", Integer.toString(mTime));
				mIntent.putExtra("mData", mFileName);
				mIntent.putExtra("mUserId", mUserId);
				// Request code 0; onActivityResult closes this screen when the chooser returns
				// RESULT_OK.
				startActivityForResult(mIntent, 0);

			} else if (mUserId.equals("") && mClassName.equals("")) {
				mPrefs.edit().putInt("time", mTime).commit();

				Intent mIntent = new Intent(mContext,
						ChooseFriendListActivity.class);
				mIntent.putExtra("mTime", Integer.toString(mTime));
				mIntent.putExtra("mData", mFileName);
				mIntent.putExtra("mUserId", mUserId);
				startActivityForResult(mIntent, 0);

			} else {
				NetworkUtil.NET_STATE netState = NetworkUtil.checkStatus(mContext);
				if (netState == NetworkUtil.NET_STATE.NETWORK_NONE) {
					Toast.makeText(mContext, getString(R.string.network_fail),
							Toast.LENGTH_SHORT).show();
				} else {
					executeUploadTask();
				}

			}
		} else {
			// The broadcast makes the media scanner index the new file so it shows in the gallery.
			Intent uriIntent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri uri = Uri.parse(new StringBuilder().append("file://")
					.append(mFileName).toString());
			uriIntent.setData(uri);
			sendBroadcast(uriIntent);
			Toast.makeText(this, getString(R.string.save_success),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open wheel; only a second press leaves, returning the recipients
		// and user id to the camera.
		if (mIsShownWheelView) {
			initWheel();
		} else {
			Intent mIntent = new Intent(mContext, CameraActivity.class);
			mIntent.putStringArrayListExtra("jid", mJid);
			mIntent.putExtra("mUserID", mUserId);
			startActivity(mIntent);
			finish();
		}
	}

	private void cancelUploadTask() {
		if (mUploadAsyncTask != null
				&& mUploadAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			// Passing true interrupts a task that is already running.
			mUploadAsyncTask.cancel(true);
		}
	}

	@SuppressLint("NewApi")
	private void executeUploadTask() {
		// Only one upload is tracked; starting a new one cancels the previous one first.
		cancelUploadTask();
		mUploadAsyncTask = new UploadAsyncTask();

		try {
			//API 11이상일 경우 동시에 업로드 실행
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// From API 11 on, plain execute() runs tasks one after another, so the thread pool
				// executor lets uploads run in parallel.
				mUploadAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
			    mUploadAsyncTask.execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showReUploadDialog() {
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Retrying starts a fresh task through executeUploadTask.
				executeUploadTask();
			}
		};

		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling only reports failure; the screen stays open with the edits kept.
				Toast.makeText(mContext, getString(R.string.state_filed),
						Toast.LENGTH_SHORT).show();
			}
		};

		new AlertDialog.Builder(mContext)
				.setMessage(R.string.resend_message)
				.setPositiveButton(R.string.resend, okListener)
				.setNegativeButton(R.string.cancel, cancelListener).show();
	}

	/**
	 * Shows a progress dialog on the UI thread, uploads in the background, then reads the server
	 * reply back on the UI thread.
	 */
	private class UploadAsyncTask extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog mProgressDlg;
		String mResultMsg = "";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDlg = ProgressDialog.show(mContext, null, getString(R.string.image_send_text));
		}

		@Override
		protected Boolean doInBackground(Void... arg) {
			try {
				// The upload name is the "login_id" preference plus ".jpg", so the id "user1"
				// gives "user1.jpg".
				String fileName = new StringBuilder(mPrefs.getString(
						"login_id", "")).append(".jpg").toString();
				// If the upload throws, mResultMsg stays empty, and onPostExecute treats that as a
				// failure.
				mResultMsg = FileManager.getInstance(mContext).upload(fileName, mData, "https://api.photo-share.example/app/upload.do");
			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			mProgressDlg.dismiss();
			// The reply counts as a success only if it contains "http"; that text is then sent
			// with the timer to mUserId.
			if (mResultMsg.contains("http")) {
				try {
					XMPPHelper.getInstance(mContext).sendMessage(mUserId, Integer.toString(mTime), mResultMsg);
					// Clearing the path marks the photo as sent before the screen closes.
					mData = null;
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(mContext, getString(R.string.state_filed), Toast.LENGTH_SHORT).show();
					return;
				}
				Toast.makeText(mContext, getString(R.string.image_send_success), Toast.LENGTH_SHORT).show();
				finish();
			} else {
				showReUploadDialog();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}

	/**
	 * Non-static so it can read the activity's isPaint, mPaint, mPaintColor and screen layer
	 * directly.
	 */
	public class FingerPaintView extends View {
		private ArrayList<PathVo> mPaths;
		private Paint mBitmapPaint;
		private Path mPath;
		private float mX, mY;
		/**
		 * Finger moves under 4 px on both axes add nothing to the path.
		 */
		private static final float TOUCH_TOLERANCE = 4;

		public FingerPaintView(Context c) {
			super(c);
			mPaths = new ArrayList<PathVo>();
			mPath = new Path();
			mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The screen layer is drawn first so strokes end up above it.
			canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
			draws(canvas);
		}

		private void touch_start(float x, float y) {
			mPath.reset();
			mPath.moveTo(x, y);
			mX = x;
			mY = y;
		}

		private void touch_move(float x, float y) {
			float dx = Math.abs(x - mX);
			float dy = Math.abs(y - mY);
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				// The curve ends at the midpoint of the last and current points; moving from (0,0)
				// to (10,0) adds quadTo(0,0,5,0).
				mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
				mX = x;
				mY = y;
			}
		}

		private void touch_up() {
			mPath.lineTo(mX, mY);
			// The whole stroke is stored with the colour in effect when the finger lifts.
			mPaths.add(new PathVo(mPath, mPaintColor));
			// kill this so we don't double draw
			mPath = new Path();
		}

		private void draws(Canvas canvas) {
			for (PathVo path : mPaths) {
				mPaint.setColor(path.getColor());
				canvas.drawPath(path.getPath(), mPaint);
			}
			// The stroke still being drawn uses the current colour, and mPaint is left set to that
			// colour afterwards.
			mPaint.setColor(mPaintColor);
			canvas.drawPath(mPath, mPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Returning false lets touches fall through when painting is off.
			if (!isPaint) {
				return false;
			}
			float x = event.getX();
			float y = event.getY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touch_start(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				touch_move(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				touch_up();
				invalidate();
				break;
			}
			return true;
		}

		public void removePath() {
			// Undo on an empty list does nothing.
			if (mPaths.size() > 0) {
				mPaths.remove(mPaths.size() - 1);
				invalidate();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The friend chooser returns RESULT_OK after a send, and this screen then closes too.
		if (resultCode == RESULT_OK) {
			finish();
		}
	}

	// 중복클릭 방지
	private boolean checkDoubleClick() {
		// The first send is recorded and allowed. With clicks at 0 ms, 500 ms and 1200 ms, the
		// second is blocked without resetting the clock and the third passes and resets it.
		if (mEntryTime == 0) {
			mEntryTime = System.currentTimeMillis();
		} else {
			if ((System.currentTimeMillis() - mEntryTime) < 1000) {
				return true;
			} else {
				mEntryTime = System.currentTimeMillis();
			}
		}
		return false;
	}
}
