/*
 * Starts the background service after boot, or asks an already running service to restart.
 */
package ly.shot.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ly.shot.service.ShotlyService;

public class ShotlyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive( Context _context, Intent _intent ) {
        final String action = _intent.getAction();
        // While the service runs, any broadcast reaching this receiver sends
        // "ly.shot.action.RESTART". When the service is stopped, only ACTION_BOOT_COMPLETED starts
        // it.
        if ( ShotlyService.isServiceRunning( _context ) ) {
			Intent restartService = new Intent( "ly.shot.action.RESTART" );
			_context.sendBroadcast( restartService );
		} else {
        	if ( action.equals( Intent.ACTION_BOOT_COMPLETED ) ) {
        		Intent intent = new Intent( _context, ShotlyService.class  );
				_context.startService( intent );
			}
        }
    }
}
