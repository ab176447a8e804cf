/*
 * Draws a horizontal rainbow strip with a circular marker and turns touches into a hue from 0 to
 * 360 across the width. The gradient shader is rebuilt in onSizeChanged and painted in onDraw. On
 * each touch the hue and marker move to the touch x, and the full hue, saturation and value triple
 * goes to the registered HSVCallback.
 */
package ly.shot.activity.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class HueBarView extends View {
    public float hue = 0;
    public float saturation = 100;
    public float value = 100;
    private LinearGradient shader;
    private Paint mPaint;
    private float markerX = 0 ;

    /**
     * Only stores the three values; the marker position is left unchanged.
     */
    public void setHSV(float[] hsv){
        this.hue = hsv[0];
        this.saturation = hsv[1];
        this.value = hsv[2];
    }

    private Paint mShaderPaint;
    private RectF mRect;
    /**
     * Red sits at both ends so the strip wraps from 360 back to 0, matching the hue circle.
     */
    private int[] colors = new int[] { Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED } ;
    /**
     * Stops are spaced about 0.17 apart, one per 60 degrees of hue, ending at exactly 1.0.
     */
    private float[] color_pos = new float[] {0.0f, 0.17f, 0.34f, 0.51f, 0.68f, 0.85f, 1.0f} ;
    private HSVCallback callback = null;

    public HueBarView(Context context) {
        super(context);
        mPaint= new Paint();
        mShaderPaint = new Paint();
        mRect = new RectF();
    }

    public HueBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint= new Paint();
        mShaderPaint = new Paint();
        mRect = new RectF();
    }

    public HueBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint= new Paint();
        mShaderPaint = new Paint();
        mRect = new RectF();
    }

    public void setHSVCallback(HSVCallback callback){
        this.callback = callback;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Built here rather than in onDraw so the gradient spans the current width and is not
        // reallocated on every frame.
        shader = new LinearGradient(0, 0, w, 0, colors, color_pos, Shader.TileMode.CLAMP);
    }

    @Override
    public void onDraw(Canvas canvas) {
        mRect.set(0, 0, this.getWidth(), this.getHeight());


        mShaderPaint.setShader(shader);
        canvas.drawRect(mRect, mShaderPaint);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(3);
        // Radius is a quarter of the height, so the circle is half the bar tall and centred
        // vertically.
        float radius = mRect.bottom / 4;
        canvas.drawCircle(markerX, mRect.bottom/2, radius, mPaint);
    }

    public interface HSVCallback{
        public void onChangeHSV(float[] hsv, float offset_x);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int width = this.getWidth();
        // Maps x linearly onto 0 to 360: for a width of 720 and a touch at 180, hue = 180 / 2 =
        // 90.
        hue = event.getX() / (width / 360.0f);
        markerX = event.getX();
        if (markerX < 0)
            markerX = 0 ;
        // Keeps the marker within 0 to width minus 5; the hue above is computed before this
        // clamping.
        if (markerX > width-5)
            markerX = width-5;
        if (callback != null)
            callback.onChangeHSV(new float[]{hue,saturation,value},event.getX());
        return true;
    }
}
