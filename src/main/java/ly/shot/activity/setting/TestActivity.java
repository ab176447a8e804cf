/*
 * Screen of test buttons, each a public method taking a View, the form used for onClick handlers
 * named in a layout. They drop the shared TXMPPConnection, force a contact refresh, open the store
 * page for ly.shot, or send an invitation through the link helper when its intent is available.
 */
package ly.shot.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import ly.shot.R;
import ly.shot.util.KakaoLink;

import org.jivesoftware.smack.TXMPPConnection;

public class TestActivity extends Activity {
	
	TXMPPConnection con = null; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test);
	}

	public void disConnect(View v) {
		
		con = TXMPPConnection.getInstance();
		
		// The disconnect runs on a new thread, so the toast below shows without waiting for it to
		// finish.
		new Thread() {
			@Override
			public void run() {
				con.disconnect();
			}
		}.start();

		Toast.makeText(this, "\uc5f0\uacb0\ub04a\uae40-\uc7ac\uc5f0\uacb0", Toast.LENGTH_SHORT).show();
	}

	public void netError(View v) {
		
		con = TXMPPConnection.getInstance();
		// Unlike disConnect, this disconnects on the calling thread.
		con.disconnect();
		Toast.makeText(this, "\uc5f0\uacb0\ub04a\uae40", Toast.LENGTH_SHORT).show();	
	}

	public void updateFriends(View v) {
		
		SharedPreferences sp = getSharedPreferences("shotly_preference", MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		// Resets the stored "last_update" time to 0, then broadcasts the contact-update action.
		edit.putLong("last_update", 0);
		edit.commit();
				
		sendBroadcast(new Intent("shotly_action_contact_update"));
	}

	public void goStore(View v) {
		
		Intent intent= new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=ly.shot"));
		startActivity(intent);
	}
	
	public void sendKakao(View v) {
		  ArrayList<Map<String, String>> metaInfoArray = new ArrayList<Map<String, String>>();

	      // One entry per OS, both with the same install and launch addresses; the capacity of 1
	      // is only initial, and Hashtable grows as keys are added.
	      Map<String, String> metaInfoAndroid = new Hashtable<String, String>(1);
	      metaInfoAndroid.put("os", "android");
	      metaInfoAndroid.put("devicetype", "phone");
	      metaInfoAndroid.put("installurl", "market://details?id=ly.shot");
	      metaInfoAndroid.put("executeurl", "shotly://startActivity");

	      Map<String, String> metaInfoIOS = new Hashtable<String, String>(1);
	      metaInfoIOS.put("os", "ios");
	      metaInfoIOS.put("devicetype", "phone");
	      metaInfoIOS.put("installurl", "market://details?id=ly.shot");
	      metaInfoIOS.put("executeurl", "shotly://startActivity");

	      metaInfoArray.add(metaInfoAndroid);
	      metaInfoArray.add(metaInfoIOS);
		  
		  KakaoLink kakaoLink = KakaoLink.getLink(getApplicationContext()); 
		  // The link is opened only when isAvailableIntent is true; otherwise the button does
		  // nothing.
		  if (kakaoLink.isAvailableIntent()) { 
		      kakaoLink.openKakaoAppLink( this, "http://app.example/download/", "Shot.ly(\ubc29\uae0b)\nShotly(\ubc29\uae0b)\n\uc0e4\ud2c0\ub9ac(\ubc29\uae0b)" , getPackageName(), "1.0.01", "Shot.ly", "UTF-8", metaInfoArray ); 
		  }		  
	}
}
