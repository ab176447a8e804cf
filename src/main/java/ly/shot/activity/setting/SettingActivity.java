/*
 * Runs the settings screen. On creation it opens the shared preference file, wires the buttons and
 * the social-login toggle, and starts LoadProfileTask, which fetches the vCard on a background
 * thread and fills the name, id and photo views. A photo change runs as a chain of activity
 * results: camera or gallery first, then a square crop. The crop is then written to the cache
 * directory and UploadPhotoTask sends it and updates the vCard. Logout, account deletion and the
 * notification and message-source menus all read, write or clear the same SharedPreferences that
 * init() opens. A finished social login arrives as a Message through SNSLoginHandler and starts
 * FaceBookIDCheckTask, which keeps the link only for the current login id.
 */
package ly.shot.activity.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources.NotFoundException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;

import obdadex.android.ObdadexAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import ly.shot.App;
import ly.shot.R;
import ly.shot.cache.ImageCache;
import ly.shot.custom.ShotlyDialog;
import ly.shot.handler.WeakReferenceHandler;
import ly.shot.helper.XMPPHelper;
import ly.shot.manager.FileManager;
import ly.shot.manager.ProfileManager;
import ly.shot.manager.SnsManager;
import ly.shot.manager.WasManager;
import ly.shot.util.EnDecrypt;
import ly.shot.util.PhoneInfo;
import ly.shot.util.Utils;
import ly.shot.vo.VcardVo;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.TXMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;

import cyvidex.Oauth2AccessToken;
import cyvidex.util.AccessTokenKeeper;

/**
 * Most buttons share the one onClick switch below, registered in init(). The two link buttons and
 * the toggle use their own anonymous listeners instead.
 */
public class SettingActivity extends SherlockActivity implements OnClickListener {
    private final String            TAG             = SettingActivity.class.getSimpleName();

    /**
     * Request codes for the photo chain. CROP_FROM_CAMERA is used for crops from both the camera
     * and the album.
     */
    private static final int        PICK_FROM_CAMERA    = 1;
    private static final int        PICK_FROM_ALBUM = 2;
    private static final int        CROP_FROM_CAMERA    = 3;

    /**
     * Opened in init(). The single mEditor is reused by setNotification and setMessageFrom, which
     * commit on every change.
     */
    private SharedPreferences       mPrefs;
    private Editor                  mEditor;

    /**
     * Assigned from TXMPPConnection.getInstance() in logout and DeleteAccountTask, and read by the
     * logout thread after that assignment.
     */
    private TXMPPConnection         mConnection         = null;
    private ImageView               imgPhoto;
    /**
     * Request code for EditProfileActivity. Its value 0 differs from the photo codes 1 to 3, so
     * onActivityResult can switch on all four.
     */
    private final int               REQUEST_PROFILE     = 0;
    /**
     * Written by LoadProfileTask off the main thread and null when getProfile returns null.
     * UploadPhotoTask reads it to resend the other vCard fields with the new image URL.
     */
    private VcardVo                 mProfile;
    private ProfileManager          mProfileManager;

    /**
     * Source of the crop: the external-storage file for a camera shot, or the gallery item's Uri
     * after an album pick.
     */
    private Uri                     mImageCaptureUri;
    /**
     * Cache-directory path of the cropped JPEG. It is set when the crop returns, and
     * UploadPhotoTask uploads it and deletes it on success.
     */
    private String                  mPhotoPath          = "";

    /**
     * Kept in a field so the OK listener can find the password field inside the dialog it belongs
     * to.
     */
    private ShotlyDialog            mDeleteAccountDialog;

    private Oauth2AccessToken       mAccessToken;

    private String                  mFaceToken          = "";
    private ToggleButton            mToggleSNSButton;
    /**
     * Current user's id from preferences. FaceBookIDCheckTask compares it with the id the server
     * reports for the social account.
     */
    private String                  mLoginId            = "";
    private SnsManager              mSnsManager         = null;
    private ImageCache              mCache              = null;

