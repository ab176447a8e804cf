/*
 * Static helpers. showProgressDialog and dismissProgressDialog pair up around a blocking task and
 * put up with a window that is already gone. setExpiredAlram keeps a single pending expiry
 * broadcast.
 */
package ly.shot.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

public class Utils {
	private static final String TAG = Utils.class.getSimpleName();
	/** Delay of the expiry sweep; ShotlyService re-arms the alarm after each sweep. */
	private static final long EXPIRED_CHECK_INTERVAL = AlarmManager.INTERVAL_HOUR;

	/** Shows an indeterminate, non-cancelable progress dialog; never returns null. */
	public static ProgressDialog showProgressDialog(Context _context, String _title, String _message) {
		ProgressDialog dialog = new ProgressDialog(_context);
		dialog.setTitle(_title);
		dialog.setMessage(_message);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		// show fails when the context's window can no longer take a dialog. The dialog is still
		// returned, so the caller can pass it to dismissProgressDialog as usual.
		try {
			dialog.show();
		} catch (Exception e) {
			Log.w(TAG, "showProgressDialog : " + e.toString());
		}
		return dialog;
	}

	/** Dismisses the dialog if it is shown; null and a gone window are ignored. */
	public static void dismissProgressDialog(ProgressDialog _dialog) {
		if (_dialog == null) {
			return;
		}
		try {
			// Dismissing a dialog whose window has gone can throw, so the exception is only
			// logged.
			if (_dialog.isShowing()) {
				_dialog.dismiss();
			}
		} catch (Exception e) {
			Log.w(TAG, "dismissProgressDialog : " + e.toString());
		}
	}

	/** Schedules one "ACTION_DELETE_EXPIRED_MESSAGE" broadcast, replacing any pending one. */
	public static void setExpiredAlram(Context _context) {
		Intent intent = new Intent("ACTION_DELETE_EXPIRED_MESSAGE");
		// The same action, request code 0 and FLAG_UPDATE_CURRENT give the same PendingIntent each
		// time, so cancel removes the earlier alarm before the new one is set.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		// ELAPSED_REALTIME counts time since boot, sleep included, but does not wake the device;
		// the broadcast comes at the first wake after the hour.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + EXPIRED_CHECK_INTERVAL, pendingIntent);
	}
}
