/*
 * Runs the account sign-up screen, checking each field when it loses focus and the username and
 * email against the server. Small AsyncTasks carry the server checks, and their replies set
 * mUserNameValidIdCheck, mEmailValidCheck, mResultName and the stored login host. The sign-up
 * button goes ahead only after the ID check passed and the password and name pass their local
 * tests. It then opens a confirmation dialog, re-checking the email first if needed, and the
 * dialog starts SignUpTask. That task requests the authentication mail, stores credentials,
 * uploads the photo, updates the vcard and logs in over XMPP. A profile photo comes from the
 * camera or album through a crop intent, and an SNS login instead pre-fills the name, email and
 * picture.
 */
package ly.shot.activity.signup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import obdadex.android.ObdadexAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Pattern;

import ly.shot.App;
import ly.shot.Loading;
import ly.shot.R;
import ly.shot.activity.setting.TermsActivity;
import ly.shot.cache.ImageCache;
import ly.shot.helper.XMPPHelper;
import ly.shot.manager.FileManager;
import ly.shot.manager.SnsManager;
import ly.shot.manager.WasManager;
import ly.shot.util.AesUtil;
import ly.shot.util.Base64Utils;
import ly.shot.util.EmailValidCheck;
import ly.shot.util.EnDecrypt;
import ly.shot.util.PhoneInfo;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.TXMPPConnection;

/**
 * Implements ImageCache.OnLoadedListener so the cache can hand back profile bitmaps that were not
 * ready when setProfilePicture asked for them.
 */
public class SignUpActivity extends SherlockActivity implements ImageCache.OnLoadedListener {
	private static final String TAG = SignUpActivity.class.getSimpleName();

	/**
	 * Set to this in onCreate and used by every listener and inner task for toasts, resources and
	 * intents.
	 */
	private Context mContext;
	
	/**
	 * The "shotly_preference" store is read for facebook_id, facebook_email, facebook_name and
	 * login_host, and written with login_host, login_id and login_pwd.
	 */
	private SharedPreferences mPrefs;
	private SharedPreferences.Editor mEditor;

	// Sign up 화면
	private EditText mUsername;
	private EditText mPassword;
	private EditText mFullName;
	private EditText mUserEmail;

	private TextView mUserGender;

	private Button mSignUpBtn;

	private Intent mIntent;

	private ImageView mUserImg;

	/**
	 * Item ids of the gender context menu built in onCreateContextMenu and matched in
	 * onContextItemSelected.
	 */
	private final int MENU_MALE = 0;
	private final int MENU_FEMALE = 1;
	private final int MENU_CANCEL = 2;

	// FaceBook Login
	private Button mFacebookBtn;
	
	/**
	 * Holds the ';'-separated fields of the last ID-check reply: index 0 is the status, index 1
	 * may carry "domain:", and signup() reads index 2.
	 */
	private ArrayList<String> mResultName;
	/**
	 * Holds the ';'-separated fields of the last email-check reply; only index 0 is examined.
	 */
	private ArrayList<String> mResultEmail;

	/**
	 * Request codes for startActivityForResult, so onActivityResult can tell the camera, album and
	 * crop results apart.
	 */
	private static final int PICK_FROM_CAMERA = 0;
	private static final int PICK_FROM_ALBUM = 1;
	private static final int CROP_FROM_CAMERA = 2;

	/**
	 * Kept in a field because the camera writes to this URI and its result intent is not used to
	 * find the file; the crop step reads it.
	 */
	private Uri mImageCaptureUri;// 카메라로 촬영한 이미지를 가져오기
		
	private ImageCache mCache = null;
	/**
	 * Maps a cache request id to the view still waiting for that bitmap; onLoad removes the entry
	 * once the bitmap arrives.
	 */
	private final HashMap<Long, ImageView> mImageViewsToLoad = new HashMap<Long, ImageView>();
	
	/**
	 * Time of the last accepted click for checkDoubleClick; 0 means no click has been accepted
	 * yet.
	 */
	private long mEntryTime = 0;
	
	/**
	 * Filled from the "domain:" field of a successful ID check and then stored as login_host; it
	 * stays "" when no such field has been seen.
	 */
	private String mHost = "";
	
	private LinearLayout mLinearLayout;
	
	/**
	 * Both flags drop to false whenever their field gains focus and become true only on a server
	 * "result:ok", so any edit forces a new check.
	 */
	private boolean mUserNameValidIdCheck = false;
	private boolean mEmailValidCheck = false;
	
	/**
	 * An empty path means no photo was cropped; SignUpTask then sends mFacebookImg as the photo
	 * instead, which may also be empty.
	 */
	private String mPhotoPath = "";
	/**
	 * Captured when the sign-up button is pressed, because signup() runs later from the dialog;
	 * after a successful sign-up mLoginPwd is replaced by its encoded form.
	 */
	private String mLoginId = "";
	private String mLoginPwd = "";
	private String mLoginEmail = "";
	private String mFacebookImg = "";
	/**
	 * Gender sent in the vcard: "M", "F" or "" when none is chosen.
	 */
	private String mVcardSex = "";
	
	/**
	 * Only one sign-up task is kept; safeSignUpTask cancels an unfinished one before starting
	 * another.
	 */
	private SignUpTask mSignUpTask = null;
		
	/**
	 * Set by initFacebook; it makes SignUpTask take the mail reply as the final answer instead of
	 * sending a separate email confirmation.
	 */
	private boolean mIsSnsLogin = false;
	private SnsManager mSnsManager = null;//sns manager object
	private AesUtil mAesUtil = null;//aes
	
