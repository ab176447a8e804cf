/*
 * Shows the device's phone number and lets the user either skip to the contact-friend screen or
 * register the number with the server first. Confirming starts a background task that encrypts the
 * number and sends it with the stored login id through WasManager, with a progress dialog on
 * screen while it runs. The reply string decides the outcome: success moves on to
 * SearchContactFriendActivity and closes this screen, and any other reply shows a toast and leaves
 * the user here to retry. The back key does nothing, so the only ways out are the two buttons.
 */
package ly.shot.activity.signup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ly.shot.R;
import ly.shot.manager.WasManager;
import ly.shot.util.AesUtil;
import ly.shot.util.ContryCodeHeadNumber;
import ly.shot.util.Utils;

public class PhoneNumberAgreeActivity extends Activity {

	private Button mBtnSignupNo;
	private Button mBtnSignupOk;

	private TextView mTxtPhoneNumber;

	private Context mContext;
	private SharedPreferences mPrefs;
	private UpdatePhoneNumberToWasTask mUpdatePhoneNumberToWasTask;
	/**
	 * Number sent to the server, filled in onCreate; it can differ in form from the displayed text
	 * because it is built with the false flag instead of true.
	 */
	private String mPhoneNum = "";
	private String mId = "";
	private ProgressDialog mProgressDialog = null;
	private AesUtil mAesUtil = null;
				
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_number_agree);
		mContext = this;
		// Same preference file as the other signup screens; login_id is read from it, and an empty
		// string is used if it is absent.
		mPrefs = mContext.getSharedPreferences("shotly_preference", Context.MODE_PRIVATE);
		 
		mTxtPhoneNumber = (TextView)findViewById(R.id.phoneNumber);
		mTxtPhoneNumber.setText(ContryCodeHeadNumber.insertCountryNumber(mContext, true));
		mId = mPrefs.getString("login_id", "");
		mPhoneNum = ContryCodeHeadNumber.insertCountryNumber(mContext, false);
		 
		mBtnSignupNo = (Button)findViewById(R.id.signup_no);
		// Skipping leaves the number unregistered and goes straight to the next signup step.
		mBtnSignupNo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SearchContactFriendActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		mBtnSignupOk = (Button)findViewById(R.id.signup_ok);
		mBtnSignupOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				executeUpdatePhoneNumberToWasTask(mId, mPhoneNum);
			}
		});
		mAesUtil = new AesUtil();
	}
	
	@SuppressLint("NewApi")
	private void executeUpdatePhoneNumberToWasTask(String _id, String _phone){
		// Any unfinished earlier request is cancelled first, so repeated taps leave only the
		// newest task able to run.
		cancelUpdatePhoneNumberToWasTask();
		mUpdatePhoneNumberToWasTask = new UpdatePhoneNumberToWasTask(_id, _phone);
		// From Honeycomb on, execute() runs tasks one at a time, so the thread pool is chosen
		// explicitly to run in parallel.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mUpdatePhoneNumberToWasTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			mUpdatePhoneNumberToWasTask.execute();
		}
	}
	
	private void cancelUpdatePhoneNumberToWasTask(){
		if(mUpdatePhoneNumberToWasTask != null && mUpdatePhoneNumberToWasTask.getStatus() != AsyncTask.Status.FINISHED){
			mUpdatePhoneNumberToWasTask.cancel(true);
		}
	}
	
	private class UpdatePhoneNumberToWasTask extends AsyncTask<Void, Void, String>{
		
		String id;
		String phone;
		
		public UpdatePhoneNumberToWasTask(String _id, String _phone) {
			id = _id;
			phone = _phone;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is stored in the activity field so onPostExecute can dismiss it,
			// whichever result comes back.
			mProgressDialog = Utils.showProgressDialog(mContext, null,  getString(R.string.phonenumber_add));
		}

		@Override
		protected String doInBackground(Void... _params) {
			// The phone number is sent to the server encrypted
			if (!TextUtils.isEmpty(phone)) {
				try {
					// If encryption throws, the stack trace is printed and phone keeps its
					// unencrypted value, which is then sent.
					phone = mAesUtil.encrypt(phone);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// An empty number is sent as it is, without going through encryption.
			return WasManager.getInstance().updateUserPhoneNumber(id, phone);
		}

		@Override
		protected void onPostExecute(String _result) {
			super.onPostExecute(_result);
			// The server reply is matched as exact text: "result:ok;" means success,
			// "result:error;" gives the network message, and anything else gives the phone-number
			// failure message.
			if(_result.equals("result:ok;")){
				Intent intent = new Intent(mContext, SearchContactFriendActivity.class);
				startActivity(intent);
				finish();
			}else if (_result.equals("result:error;")){
				Toast.makeText(mContext, getString(R.string.network_fail),Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(mContext, getString(R.string.phonenumber_fail),Toast.LENGTH_SHORT).show();
			}
			Utils.dismissProgressDialog(mProgressDialog);
		}
	}

	
	// Back navigation is disabled on this signup step
	@Override
	public void onBackPressed() {

	}
}
