/*
 * Shows one of several full-screen coach-mark layouts over a dimmed background, chosen by the
 * "coach_type" intent extra. Tapping the root view records in shared preferences that this coach
 * mark should not be shown again, sets result code 5, and closes.
 */
package ly.shot.activity.coach;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import obdadex.android.ObdadexAgent;

import ly.shot.R;

public class CoachMarkActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window attributes are changed before super.onCreate so the dimmed full-screen window is
        // in place when content is added.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Plain assignment replaces all existing window flags with dim-behind alone.
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // Dims what is behind to 80 percent.
        lp.dimAmount = 0.8f;
        lp.width = ViewGroup.LayoutParams.FILL_PARENT;
        lp.height = ViewGroup.LayoutParams.FILL_PARENT;
        this.getWindow().setAttributes(lp);

        super.onCreate(savedInstanceState);

        ObdadexAgent.onPageView(this);

        // A missing extra defaults to 0, the shots layout.
        final int coachMarkType = getIntent().getIntExtra("coach_type", 0);
        setContentViewWithCoachMarkType(coachMarkType);

        final ViewGroup root = (ViewGroup)findViewById(R.id.root);
        root.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        SharedPreferences pref = getSharedPreferences("shotly_preference", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = pref.edit();
                                        // The key joins the prefix and the type, so type 2 is
                                        // stored as "coach_type2".
                                        String key = "coach_type" + coachMarkType;
                                        editor.putBoolean(key, false);
                                        // commit writes synchronously, so the flag is saved before
                                        // the activity finishes.
                                        editor.commit();

                                        setResult(5);
                                        finish();
                                    }
                                });
    }

    /**
     * Maps 0, 1 and 2 to the shots, history and edit-picture layouts; any other value sets no
     * layout.
     */
    private void setContentViewWithCoachMarkType(final int _type) {
        switch(_type) {
            case 0:
                setContentView(R.layout.coach_shots);
                break;
            case 1:
                setContentView(R.layout.coach_history);
                break;
            case 2:
                setContentView(R.layout.coach_edit_pic);
                break;
            default:
                break;
        }
    }
}