	/**
	 * Created on the UI thread and given to SnsManager at the end of onCreate, so its messages are
	 * handled there: what 0 starts the SNS-id lookup and what 3 shows a timeout toast.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message _msg) {
			switch (_msg.what) {
			case 0:
				// The id stored under facebook_id is sent to the server to learn whether that SNS
				// account is already linked to a user.
				new FaceBookIDCheckTask(mPrefs.getString("facebook_id", "")).execute();
				break;
			case 3:
				Toast.makeText(mContext, getString(R.string.network_timeout), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Switches the form into SNS sign-up: it hides the normal SNS button area, builds an avatar
	 * URL from the stored SNS id depending on the MCC/MNC check, and pre-fills and checks the
	 * email. It then loads the avatar through the cache and copies the stored name, marking it
	 * correct without checking that it is non-empty.
	 */
	public void initFacebook() {
		mIsSnsLogin = true;
		
		mLinearLayout.setVisibility(View.GONE);
		mFacebookBtn.setVisibility(View.GONE);
		
		String fId = mPrefs.getString("facebook_id", "");
		
		if(PhoneInfo.isMccMncChina(mContext)) {
			mFacebookImg = "http://tp1.sinaimg.cn/" + fId + "/180/0/1";
			
			String snsEmail = mPrefs.getString("facebook_email", "");
			
			if(!TextUtils.isEmpty(snsEmail)) {
				mUserEmail.setText(snsEmail);
				// isLoginBtn is false, so a valid reply only sets the flag and icon and opens no
				// dialog.
				new UserEmailCheckTask(snsEmail, false).execute();
			}
		} else {
			mFacebookImg = "https://graph.facebook.com/" + fId + "/picture?type=large";
			
			String snsEmail = mPrefs.getString("facebook_email", "");
			
			// Unlike the branch above, the email is set and checked even when the stored value is
			// empty; the task then answers "email_error;" if the format check fails.
			mUserEmail.setText(snsEmail);
			new UserEmailCheckTask(snsEmail, false).execute();
		}
		
		// The avatar URL is also kept in mFacebookImg, which SignUpTask sends as the photo when no
		// cropped image exists.
		setProfilePicture(mUserImg, mFacebookImg);
		
		mFullName.setText(mPrefs.getString("facebook_name", ""));

		Drawable fullNameCorrect = mContext.getResources().getDrawable(
				R.drawable.ico_fname_correct);
		mFullName.setCompoundDrawablesWithIntrinsicBounds(fullNameCorrect, null, null, null);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The indeterminate-progress window feature must be requested before setContentView, so
		// the action bar is set up first.
		initActionBar();
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);
		
		// Needs the layout already set because it looks up R.id.textView2.
		makeClickableSpan();
		
		setSupportProgressBarIndeterminateVisibility(false);
		
		mContext = this;
		ObdadexAgent.onPageView(mContext);
		
		mSnsManager = SnsManager.getInstance(this);
		mCache = ImageCache.getInstance(mContext);
		
		mPrefs = mContext.getSharedPreferences("shotly_preference", MODE_PRIVATE);	
		mEditor = mPrefs.edit();
		
		mLinearLayout = (LinearLayout) findViewById(R.id.LinearLayout);
		mResultName = new ArrayList<String>();
		mResultEmail = new ArrayList<String>();
		mIntent = getIntent();
		
		mAesUtil = new AesUtil();

		// FaceBook Login
		mFacebookBtn = (Button) findViewById(R.id.btnFacebook);
		
		// The same MCC/MNC check chooses both this label and the avatar source in initFacebook.
		if(PhoneInfo.isMccMncChina(this)) {
			mFacebookBtn.setText(R.string.sign_with_weibo);
		} else {
			mFacebookBtn.setText(R.string.sign_with_facebook);
		}
		
		mFacebookBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						// Clicks within 1000 ms of the last accepted one are ignored, so one tap
						// cannot start two SNS logins.
						if (!checkDoubleClick()) {
							mSnsManager.loginConnect(SignUpActivity.this);
						}						
					}
				});

		mUserImg = (ImageView) findViewById(R.id.user_img);
				
		mUserImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (!checkDoubleClick()) {
					// image pick
					DialogInterface.OnClickListener cameraListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface _dialog, int which) {
							doTakePhotoAction();
						}
					};

					DialogInterface.OnClickListener albumListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface _dialog, int which) {
							doTakeAlbumAction();
						}
					};

					DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface _dialog, int which) {
							_dialog.dismiss();
						}
					};
					
					// Camera, album and cancel buttons lead to doTakePhotoAction,
					// doTakeAlbumAction or closing the dialog.
					new AlertDialog.Builder(mContext)
							.setTitle(R.string.pick_image)
							.setPositiveButton(R.string.pick_camera,
									cameraListener)
							.setNeutralButton(R.string.pick_album,
									albumListener)
							.setNegativeButton(R.string.cancel, cancelListener)
							.show();
				}
			}
		});

		// EditText , 텍스트 입력완료 후 포커스 해제
		mUsername = (EditText) findViewById(R.id.edtUsername);
		// Rejects each inserted chunk that is not wholly ASCII letters and digits, before
		// mTextWatcher sees the text.
		mUsername.setFilters(new InputFilter[] {filterAlphaNum});
		
		mUsername.addTextChangedListener(mTextWatcher);
		

		mUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View _view, boolean _hasFocus) {
				// Gaining focus clears the earlier result, so the ID is checked again after any
				// edit.
				if (_hasFocus) {
					mUserNameValidIdCheck = false;
				} else {
					String strId = mUsername.getText().toString();

					// IDs shorter than 5 characters are refused locally and never sent to the
					// server; "abcd" gets the error icon, while "abcde" is checked by
					// UserNameCheckTask.
					if (strId.equals("") || strId.length() < 5) {
						Toast.makeText(mContext, R.string.enter_text_to_id,
								Toast.LENGTH_SHORT).show();
						Drawable usernameError = mContext.getResources()
								.getDrawable(R.drawable.ico_username_error);
						mUsername.setCompoundDrawablesWithIntrinsicBounds(
								usernameError, null, null, null);
						// Points focus-up navigation at the field itself.
						mUsername.setNextFocusUpId(R.id.edtUsername);
					} else {
						// Skips the request when a check has already succeeded for the current
						// text.
						if (!mUserNameValidIdCheck) {
							new UserNameCheckTask(strId).execute();
						}
					}
				}
			}
		});

		// EditText , 텍스트 입력완료 후 포커스 해제
		mPassword = (EditText) findViewById(R.id.edtPassword);

		mPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View _view, boolean _hasFocus) {
				if (!_hasFocus) {
					String strPassword = mPassword.getText().toString();
					// Passwords need at least 6 characters; this check is purely local and sets no
					// flag.
					if (strPassword.equals("") || strPassword.length() < 6) {
						Toast.makeText(mContext, R.string.enter_text_to_password,
								Toast.LENGTH_SHORT).show();
						Drawable passwordError = mContext.getResources().getDrawable(
								R.drawable.ico_password_error);
						mPassword.setCompoundDrawablesWithIntrinsicBounds(
								passwordError, null, null, null);
					} else {
						Drawable passwordCorrect = mContext.getResources().getDrawable(
								R.drawable.ico_password_correct);
						mPassword.setCompoundDrawablesWithIntrinsicBounds(
								passwordCorrect, null, null, null);
					}
				}
			}
		});

		// EditText , 텍스트 입력완료 후 포커스 해제
		mFullName = (EditText) findViewById(R.id.fullName);

		mFullName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View _view, boolean _hasFocus) {
				if (!_hasFocus) {
					// An empty full name is the only rejected case; any non-empty text gets the
					// correct icon.
					if (mFullName.getText().toString().equals("")) {
						Toast.makeText(mContext, R.string.enter_text_to_fullname,
								Toast.LENGTH_SHORT).show();
						Drawable fullNameError = mContext.getResources().getDrawable(
								R.drawable.ico_fname_error);
						mFullName.setCompoundDrawablesWithIntrinsicBounds(
								fullNameError, null, null, null);
					} else {
						Drawable fullNameCorrect = mContext.getResources().getDrawable(
								R.drawable.ico_fname_correct);
						mFullName.setCompoundDrawablesWithIntrinsicBounds(
								fullNameCorrect, null, null, null);
					}
				}
			}
		});

		// EditText , 텍스트 입력완료 후 포커스 해제
		mUserEmail = (EditText) findViewById(R.id.user_email);
		mUserEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View _view, boolean _hasFocus) {
				Drawable emailError = mContext.getResources().getDrawable(
						R.drawable.ico_email_error);

				// Focus gain resets the email flag so the address must pass the server check
				// again.
				if (_hasFocus) {
					mEmailValidCheck = false;
				} else {
					String strEmail = mUserEmail.getText().toString();

					if (!strEmail.equals("")) {
						
						// A malformed address is rejected locally, so only well-formed ones reach
						// checkUserEmail.
						if(EmailValidCheck.isValidEmail(strEmail)) {
							new UserEmailCheckTask(strEmail, false).execute();
						} else {
							Toast.makeText(mContext, getString(R.string.email_error),
									Toast.LENGTH_SHORT).show();
							mUserEmail.setCompoundDrawablesWithIntrinsicBounds(
									emailError, null, null, null);
						}						
					} else {
						Toast.makeText(mContext, R.string.enter_text_to_email,
								Toast.LENGTH_SHORT).show();
						mUserEmail.setCompoundDrawablesWithIntrinsicBounds(
								emailError, null, null, null);
					}
				}
			}
		});

		// ContextMenu
		mUserGender = (TextView) findViewById(R.id.user_gender);
		mUserGender.setText(getString(R.string.gender_no));

		// Registration lets v.showContextMenu() below open the menu built in onCreateContextMenu.
		registerForContextMenu(mUserGender);

		mUserGender.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.showContextMenu();

				Drawable emailError = mContext.getResources().getDrawable(
						R.drawable.ico_email_error);
				// Tapping gender also runs the same email validation as leaving the email field.
				String strEmail = mUserEmail.getText().toString();
				
				if (!strEmail.equals("")) {
					
					if(EmailValidCheck.isValidEmail(strEmail)) {
						new UserEmailCheckTask(strEmail, false).execute();
					} else {
						Toast.makeText(mContext, getString(R.string.email_error),
								Toast.LENGTH_SHORT).show();
						mUserEmail.setCompoundDrawablesWithIntrinsicBounds(
								emailError, null, null, null);
					}						
				} else {
					Toast.makeText(mContext, R.string.enter_text_to_email,
							Toast.LENGTH_SHORT).show();
					mUserEmail.setCompoundDrawablesWithIntrinsicBounds(
							emailError, null, null, null);
				}
			}
		});
		// ContextMenu

		// Sign btn Click!

		mSignUpBtn = (Button) findViewById(R.id.btnSignUp);

		mSignUpBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The values are copied into fields because the confirmation dialog calls signup()
				// after this handler returns.
				String strId = mUsername.getText().toString();
				String strPwd = mPassword.getText().toString();
				String strEmail = mUserEmail.getText().toString();

				mLoginId = strId;
				mLoginPwd = strPwd;
				mLoginEmail = strEmail;

				// Checks run in a fixed order: ID flag, password length, full name, then email
				// flag; only the first failure is reported.
				if (mUserNameValidIdCheck == false) {
					// An empty ID gets the "enter ID" message; otherwise the ID is taken or was
					// never confirmed.
					if (mLoginId.length() == 0) {
						Toast.makeText(mContext, R.string.enter_text_to_id,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, R.string.unavailable_id,
								Toast.LENGTH_SHORT).show();
					}					
				} else {
					if (strPwd.equals("") || strPwd.length() < 6) {
						mPassword.requestFocus();
						Toast.makeText(mContext, R.string.enter_text_to_password,
								Toast.LENGTH_SHORT).show();
						Drawable passwordError = mContext.getResources().getDrawable(
								R.drawable.ico_password_error);
						mPassword.setCompoundDrawablesWithIntrinsicBounds(
								passwordError, null, null, null);
					} else {

						if (mFullName.getText().toString().equals("")) {
							mFullName.requestFocus();
							Toast.makeText(mContext, R.string.enter_text_to_fullname,
									Toast.LENGTH_SHORT).show();
							Drawable fullNameError = mContext.getResources()
									.getDrawable(R.drawable.ico_fname_error);
							mFullName.setCompoundDrawablesWithIntrinsicBounds(
									fullNameError, null, null, null);
						} else {
							// An unconfirmed email is checked with isLoginBtn true, and that task
							// opens the dialog on success; an already confirmed email opens it
							// directly.
							if (mEmailValidCheck == false) {
								new UserEmailCheckTask(mUserEmail
										.getText().toString(), true).execute();
							} else {
								showEmailConfirmDialog();
							}
						}
					}
				}
			}
		});
		// sign btn click!

		
		if (mIntent.getBooleanExtra("fbLogin", false)) {//Check if have data to login.
			initFacebook();
		}
		
		mSnsManager.setHandler(mHandler);//set handler
	}

	// check id with blank
	public static String StringReplace(String str) {
		String match = "[^\uAC00-\uD7A3xfe0-9a-zA-Z\\s]";
		str = str.replaceAll(" ", "");
		return str.replaceAll(match, "");
	}

	// check id with Uppercase
	public boolean isUpper(String _str) {
		// Matches only when every character is an ASCII capital, so "B" and "AB" match, "aB" does
		// not, and the empty string also matches.
		return (Pattern.matches("^[A-Z]*$", _str));
	}

	// check id with letters and numbers only
	public boolean isInputFilter(String _str) {
		// Matches only ASCII letters and digits; the empty string also matches, so callers test
		// length first.
		return (Pattern.matches("^[a-zA-Z0-9]*$", _str));
	}

	/**
	 * Shows the entered address in a custom view; the positive "edit" button only closes the
	 * dialog, and the negative "yes" button starts signup().
	 */
	public void showEmailConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		 
		View customView = LayoutInflater.from(mContext).inflate(R.layout.custom_dialog, null);
		
		TextView txtEmail = (TextView) customView.findViewById(R.id.email_valid_text3);
		txtEmail.setText(mUserEmail.getText().toString());
		
		builder.setPositiveButton(R.string.edit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface _dialog, int _which) {
				// only closes the dialog so the email can be edited
			}
		});

		builder.setNegativeButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface _dialog, int _which) {
				signup();
			}
		});
		
		builder.setView(customView);
	    
		builder.show();
	}
	
	/**
	 * Takes the third field of the last ID-check reply and drops its first four characters as the
	 * key, so "wxyzABC" gives "ABC". It therefore needs a successful ID check with at least three
	 * fields. The phone is always "", and a missing SNS id becomes "-1" in safeSignUpTask.
	 */
	public void signup() {
		safeSignUpTask(mLoginId, mLoginPwd, mResultName.get(2).substring(4, mResultName.get(2).length()), 
				mLoginEmail, "", mPrefs.getString("facebook_id", ""));
	}

	/**
	 * A new AsyncTask is built on every call because one task instance can execute only once; an
	 * unfinished earlier task is cancelled first.
	 */
	private void safeSignUpTask(String _strId, String _strPwd, 
			String _strKey, String _strEmail, String _strPhone, String _strFaceBookId) {
		
		if(mSignUpTask != null && mSignUpTask.getStatus() != AsyncTask.Status.FINISHED) {
			mSignUpTask.cancel(true);
	    }
		mSignUpTask = new SignUpTask();
		
		try {
			// "-1" marks an ordinary, non-SNS sign-up, and SignUpTask tests for exactly this
			// value.
			if(_strFaceBookId.equals("") || _strFaceBookId == null) {
				_strFaceBookId = "-1";
			}
			
			// Locale.US keeps lowercasing independent of the device language, so "ABI" always
			// becomes "abi".
			_strId = _strId.toLowerCase(Locale.US);
			
			mSignUpTask.execute(_strId, _strPwd, _strKey, _strEmail, _strPhone, _strFaceBookId);
		} catch(RejectedExecutionException e) {
			Log.w(TAG, e.toString());			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu _menu, View _v, ContextMenu.ContextMenuInfo _menuInfo) {
		super.onCreateContextMenu(_menu, _v, _menuInfo);

		_menu.add(0, MENU_MALE, 0, getString(R.string.gender_male));
		_menu.add(0, MENU_FEMALE, 0, getString(R.string.gender_female));
		_menu.add(0, MENU_CANCEL, 0, getString(R.string.gender_no));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;

		// 선택된 메뉴 아이템의 ID 값을 이용해서 분기 처리를 합니다.
		switch (item.getItemId()) {
			case MENU_MALE:
				mVcardSex = "M";
				mUserGender.setText(getString(R.string.gender_male));
				break;
			case MENU_FEMALE:
				mVcardSex = "F";
				mUserGender.setText(getString(R.string.gender_female));
				break;
			case MENU_CANCEL:
				mVcardSex = "";
				mUserGender.setText(getString(R.string.gender_no));
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
		}

		return result;
	}

	private void initActionBar() {
		// The cast matches the long-typed requestWindowFeature of the Sherlock activity.
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);		
		getSupportActionBar().setDisplayShowHomeEnabled(false);
	}

	/**
	 * Attaches a clickable span and a black colour span to the terms and policy words inside
	 * sign_up2. For example, with "Terms" starting at index 9, the spans cover 9 to 14. Both words
	 * must occur in sign_up2, because indexOf returns -1 otherwise and setSpan rejects a negative
	 * start.
	 */
	private void makeClickableSpan() {
		String strAll = getString(R.string.sign_up2);
		String strTerms = getString(R.string.terms);
		String strPolicy = getString(R.string.policy);
		
		int startTerms = strAll.indexOf(strTerms);
		int endTerms = startTerms + strTerms.length();
		
		int startPolicy = strAll.indexOf(strPolicy);
		int endPolicy = startPolicy + strPolicy.length();
		
		TermsSpan tSpan = new TermsSpan();
		PolicySpan pSpan = new PolicySpan();
		SpannableStringBuilder ssb = new SpannableStringBuilder(strAll);
		ssb.setSpan(tSpan, startTerms, endTerms, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(pSpan, startPolicy, endPolicy, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		ssb.setSpan(new ForegroundColorSpan(0xFF000000), startTerms, endTerms, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(new ForegroundColorSpan(0xFF000000), startPolicy, endPolicy, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		TextView tv = (TextView) findViewById(R.id.textView2);
		tv.setText(ssb);
		// LinkMovementMethod is what routes taps to the ClickableSpans; without it the spans would
		// not react.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	
	///////////////////////////////////////////////////////////
	// Image Pick + Edit
	private void doTakePhotoAction() {// 카메라 촬영 후 이미지 가져오기

		// 임시로 사용할 파일의 경로를 생성
		String fileName = "profile.jpg";

		// The camera writes its image to profile.jpg at the external storage root, and this URI is
		// used again when the PICK_FROM_CAMERA result starts the crop.
		mImageCaptureUri = Uri.fromFile(new File(Environment.
				getExternalStorageDirectory(), fileName));

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);

		startActivityForResult(intent, PICK_FROM_CAMERA);
	}

	private void doTakeAlbumAction() {// 앨범에서 이미지 가져오기

		// 앨범 호출
		Intent intent = new Intent(Intent.ACTION_PICK);
		// The album result carries the chosen image URI in its data, which onActivityResult reads.
		intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
		startActivityForResult(intent, PICK_FROM_ALBUM);
	}

	/**
	 * Returns the DATA column of the first row for the given content URI; managedQuery lets the
	 * activity manage the cursor's lifecycle.
	 */
	public String getRealImagePath(Uri uriPath) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uriPath, proj, null, null, null);
		int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();

		String path = cursor.getString(index);
		return path;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent _data) {
		// Cancelled or failed results are ignored, so backing out of the camera, album or crop
		// leaves the current picture unchanged.
		if (resultCode == RESULT_OK) {

			switch (requestCode) {
				case CROP_FROM_CAMERA: {
					Bundle extras = _data.getExtras();// crop된 bitmap 데이터 가져오기
					// The path is set even when the crop returns no extras, so SignUpTask may try
					// to upload a file that was never written.
					mPhotoPath = mContext.getCacheDir() + "/profile.jpg";

					if (extras != null) {
						Bitmap photo = extras.getParcelable("data");
						mUserImg.setImageBitmap(photo);

						// The cropped bitmap is written to the cache directory, and SignUpTask
						// later uploads it.
						storeCropImage(photo, mPhotoPath);
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
								.parse("file://" + mPhotoPath)));
					}

					break;
				}
				// Falls through on purpose: both sources go to the same crop step and differ only
				// in where the URI comes from.
				case PICK_FROM_ALBUM:
					// 이후의 처리가 카메라와 같으므로 일단 break없이 진행
				case PICK_FROM_CAMERA: {
					// Intent로 크롭 작업을 가능하게 한다.
					if (requestCode == PICK_FROM_ALBUM) {// 앨범에서 선택한 이미지의 uri
						mImageCaptureUri = _data.getData();
					}

					// Asks for a 1:1 crop scaled to 320x320; "return-data" true makes the crop
					// return the bitmap in the "data" extra read by the CROP_FROM_CAMERA case.
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(mImageCaptureUri, "image/*");

					intent.putExtra("outputX", 320);// CROP한 이미지의 x축 크기
					intent.putExtra("outputY", 320);// CROP한 이미지의 y축 크기
					intent.putExtra("aspectX", 1);// CROP 박스의 x축 비율
					intent.putExtra("aspectY", 1);// CROP 박스의 y축 비율
					intent.putExtra("scale", true);
					intent.putExtra("return-data", true);

					startActivityForResult(intent, CROP_FROM_CAMERA);// CROP_FROM_CAMERA case문 이동
				}
			}
		}
	}

	/**
	 * Saves the bitmap as a JPEG at quality 100, replacing any earlier file at that path. Errors
	 * are only printed, so a failed write leaves the file missing or partial.
	 */
	private void storeCropImage(Bitmap bitmap, String filePath) {
		File copyFile = new File(filePath);

		try {
			copyFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		BufferedOutputStream out = null;

		try {
			copyFile.createNewFile();
			out = new BufferedOutputStream(new FileOutputStream(copyFile));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized void onLoad(long _id, Uri _imageUri, Bitmap _bitmap) {		
		ImageView iv = mImageViewsToLoad.get(_id);
		
		if (iv != null) {
			// The Long tag is unboxed, so the ids are compared by value.
			if((Long) iv.getTag() == _id) {
				AlphaAnimation fadeIn = new AlphaAnimation(0.1f, 1.0f);
				fadeIn.setDuration(500);
				iv.setAnimation(fadeIn);
				iv.setImageBitmap(_bitmap);
				iv.startAnimation(fadeIn);
			}
			
			mImageViewsToLoad.remove(_id);
		}
	}
	
	private void setProfilePicture(ImageView _view, String _url) {
		try {
			// The new id goes into the view's tag so onLoad can tell whether this is still the
			// latest request for the view.
			long imageID = mCache.getNewID();			
			_view.setTag(imageID);
			// The cache returns a 100x100 bitmap at once when it has one and null otherwise; a
			// null result later arrives through onLoad.
			Bitmap bitmap = mCache.getBitmap(imageID, Uri.parse(_url), 100, 100, this);
			
			if (bitmap != null) {
				_view.setImageBitmap(bitmap);
			} else {
				// A placeholder shows until onLoad delivers the bitmap.
				_view.setImageResource(R.drawable.ico_photo);
				mImageViewsToLoad.put(imageID, _view);				
			}
		} catch(Resources.NotFoundException e) {
		} catch(IOException e) { 
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	///////////////////////////////////////////////////////////
	
	private boolean checkDoubleClick() {
		// The first click is accepted and recorded. Later clicks within 1000 ms return true
		// without moving the recorded time. For example, clicks at 0, 600 and 1100 ms are
		// accepted, rejected and accepted.
		if (mEntryTime == 0) {
			mEntryTime = System.currentTimeMillis();
		} else {
			if (System.currentTimeMillis() - mEntryTime < 1000) {
				return true;
			} else {
				mEntryTime = System.currentTimeMillis();
			}
		}
	
		return false;
	}
	
	@Override
	public void onBackPressed() {
		// Leaving this screen goes back to Loading and finishes this activity.
		super.onBackPressed();
		
		Intent intent = new Intent(mContext, Loading.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Parameters in order: id, password, key, email, phone, SNS id ("-1" for none).
	 */
	private class SignUpTask extends AsyncTask<String, Void, String> {// 회원가입
		ProgressDialog mProgressDlg;
		String mResult = "";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Blocks the screen until onPostExecute cancels the dialog.
			mProgressDlg = ProgressDialog.show(mContext, null, getString(R.string.sign_up_ing));
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			
			// send confirm mail
			String passwd = "";
			
			try {
				// The server gets the password as Base64 of its UTF-8 bytes; if encoding fails, an
				// empty string is sent.
				passwd = Base64Utils.encode(params[1].getBytes("UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			String phone = params[4];
						
			// Only a non-empty phone is encrypted; signup() always passes "", so none is sent from
			// here.
			if(!TextUtils.isEmpty(phone)) {
				try {
					phone = mAesUtil.encrypt(phone);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			
			result = WasManager.getInstance().sendAuthenticationMail(
					params[0], //id
					params[2], //key
					params[3], //email
					phone, //phone number
					params[5], //facebook id
					passwd); //passwd base64 encode
		
			String response = "";
			
			// For SNS sign-ups the mail reply decides. Otherwise an "ok" reply for an ordinary
			// sign-up also needs the separate email confirmation, and that reply decides.
			if(mIsSnsLogin) {
				response = result;
			} else {
				if(result.equals("result:ok;") && params[5].equals("-1")) {
					response = WasManager.getInstance().sendUserEmailConfirm(params[0], params[2]);
				} else {
					response = result;
				}
			}
						
			// Only "result:ok;" goes on to save credentials, set the photo and log in; each later
			// step catches its own errors.
			if (response.equals("result:ok;")) {
				try {					
					// The stored password is the encoded form, and it replaces mLoginPwd.
					mLoginPwd = EnDecrypt.getEnCodeData(mLoginPwd);
				} catch (Exception e) {
					e.printStackTrace();
				}
					
				mEditor.putString("login_id", mLoginId);//saved id
				mEditor.putString("login_pwd", mLoginPwd);//saved pwd
				mEditor.commit();
				
				// The upload name is the id plus the current milliseconds, such as
				// "user1_123456.jpg"; the upload reply becomes the vcard photo value and stays ""
				// on failure.
				if(!mPhotoPath.equals("")) {
					try {
						String time = String.valueOf(System.currentTimeMillis());
						String fileName = params[0] + "_" + time + ".jpg";
						
						mResult = FileManager.getInstance(mContext).upload(fileName, mPhotoPath, "http://api.upload.example/profile/profile.do");
					} catch(Exception e) {
						e.printStackTrace();
					}
				} else {
					mResult = mFacebookImg;
				}				
				
				try {
					// Mobile number and status are sent empty; the name is read from the field at
					// this point.
					WasManager.getInstance().updateUserVcard(
							params[0], //id
							mFullName.getText().toString(), //name
							mResult, //photo 
							"", //mobileNo, 
							mVcardSex, //gender
							"", //userStatus
							params[3]); //email
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					// The host comes from login_host, which UserNameCheckTask stores, so a
					// successful ID check must come first; port 5222 and SASL off are fixed here.
					String host = mPrefs.getString("login_host", "");

					ConnectionConfiguration cc = new ConnectionConfiguration(host, 5222);
					cc.setSASLAuthenticationEnabled(false);
					cc.setDebuggerEnabled(App.isDebuggable);
					TXMPPConnection conn = new TXMPPConnection(cc);

					if (conn != null) {
						if (conn.isConnected()) {
							conn.disconnect();
						}

						try {
							conn.connect();
							
							// Logs in with the plain password in params[1], not the encoded one
							// stored above.
							String res = XMPPHelper.getInstance(mContext).loginByShotlyAccount(params[0], params[1], host);
							
							// Any login reply other than "success" ends as "login_fail;", which
							// only shows a toast and keeps the user on this screen.
							if (!res.equals("success")) {
								response = "login_fail;";
							} else {
								response = "result:ok;";
							}
						} catch(Exception e) {
							e.printStackTrace();
							response = "login_fail;";
						}						
					} else {
						response = "fail";
					}
				} catch(Exception e) {
					e.printStackTrace();
					response = "login_fail;";
				}
			} else if (response.equals("result:no;")) {
				// "sign_fail;" has no own branch in onPostExecute and ends in the server-error
				// toast.
				response = "sign_fail;";
			} else {
				response = "fail";
			}

			return response;
		}

		@Override
		protected void onPostExecute(String _result) {
			super.onPostExecute(_result);
			
			try {
				// Cancelling the dialog may throw if the window is already gone, so errors are
				// only printed.
				mProgressDlg.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if ("result:ok;".equals(_result)) {
				// Without a readable phone number the flow goes to contact search; with one it
				// first asks for phone-number consent.
				String phoneNumber = PhoneInfo.getPhoneNumber(mContext);
				
				if("".equals(phoneNumber)) {
					Intent intent = new Intent(mContext, SearchContactFriendActivity.class);
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent(mContext, PhoneNumberAgreeActivity.class);
					startActivity(intent);
					finish();
				}
			} else if("login_fail;".equals(_result)) {
				Toast.makeText(mContext, getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
			} else if("fail".equals(_result)) {
				Toast.makeText(mContext, getString(R.string.signup_error), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext, getString(R.string.signup_server_error), Toast.LENGTH_SHORT).show();
			}
		}
	}

	//**************************************************************************
	// check ID duplicate
	//**************************************************************************
	private class UserNameCheckTask extends AsyncTask<Void, Void, String> {
		/**
		 * Asks the server whether the ID is available and, on success, stores the login host and
		 * marks the ID valid.
		 */
		String id;
		
		public UserNameCheckTask(String _id) {
			id = _id;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			setSupportProgressBarIndeterminateVisibility(true);
		}
		
		@Override
		protected String doInBackground(Void... _params) {
			String result = WasManager.getInstance().checkUserID(id);
			
			// Any reply without "result:ok" or "result:error" is treated as a network failure.
			if(!result.contains("result:ok") && !result.contains("result:error")) {
				result = "result:net_error";
			}

			return result;
		}

		@Override
		protected void onPostExecute(String _result) {
			super.onPostExecute(_result);
			
			setSupportProgressBarIndeterminateVisibility(false);
			
			String tmpName = "";
			mResultName.clear();
			// The split fields replace mResultName, which signup() reads later for the key.
			String[] value = _result.split(";");

			for (int i = 0; i < value.length; i++) {
				tmpName = value[i];
				mResultName.add(tmpName);
			}

			if (mResultName.get(0).equals("result:error")) {
				mUserNameValidIdCheck = false;
				Drawable usernameError = mContext.getResources().getDrawable(R.drawable.ico_username_error);
				mUsername.setCompoundDrawablesWithIntrinsicBounds(usernameError, null, null, null);
				Toast.makeText(mContext, getString(R.string.unavailable_id), Toast.LENGTH_SHORT).show();
			} else if(mResultName.get(0).equals("result:net_error")) {
				mUserNameValidIdCheck = false;
				Toast.makeText(mContext, getString(R.string.network_fail), Toast.LENGTH_SHORT).show();
			} else {
				Drawable usernameCorrect = mContext.getResources().getDrawable(R.drawable.ico_username_correct);
				mUsername.setCompoundDrawablesWithIntrinsicBounds(usernameCorrect, null, null, null);				
				mUserNameValidIdCheck = true;
				
				// Reads field 1, so a success reply must have at least two fields; if field 1 has
				// no "domain", mHost keeps its earlier value.
				if(mResultName.get(1).contains("domain")) {
					mHost = mResultName.get(1).replace("domain:", "");
				}

				mEditor.putString("login_host", mHost);
				mEditor.commit();
				
				Toast.makeText(mContext, getString(R.string.available_id), Toast.LENGTH_SHORT).show();
			}
		}
	}
	//**************************************************************************

	//**************************************************************************
	// check for FaceBook ID
	//**************************************************************************
	private class FaceBookIDCheckTask extends AsyncTask<Void, Void, String> {
		/**
		 * Asks the server whether the SNS id is already linked. "result:no" fills the SNS sign-up
		 * form, while "result:ok" shows a message and logs the SNS session out. Other replies
		 * change nothing.
		 */
		String id;
		
		public FaceBookIDCheckTask(String _id) {
			id = _id;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(Void... _params) {
			return WasManager.getInstance().requestUserInfoWithSNS(id);		
		}

		@Override
		protected void onPostExecute(String _result) {
			super.onPostExecute(_result);
			
			ArrayList<String> resultList = new ArrayList<String>();
			String[] value = _result.split(";");

			for (int i = 0; i < value.length; i++) {
				resultList.add(value[i]);
			}
		
			if (resultList.get(0).equals("result:no")) {
				initFacebook();
			} else if (resultList.get(0).equals("result:net_error")) {
				Toast.makeText(mContext, getString(R.string.network_fail), Toast.LENGTH_SHORT).show();
			} else if (resultList.get(0).equals("result:ok")) {
				Toast.makeText(mContext, getString(R.string.sns_no_add), Toast.LENGTH_SHORT).show();
				mSnsManager.logout();
			}
		}
	}
	//**************************************************************************
	//check for FaceBook ID
	//**************************************************************************
	
	// 이메일 중복체크
	private class UserEmailCheckTask extends AsyncTask<Void, Void, String> {
		/**
		 * isLoginBtn is true only when the sign-up button started the check, and then success
		 * opens the confirmation dialog.
		 */
		String mEmail;
		boolean isLoginBtn;
		
		public UserEmailCheckTask(String _email, boolean _isLoginBtn) {
			mEmail = _email;
			isLoginBtn = _isLoginBtn;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			setSupportProgressBarIndeterminateVisibility(true);
		}
		
		@Override
		protected String doInBackground(Void... _params) {
			String result;
			
			// A malformed address never reaches the server and maps to the "email_error" branch
			// below.
			if(EmailValidCheck.isValidEmail(mEmail)) {
				result = WasManager.getInstance().checkUserEmail(mEmail);
			} else {
				result = "email_error;";
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			setSupportProgressBarIndeterminateVisibility(false);
			
			String tmp = "";
			mResultEmail.clear();
			String[] value = result.split(";");

			for (int i = 0; i < value.length; i++) {
				tmp = value[i];
				mResultEmail.add(tmp);
			}

			// "result:error" shows the error but leaves mEmailValidCheck unchanged, unlike the
			// "result:no" and "email_error" branches.
			if (mResultEmail.get(0).equals("result:error")) {
				Drawable emailError = mContext.getResources().getDrawable(R.drawable.ico_email_error);
				mUserEmail.setCompoundDrawablesWithIntrinsicBounds(emailError, null, null, null);
				Toast.makeText(mContext, getString(R.string.unavailable_email), Toast.LENGTH_SHORT).show();
			}
			else if (mResultEmail.get(0).equals("result:ok")) {
				mEmailValidCheck = true;
				Toast.makeText(mContext, getString(R.string.available_email), Toast.LENGTH_SHORT).show();
				Drawable emailCorrect = mContext.getResources().getDrawable(R.drawable.ico_email_correct);
				mUserEmail.setCompoundDrawablesWithIntrinsicBounds(emailCorrect, null, null, null);
				
				if(isLoginBtn) {
					showEmailConfirmDialog();
				}
			}
			else if (mResultEmail.get(0).equals("result:no")) {
				mEmailValidCheck = false;
				mUserEmail.requestFocus();
				Drawable emailError = mContext.getResources().getDrawable(R.drawable.ico_email_error);
				mUserEmail.setCompoundDrawablesWithIntrinsicBounds(emailError, null, null, null);
				Toast.makeText(mContext, getString(R.string.unavailable_email), Toast.LENGTH_SHORT).show();		
			}
			else if (mResultEmail.get(0).equals("email_error")) {
				mEmailValidCheck = false;
				mUserEmail.requestFocus();
				Drawable emailError = mContext.getResources().getDrawable(R.drawable.ico_email_error);
				mUserEmail.setCompoundDrawablesWithIntrinsicBounds(emailError, null, null, null);
				Toast.makeText(mContext, getString(R.string.email_error), Toast.LENGTH_SHORT).show();								
			}
		}
	}

	/**
	 * Opens TermsActivity with type 0 for the terms text.
	 */
	private class TermsSpan extends ClickableSpan
	{		
	  @Override
	  public void onClick(View widget) {
		  Intent it = new Intent(SignUpActivity.this, TermsActivity.class);
		  it.putExtra("type", 0);
		  startActivity(it);
	  }	  
	}
	
	/**
	 * Opens TermsActivity with type 1 for the policy text.
	 */
	private class PolicySpan extends ClickableSpan
	{		
	  @Override
	  public void onClick(View widget) {
		  Intent it = new Intent(SignUpActivity.this, TermsActivity.class);
		  it.putExtra("type", 1);
		  startActivity(it);
	  }	  
	}
	
	/**
	 * Normalises the username as it is typed by removing spaces, lowercasing and stripping other
	 * characters. Each setText calls this watcher again with the new text, so it repeats until the
	 * text no longer changes.
	 */
	TextWatcher mTextWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			//check space
			if( s.toString().contains(" ") ) {
				mUsername.setText(s.toString().replace(" ", ""));
				mUsername.setSelection(s.toString().length()-1);
			}
			
			//check Upper
			for (int i=0; i<s.toString().length(); i++) {
				// A suffix is all capitals exactly when the last character is an ASCII capital, so
				// "abC" becomes "abc"; only the last character decides whether anything is
				// lowercased.
				if (isUpper(s.toString().substring(i))) {
					
					Toast.makeText(mContext, getString(R.string.id_LowerCase), Toast.LENGTH_SHORT).show();
					mUsername.setText(s.toString().toLowerCase(Locale.US));
					mUsername.setSelection(s.toString().length());
					
					break;
				}
			}
			
			if (s.toString().length() > 0){
				
				// Any remaining character that is not an ASCII letter or digit is stripped through
				// StringReplace, and the cursor moves to the end.
				if (!isInputFilter(s.toString())) {
					Toast.makeText(mContext, getString(R.string.id_eng_or_number), Toast.LENGTH_SHORT).show();
					mUsername.setText(StringReplace(s.toString()));
					mUsername.setSelection(mUsername.getText().toString().length());
				}
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};	
	
	/**
	 * Returning null keeps the inserted text and returning "" discards it. The whole chunk is
	 * tested at once, so pasting "ab-c" discards all four characters.
	 */
	public InputFilter filterAlphaNum = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			String rs = null;
			
            // The "+" needs at least one character, so an empty source is also answered with "".
            Pattern ps = Pattern.compile("^[a-zA-Z0-9]+$");
            if (!ps.matcher(source).matches())
            {
            	Toast.makeText(mContext, getString(R.string.id_eng_or_number), Toast.LENGTH_SHORT).show();
				rs = "";
            }

			return rs;
		}
	};
}
