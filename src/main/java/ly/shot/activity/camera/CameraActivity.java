/*
 * Shows a full-screen camera preview with capture, flash and camera-switch buttons laid over it,
 * and turns one shot into a saved JPEG that is handed to CameraView. A capture press disables the
 * capture button, focuses first when the back camera is in use, and then mJpegCallback decodes,
 * scales, rotates and (for the front camera) flips the image before writing it to a fixed cache
 * file. That callback then launches CameraView with the file path and the user ID and class name
 * taken from the starting intent, and finishes. Switching cameras rebuilds the whole view through
 * init(), and the capture button's clickable state doubles as the "capture in progress" flag.
 */
package ly.shot.activity.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import obdadex.android.ObdadexAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import ly.shot.R;

/**
 * <pre>
 * ly.shot.activity.camera
 *      |_CameraActivity.java
 * 사진 촬영 기능을 하는 기능을 가진 화면이다.
 * </pre>
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends Activity implements OnClickListener {

	private final static String TAG = CameraActivity.class.getSimpleName();
	/**
	 * 셔터를 클릭시 발생시키는 인터페이스
	 */
	Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {

		@Override
		public void onShutter() {
		}
	};
	/**
	 * Raw Picturecallback 함수
	 */
	Camera.PictureCallback mRawCallback = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
		}
	};
	/**
	 * JPG Picturecallback 함수
	 */
	Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			try {
				// The same path is reused for every shot, so each capture overwrites the previous
				// temp file.
				mFileName = getCacheDir() + "/photo/tmp.jpg";
				File folderfile = new File(mContext.getCacheDir() + "/photo/");
				if (!folderfile.exists()) {
					// mkdir creates only the last folder level, which is enough here because the
					// cache directory already exists.
					folderfile.mkdir();
				}
				new File(mFileName).delete();
				
				// 사진 용량 줄이기
				BitmapFactory.Options option = new BitmapFactory.Options();
				option.inPurgeable = true;
				option.inDither = true;
				Bitmap cameraBitmap = BitmapFactory.decodeByteArray(data, 0,
						data.length, option);
				// Scales to the size the preview surface reports, before rotating, so the saved
				// image ends up with width and height swapped relative to those fields.
				cameraBitmap = Bitmap.createScaledBitmap(cameraBitmap,
						mCamView.mImageWidth, mCamView.mImageHeight, true);
		 
				float mShutterAngle = 90;
				Matrix matrix = new Matrix();
				matrix.setRotate(mShutterAngle, cameraBitmap.getWidth(),
						cameraBitmap.getHeight());
		 
				Bitmap rotateBitmap = Bitmap.createBitmap(cameraBitmap, 0, 0,cameraBitmap.getWidth(), cameraBitmap.getHeight(), matrix, false);
				// The flip runs after the rotation, so it mirrors the
				// already rotated image.
				if(mCameraFacing == CameraInfo.CAMERA_FACING_FRONT){
					// 전면 카메라는 상하 반전
					Matrix m2 = new Matrix();
					m2.setScale(1, -1);
					rotateBitmap = Bitmap.createBitmap(rotateBitmap, 0, 0,rotateBitmap.getWidth(), rotateBitmap.getHeight(), m2, false);
				}
				
				OutputStream outStream = null;
				try {
					outStream = new FileOutputStream(mFileName);
					// JPEG quality 70 of 100 trades file size for detail.
					rotateBitmap.compress(Bitmap.CompressFormat.JPEG, 70,
							outStream);
					outStream.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// Rethrown so that the outer catch shows the error toast and re-enables the
					// capture button.
					throw e;
				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				}
				// Both bitmaps are recycled only after compress has finished writing the file.
				cameraBitmap.recycle();
				rotateBitmap.recycle();
				cameraBitmap = null;
				
				Intent intent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = Uri.parse("file://" + mFileName);
				intent.setData(uri);
				sendBroadcast(intent);
				
				mCamView.mCamera.stopPreview();
				Intent intent2 = new Intent(getApplicationContext(), CameraView.class);
				intent2.putExtra("data", mFileName);	
				intent2.putExtra("activityName", mActivityName);
				intent2.putExtra("mClassName", mClassName);
				// The JID list and user ID are passed on only when present and non-empty, so
				// CameraView sees no extra at all instead of an empty value.
				if(mJid != null && mJid.size() > 0){
					intent2.putStringArrayListExtra("jid", mJid);
				}
				if(mUserID != null && mUserID.length() > 0){
					intent2.putExtra("mUserID", mUserID);
				}
				startActivity(intent2);
				finish();
				// Re-enabling the button here ends the capture that onClick started.
				mBtnCapture.setClickable(true);
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure while decoding, saving or starting the next screen ends here with a
				// toast, and the button takes a new capture again.
				Toast.makeText(mContext, getString(R.string.pwd_change_error_5), Toast.LENGTH_SHORT).show();
				mBtnCapture.setClickable(true);
			}
		}
	};
	/**
	 * Owns the Camera instance; it is replaced whenever the facing changes.
	 */
	private CameraSurfaceView mCamView;
	private Context mContext;
	private String mFileName;

    private Button mBtnCapture;
    private ImageButton mBtnFlash;
    private ImageButton mBtnChangeFacing;
    /**
     * Left at its default value on SDKs older than Gingerbread, where it is never set.
     */
    private int mCameraFacing;
	/**
	 * Time of the last accepted click, in milliseconds; 0 means no click has been accepted yet.
	 */
	private long mEntryTime = 0;

	@Override
	@SuppressLint("InlinedApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mContext = this;
		//Obdadex
		ObdadexAgent.onPageView(mContext);
		ObdadexAgent.onEvent(this, getString(R.string.obdadex_event_key_shot));
		ObdadexAgent.onTrace(mContext, getString(R.string.obdadex_trace_key), 1);
		
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			mCameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
		}
		
		// init() must run before the intent extras are read, but nothing in it depends on them.
		init();
		
		Intent intent = getIntent();
		if(intent != null){
			if(intent.getStringExtra("mUserID") != null){
				mUserID = intent.getStringExtra("mUserID");
			}
			if(intent.getStringExtra("mClassName") != null){
				mClassName = intent.getStringExtra("mClassName");
			}
		}
	}

	@TargetApi(9)
	private void init() {
		// Reuses a live camera view by restarting its preview; toggleCameraFacing nulls mCamView
		// so that this builds a new view for the new facing.
		if(mCamView != null && mCamView.mCamera != null){
			mCamView.mCamera.startPreview();
		}else{
			mCamView = new CameraSurfaceView(mContext, mCameraFacing);	
		}
		// setContentView replaces the previous layout, and addContentView then overlays the button
		// layout on the preview.
		setContentView(mCamView);
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
		     // Older SDKs cannot count cameras, so they are treated as having one, which hides the
		     // switch button.
		     mCameraCount = mCamView.mCamera.getNumberOfCameras();
		}else{
			mCameraCount = 1;
		}
		
		View cameraView = LayoutInflater.from(this).inflate(R.layout.camera_activity, null);
		ViewGroup.LayoutParams paramLinear = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		addContentView(cameraView, paramLinear);
	    mBtnCapture = (Button)findViewById(R.id.btn_capture);
	    mBtnFlash = (ImageButton)findViewById(R.id.button_flash);
	    mBtnChangeFacing = (ImageButton)findViewById(R.id.button_change_facing);
	    mBtnCapture.setOnClickListener(this);
	    mBtnFlash.setOnClickListener(this);
	    mBtnChangeFacing.setOnClickListener(this);
	    
	    
	    // The front camera gets no flash button.
	    if(mCameraFacing == CameraInfo.CAMERA_FACING_FRONT){
	    	mBtnFlash.setVisibility(View.GONE);
	    }else{
	    	mBtnFlash.setVisibility(View.VISIBLE);
	    }
	    
	    cameraView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Tapping the preview starts autofocus only while no capture is running; returning
				// false leaves the touch unconsumed for the buttons.
				if(mBtnCapture.isClickable()){
					mCamView.mCamera.autoFocus(new Camera.AutoFocusCallback() {
						@Override
						public void onAutoFocus(boolean success, Camera camera) {
						}
					});					
				}
				
				return false;
			}
		});
	    if (mCameraCount == 1) {
	    	mBtnChangeFacing.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * 버튼 클릭에 대한 동작
	 * 
	 */
	@Override
	public void onClick(View v) {
		// One shared throttle covers all three buttons: with clicks at 0 ms, 500 ms and 1200 ms,
		// the second is dropped and the third is accepted and resets the timer.
		if(checkDoubleClick()){
			return;
		}
        switch (v.getId()) {
            case R.id.button_flash:
                toggleCameraFlash();
                break;

            case R.id.button_change_facing:
                toggleCameraFacing();
                break;

            case R.id.btn_capture:
            	// Disabled here and re-enabled only in mJpegCallback, which blocks a second
            	// capture while one is in flight.
            	mBtnCapture.setClickable(false);
            	// The front camera shoots straight away; the back camera focuses first and shoots
            	// whether or not focus succeeded.
            	if(mCameraFacing == CameraInfo.CAMERA_FACING_FRONT){
            		mCamView.mCamera.takePicture(mShutterCallback, mRawCallback, mJpegCallback);
            	}else{
            		mCamView.mCamera.autoFocus(new AutoFocusCallback() {
        				@Override
        				public void onAutoFocus(boolean success, Camera camera) {
        					mCamView.mCamera.takePicture(mShutterCallback, mRawCallback, mJpegCallback);
        				}
        			});
            	}
                break;
        }
    }
	
	/**
	 * CameraView 로 전달할 Activity 이름
	 * 
	 */
	private String mActivityName;
	/**
	 * 카메라 1개 체크 하기위해 카메라 개수를 저장하는 int 변수 
	 * 
	 */
	private int mCameraCount = 0;
	/**
	 * 인텐트로 전달받아 CameraView 로 넘겨줄 사용자 ID
	 * 
	 */
	private String mUserID = "";
	/**
	 * 인텐트로 전달받아 CameraView 로 넘겨줄 클래스 이름
	 * 
	 */
	private String mClassName = "";
	/**
	 * CameraView 로 전달할 JID 목록
	 * 
	 */
	private ArrayList<String> mJid;

	
	/**
	 * 카메라전면 후면사진을 교체하는 함수
	 * 
	 */
	@TargetApi(9)
    private void toggleCameraFacing() {
    	if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
    		if(mCameraFacing == CameraInfo.CAMERA_FACING_BACK){
    			mCameraFacing = CameraInfo.CAMERA_FACING_FRONT;
    		}else{
    			mCameraFacing = CameraInfo.CAMERA_FACING_BACK;
    		}
    		// Stops the old preview before init() builds a view for the other camera.
    		mCamView.mCamera.stopPreview();
    		mCamView = null;
    		init();
    	}
    }
	
	/**
	 * 카메라 플래쉬를 On/Off 하는 함수
	 * 
	 */
    private void toggleCameraFlash() {
    	try {
	        if (mCamView != null && mCamView.mCamera != null) {
					Camera.Parameters cParams = mCamView.mCamera.getParameters();
					// Only the exact mode "off" switches the flash on; any other mode is treated
					// as on and switched off.
					if (cParams.getFlashMode().equals("off")) {
						cParams.setFlashMode("on");
						mCamView.mCamera.setParameters(cParams);
						mBtnFlash.setBackgroundResource(R.drawable.btb_flash);
					} else {
						cParams.setFlashMode("off");
						mCamView.mCamera.setParameters(cParams);
						mBtnFlash.setBackgroundResource(R.drawable.btn_flash_no);
					}
	        }
    	} catch (Exception e) {
   			// A failure to read or apply parameters leaves the flash and the button image
   			// unchanged.
   			e.printStackTrace();
		}
    }
    
	/**
	 * 빠른 두번 클릭을 방지하기 위한 함수
	 * 
	 * @return - true : 클릭 할수 없다.
	 *         - false : 클릭 할수 있다.
	 */
	private boolean checkDoubleClick(){
		if(mEntryTime == 0){
			mEntryTime = System.currentTimeMillis();
			return false;
		}else{
			// Clicks rejected inside the 1000 ms window do not move the window forward.
			if(System.currentTimeMillis() - mEntryTime < 1000){
				return true;
			}else{
				mEntryTime = System.currentTimeMillis();
				return false;
			}
		}
	}
}
