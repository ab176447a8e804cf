/*
 * Lets a user reset a password from an ID and an email. The button handler checks that both fields
 * have text, then starts a ResetPasswordTask through safeResetPasswordTask. In the background the
 * task asks an HTTPS endpoint for the user's domain via requestDomainToWAS, which also saves it
 * under "login_host" in "shotly_preference", where getDomain reads it back. It then connects
 * anonymously to that domain on port 5222, lets InitPWManager run the reset and maps the reply
 * code to a status string. onPostExecute turns that string into a toast and closes the activity
 * only on "success".
 */
package ly.shot.activity.common;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import obdadex.android.ObdadexAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import ly.shot.App;
import ly.shot.R;
import ly.shot.smack.userinfo.CommonRes;
import ly.shot.smack.userinfo.InitPWManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.TXMPPConnection;
import org.jivesoftware.smack.XMPPException;

public class ResetPasswordActivity extends SherlockActivity {

	private final String TAG = ResetPasswordActivity.class.getSimpleName();

	private Context mContext;

	private EditText edtId;
	private EditText edtEmail;

	private Button btnReset;

	/**
	 * Holds at most one task: safeResetPasswordTask asks an unfinished one to cancel before
	 * replacing it, so repeated taps do not stack requests.
	 */
	private ResetPasswordTask mResetTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before setContentView because window features can only be requested before content
		// is added.
		initActionBar();
		mContext = this;
		ObdadexAgent.onPageView(mContext);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password);

		edtId = (EditText) findViewById(R.id.edtUserName);
		edtEmail = (EditText) findViewById(R.id.edtEmail);

		btnReset = (Button) findViewById(R.id.btnReset);
		btnReset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// An empty ID or an empty email each stop here with their own toast, so the task
				// starts only when both have text; whitespace-only text still passes.
				if (edtId == null || "".equals(edtId.getText().toString())) {
					Toast.makeText(mContext, R.string.search_user_edit_no,
							Toast.LENGTH_SHORT).show();
					return;
				}

				if (edtEmail == null
						|| "".equals(edtEmail.getText().toString())) {
					Toast.makeText(mContext, R.string.enter_text_to_email,
							Toast.LENGTH_SHORT).show();
					return;
				}

				safeResetPasswordTask();
			}
		});

	}

	private void initActionBar() {
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
	}

	/**
	 * Returns the domain last saved by requestDomainToWAS, or the empty default if none was ever
	 * saved.
	 */
	protected String getDomain() {
		SharedPreferences pref = getSharedPreferences("shotly_preference",
				Context.MODE_PRIVATE);

		String userDomain = pref.getString("login_host", "");

		return userDomain;
	}

	/**
	 * Posts cmd=auth and userid as a UTF-8 form and reads a reply of semicolon-separated fields;
	 * returns the domain when the first field is "result:ok", otherwise null.
	 */
	protected String requestDomainToWAS(String id) {
		String userDomain = null;
		try {
			HttpClient client = new DefaultHttpClient();
			client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			HttpPost post = new HttpPost(
					"https://api.service.example/app/sync/auth.jsp");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("cmd", "auth"));
			params.add(new BasicNameValuePair("userid", id));
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params,
					HTTP.UTF_8);

			post.setEntity(ent);
			HttpResponse responsePost = client.execute(post);
			HttpEntity resEntity = responsePost.getEntity();
			String result = null;
			if (resEntity != null) {
				result = EntityUtils.toString(resEntity);
			}
			Log.v(TAG, "result : " + result);

			List<String> resultList = new ArrayList<String>();
			// Splitting "result:ok;domain:h" gives ["result:ok", "domain:h"] and yields "h"; a
			// null body or a missing second field throws and ends in the catch below.
			String[] value = result.split(";");
			for (int i = 0; i < value.length; i++) {
				resultList.add(value[i]);
			}

			if (resultList.get(0).equals("result:ok")) {
				String domain = "";
				// If the second field lacks "domain", the empty string is stored and returned; it
				// is not null, so the task still tries to connect.
				if (resultList.get(1).contains("domain")) {
					domain = resultList.get(1).replace("domain:", "");
				}

				SharedPreferences pref = getSharedPreferences(
						"shotly_preference", Context.MODE_PRIVATE);

				SharedPreferences.Editor editor = pref.edit();
				editor.putString("login_host", domain);
				// commit writes synchronously, which this method can do because it runs on the
				// task's background thread.
				editor.commit();

				userDomain = domain;
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return userDomain;
	}

	@SuppressLint("NewApi")
	private void safeResetPasswordTask() {
		if (mResetTask != null
				&& mResetTask.getStatus() != AsyncTask.Status.FINISHED)
			mResetTask.cancel(true);

		mResetTask = new ResetPasswordTask();

		try {
			// 멀티 쓰레드로 실행
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mResetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				mResetTask.execute();
			}

		} catch (RejectedExecutionException e) {
			// A full executor throws RejectedExecutionException; the reset is then not started and
			// only a warning is logged.
			Log.w(TAG, "safeLoadFriendListTask()\n" + e.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class ResetPasswordTask extends AsyncTask<Void, Void, String> {
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before doInBackground starts; onPostExecute dismisses it.
			pd = ProgressDialog.show(mContext, null,
					getString(R.string.loading));
		}

		@Override
		protected String doInBackground(Void... params) {
			String userDomain = requestDomainToWAS(edtId.getText().toString());
			String result = null;
			if (userDomain == null) {
				Log.e(TAG, "Fail get user's domain from WAS server");
				// "0" is a sentinel for "no domain", which onPostExecute handles apart from null.
				return "0";
			}

			Log.v(TAG, "domain : " + userDomain);
			TXMPPConnection conn = null;
			try {

				AndroidConnectionConfiguration cc = new AndroidConnectionConfiguration(
						userDomain, 5222);
				// SASL is off and the session logs in anonymously, so InitPWManager acts without
				// the user's own credentials.
				cc.setSASLAuthenticationEnabled(false);

				cc.setDebuggerEnabled(App.isDebuggable);

				conn = TXMPPConnection.getInitializedInstance(cc);
				conn.connect();

				// anonymous login for init password
				// we don't use real user.
				conn.loginAnonymously();

				InitPWManager admin = new InitPWManager(conn);

				CommonRes commonRes = admin.initPassword(edtId.getText()
						.toString(), edtEmail.getText().toString());

				// Code "000" gives "success", "002" gives "no match", and "001" with display
				// "username" or "email" gives the matching not-exist message; any other code or
				// display leaves result null.
				String code = commonRes.getCode();
				String display = commonRes.getDisplay();

				// code "001", display "username" : not exist user name
				// code "001", display "email" : not exist email
				if (code.equals("001")) {
					if (display.equals("username")) {
						result = "not exist user name";
					} else if (display.equals("email")) {
						result = "not exist email";
					}
				}

				// code "002" : no match.
				if (code.equals("002")) {
					result = "no match";
				}

				// code "000" : success
				if (code.equals("000")) {
					result = "success";
				}
			} catch (XMPPException e) {
				Log.e(TAG, e.toString());
			} finally {
				// Disconnects whether the reset succeeded or threw, so no connection stays open
				// after the task.
				if (conn != null) {
					conn.disconnect();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			pd.dismiss();

			// null covers an XMPPException or an unrecognised code and asks for a retry; other
			// non-success strings are shown as the toast text.
			if (result == null) {
				Toast.makeText(mContext, "retry", Toast.LENGTH_SHORT).show();
			} else if ("success".equals(result)) {
				Toast.makeText(mContext, "Success", Toast.LENGTH_SHORT).show();
				finish();
			} else if ("0".equals(result)) {
				Toast.makeText(mContext,
						"Fail get user's domain from WAS server",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
			}
		}

	}
}
