/*
 * Shows and edits the signed-in user's profile, and also changes the account's phone number and
 * password. onCreate reads the login id and host from preferences and starts LoadProfileTask,
 * which merges the server's user-info reply with the VcardVo from ProfileManager into mProfile;
 * setUserInfo then fills the views. Save, phone-update and password changes each run in their own
 * AsyncTask, and mProfile is shared state that these background tasks replace or mutate. Each kind
 * of task lives in one field, and every execute helper first cancels that field's unfinished run,
 * so at most one task of each kind is active.
 */
package ly.shot.activity.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Arrays;

import ly.shot.R;
import ly.shot.custom.ShotlyDialog;
import ly.shot.manager.ProfileManager;
import ly.shot.manager.WasManager;
import ly.shot.util.AesUtil;
import ly.shot.util.Base64Utils;
import ly.shot.util.ContryCodeHeadNumber;
import ly.shot.util.EnDecrypt;
import ly.shot.util.Utils;
import ly.shot.vo.VcardVo;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.TXMPPConnection;

/**
 * 사용자 프로필 수정, 사용자의 3축 정보 변경,연락처(전화번호) 변경, 비밀번호 변경 담당 Activity class입니다.
 */
public class EditProfileActivity extends SherlockActivity implements View.OnClickListener {
	/**
	 * Log tag used by the phone-number helpers.
	 */
	private final String TAG = EditProfileActivity.class.getSimpleName();
	
	/** SNS 추가/수정 요청 코드 */
	private final int REQUEST_SNS = 0;

	private EditText mEdtNickName;				/** 닉네임 입력 창 */
	private EditText mEdtUserId;				/** 아이디 입력 창 */
	private EditText mEdtComment;				/** 한줄 소개 입력 창 */
	private EditText mEdtEmail; 				/** 이메일 입력 창 */
	/**
	 * Its tag, not its text, carries the gender code ("M", "F" or "") that SaveProfileTask sends;
	 * the text is only the visible label.
	 */
	private TextView mTxtGender;				/** 성별 입력창 */
	private TextView mTxtPageURL;				/** SNS 입력 창 */
	private TextView mTxtPhoneNum;				/** 전화번호 입력 창 */
	private Button mBtnDeletePhoneNum;			/** 전화번호 삭제 버튼 */
	
	/**
	 * Built by splitting the vCard's comma-separated social URL; only index 0 is shown, and the
	 * whole list is passed to EditSNSActivity.
	 */
	private ArrayList<String> mPageList;		/** SNS 정보 */

	/**
	 * Starts as an empty VcardVo and is replaced by LoadProfileTask and UpdatePhoneNumberToWasTask
	 * on their background threads.
	 */
	private VcardVo mProfile;
	private String mUserId;						/** 사용자 ID */
	private String mDomain;						/** 도메인 */
	private ProfileManager mProfileManager;
	/**
	 * Holds login_id, login_host and the EnDecrypt-encoded login_pwd shared with the password
	 * checks below.
	 */
	private SharedPreferences mPrefs;
	
	/** 백그라운드 Task */
	private LoadProfileTask mLoadProfileTask = null;
	/**
	 * Keeping the latest instance of each task lets the execute helpers and onDestroy cancel a run
	 * that has not finished.
	 */
	private SaveProfileTask mSaveProfileTask = null;
	private ChangePasswordTask mChangePasswordTask = null;
	private UpdatePhoneNumberToWasTask mUpdatePhoneNumberToWasTask = null;

	/**
	 * Stored so the OK listener can look up the password fields inside the dialog's own view tree.
	 */
	private ShotlyDialog mChangePasswordDialog;	/** 비밀번호 변경을 위한 Dialog */

