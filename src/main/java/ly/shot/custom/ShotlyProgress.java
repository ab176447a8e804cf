/*
 * Draws a circular progress view: a semi-transparent pie slice that grows clockwise from the top,
 * the icon drawn over it and, in count mode, a centred number. Two Runnables on one Handler drive
 * it. Spin mode grows the slice by 10 degrees every 100 ms with no end. Count mode grows it by 9
 * degrees every 25 ms, lowers the counter after each full turn, and calls the finish listener once
 * the counter drops below 1. start() picks the mode and posts the loop through release(); pause()
 * and stop() remove it. Attributes are read in the constructor; bounds, paints and the scaled icon
 * are prepared each time the view is attached.
 */
package ly.shot.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import ly.shot.R;

public class ShotlyProgress extends View {

	private final String TAG = ShotlyProgress.class.getSimpleName();
	
	/** Animation mode: spin */
	private final int MODE_SPIN = 0;
	
	/** Animtaion mode:count */
	private final int MODE_COUNT = 1;
	
	/** Current animation mode */
	private int mMode = MODE_SPIN;
	
	/** Text size */
	private int mTextSize = 25;
	
	/** bound for arc */
	private RectF	mArcBounds	= new RectF();
	
	/** bound for icon */
	private RectF	mImageBounds = new RectF();
	
	/** bound for text */
	private Rect	mTextBounds = new Rect();
	
	/** This color is applied to the progress area */
	private int mArcColor = 0xff33b5e5;
	
	/** this color is applied to the text */
	private int mTextColor = 0xff000000;
	
	/** Arc paint object */
	private Paint mArcPaint = new Paint();
	
	/** Text paint object */
	private Paint mTextPaint = new Paint();
	
	/** Text to count */
	private String mText = "0";
	
	/** Counter */
	private int	mCount = 0;
	
	/** Progress value */
	private int	mProgress = 0;
	
	/** Progress icon */
	private BitmapDrawable mIcon = null;
	
	/** Animation running flag */
	private boolean	mIsRunning	= false;

	/** Icon bitmap */
	Bitmap	bitmap		= null;
	
	/** Handler */
	private Handler	mHandler	= new Handler();
	
	/** Count task */
	Runnable mCountRunnable = new Runnable() {
		
		@Override
		public void run() {
			
			invalidate();
			
			mProgress += 9;
			
			// The sweep passes 360 at 369, after 41 ticks of 9 degrees, about 1 s at 25 ms per
			// tick; so start(3, l) shows 3, 2, 1 and finishes after roughly 3 s.
			if (mProgress > 360) {
				mProgress = 0;
				mCount--;
				mText = mCount + "";
			}
			
			// A count of 0 or less given to start() finishes on the very first tick.
			if (mCount < 1) {
				mIsRunning = false;
				mOnFinishListener.onFinish();
			} else {
				mHandler.postDelayed(mCountRunnable, 25);
			}
		}
	};
	
	/** Spin task */
	Runnable mSpinRunnable = new Runnable() {
		
		@Override
		public void run() {
			invalidate();

			mProgress += 10;
			// 37 ticks of 10 degrees reach 370, so one turn lasts about 3.7 s.
			if (mProgress > 360) {
				mProgress = 0;
			}

			mHandler.postDelayed(mSpinRunnable, 100);
		}
	};
	
	/* listener */
	private OnFinishListener mOnFinishListener = null;
	public interface OnFinishListener {
		public void onFinish();
	}

	public ShotlyProgress(Context context, AttributeSet attrs) {
		super(context, attrs);

		// loadAttributes() recycles this array once it has read all values.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShotlyProgress);
		
		loadAttributes(a);
	}

	/**
	 * Load the attributes (text, text color, text size, icon)
	 * 
	 * @param TypedArray a
	 */
	private void loadAttributes(TypedArray a) {
		// getString returns null when the attribute is absent; the fallback below then sets "0".
		mText = a.getString(R.styleable.ShotlyProgress_progressText);
		mTextColor = a.getColor(R.styleable.ShotlyProgress_progressTextColor, mTextColor);
		mTextSize = a.getDimensionPixelSize(R.styleable.ShotlyProgress_progressTextSize, mTextSize);
		mIcon = (BitmapDrawable) a.getDrawable(R.styleable.ShotlyProgress_progressTimerIcon);

		if (mText == null) {
			mText = "0";
		}

		if (mIcon == null) {
			// Without a progressTimerIcon attribute the built-in timer icon is used.
			mIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.ico_view_timer);
		}
		
