/*
 * An EditText for a photo caption that intercepts the Back key before the soft keyboard handles
 * it. On Back an empty caption hides itself, and any caption drops focus and its cursor.
 */
package ly.shot.activity.camera;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class PhotoCaptionView extends EditText {

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Checked in onKeyPreIme so Back is seen while the keyboard is still open.
        if( event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
            if(TextUtils.isEmpty(getText().toString())) {
                this.setVisibility(View.GONE);
            }
            this.clearFocus();
            this.setCursorVisible(false);
            // Returning false lets Back continue to normal handling, such as closing the keyboard.
            return false;
        } else {
            return super.onKeyPreIme( keyCode, event );
        }
    }

    public PhotoCaptionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PhotoCaptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoCaptionView(Context context) {
        super(context);
    }
}
