/*
 * Lets the user edit a list of page addresses for their profile and save them to the server. One
 * fixed EditText holds the first address, and each extra address goes in an inflated row added to
 * the container. Rows are created from the "PageList" intent extra at start or by the add button,
 * and their ids are tracked in mLayoutIdList. On save, the non-empty texts are joined with commas
 * into the profile's social URL and sent by SaveProfileTask on a background thread. A "result:ok;"
 * reply updates the local profile and finishes the screen with RESULT_OK.
 */
package ly.shot.activity.setting;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import ly.shot.R;
import ly.shot.manager.ProfileManager;
import ly.shot.manager.WasManager;
import ly.shot.util.Utils;
import ly.shot.vo.VcardVo;

public class EditSNSActivity extends SherlockActivity {

	private final String TAG = EditSNSActivity.class.getSimpleName();
	/**
	 * Row ids come from three bases 4096 apart: for row n the layout gets 32768+n, its EditText
	 * 36864+n and its delete button 40960+n. The ranges stay apart only while fewer than 4096 rows
	 * have been made.
	 */
	private final int DYNAMIC_LAYOUT_ID = 1<<15;
	private final int DYNAMIC_EDITTEXT_ID = DYNAMIC_LAYOUT_ID + (1<<12);
	private final int DYNAMIC_BUTTON_ID = DYNAMIC_EDITTEXT_ID + (1<<12);

	/**
	 * Counter behind the row ids; it only goes up, so a deleted row's id is never handed out
	 * again.
	 */
	private int mLayoutIdx = 0;
	/**
	 * Ids of the row layouts still on screen, in the order they were added; savePageURL reads the
	 * texts in this order.
	 */
	private ArrayList<Integer> mLayoutIdList = new ArrayList<Integer>();
	
	private ArrayList<String> mPageList;
	
	//UI
	private EditText edtHomePage;
	private LinearLayout mSNSLayout;
	private ProfileManager mProfileManager;
	private String mUserId = "";
	