		a.recycle();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		init();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		mIsRunning = false;
		// A detached view is not drawn again, so neither loop keeps posting itself.
		mHandler.removeCallbacks(mSpinRunnable);
		mHandler.removeCallbacks(mCountRunnable);
	}
	
	/**
	 * Initialize the object to draw the view
	 */
	private void init() {
		ViewGroup.LayoutParams lp = getLayoutParams();
		
		// Sizes come from the layout params, not the measured size, so they are usable only when
		// width and height are given in pixels; the arc is inset by 1 px, so 100 by 100 gives an
		// arc in (1,1)-(99,99).
		mArcBounds = new RectF(1, 1, lp.width - 1, lp.height - 1);
		mImageBounds = new RectF(0, 0, lp.width, lp.height);
		
		mArcPaint.setAntiAlias(true);
		mArcPaint.setStyle(Paint.Style.FILL);
		mArcPaint.setColor(mArcColor);
		// setColor also sets alpha from the color's top byte, so setAlpha must come after it to
		// leave the slice half transparent.
		mArcPaint.setAlpha(128);
		mArcPaint.setAntiAlias(true);
		mArcPaint.setStyle(Paint.Style.FILL);
		
		mTextPaint.setColor(mTextColor);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setStyle(Paint.Style.FILL);
		mTextPaint.setTextSize(mTextSize);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		
		bitmap = mIcon.getBitmap();
		// The icon is scaled once to the full view size, so onDraw can draw it without resizing
		// every frame.
		bitmap = Bitmap.createScaledBitmap(bitmap, (int)mImageBounds.width(), (int)mImageBounds.height(), true);
	}
	
	/**
	 * Cleared by stop(), pause(), detaching and the end of a count.
	 */
	public boolean isRunning() {
		return mIsRunning;
	}
	
	public void start() {
		mMode = MODE_SPIN;
		release();
	}

	/**
	 * Text shows the starting count at once, before the first tick runs.
	 */
	public void start(int count, OnFinishListener listener) {
		mMode = MODE_COUNT;
		mCount = count;
		mText = count + "";
		setOnFinishListener(listener);
		release();
	}

	/**
	 * Unlike pause(), the sweep is reset to 0, so the redraw shows an empty circle; mCount is
	 * kept.
	 */
	public void stop() {
		mProgress = 0;
		_stop();
	}

	public void pause() {
		_stop();
	}

	private void _stop() {
		mIsRunning = false;
		if (mMode == MODE_SPIN) {
			mHandler.removeCallbacks(mSpinRunnable);
		} else {
			mHandler.removeCallbacks(mCountRunnable);
		}
		invalidate();
	}

	/**
	 * Posts the current mode's loop without changing mProgress or mCount, so after pause() it
	 * resumes where it stopped.
	 */
	public void release() {
		mIsRunning = true;
		if (mMode == MODE_SPIN) {
			mHandler.post(mSpinRunnable);
		} else {
			mHandler.post(mCountRunnable);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Sweeps mProgress degrees clockwise from the top (-90); useCenter true draws a filled
		// wedge rather than a thin arc.
		canvas.drawArc(mArcBounds, -90, mProgress, true, mArcPaint);
		canvas.drawBitmap(bitmap, null, mImageBounds, null);
		
		if (mMode == MODE_COUNT) {
			mTextPaint.getTextBounds(mText, 0, mText.length(), mTextBounds);
			
			// Align.CENTER centres the text across; this half height moves the baseline down, e.g.
			// bounds top -18 and bottom 0 give 9, centring the glyphs vertically.
			int	heightOffset = (mTextBounds.bottom - mTextBounds.top) / 2;
			
			canvas.drawText(mText, mArcBounds.centerX(), mArcBounds.centerY() + heightOffset, mTextPaint);
		}
	}
	
	public void setOnFinishListener(OnFinishListener listener) {
		mOnFinishListener = listener;
	}
}
