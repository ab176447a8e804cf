/*
 * Opens the camera of the requested facing as soon as the view is built, records its picture size
 * and shows a portrait preview while the surface lives. The surface callbacks set the order:
 * surfaceCreated reopens a camera released earlier, surfaceChanged binds and starts the preview,
 * and surfaceDestroyed stops and releases it. mCamera is null between those points or when no
 * camera could be opened, and every callback checks it first.
 */
package ly.shot.activity.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Portrait camera preview for CameraActivity. The camera of the given facing (0 back, 1 front) is
 * opened in the constructor; mImageWidth and mImageHeight are its picture size, to which
 * CameraActivity scales the JPEG before rotating it.
 */
@SuppressWarnings("deprecation")
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	private final static String TAG = CameraSurfaceView.class.getSimpleName();

	/**
	 * Null when no camera is open, because opening failed or surfaceDestroyed released it; callers
	 * read it directly and must check.
	 */
	public Camera mCamera = null;
	public int mImageWidth = 0;
	public int mImageHeight = 0;

	private int mCameraFacing = 0;

	public CameraSurfaceView(Context _context, int _cameraFacing) {
		super(_context);
		mCameraFacing = _cameraFacing;
		getHolder().addCallback(this);
		// Needed below Honeycomb for the camera to draw into the surface.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		openCamera();
	}

	@TargetApi(9)
	private void openCamera() {
		try {
			int cameraId = -1;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				Camera.CameraInfo info = new Camera.CameraInfo();
				// Stops at the first camera whose facing matches, because of the cameraId < 0
				// test, so with two matching cameras the lower id wins.
				for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
					Camera.getCameraInfo(i, info);
					if (info.facing == mCameraFacing) {
						cameraId = i;
					}
				}
			}
			// Without a match the default (back) camera; null where there is none.
			mCamera = cameraId >= 0 ? Camera.open(cameraId) : Camera.open();
		} catch (RuntimeException e) {
			Log.e(TAG, "openCamera() " + e.toString());
			mCamera = null;
		}
		// On failure the sizes keep their last values, which are 0 if no camera has opened before.
		if (mCamera == null) {
			return;
		}
		// Reads the picture size, not the preview size, because the JPEG that is taken is the one
		// scaled by these numbers.
		Camera.Size size = mCamera.getParameters().getPictureSize();
		mImageWidth = size.width;
		mImageHeight = size.height;
	}

	@Override
	public void surfaceCreated(SurfaceHolder _holder) {
		// The camera was released when the surface went away (screen left), or was still held by
		// the view of the other facing when this one was built; take it again.
		if (mCamera == null) {
			openCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder _holder, int _format, int _width, int _height) {
		if (mCamera == null) {
			return;
		}
		try {
			// The preview is stopped before the display is bound again, so a size change that
			// calls this a second time rebinds a stopped camera.
			mCamera.stopPreview();
			mCamera.setPreviewDisplay(_holder);
			// A 90 degree turn shows the sensor image upright on a portrait screen.
			mCamera.setDisplayOrientation(90);
			mCamera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "surfaceChanged() " + e.toString());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder _holder) {
		if (mCamera != null) {
			mCamera.stopPreview();
			// Releasing lets the other facing's view, or another app, open the camera; the field
			// is then cleared so surfaceCreated opens it again.
			mCamera.release();
			mCamera = null;
		}
	}
}