    private Button                  mFaceBookBtn;
    private Button                  mTwitterBtn;

    /**
     * The execute helpers cancel an unfinished earlier instance before starting a new one, so only
     * one of each task is tracked at a time.
     */
    private LoadProfileTask         mLoadProfileTask    = null;
    private DeleteAccountTask       mDeleteAccountTask  = null;

    /**
     * Owned by DeleteAccountTask, which shows it in onPreExecute and dismisses it in
     * onPostExecute.
     */
    private ProgressDialog          mProgressDialog     = null;
    /**
     * Created at construction and handed to SnsManager in onCreate, so login callbacks reach
     * onMessageReceived.
     */
    private SNSLoginHandler         mHandler            = new SNSLoginHandler(this);

    private ImageView               snsImg;
    private TextView                mSnsLoginText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features such as the indeterminate progress bar must be requested before the
        // content view is set, so this runs ahead of setContentView.
        initActionBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);

        ObdadexAgent.onPageView(this);

        mSnsManager = SnsManager.getInstance(this);

        mAccessToken = AccessTokenKeeper.readAccessToken(this);
        mProfileManager = ProfileManager.getInstance();

        mFaceBookBtn = (Button) findViewById(R.id.fbBtn);
        mFaceBookBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://facebook.com/exampleapp")));
            }
        });

        mTwitterBtn = (Button) findViewById(R.id.twitterBtn);
        mTwitterBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/exampleapp")));
            }
        });

        mCache = ImageCache.getInstance(SettingActivity.this);
        // Registering the handler lets SnsManager report a finished login back to this activity.
        mSnsManager.setHandler(mHandler);

        snsImg = (ImageView) findViewById(R.id.imageView4);
        mSnsLoginText = (TextView) findViewById(R.id.textView3);
        // The social-login row shows the Weibo icon and label when PhoneInfo reports a China
        // MCC/MNC, and the Facebook ones otherwise.
        if (PhoneInfo.isMccMncChina(this)) {
            snsImg.setBackgroundResource(R.drawable.btn_weibo_normal);
            mSnsLoginText.setText(R.string.weibo_login);

        } else {
            snsImg.setBackgroundResource(R.drawable.btn_facebook_normal);
            mSnsLoginText.setText(R.string.facebook_login);
        }

        // init() opens mPrefs, which LoadProfileTask reads, so it must run before
        // executeLoadProfileTask.
        init();
        executeLoadProfileTask();
    }

    /**
     * Only message code 0 is acted on; any other code is ignored.
     */
    private void onMessageReceived(Message _msg) {
        switch (_msg.what) {
            case 0:
                // SNS login finished: check that the SNS account belongs to this user
                new FaceBookIDCheckTask(mPrefs.getString("facebook_id", "")).execute();
                break;
        }
    }

    @SuppressLint("NewApi")
    private void init() {
        // Hides the indeterminate spinner that initActionBar enabled as a window feature.
        setSupportProgressBarIndeterminateVisibility(false);

        // Every preference this screen reads, writes or clears lives in this one file.
        mPrefs = getSharedPreferences("shotly_preference", Activity.MODE_PRIVATE);
        mEditor = mPrefs.edit();

        mFaceToken = mPrefs.getString("facebook_token", "");
        mLoginId = mPrefs.getString("login_id", "");

        imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
        imgPhoto.setOnClickListener(this);

        Button btnEditProfile = (Button) findViewById(R.id.btnEditProfile);
        btnEditProfile.setOnClickListener(this);

        Button btnLogout = (Button) findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(this);

        Button btnNotifyFrom = (Button) findViewById(R.id.btnMessageFrom);
        btnNotifyFrom.setOnClickListener(this);

        Button btnNotify = (Button) findViewById(R.id.btnNotify);
        btnNotify.setOnClickListener(this);

        Button btnTerms = (Button) findViewById(R.id.btnTerms);
        btnTerms.setOnClickListener(this);

        Button btnDelete = (Button) findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(this);

        Button btnManageFriend = (Button) findViewById(R.id.btnManageFriend);
        btnManageFriend.setOnClickListener(this);

        mToggleSNSButton = (ToggleButton) findViewById(R.id.toggleButton1);
        // The toggle's initial state is set before the listener is attached, so it starts no login
        // or logout.
        if (mSnsManager.isLogin(SettingActivity.this)) {
            mToggleSNSButton.setChecked(true);
        } else {
            mToggleSNSButton.setChecked(false);
        }
        mToggleSNSButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching on while not logged in reverts the switch and starts the login. The
                // switch is turned on later by FaceBookIDCheckTask once the server confirms the
                // account. Switching off logs out.
                if (isChecked) {
                    if (!mSnsManager.isLogin(SettingActivity.this)) {
                        mToggleSNSButton.setChecked(false);
                        mSnsManager.loginConnect(SettingActivity.this);
                    }
                } else {
                    mSnsManager.logout();
                    Toast.makeText(SettingActivity.this, getString(R.string.sns_log_out), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The test button is shown and wired only in debuggable builds.
        if (App.isDebuggable) {
            Button btnTest = (Button) findViewById(R.id.btnTest);
            btnTest.setVisibility(View.VISIBLE);
            btnTest.setOnClickListener(this);
        }
    }

    private void initActionBar() {
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves like back, so the refresh result set in onBackPressed is also returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnTest: {
                Intent itTest = new Intent(this, TestActivity.class);
                startActivity(itTest);
            }
                break;
            case R.id.imgPhoto:
                showDialog();
                break;
            case R.id.btnEditProfile: {
                Intent itEdit = new Intent(this, EditProfileActivity.class);
                startActivityForResult(itEdit, REQUEST_PROFILE);
            }
                break;
            case R.id.btnLogout:
                logout();
                break;
            case R.id.btnMessageFrom: {
                // The context menu is registered at click time and then opened at once.
                // onCreateContextMenu picks the menu by the view's id.
                registerForContextMenu(v);
                v.showContextMenu();
            }
                break;
            case R.id.btnNotify: {
                registerForContextMenu(v);
                v.showContextMenu();
            }
                break;
            case R.id.btnManageFriend:
                startActivity(new Intent(this, ManageFriendActivity.class));
                break;
            case R.id.btnTerms:
                startActivity(new Intent(this, TermsActivity.class));
                break;
            case R.id.btnDelete: {
                showDeleteDialog();
            }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Every back or up navigation returns result code 3 with refresh=true to the caller.
        Intent it = new Intent();
        it.putExtra("refresh", true);
        setResult(3, it);

        super.onBackPressed();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (v.getId() == R.id.btnMessageFrom) {
            // A value of 0, which is also the default when the key is missing, checks "all"; any
            // other stored value checks "friends".
            int from = mPrefs.getInt("set_message_from", 0);

            getMenuInflater().inflate(R.menu.menu_message_from, menu);
            if (from == 0) {
                menu.findItem(R.id.message_from_all).setChecked(true);
            } else {
                menu.findItem(R.id.message_from_friend).setChecked(true);
            }
        }

        if (v.getId() == R.id.btnNotify) {
            // A value of 2 checks vibrate and 1 checks sound. Anything else checks "all",
            // including the -1 that the "all" item stores and the default 0 when the key is
            // missing.
            int noti = mPrefs.getInt("set_notification", 0);

            getMenuInflater().inflate(R.menu.menu_notification, menu);
            if (noti == 2) {
                menu.findItem(R.id.notify_vibrate).setChecked(true);
            } else if (noti == 1) {
                menu.findItem(R.id.notify_sound).setChecked(true);
            } else {
                menu.findItem(R.id.notify_all).setChecked(true);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Each choice is committed to preferences immediately, and super still runs for default
        // handling.
        switch (item.getItemId()) {
            case R.id.message_from_all:
                setMessageFrom(0);
                break;
            case R.id.message_from_friend:
                setMessageFrom(1);
                break;
            case R.id.notify_vibrate:
                setNotification(2);
                break;
            case R.id.notify_sound:
                setNotification(1);
                break;
            case R.id.notify_all:
                setNotification(-1);
                break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * The dialog is inflated from a layout holding the password field. The OK handler passes the
     * typed text to the delete task and then dismisses the dialog.
     */
    private void showDeleteDialog() {
        ShotlyDialog.Builder builder = new ShotlyDialog.Builder(this);
        builder.setContentView(R.layout.dialog_delete_account);

        builder.setButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // mDeleteAccountDialog is assigned by builder.show() before any button can be
                // pressed, so it is set when this runs.
                EditText edtPwd = (EditText) mDeleteAccountDialog.findViewById(R.id.edtPassword);
                executeDeleteAccountTask(edtPwd.getText().toString());
                mDeleteAccountDialog.dismiss();
            }
        });

        mDeleteAccountDialog = builder.show();
    }

    /**
     * Proceeds only when the XMPP connection exists and is connected. Otherwise it shows a network
     * error and retries login on a new thread, leaving preferences untouched.
     */
    private void logout() {
        mConnection = TXMPPConnection.getInstance();
        if (mConnection != null && mConnection.isConnected()) {
            // Preferences are wiped on the calling thread before finish(), so the stored login is
            // gone whatever the background thread does.
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.clear();
            editor.commit();
            // The disconnect, SNS logout and notification cleanup run on a separate thread, so
            // finish() does not wait for them.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    mConnection.disconnect();
                    mSnsManager.logout();
                    NotificationManager notiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notiManager.cancelAll();

                    App.setNotiJid("");
                }
            });
            t.start();
            // Returns RESULT_OK right after starting the thread, without waiting for it to
            // complete.
            setResult(RESULT_OK);
            finish();
        } else {
            Toast.makeText(SettingActivity.this, getString(R.string.network_fail), Toast.LENGTH_SHORT).show();
            try {
                new Thread() {

                    @Override
                    public void run() {
                        XMPPHelper.getInstance(SettingActivity.this).retryLogin();
                    }
                }.start();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    @SuppressLint("NewApi")
    private void executeDeleteAccountTask(String _pwd) {
        // Cancels an unfinished earlier delete task before replacing the field.
        cancelDeleteAccountTask();
        mDeleteAccountTask = new DeleteAccountTask(_pwd);
        // From Honeycomb on, plain execute() runs AsyncTasks one after another on a single thread.
        // The pool executor lets this task run alongside others, such as the profile load.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mDeleteAccountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mDeleteAccountTask.execute();
        }
    }

    private void cancelDeleteAccountTask() {
        if (mDeleteAccountTask != null && mDeleteAccountTask.getStatus() != AsyncTask.Status.FINISHED) {
            mDeleteAccountTask.cancel(true);
        }
    }

    private void setNotification(int flag) {
        // Takes 2 for vibrate, 1 for sound and -1 for all, as passed from onContextItemSelected.
        mEditor.putInt("set_notification", flag);
        mEditor.commit();
        Log.v(TAG, "noti flag : " + flag);
    }

    private void setMessageFrom(int flag) {
        mEditor.putInt("set_message_from", flag);
        mEditor.commit();
    }

    /**
     * Decodes the stored login_pwd with EnDecrypt and compares it with the typed text. A decode
     * failure leaves decPwd empty, and an empty decoded value never matches, so a missing stored
     * password always returns false.
     */
    private boolean checkPwd(String pwd) {
        String encPwd = mPrefs.getString("login_pwd", "");
        String decPwd = "";
        try {
            decPwd = EnDecrypt.getDeCodeData(encPwd);
        } catch (Exception _e) {
        }

        return decPwd.length() > 0 && pwd.equals(decPwd);
    }

    /**
     * ImageCache loads the URL into imgPhoto. A missing resource is logged as a warning, and any
     * other exception is printed and ignored.
     */
    private void loadPhoto(String _url) {
        try {
            mCache.setBitmap(Uri.parse(_url), imgPhoto);
        } catch (NotFoundException e) {
            Log.w(TAG, "setItemIconBitmap()\n" + e.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers camera, gallery or cancel. The first two start the result chain handled in
     * onActivityResult.
     */
    private void showDialog() {
        DialogInterface.OnClickListener cameraListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doTakePhotoAction();
            }
        };

        DialogInterface.OnClickListener albumListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doTakeAlbumAction();
            }
        };

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        new AlertDialog.Builder(this).setTitle(R.string.pick_image).setPositiveButton(R.string.pick_camera, cameraListener)
                .setNeutralButton(R.string.pick_album, albumListener).setNegativeButton(R.string.cancel, cancelListener).show();

    }

    private void doTakePhotoAction() {
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        String url = "profile.jpg";
        // The camera writes the full image to profile.jpg on external storage. The Uri is kept in
        // a field because onActivityResult needs it to start the crop.
        mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), url));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
        startActivityForResult(intent, PICK_FROM_CAMERA);
    }

    private void doTakeAlbumAction() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
        startActivityForResult(intent, PICK_FROM_ALBUM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any cancelled step stops the chain here, including a return from the edit-profile
        // screen. So the profile reloads only when EditProfileActivity returns RESULT_OK.
        if (resultCode != RESULT_OK) {

            return;
        }

        switch (requestCode) {
            case PICK_FROM_CAMERA: {
                // Requests a 1:1 crop scaled to 320 by 320, returned inline as a Bitmap in the
                // "data" extra because return-data is true.
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(mImageCaptureUri, "image/*");
                intent.putExtra("outputX", 320);
                intent.putExtra("outputY", 320);
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("scale", true);
                intent.putExtra("return-data", true);
                startActivityForResult(intent, CROP_FROM_CAMERA);

                break;
            }

            case PICK_FROM_ALBUM: {
                // For a gallery pick the source Uri comes from the returned Intent and replaces
                // the camera file Uri.
                mImageCaptureUri = data.getData();
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(mImageCaptureUri, "image/*");
                intent.putExtra("outputX", 320);
                intent.putExtra("outputY", 320);
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("scale", true);
                intent.putExtra("return-data", true);
                // Album crops reuse CROP_FROM_CAMERA, so both sources share the same result
                // handling.
                startActivityForResult(intent, CROP_FROM_CAMERA);

                break;
            }

            case REQUEST_PROFILE: {
                executeLoadProfileTask();
                break;
            }

            case CROP_FROM_CAMERA: {
                // With no extras, nothing is shown, stored or uploaded.
                final Bundle extras = data.getExtras();

                // The crop goes to the app cache directory rather than external storage, and this
                // path is what UploadPhotoTask sends.
                mPhotoPath = getCacheDir() + "/profile.jpg";
                if (extras != null) {
                    Bitmap photo = extras.getParcelable("data");

                    imgPhoto.setImageBitmap(photo);
                    storeCropImage(photo, mPhotoPath);
                    // Asks the media scanner to index the crop's source, which for a camera shot is
                    // the file the camera wrote to external storage.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mImageCaptureUri));
                    // Runs on AsyncTask's default executor, unlike the load and delete tasks.
                    new UploadPhotoTask().execute();
                }
                break;
            }
        }
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to filePath. Failures are only printed, so the
     * caller carries on either way.
     */
    private void storeCropImage(Bitmap bitmap, String filePath) {
        File copyFile = new File(filePath);

        try {
            copyFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            copyFile.createNewFile();
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(copyFile));

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    private void executeLoadProfileTask() {
        // Replaces any earlier load still running, for example when the profile is reloaded after
        // editing.
        cancelLoadProfileTask();
        mLoadProfileTask = new LoadProfileTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mLoadProfileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mLoadProfileTask.execute();
        }
    }

    private void cancelLoadProfileTask() {
        // cancel(true) leads to LoadProfileTask.onCancelled, which dismisses that task's progress
        // dialog.
        if (mLoadProfileTask != null && mLoadProfileTask.getStatus() != AsyncTask.Status.FINISHED) {
            mLoadProfileTask.cancel(true);
        }
    }

    /**
     * Uploads the cached crop under the login id, an underscore and the current milliseconds, e.g.
     * user1_12345.jpg. A response containing "http" is taken as the new image URL.
     */
    private class UploadPhotoTask extends AsyncTask<Void, Void, Boolean> {
        ProgressDialog  mProgressDlg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A modal progress dialog covers the screen until onPostExecute dismisses it.
            mProgressDlg = ProgressDialog.show(SettingActivity.this, null, getString(R.string.phonenumber_add));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean b;
            try {
                String mTime = String.valueOf(System.currentTimeMillis());
                String id = mPrefs.getString("login_id", "");
                String fileName = id + "_" + mTime + ".jpg";
                String strRes = FileManager.getInstance(SettingActivity.this).upload(fileName, mPhotoPath, "http://api.service.example/app/profile.do");

                // A response without "http" counts as failure and leaves mProfile unchanged.
                if (strRes.contains("http")) {
                    mProfile.setProfileImg(strRes);
                    // Resends every vCard field with only the image replaced, so the name, message
                    // and other loaded values are kept on the server.
                    WasManager.getInstance().updateUserVcard(id, mProfile.getUserName(), mProfile.getProfileImg(), mProfile.getMsg(), mProfile.getSex(), mProfile.getSocialUrl(), mProfile.getEmail());
                    b = true;
                } else {
                    b = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                b = false;
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            mProgressDlg.dismiss();

            // On success the local crop is deleted because the server now has it. On failure it
            // stays and a toast is shown.
            if(result) {
                File f = new File(mPhotoPath);
                if(f.exists()) {
                    f.delete();
                }
            } else {
                Toast.makeText(SettingActivity.this, getString(R.string.phonenumber_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches the vCard for the full jid login_id@login_host, e.g. user1@host, and fills the
     * nickname, id and photo views when it completes.
     */
    private class LoadProfileTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog  progressDialog;
        @Override
        protected void onPreExecute() {
            progressDialog = Utils.showProgressDialog(SettingActivity.this, null, getString(R.string.loading));
        }

        @Override
        protected void onCancelled() {
            // A cancelled load dismisses its own dialog here, because onPostExecute does not run
            // after cancellation.
            Utils.dismissProgressDialog(progressDialog);
            super.onCancelled();
        }
        @Override
        protected Void doInBackground(Void... params) {
            mProfile = new VcardVo();
            mProfile = mProfileManager.getProfile(mPrefs.getString("login_id", "") + "@" + mPrefs.getString("login_host", ""));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Utils.dismissProgressDialog(progressDialog);
            // A null profile leaves the views unchanged, but the dialog is still dismissed above.
            if (mProfile != null) {
                TextView txtNickName = (TextView) findViewById(R.id.txtNickName);
                TextView txtUserId = (TextView) findViewById(R.id.txtUserId);

                txtNickName.setText(mProfile.getUserName());
                txtUserId.setText(mPrefs.getString("login_id", ""));

                loadPhoto(mProfile.getProfileImg());
            }
        }
    }

    /**
     * Deletes the account only after the typed password matches the stored one. It reports "ok",
     * "fail", "disconnect" or "pwd_fail" to onPostExecute.
     */
    private class DeleteAccountTask extends AsyncTask<Void, Void, String> {
        String pwd;

        public DeleteAccountTask(String _pwd) {
            pwd = _pwd;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = Utils.showProgressDialog(SettingActivity.this, null, getString(R.string.loading));
        }

        @Override
        protected String doInBackground(Void... _params) {
            String result;
            if (checkPwd(pwd)) {
                String res = "";
                mConnection = TXMPPConnection.getInstance();

                // A missing connection yields "disconnect"; any exception from the server calls
                // yields "fail".
                if (mConnection != null) {
                    AccountManager am = mConnection.getAccountManager();
                    try {
                        am.deleteAccount();

                        SharedPreferences.Editor editor = mPrefs.edit();
                        // The name passed to retireUser is parsed from the connection's full user
                        // jid. Preferences are cleared only after both server calls return without
                        // throwing.
                        WasManager.getInstance().retireUser(StringUtils.parseName(mConnection.getUser()));
                        editor.clear();
                        editor.commit();

                        result = "ok";
                    } catch (XMPPException e) {
                        e.printStackTrace();
                        result = "fail";
                        Log.e(TAG, "deldeteAccount : " + res);
                    } catch (Exception e) {
                        result = "fail";
                        e.printStackTrace();
                    }
                } else {
                    result = "disconnect";
                }
            } else {
                result = "pwd_fail";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String _result) {
            super.onPostExecute(_result);
            // A "fail" result shows no message. Every outcome dismisses the progress dialog at the
            // end.
            if (_result.equals("ok")) {
                Toast.makeText(SettingActivity.this, R.string.delete_account_success, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            } else if (_result.equals("disconnect")) {
                Toast.makeText(SettingActivity.this, getString(R.string.network_fail), Toast.LENGTH_SHORT).show();
                XMPPHelper.getInstance(SettingActivity.this).retryLogin();
            } else if (_result.equals("pwd_fail")) {
                Toast.makeText(SettingActivity.this, R.string.password_match_fail, Toast.LENGTH_SHORT).show();
            }
            Utils.dismissProgressDialog(mProgressDialog);
        }
    }

    /**
     * Asks the server which user owns the given SNS id, and keeps the SNS session only when that
     * user is the one logged in here.
     */
    private class FaceBookIDCheckTask extends AsyncTask<Void, Void, String> {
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
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            ArrayList<String> mResult = new ArrayList<String>();
            // The reply is split on semicolons into key:value parts. For example,
            // "result:ok;userid:user1" gives tmpId "user1".
            String[] value = result.split(";");
            for (int i = 0; i < value.length; i++) {
                mResult.add(value[i]);
            }

            // "result:no" is reported as a successful login and leaves the toggle as it is.
            if (mResult.get(0).equals("result:no")) {
                Toast.makeText(SettingActivity.this, getString(R.string.login_ok), Toast.LENGTH_SHORT).show();
            } else if (mResult.get(0).equals("result:net_error")) {
                Toast.makeText(SettingActivity.this, getString(R.string.network_fail), Toast.LENGTH_SHORT).show();
            } else if (mResult.get(0).equals("result:ok")) {
                String tmpId = "";
                if (mResult.get(1).contains("userid")) {
                    tmpId = mResult.get(1).replace("userid:", "");
                }

                // A different id logs the SNS session out and turns the toggle off; a matching id
                // turns it on.
                if (!mLoginId.equals(tmpId)) {
                    Toast.makeText(SettingActivity.this, getString(R.string.sns_no_add), Toast.LENGTH_SHORT).show();

                    mSnsManager.logout();
                    mToggleSNSButton.setChecked(false);
                } else {
                    mToggleSNSButton.setChecked(true);
                    Toast.makeText(SettingActivity.this, getString(R.string.login_ok), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Declared static, so it holds no implicit reference to the activity. WeakReferenceHandler
     * supplies the parent passed to handleMessage.
     */
    private static class SNSLoginHandler extends WeakReferenceHandler<SettingActivity> {
        public SNSLoginHandler(SettingActivity _parent) {
            super(_parent);
        }

        @Override
        protected void handleMessage(Message _msg, SettingActivity _parent) {
            _parent.onMessageReceived(_msg);
        }
    }
}