	//	Preferences
	private SharedPreferences mPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initActionBar();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_sns);
		mProfileManager = ProfileManager.getInstance();
		
		mPrefs = getSharedPreferences("shotly_preference", MODE_PRIVATE);
		mUserId = mPrefs.getString("login_id", "");
		
		init();
		mPageList = getIntent().getStringArrayListExtra("PageList");
		if(mPageList.size() > 0) {
			setupPage();
		}

	}

	private void initActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private void init() {
		mSNSLayout = (LinearLayout)findViewById(R.id.container);
		edtHomePage = (EditText)findViewById(R.id.edtHomePage);
		
		Button btnAdd = (Button)findViewById(R.id.btnAdd);
		Button btnSave = (Button)findViewById(R.id.btnSave);
		
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				makeDynamicLayout(null);
			}
		});
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				savePageURL();
			}
		});
	}
	
	private void setupPage() {
		// 첫번째 페이지는 기본 레이아웃에 세팅
		edtHomePage.setText(mPageList.get(0));
		// 두번째 페이지부터 동적 레이아웃 생성
		for(int i=1; i<mPageList.size(); i++) {
			makeDynamicLayout(mPageList.get(i));
		}
	}
	
	/**
	 * Inflates one row and gives its root, EditText and button ids from mLayoutIdx. It fills in
	 * _strSNS when that is non-empty and wires the button to delete the row. The add button passes
	 * null, which leaves the row blank.
	 */
	private void makeDynamicLayout(String _strSNS) {
		mLayoutIdx++;

		LayoutInflater vi = (LayoutInflater)getSystemService(EditSNSActivity.LAYOUT_INFLATER_SERVICE);

		// Inflated with a null parent, so the row is attached only later, in addDynamicLayout.
		View v = vi.inflate(R.layout.edit_sns_row, null);
		EditText edtHomePage = (EditText)v.findViewById(R.id.rowEdtHomePage);
		Button btnDelete = (Button)v.findViewById(R.id.rowBtnDelete);

		v.setId(mLayoutIdx + DYNAMIC_LAYOUT_ID);
		edtHomePage.setId(mLayoutIdx + DYNAMIC_EDITTEXT_ID);
		btnDelete.setId(mLayoutIdx + DYNAMIC_BUTTON_ID);
		
		// 기존 SNS가 있는경우 IntentExtra로 넘어온 텍스트를 세팅
		if(_strSNS != null && _strSNS.length() > 0) {
			edtHomePage.setText(_strSNS);
		}

		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Here v is the delete button, so its id is what removeDynamicLayout converts back
				// to the row id.
				removeDynamicLayout(v.getId());
			}
		});

		addDynamicLayout(v);
	}

	private void addDynamicLayout(View v) {		
		mLayoutIdList.add(v.getId());
		mSNSLayout.addView(v);
	}

	private void removeDynamicLayout(int _buttonId) {
		// 버튼 ID에서 레이아웃 ID를 계산
		int layoutId = _buttonId - (DYNAMIC_BUTTON_ID - DYNAMIC_LAYOUT_ID);
		// Example: row 3's button has id 40963, and subtracting 8192 gives 32771, the id of row
		// 3's layout.
		View parent = findViewById(layoutId);
		// The cast to Integer makes ArrayList remove the matching value instead of the element at
		// that index.
		mLayoutIdList.remove((Integer)layoutId);
		mSNSLayout.removeView(parent);
	}

	/**
	 * SNS 입력 완료
	 */
	private void savePageURL() {
		VcardVo myProfile = new VcardVo();
	    // The profile is read under "login_id@login_host" and only its social URL is replaced, so
	    // every other field sent to the server comes from that stored profile.
	    myProfile = mProfileManager.getProfile(mPrefs.getString("login_id", "") + "@" + mPrefs.getString("login_host", ""));

		ArrayList<String> pageList = new ArrayList<String>();
		
		// 기본 SNS 입력창에 값이 있다면 리스트에 담음
		String homePage = edtHomePage.getText().toString();
		if(homePage.length() > 0)
			pageList.add(homePage);
		
		// 동적 레이아웃의 텍스트 뷰 값이 있다면 리스트에 담음
		for(int i=0; i<mLayoutIdList.size(); i++) {
			View row = findViewById(mLayoutIdList.get(i));
			// The row's EditText sits 4096 above the row id; for example, row 32771 holds EditText
			// 36867.
			EditText et = (EditText)row.findViewById(row.getId() + (DYNAMIC_EDITTEXT_ID - DYNAMIC_LAYOUT_ID));
			String page = et.getText().toString();
			if(page.length() > 0) {
				pageList.add(page);
			}
		}

		// 리스트에 담긴 값들을 콤마 분리 방식으로 값 입력
		if(pageList.size() > 0) {
			StringBuffer sb = new StringBuffer();
			for(String s : pageList) 
				sb.append(s + ",");
			
			// Each address is followed by a comma, so the last comma is always the trailing one;
			// for example, "a,b," becomes "a,b".
			myProfile.setSocialUrl(sb.substring(0, sb.lastIndexOf(",")));
		}else {
			// With no addresses, an empty social URL is saved, which clears it on the server.
			myProfile.setSocialUrl("");
		}
		executeSaveProfileTask(myProfile);
	}
	
	private SaveProfileTask mSaveProfileTask = null;
	@SuppressLint("NewApi")
	private void executeSaveProfileTask(VcardVo _vo) {
		// A save still in flight is cancelled first, so only the latest press reaches
		// onPostExecute.
		cancelSaveProfileTask();
		mSaveProfileTask = new SaveProfileTask(_vo);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// From Honeycomb on, execute() runs tasks one at a time on a shared serial executor;
			// the thread pool lets this task start without queueing behind others.
			mSaveProfileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			mSaveProfileTask.execute();
		}
	}

	private void cancelSaveProfileTask() {
		if (mSaveProfileTask != null
				&& mSaveProfileTask.getStatus() != AsyncTask.Status.FINISHED) {
			mSaveProfileTask.cancel(true);
		}
	}
	/**
	 * Sends the whole vcard in mVo under the stored login id and shows a progress dialog
	 * meanwhile. On success it stores mVo as the user's own profile and closes the screen; any
	 * other reply shows a failure toast.
	 */
	private class SaveProfileTask extends AsyncTask<Void, Void, String> {
		ProgressDialog progressDialog = null;
		VcardVo mVo;
		public SaveProfileTask(VcardVo _vo) {
			mVo = _vo;
		}
		@Override
		protected void onPreExecute() {
			progressDialog = Utils.showProgressDialog(EditSNSActivity.this, null, getString(R.string.loading));
		}
		@Override
		protected void onCancelled() {
			// A cancelled task gets onCancelled instead of onPostExecute, so the dialog has to be
			// dismissed here as well.
			Utils.dismissProgressDialog(progressDialog);
			super.onCancelled();
		}
		@Override
		protected String doInBackground(Void... params) {
			// Stays empty if the call throws, which sends onPostExecute to the failure toast.
			String mResultMsg = "";
			try {
				mResultMsg = WasManager.getInstance().updateUserVcard(mUserId, mVo.getUserName(),mVo.getProfileImg(), mVo.getMsg(), mVo.getSex(), mVo.getSocialUrl(), mVo.getEmail());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mResultMsg;
		}

		@Override
		protected void onPostExecute(String result) {
			Utils.dismissProgressDialog(progressDialog);
			if(result.equals("result:ok;")) {
				mProfileManager.setMyprofile(mPrefs.getString("login_id", ""), mVo);
				setResult(RESULT_OK);
				finish();
			}else {
				Toast.makeText(EditSNSActivity.this, getString(R.string.phone_update_fail), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// The up arrow behaves like the back key.
			onBackPressed();
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
}