	/**
	 * Encrypts and decrypts the phone number exchanged with the server.
	 */
	private AesUtil mAesUtil = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initActionBar();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_profile);
		mProfileManager = ProfileManager.getInstance();
		mProfile = new VcardVo();
		mPrefs = getSharedPreferences("shotly_preference", MODE_PRIVATE);
		mUserId = mPrefs.getString("login_id", "");
		// Missing preferences default to empty strings, so the jid built later would be just "@".
		mDomain = mPrefs.getString("login_host", "");
		mAesUtil = new AesUtil();
		initView();
		// Loading starts only after initView, because the task's onPostExecute writes into the
		// views looked up there.
		executeLoadProfileTask();
	}

	@Override
	protected void onDestroy() {
		// Cancelling an unfinished task makes its onCancelled dismiss its progress dialog.
		cancelLoadProfileTaskIfNotFinished();
		cancelChangePasswordTaskIfNotFinished();
		cancelSaveProfileTaskIfNotFinished();
		super.onDestroy();
	}

	@Override
	public void onClick(View _view) {
		switch (_view.getId()) {
		case R.id.btnEditSNS:
			Intent itSNS = new Intent(this, EditSNSActivity.class);
			itSNS.putStringArrayListExtra("PageList", mPageList);
			// The SNS editor's result is not read from the intent; onActivityResult reloads the
			// whole profile instead.
			startActivityForResult(itSNS, REQUEST_SNS);
			break;
		case R.id.btnChangePassword:
			showChangePasswordDialog();
			break;
		case R.id.txtGender:
			// Opens the gender menu registered in initView; the choice is handled in
			// onContextItemSelected.
			_view.showContextMenu();
			break;
		case R.id.btnSave:
			executeSaveProfileTask();
		default:
			break;
		}
	}

	/**
	 * Only looks up views and wires the static buttons; the phone field and delete button get
	 * their listeners in setupPhoneNum, because they depend on the loaded number.
	 */
	private void initView() {
		mEdtNickName = (EditText) findViewById(R.id.edtNickName);
		mEdtUserId = (EditText) findViewById(R.id.edtUserId);
		mEdtComment = (EditText) findViewById(R.id.edtComment);
		mEdtEmail = (EditText) findViewById(R.id.edtEmail);
		mTxtGender = (TextView) findViewById(R.id.txtGender);
		mTxtPageURL = (TextView) findViewById(R.id.txtPageUrl);
		mTxtPhoneNum = (TextView) findViewById(R.id.edtPhoneNumber);
		mBtnDeletePhoneNum = (Button) findViewById(R.id.btnDeletePhone);
		
		// 성별 선택 컨텍스트 메뉴 (남/여) 등록
		registerForContextMenu(mTxtGender);
		mTxtGender.setOnClickListener(this);

		Button btnEditSNS = (Button) findViewById(R.id.btnEditSNS);
		btnEditSNS.setOnClickListener(this);

		Button btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(this);

		Button btnChangePassword = (Button) findViewById(R.id.btnChangePassword);
		btnChangePassword.setOnClickListener(this);
	}

	/**
	 * 사용자 정보를 화면에 표시합니다.
	 * @param _vcardVo 사용자 정보
	 */
	private void setUserInfo(VcardVo _vcardVo) {
		mEdtNickName.setText(_vcardVo.getUserName());

		_vcardVo.getMsg();

		//
		// 성별 버튼 수정
		String gender = _vcardVo.getSex();
		
		// A null gender becomes "", so the equals checks cannot throw and the tag is always a
		// non-null String.
		if (gender == null) {
			gender = "";
			mTxtGender.setTag("");
		} 
		else {
			mTxtGender.setTag(gender);
		}

		// "M" shows the male label and "F" the female label; anything else, including "", shows
		// the no-gender label.
		if (gender.equals("M")) {
			mTxtGender.setText(R.string.gender_male);
		} 
		else if (gender.equals("F")) {
			mTxtGender.setText(R.string.gender_female);
		} 
		else {
			mTxtGender.setText(R.string.gender_no);
		}

		mEdtUserId.setText(mUserId);
		// The user ID is shown for reference only and cannot be edited.
		mEdtUserId.setEnabled(false);
		mEdtEmail.setText(_vcardVo.getEmail());
		mEdtComment.setText(_vcardVo.getMsg());
		// String.split keeps one element for input without commas, so "a,b" gives [a, b] and ""
		// gives [""], which takes the size > 0 branch with an empty page and shows the hint.
		mPageList = new ArrayList<String>(Arrays.asList(_vcardVo.getSocialUrl().split(",")));

		// 첫번째 SNS를 표시한다.
		int txtColorBlack = getResources().getColor(R.color.text_black);
		int txtColorGray = getResources().getColor(R.color.text_gray);

		if (mPageList.size() > 0) {
			String page = mPageList.get(0);
			if (page != null && page.length() > 0) {
				mTxtPageURL.setTextColor(txtColorBlack);
				mTxtPageURL.setText(mPageList.get(0));
			} 
			else {
				mTxtPageURL.setText(R.string.hint_profile_pape_url);
				mTxtPageURL.setTextColor(txtColorGray);
			}
		} 
		else {
			mTxtPageURL.setText(R.string.hint_profile_pape_url);
			mTxtPageURL.setTextColor(txtColorGray);
		}
		
		// 전화번호 표시
		setupPhoneNum(_vcardVo.getPhoneNumber());
	}

	@Override
	protected void onActivityResult(int _requestCode, int _resultCode, Intent _intent) {
		super.onActivityResult(_requestCode, _resultCode, _intent);

		// Any other result, such as a cancelled SNS editor, leaves the screen unchanged.
		if (_requestCode == REQUEST_SNS && _resultCode == RESULT_OK) {
			executeLoadProfileTask();
		}
	}
	
	private void initActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem _item) {
		switch (_item.getItemId()) {
		case android.R.id.home:
			// The action-bar home arrow behaves like the back key.
			onBackPressed();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(_item);
	}
	
	/**
	 * The dialog passes the three raw strings on without validating them; checking happens in
	 * ChangePasswordTask.onPreExecute, and the dialog closes either way.
	 */
	private void showChangePasswordDialog() {
		ShotlyDialog.Builder builder = new ShotlyDialog.Builder(this);

		builder.setContentView(R.layout.dialog_change_password);
		builder.setButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// mChangePasswordDialog is assigned at the end of this method by builder.show(),
				// so it is set by the time OK can be pressed.
				EditText edtPresentPwd = (EditText)mChangePasswordDialog.findViewById(R.id.edtPresentPassword);
				EditText edtNewPwd1 = (EditText)mChangePasswordDialog.findViewById(R.id.edtNewPassword1);
				EditText edtNewPwd2 = (EditText)mChangePasswordDialog.findViewById(R.id.edtNewPassword2);

				executeChangePasswordTask(	edtPresentPwd.getText().toString(), 
											edtNewPwd1.getText().toString(),
											edtNewPwd2.getText().toString());
				mChangePasswordDialog.dismiss();
			}
		});
		mChangePasswordDialog = builder.show();
	}
	
	@SuppressLint("NewApi")
	private void executeChangePasswordTask(String _oldPwd, String _newPwd1, String _newPwd2) {
		cancelChangePasswordTaskIfNotFinished();
		mChangePasswordTask = new ChangePasswordTask(_oldPwd, _newPwd1, _newPwd2);
		try {
			// From Honeycomb on, the thread-pool executor lets this task run in parallel with the
			// others instead of queuing behind them on the default serial executor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				mChangePasswordTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				mChangePasswordTask.execute();
		}
		catch (Exception e) {
			// Failures to start the task are only printed; the user sees nothing.
			e.printStackTrace();
		}
	}
	
	private void cancelChangePasswordTaskIfNotFinished() {
		if (mChangePasswordTask != null && mChangePasswordTask.getStatus() != AsyncTask.Status.FINISHED) {
			mChangePasswordTask.cancel(true);
		}
	}

	/**
	 * Returns true only when all three fields are non-empty, the old password equals the decoded
	 * stored one, both new entries match, and the new one differs from the old. Each failure shows
	 * its own message. For example, a correct old password with new entries "a" and "b" gives
	 * error 3.
	 */
	private boolean checkChangePassword(String _old, String _new1, String _new2) {
		boolean bRet = false;
		String errMessage = "";

		if (TextUtils.isEmpty(_old) || TextUtils.isEmpty(_new1) || TextUtils.isEmpty(_new2)) {
			errMessage = getString(R.string.pwd_change_error_1);
			// An empty field gets a short toast; every other failure gets the long toast at the
			// bottom.
			Toast.makeText(this, errMessage, Toast.LENGTH_SHORT).show();
		} 
		else {
			try {
				// The stored password is kept EnDecrypt-encoded, so it is decoded before
				// comparison; a decode exception reports error 5.
				String decodePwd = EnDecrypt.getDeCodeData(mPrefs.getString("login_pwd", ""));
				if (_old.equals(decodePwd)) {
					if (_new1.equals(_new2)) {
						if (_new1.equals(_old)) {	// 기존 비밀번호와 새 비밀번호가 같다면...
							errMessage = getString(R.string.pwd_change_error_2);
						} 
						else {
							bRet = true;
						}
					} 
					else {
						errMessage = getString(R.string.pwd_change_error_3);
					}
				} 
				else {
					errMessage = getString(R.string.pwd_change_error_4);
				}
			} 
			catch (Exception e) {
				e.printStackTrace();
				errMessage = getString(R.string.pwd_change_error_5);
			}
			
			if (!bRet) {
				Toast.makeText(this, errMessage, Toast.LENGTH_LONG).show();				
			}
		}
		
		return bRet;
	}
	
	/**
	 * 전화번호를 설정합니다.
	 * @param _phoneNumber
	 */
	private void setupPhoneNum(String _phoneNumber) {
		// Callers must pass a non-null string, because length() is called on it; both tasks set
		// the number to at least "" before setUserInfo runs.
		Log.v(TAG, "setupPhoneNum");
		
		if (_phoneNumber.length() > 0) {
			// 기입된 번호가 있을 경우, 비활성화 하고 삭제 버튼 활성화
			Log.v(TAG, "setupPhoneNum : 번호있음");
			mTxtPhoneNum.setText(_phoneNumber);
			// While a number is set, the field is locked and the number can only be removed
			// through the delete button, which passes "" to ask for deletion.
			mTxtPhoneNum.setEnabled(false);
			
			mBtnDeletePhoneNum.setVisibility(View.VISIBLE);
			mBtnDeletePhoneNum.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updatePhoneNumber("");
				}
			});
		} 
		else {
			// 번호가 없을 경우, 삭제 버튼 숨김
			Log.v(TAG, "setupPhoneNum : 번호 없음");
			mTxtPhoneNum.setText(R.string.profile_input_phone);
			mTxtPhoneNum.setTextColor(getResources().getColor(R.color.text_black));
			mBtnDeletePhoneNum.setVisibility(View.GONE);
			
			// A non-empty result is offered as the number to register when the field is tapped; an
			// empty result only produces the no-USIM toast.
			final String pNum = ContryCodeHeadNumber.insertCountryNumber(this, false);
			if (pNum.length() > 0) {
				// USIM이 있을 경우
				Log.v(TAG, "setupPhoneNum : 폰번호 있음");
				mTxtPhoneNum.setEnabled(true);
				
				mTxtPhoneNum.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						updatePhoneNumber(pNum);
					}
				});
			} 
			else {
				// USIM이 없을 경우
				Log.v(TAG, "setupPhoneNum : 폰번호 없음");
				mTxtPhoneNum.setTextColor(getResources().getColor(R.color.text_gray));	
				mTxtPhoneNum.setEnabled(true);
				
				mTxtPhoneNum.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Toast.makeText(EditProfileActivity.this, getString(R.string.no_usim), Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}
	
	/**
	 * An empty num means delete: the message then quotes the number currently shown. The server is
	 * contacted only after the user confirms.
	 */
	private void updatePhoneNumber(final String num) {
		Log.v(TAG, "updatePhoneNumber : num=" + num);
		String msg;
		if (num.length() > 0) {
			msg = String.format(getString(R.string.update_phone_number_desc), num);
		}
		else {
			msg = String.format(getString(R.string.delete_phone_number_desc), mTxtPhoneNum.getText().toString());
		}
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(msg);
		alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				executeUpdatePhoneNumberToWasTask(num);
			}
		});
		alert.setNegativeButton(R.string.cancel, null);
		alert.show();
	}
	
	@SuppressLint("NewApi")
	private void executeUpdatePhoneNumberToWasTask(String _phoneNum) {
		// A repeated confirmation cancels the still-running update before starting a new one.
		cancelUpdatePhoneNumberToWasTask();
		mUpdatePhoneNumberToWasTask = new UpdatePhoneNumberToWasTask(_phoneNum);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mUpdatePhoneNumberToWasTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			mUpdatePhoneNumberToWasTask.execute();
	}
	
	private void cancelUpdatePhoneNumberToWasTask() {
		if (mUpdatePhoneNumberToWasTask != null && mUpdatePhoneNumberToWasTask.getStatus() != AsyncTask.Status.FINISHED) {
			mUpdatePhoneNumberToWasTask.cancel(true);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu _menu, View _view, ContextMenu.ContextMenuInfo _menuInfo) {
		super.onCreateContextMenu(_menu, _view, _menuInfo);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_gender, _menu);
	}
	
	/**
	 * Unknown items fall back to an empty code. The choice changes only the view tag and label,
	 * and reaches the server only when the profile is saved.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem _item) {
		String gender;

		switch (_item.getItemId()) {
		case R.id.gender_male:
			gender = "M";
			break;
		case R.id.gender_female:
			gender = "F";
			break;
		default:
			gender = "";
			break;
		}
		
		mTxtGender.setTag(gender);
		mTxtGender.setText(_item.getTitle());

		return super.onContextItemSelected(_item);
	}
	
	@SuppressLint("NewApi")
	private void executeLoadProfileTask() {
		// Also used after SNS editing; the earlier load is cancelled first, so two loads never
		// race to set mProfile.
		cancelLoadProfileTaskIfNotFinished();
		mLoadProfileTask = new LoadProfileTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mLoadProfileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			mLoadProfileTask.execute();
	}
	
	private void cancelLoadProfileTaskIfNotFinished() {
		if (mLoadProfileTask != null && mLoadProfileTask.getStatus() != AsyncTask.Status.FINISHED) {
			mLoadProfileTask.cancel(true);
		}
	}
	
	@SuppressLint("NewApi")
	private void executeSaveProfileTask() {
		cancelSaveProfileTaskIfNotFinished();
		mSaveProfileTask = new SaveProfileTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mSaveProfileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			mSaveProfileTask.execute();
	}
	
	private void cancelSaveProfileTaskIfNotFinished() {
		if (mSaveProfileTask != null && mSaveProfileTask.getStatus() != AsyncTask.Status.FINISHED) {
			mSaveProfileTask.cancel(true);
		}
	}

	/**
	 * 사용자 프로필을 로드합니다.
	 *
	 */
	private class LoadProfileTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Shown from onPreExecute and dismissed on either completion or cancellation.
		 */
		ProgressDialog mProgressDlg;
		
		@Override
		protected void onPreExecute() {
			mProgressDlg = Utils.showProgressDialog(EditProfileActivity.this, null, getString(R.string.loading));
		}
		
		@Override
		protected void onCancelled() {
			Utils.dismissProgressDialog(mProgressDlg);
			super.onCancelled();
		}
		
		/**
		 * The server reply is split on ';'. Field 0 must be "result:ok", field 4 carries "phone:"
		 * plus the AES-encrypted number, and field 7 carries "pwd:" plus Base64 text. If
		 * decryption fails, the encrypted text is kept as the number.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {			
			String phoneNum = "";
			String jid = mUserId + "@" + mDomain;
			String response = WasManager.getInstance().requestUserInfo(mUserId);

			if (response != null && response.contains(";")) {
				String[] value = response.split(";");
				
				if ("result:ok".equals(value[0])) {
					if (value[4].contains("phone")) {
						phoneNum = value[4].replace("phone:", "");
						
						if (!TextUtils.isEmpty(phoneNum)) {
							try {
								phoneNum = mAesUtil.decrypt(phoneNum);
							} 
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					
					// SharedPreference에 비밀번호가 없으면 서버 응답의 비밀번호를 저장
					if ("".equals(mPrefs.getString("login_pwd", "")) && value[7].contains("pwd")) {
						try {
							// Runs only when no password is stored yet. The Base64 payload is
							// decoded with the platform charset, then re-encoded with EnDecrypt,
							// the same format ChangePasswordTask writes and checkChangePassword
							// reads.
							String replaceData = value[7].replace("pwd:", "");
							
							byte[] byteData = Base64Utils.decode(replaceData);
		            		String byteToString = new String(byteData, 0, byteData.length);
		            		byteToString = EnDecrypt.getEnCodeData(byteToString);
		            		mPrefs.edit().putString("login_pwd", byteToString).commit();
						} 
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

			// 프로필 정보 로딩
			boolean result;
			// The vCard is fetched even if the user-info request failed, in which case the phone
			// number stays "".
			mProfile = mProfileManager.getProfile(jid);
			if (mProfile != null) {
				// 전화번호 저장
				mProfile.setPhoneNumber(phoneNum);
				Log.e("devtag", mProfile.dump());
				result = true;
			}
			else {
				// A missing profile makes onPostExecute close the screen instead of showing empty
				// fields.
				result = false;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Utils.dismissProgressDialog(mProgressDlg);
			if (result) {
				// 에러 없음
				setUserInfo(mProfile);
			}
			else {
				// 프로필 정보 가져오기 실패
				finish();
			}
		}	
	}
	
	/**
	 * Copies the nickname, comment and gender code into mProfile, then sends them together with
	 * the image, social URL and email exactly as they are stored in mProfile. The phone number and
	 * password are not part of this request.
	 */
	private class SaveProfileTask extends AsyncTask<Void, Void, String> {
		ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute() {
			progressDialog = Utils.showProgressDialog(EditProfileActivity.this, null, getString(R.string.loading));
		}
		
		@Override
		protected void onCancelled() {
			Utils.dismissProgressDialog(progressDialog);
			super.onCancelled();
		}
		
		@Override
		protected String doInBackground(Void... params) {			
			// 닉네임, 한줄소개 수정
			String nick = mEdtNickName.getText().toString();
			String profileText = mEdtComment.getText().toString();
			String gender = (String) mTxtGender.getTag();
			
			// 변경된 값을 서버에 전송
			mProfile.setUserName(nick);
			mProfile.setMsg(profileText);
			mProfile.setSex(gender);
			
			String result = WasManager.getInstance().updateUserVcard(	mUserId, 
																		mProfile.getUserName(), 
																		mProfile.getProfileImg(), 
																		mProfile.getMsg(), 
																		mProfile.getSex(), 
																		mProfile.getSocialUrl(), 
																		mProfile.getEmail());

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			Utils.dismissProgressDialog(progressDialog);
			
			// Only the exact reply "result:ok;" counts as success; that reports RESULT_OK to the
			// caller and closes the screen.
			if ("result:ok;".equals(result)) {
				// 에러 없음
				Toast.makeText(EditProfileActivity.this, getString(R.string.save_success), Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				finish();
			}
			else {
				// On any other reply the screen stays open, so the user can try again.
				Toast.makeText(EditProfileActivity.this, getString(R.string.phonenumber_fail), Toast.LENGTH_SHORT).show();
			}
		}	
	}
	
	private class UpdatePhoneNumberToWasTask extends AsyncTask<Void, Void, String> {		
		ProgressDialog mProgressDlg;
		/**
		 * An empty value means the number is being deleted.
		 */
		String phoneNum = "";
		
		public UpdatePhoneNumberToWasTask(String _phoneNum) {
			phoneNum = _phoneNum;		
		}
		
		@Override
		protected void onPreExecute() {
			mProgressDlg = Utils.showProgressDialog(EditProfileActivity.this, null, getString(R.string.loading));
		}
		
		@Override
		protected void onCancelled() {
			Utils.dismissProgressDialog(mProgressDlg);
			super.onCancelled();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			
			// An empty number is sent as is; if encryption throws, the plain number is sent.
			if (!TextUtils.isEmpty(phoneNum)) {
				try {
					phoneNum = mAesUtil.encrypt(phoneNum);
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			String result = WasManager.getInstance().updateUserPhoneNumber(mUserId, phoneNum);
			
			// 서버에서 로컬DB로 업데이트 데이터 가져오기
			if (result.contains("result:ok")) {
				String jid = mUserId + "@" + mDomain;
				mProfile = mProfileManager.getProfile(jid);

				// If the re-fetch returns null, result keeps the server's text instead of "ok", so
				// the failure toast is shown.
				if (mProfile != null) {
					if (!TextUtils.isEmpty(phoneNum)) {
						try {
							phoneNum = mAesUtil.decrypt(phoneNum);
						} 
						catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					mProfile.setPhoneNumber(phoneNum);
					result = "ok";
				}
			} 
			else if (result.contains("phone is empty")) {
				mProfile.setPhoneNumber("");
				result = "ok";
			} 
			else {
				result = "error";
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if ("ok".equals(result)) {
				// Re-running setUserInfo switches the phone field and delete button between their
				// with-number and without-number states.
				setUserInfo(mProfile);
				Toast.makeText(EditProfileActivity.this, getString(R.string.phone_update_ok), Toast.LENGTH_SHORT).show();
			} 
			else {
				Toast.makeText(EditProfileActivity.this, getString(R.string.phone_update_fail), Toast.LENGTH_SHORT).show();
			}
			
			Utils.dismissProgressDialog(mProgressDlg);
		}
	}
	
	/**
	 * 비밀번호 변경을 담당하는 백그라운드 Task입니다.
	 *
	 */
	private class ChangePasswordTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Stays null when validation cancels the task, because onPreExecute then skips showing it.
		 */
		private ProgressDialog mProgressDlg = null;
		String mOldPwd = "";
		String mNewPwd1 = "";
		String mNewPwd2 = "";
		
		public ChangePasswordTask(String _oldPwd, String _newPwd1, String _newPwd2) {
			mOldPwd = _oldPwd;
			mNewPwd1 = _newPwd1;
			mNewPwd2 = _newPwd2;
		}

		@Override
		protected void onPreExecute() {
			// Validation runs on the UI thread because it shows toasts. Calling cancel(true) here
			// means doInBackground is skipped and onCancelled runs instead of onPostExecute.
			if (checkChangePassword(mOldPwd, mNewPwd1, mNewPwd2) == false)
				cancel(true);
			else {				
				mProgressDlg = Utils.showProgressDialog(EditProfileActivity.this, null, getString(R.string.loading));
			}
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			Utils.dismissProgressDialog(mProgressDlg);
			super.onCancelled();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			TXMPPConnection conn = TXMPPConnection.getInstance();
			AccountManager accountManager = conn.getAccountManager();
			boolean result = true;

			try{
				// The server change comes first; the stored password is updated only if it did not
				// throw, so the local copy matches the account.
				accountManager.changePassword(mNewPwd1);
				String encodePwd = EnDecrypt.getEnCodeData(mNewPwd1);
				mPrefs.edit().putString("login_pwd", encodePwd).commit();				
			}
			catch(Exception e){
				e.printStackTrace();
				result = false;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean _result) {
			Utils.dismissProgressDialog(mProgressDlg);
			if (_result) {
				// Success shows the error-6 string and failure the error-5 string; both are long
				// toasts.
				Toast.makeText(EditProfileActivity.this, getString(R.string.pwd_change_error_6), Toast.LENGTH_LONG).show();
			}
			else {
				Toast.makeText(EditProfileActivity.this, getString(R.string.pwd_change_error_5), Toast.LENGTH_LONG).show();
			}
			
			super.onPostExecute(_result);
		}	
	}
}
