/*
 * Shows a received photo once for a countdown and then destroys it. init reads the MessageVo from
 * the intent. showShotView decrypts the cached file under cacheDir/photo and starts ShotlyProgress
 * with the message's time. When the countdown ends, or the user confirms after pressing back,
 * hideShotView reports the view, records the message as "Destructed" and broadcasts
 * ACTION_RECEIVED_MESSAGE. While the activity is resumed, a FileObserver watches the public
 * Screenshots folder and sets mIsCaptured, which decides whether a capture or an open notification
 * is sent.
 */
package ly.shot.activity.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import obdadex.android.ObdadexAgent;

import java.io.File;
import java.io.IOException;

import ly.shot.R;
import ly.shot.custom.ShotlyProgress;
import ly.shot.db.DBAdapter;
import ly.shot.helper.XMPPHelper;
import ly.shot.manager.FileManager;
import ly.shot.vo.MessageVo;

public class ShotViewActivity extends Activity {

	private final String TAG = ShotViewActivity.class.getSimpleName();

	private MessageVo mMessageVo = null;

	private String mFilePath;

	private ImageView mShotView;
	private ShotlyProgress mCountProgress;

	private FileObserver mFileObserver;
	private String mObservePath;
	/**
	 * Written on the FileObserver's thread and read on the UI thread, hence volatile; cleared on
	 * every resume and pause, so only files written while the shot is visible count.
	 */
	private volatile boolean mIsCaptured = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shot_view);
		ObdadexAgent.onPageView(this);

		// FLAG_SECURE keeps this window's content out of screenshots and non-secure displays; the
		// observer still reports any file finished in the Screenshots folder.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

		mObservePath = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES).getAbsolutePath()
				+ "/Screenshots";
		Log.v(TAG, "path : " + mObservePath);
		mFileObserver = new FileObserver(mObservePath) {

			@Override
			public void onEvent(int event, String path) {
				Log.v(TAG, "event : " + event + ", path : " + path);
				// Only an event equal to CLOSE_WRITE, meaning a file was closed after writing,
				// marks a capture.
				if (event == FileObserver.CLOSE_WRITE) {
					mIsCaptured = true;
				}
			}
		};
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsCaptured = false;
		mFileObserver.startWatching();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mIsCaptured = false;
		mFileObserver.stopWatching();
	}

	private void init() {
		mMessageVo = getIntent().getParcelableExtra("vo");

		// Without a message there is nothing to show, so the activity ends before any view is
		// bound.
		if (mMessageVo == null) {
			Log.v(TAG, "vo = null");
			finish();
			return;
		}

		mShotView = (ImageView) findViewById(R.id.imgShot);
		showShotView();
	}

	private void showShotView() {

		mCountProgress = (ShotlyProgress) findViewById(R.id.progress_cnt);

		String message = mMessageVo.getMessage();

		// Takes the text after "upload" plus one character, so ".../upload/a.jpg" gives "a.jpg";
		// if "upload" is absent, indexOf returns -1 and the cut starts at index 6.
		String fileName = message.substring(message.indexOf("upload") + 7);

		mFilePath = getCacheDir().toString() + "/photo/" + fileName;

		Log.v(TAG, "path = " + mFilePath);

		// Rejects a name such as "../x", whose canonical path leaves the photo folder, before the
		// file is read or deleted.
		if (!isInsideDir(new File(getCacheDir(), "photo"), new File(mFilePath))) {
			Log.w(TAG, "path outside photo folder : " + mFilePath);
			finish();
			return;
		}

		if (mFilePath != null && 0 < mFilePath.length()) {
			Bitmap bitmap = null;
			try {
				bitmap = FileManager.getInstance(this).loadDecryptPhoto(
						new File(mFilePath));
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
			if (bitmap != null) {
				mShotView.setImageBitmap(bitmap);
				// The message's time string sets the countdown length; a non-numeric value throws
				// NumberFormatException here.
				int count = Integer.parseInt(mMessageVo.getTime());
				mCountProgress.start(count, new ShotlyProgress.OnFinishListener() {

					// 프로그레스바 카운트가 종료되면 샷를 사라지게 하기
					@Override
					public void onFinish() {
						hideShotView();
					}

				});
			} else {
				// A file that exists but cannot be decrypted is dropped: its FileManager entry is
				// removed, the file is deleted and listeners are told that messages changed.
				File file = new File(mFilePath);
				if (file.exists()) {
					Toast.makeText(this, getString(R.string.shot_error),
							Toast.LENGTH_SHORT).show();

					// remove photo that to delete item in dictionary
					FileManager.getInstance(this).removeItem(message);
					file.delete();

					// notify that message is changed
					Intent intent = new Intent("ACTION_RECEIVED_MESSAGE");
					sendBroadcast(intent);
				}
				finish();
			}
		}
	}

	private boolean isInsideDir(File dir, File file) {
		try {
			// The trailing separator stops a sibling such as "photo2" from matching "photo";
			// canonical paths resolve "..", and an IOException counts as outside.
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			return false;
		}
	}

	// 샷를 닫고 그에따라 오픈 결과 보내기
	private void hideShotView() {
		if (mIsCaptured) {
			XMPPHelper.getInstance(this).sendCaptureNoti(mMessageVo.getJid(),
					mMessageVo.getMid());
		} else {
			XMPPHelper.getInstance(this).sendOpenNoti(mMessageVo.getJid(),
					mMessageVo.getMid());
		}

		// update db
		DBAdapter dbAdapter = new DBAdapter(this);
		// Records the message as "Destructed" before the broadcast, so listeners that reload see
		// the new state.
		dbAdapter.updateRead(mMessageVo.getMid(), "Destructed", 1);
		dbAdapter.close();

		Intent it = new Intent("ACTION_RECEIVED_MESSAGE");
		sendBroadcast(it);

		finish();
	}

	@Override
	public void onBackPressed() {
		// 실행중인 경우만 다이얼로그 보여주기
		if (mCountProgress.isRunning()) {
			showDialog();
		}
	}

	private void showDialog() {
		mCountProgress.pause();

		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Confirming stops the countdown and destroys the shot at once; cancelling calls
				// release on the paused countdown.
				mCountProgress.stop();
				hideShotView();
			}
		};

		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mCountProgress.release();
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.shot_view_remove_dialog_desc)
				.setPositiveButton(R.string.confirm, okListener)
				.setNegativeButton(R.string.cancel, cancelListener)
				.setCancelable(false);

		final AlertDialog dialog = builder.show();
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		// Replaces the window flags with FLAG_DIM_BEHIND at full dim, so the photo is hidden
		// behind the dialog while paused.
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 1.0f;
		dialog.getWindow().setAttributes(params);
	}
}
