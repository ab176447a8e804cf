/*
 * Lets the user pick friends from a locally stored contact list, upload a file and send the
 * returned link to each chosen friend over XMPP. onCreate reads the intent extras and preferences,
 * then fills mFriendList in sections: recent friends, then favorites (both on the UI thread), then
 * all contacts in LoadFriendListTask, each section led by a header row with an empty id. init()
 * filters mFriendList into mSearchList by the search text, builds a new adapter and re-checks a
 * preselected user; the text watcher calls it on every change. The send button checks the network
 * and requires a checked row, then UploadAsyncTask uploads mData and, on success, messages every
 * checked friend and finishes, or else offers a retry dialog. setFriendList appends to the shared
 * mTmpList, which each loader clears first, then sorts and copies into mFriendList.
 */
package ly.shot.activity.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import obdadex.android.ObdadexAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

import ly.shot.R;
import ly.shot.adapter.ChooseFriendsAdapter;
import ly.shot.db.DBAdapter;
import ly.shot.helper.XMPPHelper;
import ly.shot.manager.FileManager;
import ly.shot.util.NetworkUtil;
import ly.shot.util.SoundSearcher;
import ly.shot.vo.FriendsVo;

import org.jivesoftware.smack.util.StringUtils;

public class ChooseFriendListActivity extends SherlockActivity {
	private final String TAG = ChooseFriendListActivity.class.getSimpleName();
	/**
	 * Kept so safeLoadFriendListTask can cancel an unfinished load before starting another.
	 */
	private LoadFriendListTask mLoadFriendListTask = null;
	/**
	 * Full list in display order, header rows included; only ever appended to here, so init always
	 * filters the same source.
	 */
	private ArrayList<FriendsVo> mFriendList = null;
	/**
	 * Rows currently shown; the adapter and the item-click handler both index into this list, and
	 * init clears and refills it.
	 */
	private ArrayList<FriendsVo> mSearchList = null;
	/**
	 * Scratch list shared by the three loaders; onCreate's call order lets the two synchronous
	 * loaders finish with it before the background task clears and reuses it.
	 */
	private ArrayList<FriendsVo> mTmpList = null;
	private ListView mListView = null;
	private ChooseFriendsAdapter mAdapter = null;
	private EditText mSearchName;
	private ImageButton mSearchBtn, mSendBtn;
	private SharedPreferences mPrefs;
	private InputMethodManager imm;
	private TextView mChooseFriends, mNofriend;
	private LinearLayout mLinearLayout;
	/**
	 * Passed as the second argument of sendMessage for every recipient; stays null when the extra
	 * is absent.
	 */
	public  String mTime;
	/**
	 * Sent as the upload's data argument; set to null after a successful send.
	 */
	public String mData = "";
	private String mLoginId = "";
	/**
	 * Optional preselected recipient; init compares its parseName part with row ids and checks the
	 * matching rows.
	 */
	private String mUserId = "";
	private Context mContext;
	public Intent mIntent;
	/**
	 * Time of the last accepted send click in milliseconds; 0 means no click yet.
	 */
	private long mEntryTime = 0;
	private ArrayList<String> mRecentList;
	private UploadAsyncTask mUploadTask = null;
	
	//검색한 결과 가져오기
	TextWatcher mTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Refilters from mFriendList on each change; an empty box brings back the full list,
			// headers included.
			init();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_friend_list);
		
		initActionBar();
		 
		mContext = this;
		ObdadexAgent.onPageView(mContext); 
		ObdadexAgent.onTrace(mContext, getString(R.string.obdadex_trace_key), 3);
		
		// login_id defaults to "" when it has not been stored.
		mPrefs = this.getApplicationContext().getSharedPreferences("shotly_preference", Context.MODE_PRIVATE);
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		mIntent = getIntent();
		// Each extra replaces its default only when present, so mData and mUserId stay "" when
		// absent.
		if(mIntent.getStringExtra("mData") != null ) 
			mData = mIntent.getStringExtra("mData");

		if(mIntent.getStringExtra("mTime") != null ) 
			mTime = mIntent.getStringExtra("mTime");
		
		if(mIntent.getStringExtra("mUserId") != null ) 
			mUserId = mIntent.getStringExtra("mUserId");
		
		mLoginId = mPrefs.getString("login_id", "");

		//친구목록을 담을 ArrayList를 생성한다.
		mSearchList = new ArrayList<FriendsVo>();
		mFriendList = new ArrayList<FriendsVo>();
		mTmpList = new ArrayList<FriendsVo>();
		mRecentList = new ArrayList<String>();
		
		//친구를 선택하였을때 나타낼 레이아웃
		mLinearLayout = (LinearLayout) findViewById(R.id.LinearLayout1);
		
		//리스트 뷰를 생성한다.
		mListView = (ListView) this.findViewById(R.id.listview);
		
		//리스트 목록에서 선택한 친구들을 표시하는 텍스트 생성
		mChooseFriends = (TextView)findViewById(R.id.chooseName);
		
		//친구목록이 없을때 표시하는 텍스트 생성
		mNofriend = (TextView)findViewById(R.id.nofriend);
		
		//전송버튼 눌렀을때
		mSendBtn = (ImageButton)findViewById(R.id.sendBtn);
		mSendBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// checkDoubleClick returns true for a click within 1000 ms of the last accepted
				// one, and that click is ignored.
				if(!checkDoubleClick()) {
					Set<String> flist;
					NetworkUtil.NET_STATE netState = NetworkUtil.checkStatus(ChooseFriendListActivity.this);
					if(netState == NetworkUtil.NET_STATE.NETWORK_NONE){
						Toast.makeText(mContext, getString(R.string.network_fail), Toast.LENGTH_SHORT).show();
					} else {
						//체크된 친구 목록을 가져온다.
						flist = mAdapter.getCheckedList();
						if(flist.size() > 0) {
							executeUploadTask();
						} else 
							//친구목록을 선택하세요.
							Toast.makeText(mContext, getString(R.string.chooseFriend), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		//검색어를 입력받는 텍스트
		mSearchName = (EditText)findViewById(R.id.searchName);
		mSearchName.addTextChangedListener(mTextWatcher);
		
		//검색할때 쓰는 돋보기 모양 이미지
		mSearchBtn = (ImageButton)findViewById(R.id.searchBtn);
		
		//검색 한 후에 초기화 시키는 버튼
		mSearchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires the watcher, so init shows the whole list again.
				imm.hideSoftInputFromWindow(mSearchBtn.getWindowToken(), 0);
				mSearchName.setText("");	
			}
		});
		
		// Order sets the section order on screen: recent, favorites, then all contacts. Nothing
		// removes a friend listed in more than one section.
		initRecentList();
		initFavoriteList();
		safeLoadFriendListTask();
	}

	//최근대화리스트 읽어오기
	public void initRecentList(){
		mTmpList.clear();

		DBAdapter dbAdapter = null;
		
		try{
			dbAdapter = new DBAdapter(mContext);
			dbAdapter.openToRead();
	
			// Each entry is reduced with StringUtils.parseName before lookup, keeping only the
			// part before '@'.
			mRecentList = dbAdapter.selectRecentUser();
			if(mRecentList != null && mRecentList.size() > 0) {
				// Header row with an empty id and a fixed name; init excludes such names from
				// search results.
				FriendsVo userVo = new FriendsVo();
				userVo.setPhotoUrl("");
				userVo.setName(getString(R.string.recent_friends));		//최근친구
				userVo.setId("");
				userVo.setType("");
				userVo.setProfileText("");
				mFriendList.add(userVo);
				
				for(int i = 0 ; i < mRecentList.size() ; i++) {
					setFriendList(dbAdapter, StringUtils.parseName(mRecentList.get(i)), "");
				}
				
				// When no recent id resolved to an unblocked contact, the header just added is
				// last and is removed. Example: two recent ids, both blocked, leave mTmpList
				// empty, so the header is dropped.
				if(mFriendList.size() > 0 && mTmpList.size() == 0){
					mFriendList.remove(mFriendList.size() - 1);
				}
				
				// Sorted with FriendsVo's natural ordering, so each section is ordered on its own
				// below its header.
				Collections.sort(mTmpList); 
				mFriendList.addAll(mTmpList);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			if(dbAdapter != null) {
				dbAdapter.close();
			}
		}
	}
	
	//즐겨찾기리스트 읽어오기
	public void initFavoriteList() {
		mTmpList.clear();
		DBAdapter dbAdapter = null;
		Cursor c = null;
		
		try{
			dbAdapter = new DBAdapter(mContext);
			dbAdapter.openToRead();

			// Same query as the full load; only rows whose bookmark column is "1" count as
			// favorites.
			c = dbAdapter.selectContactFriendsList(mLoginId, "", "");
			if(c != null) {
				if(c.getCount() > 0) {
					FriendsVo userVo = new FriendsVo();
					userVo.setPhotoUrl("");
					userVo.setName(getString(R.string.add_favorite));
					userVo.setId("");
					userVo.setType("");
					userVo.setProfileText("");
					mFriendList.add(userVo);
				}
				
				while(c.moveToNext()){
					String friendId = c.getString(c.getColumnIndex("friend_id"));
					String favoriteUser = c.getString(c.getColumnIndex("bookmark"));
					// Writing the literal first keeps a null bookmark value from throwing.
					if("1".equals(favoriteUser)){
						setFriendList(dbAdapter, friendId, "");
					}
				}
			}
			if(mFriendList.size() > 0 && mTmpList.size() == 0){
				mFriendList.remove(mFriendList.size() - 1);
			}
			
			Collections.sort(mTmpList);
			mFriendList.addAll(mTmpList);
			
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			if(c != null && !c.isClosed()) c.close();
			if(dbAdapter != null) dbAdapter.close();
		}
	}
	
	//Adapter를 연결해주는 함수
	public void init() {
		//보여질 친구목록
		if(mFriendList != null) {
			
			// Rebuilt from scratch on each call so matches from an earlier search never linger.
			mSearchList.clear();
			mListView.setVisibility(View.VISIBLE);
			
			//검색할 이름
			String tmpSearchName = mSearchName.getText().toString();
			
			//검색할 이름이 공백이면 검색된 유저 리스트를 담는 테이블에 친구목록 DB에서 불러온 유저리스트를 담는다.
			if(tmpSearchName.equals("")) {
				mSearchList.addAll(mFriendList);
			} else {
				//검색할 이름이 공백이 아닐 때
				for(int i=0; i < mFriendList.size(); i++) {
					String tmpName = mFriendList.get(i).getName();
					// SoundSearcher.matchString decides the match; header names, and any name
					// containing the new-friends string, are then left out.
					if(SoundSearcher.matchString(tmpName, tmpSearchName)) {
						
						if(!tmpName.equals(getString(R.string.friends)) 
						&& !tmpName.contains(getString(R.string.new_friends))
						&& !tmpName.equals(getString(R.string.add_favorite))
						&& !tmpName.equals(getString(R.string.recent_friends))) {
							
							//조건에 맞는 데이터를 검색된 유저 리스트를 담는 테이블에 넣는다.
							if(mSearchList.size() != 0) {
								// Keeps only the first row for each display name. Example: "Kim"
								// in both the recent and the all-contacts sections yields one row;
								// two different friends with the same name also collapse to one.
								boolean isNameCheck = true;
								
								//검색된유저 리스트가 0보다크면 for문을 돈다
								for(int j=0; j < mSearchList.size(); j++) {
									//검색된 유저의 이름과 친구목록 DB의 유저 이름을 비교하여 같은 이름이 있다면
									//isNameCheck를 false로 바꾼다
									if(mSearchList.get(j).getName().equals(mFriendList.get(i).getName())){
										isNameCheck = false;
									}
								}
								//같은 유저가 없다면 검색된 유저리스트를 담는 테이블에 계속해서 담는다
								if(isNameCheck){
									mSearchList.add(mFriendList.get(i));
								}
							} else {
								mSearchList.add(mFriendList.get(i));
							}
						}
					}
				}
			}
			
			//문자열 검색 결과 리스트로 어댑터를 생성한다.
			mAdapter = new ChooseFriendsAdapter(ChooseFriendListActivity.this, R.layout.choose_friends_row, mSearchList);
			
			//전 액티비티에서 받아온 데이터가 null 값이 아닐때
			if(!mUserId.equals("") && mSearchList.size() > 0){
				for(int i=0; i < mSearchList.size(); i++){
					//전 액티비티에서 받아온 아이디는 '@' 뒤의 부분을 잘라내고 비교한다.
					//검색된 유저중에서 아이디와 일치하는 것이 있으면 그 체크박스안에 체크를 해준다.(mAdapter.setToggle(i);)
					if(mSearchList.get(i).getId().equals(StringUtils.parseName(mUserId))){
						mAdapter.setToggle(i);
						String tmpText = "";
						Set<String> result_List = null;
						result_List = mAdapter.getCheckedList();
						// Label reads "To (count) : " followed by the text before the first comma
						// of each checked entry, each followed by a comma. Example: two checked
						// friends A and B give "To (2) : A,B,".
						tmpText = "To (" + tmpText + Integer.toString(result_List.size()) + ") : ";
						for(String s : result_List){
					        String[] arrPage = s.split(",");
					        tmpText = tmpText + arrPage[0] + ",";
						} 
						mChooseFriends.setText(tmpText);
					} 
				}
			}
			mListView.setAdapter(mAdapter);
			mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int position,long id) {
					// Toggles every row with the clicked row's id, so copies of one friend in
					// different sections change together; header rows all share the id "".
					String positionId = mSearchList.get(position).getId();
					for(int i=0; i < mSearchList.size(); i++){
						if(mSearchList.get(i).getId().equals(positionId)) {
							mAdapter.setToggle(i);
						}
					}
					
					String tmpText = "";
					Set<String> result_List = null;
					result_List = mAdapter.getCheckedList();
					tmpText = "To (" + tmpText + Integer.toString(result_List.size()) + ") : ";
					for(String s : result_List){
				        String[] arrPage = s.split(",");
				        tmpText = tmpText + arrPage[0] + ",";
					} 
					mChooseFriends.setText(tmpText);
				}
			});
			

			// With nothing matching, the list and selection bar are hidden and the no-friend text
			// shown.
			if(mSearchList.size() == 0) {
				mLinearLayout.setVisibility(View.GONE);
				mListView.setVisibility(View.GONE);
				mNofriend.setVisibility(View.VISIBLE);
			} else {
				mLinearLayout.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.VISIBLE);
				mNofriend.setVisibility(View.GONE);
			}
		} else {
			// Reached only when mFriendList is null, which onCreate prevents by creating it first.
			mListView.setAdapter(null);
			mLinearLayout.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mNofriend.setVisibility(View.GONE);
		}
	}

	/**
	 * 액션바 초기화작업
	 */
	private void initActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	private void safeLoadFriendListTask() {
		// An unfinished earlier load is cancelled before a new one is started.
		if (mLoadFriendListTask != null && (mLoadFriendListTask.getStatus() != AsyncTask.Status.FINISHED)) {
			mLoadFriendListTask.cancel(true);
		}

		mLoadFriendListTask = new LoadFriendListTask();
		
		try {
			mLoadFriendListTask.execute();
		} catch (RejectedExecutionException e) {
			// If the executor refuses the task, this only logs it and the list stays unloaded.
			Log.w(TAG, "safeLoadFriendListTask()\n" + e.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	

	/*
	 * 하단부 친구목록을 표현
	 */
	private class LoadFriendListTask extends AsyncTask<String, Void, String> {

		/**
		 * Shown in onPreExecute and dismissed in onPostExecute.
		 */
		ProgressDialog mProgressDlg;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDlg = ProgressDialog.show(mContext, null, getString(R.string.loading)); 
			// Loading
		}
	
		@Override
		protected String doInBackground(String... params) {
			// Runs on a worker thread but appends to mTmpList and mFriendList, which the UI thread
			// also reads.
			mTmpList.clear();
			DBAdapter dbAdapter = null;
			Cursor c = null;
			// Result is the size of mFriendList, headers included, as a string; "0" means nothing
			// to show. Example: recent header plus 2 friends and the friends header plus 5
			// contacts give "9".
			String tmpCnt = "0";
			
			try{
				dbAdapter = new DBAdapter(mContext);
				c = dbAdapter.selectContactFriendsList(mLoginId, "", "");		//유저 연락처리스트 담을 cursor
				if(c != null) {
					while(c.moveToNext()){
						String friendId = c.getString(c.getColumnIndex("friend_id"));
						setFriendList(dbAdapter, friendId, "");			//친구목록을 DB에서 가져온다
					}
				}
				
				// This header is added after the contacts are resolved but before they are copied
				// in, so it still precedes them.
				if(c.getCount() > 0) {
					FriendsVo userVo = new FriendsVo();
					userVo.setPhotoUrl("");
					userVo.setName(getString(R.string.friends));
					userVo.setId("");
					userVo.setType("");
					userVo.setProfileText("");
					mFriendList.add(userVo);
				}
				
				Collections.sort(mTmpList); 
				mFriendList.addAll(mTmpList);
				
				if(mFriendList != null && mFriendList.size() != 0)
					tmpCnt = Integer.toString(mFriendList.size());

			} catch(Exception e){
				e.printStackTrace();
			} finally {
				if(c != null && !c.isClosed()) c.close();
				if(dbAdapter != null) dbAdapter.close();
			}
			return tmpCnt;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mProgressDlg.dismiss();
			
			// With a non-zero count, init builds the adapter the list needs.
			if("0".equals(result)){
				mLinearLayout.setVisibility(View.GONE);
				mListView.setVisibility(View.GONE);
				mNofriend.setVisibility(View.VISIBLE);
			} else {
				init();
				mAdapter.notifyDataSetChanged();
				mProgressDlg.dismiss();
			}
		}
	}
	
	//친구목록을 불러오는 함수
	public void setFriendList(final DBAdapter _dbAdapter, final String _friendId, final String _type) {
		// The query below is narrowed to _friendId, and the filled object is appended to mTmpList.
		FriendsVo userVo = new FriendsVo();
		boolean isNotBlockedUser = true;
		Cursor c = null;
		Cursor suggestCursor = null;
		Cursor blockCursor = null;

		//DB에서 친구의 연락처 정보를 가져온다
		try{ 
			c = _dbAdapter.selectContactFriendsList(mLoginId, "", _friendId);
			if(c != null) {
				while(c.moveToNext()){
					String friendId = c.getString(c.getColumnIndex("friend_id"));
					String domain = c.getString(c.getColumnIndex("domain"));
					String pic = c.getString(c.getColumnIndex("user_pic"));
					String name = c.getString(c.getColumnIndex("user_name"));
					String sName = c.getString(c.getColumnIndex("screen_name"));
					String profile = c.getString(c.getColumnIndex("user_profile"));
					
					// A contact with any row in the block table is skipped.
					blockCursor = _dbAdapter.selectBlockUser(friendId, domain);
					if(blockCursor != null && blockCursor.getCount() > 0) isNotBlockedUser = false;
					
					if(isNotBlockedUser) {
						// Falls back to screen_name when user_name is null or empty.
						if(name != null && !name.equals(""))
							userVo.setName(name);
						else 
							userVo.setName(sName);
						userVo.setDomain(domain);
						userVo.setPhotoUrl(pic);
						userVo.setId(friendId);
						userVo.setType(_type);
						userVo.setProfileText(profile);
						
						mTmpList.add(userVo); //유저 리스트의 객체 add
					}
					
					// Listing a contact also deletes any matching suggestion entry, so loading
					// this screen writes to the database.
					suggestCursor = _dbAdapter.selectSuggestUser(friendId, _friendId);
					if(suggestCursor!= null && suggestCursor.getCount() > 0){
						_dbAdapter.deleteSuggestUser(friendId, _friendId);		//추천객체로 등록되어있다면 삭제
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		} finally{
			if(c != null && !c.isClosed()) c.close();
			if(suggestCursor != null && !suggestCursor.isClosed()) suggestCursor.close();
			if(blockCursor != null && !blockCursor.isClosed()) blockCursor.close();
		}
	}
	
	/*
	 * 액션바에 있는 버튼에 따라 실행 시키는 코드
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home arrow acts like the back key.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@SuppressLint("NewApi")
	private void executeUploadTask(){
		// Any running upload is cancelled first; from Honeycomb on, the thread pool executor lets
		// the upload run beside other AsyncTasks instead of waiting behind them.
		cancelUploadTask();
		
		mUploadTask = new UploadAsyncTask();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			mUploadTask.execute();
		}
	}
	
	private void cancelUploadTask(){
		// cancel(true) leads to onCancelled, which dismisses that task's dialog.
		if(mUploadTask != null && (mUploadTask.getStatus() != AsyncTask.Status.FINISHED)){
			mUploadTask.cancel(true);
		}
	}
	
	private class UploadAsyncTask extends AsyncTask<String, Void, Boolean> {

		ProgressDialog mProgressDlg;
		String mResultMsg = "";
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDlg = ProgressDialog.show(ChooseFriendListActivity.this, null, getString(R.string.image_send_text));
		}
		
		@Override
		protected Boolean doInBackground(String... arg) {
			// The upload's returned string is kept in mResultMsg; an exception leaves it "", which
			// onPostExecute treats as failure and answers with the retry dialog.
			try {
				// File name is the login id plus ".jpg".
				String fileName = mLoginId + ".jpg"; //업로드할 이미지 이름(서버에 올릴 이미지 이름)
				//파일 업로드
				mResultMsg = FileManager.getInstance(mContext).upload(fileName, mData, "http://api.photo-app.example/app/upload.do");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
	
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			mProgressDlg.dismiss();
			
			// Success is judged only by the returned string containing "http", which is then sent
			// as the message body.
			if(mResultMsg.contains("http")){
				Set<String> result_List = null;		//예) 홍길동,uid1@d
				result_List = mAdapter.getCheckedList();
				// Each checked entry is split on ',' and its second part is the recipient. An
				// exception partway stops the remaining sends and shows the failure toast without
				// finishing.
				try{
					//체크된 친구 목록
					for(String s : result_List){
				        String[] arrPage = s.split(","); // ','를 기준으로 나눠서 저장한다. 예) arrPage[0] = 홍길동,    arrPage[1] = uid1@d
				        //등록하고자 하는 객체의 이름과 아이디 및 도메인을 넣어준다
				        XMPPHelper.getInstance(mContext).sendMessage(arrPage[1], mTime, mResultMsg); //이미지전송
					}
					//이미지를 서버로 전송 하였습니다 Toast로 띄어줌
					Toast.makeText(mContext, getString(R.string.image_send_success), Toast.LENGTH_SHORT).show();

					ObdadexAgent.onTrace(mContext, getString(R.string.obdadex_trace_key), 4);
					// Reports RESULT_OK to the caller before closing the screen.
					setResult(RESULT_OK);
					finish();
					mData = null;
				}catch(Exception e){
					e.printStackTrace();
					Toast.makeText(mContext, getString(R.string.state_filed), Toast.LENGTH_SHORT).show();
				}
			} else {
				showReUploadDialog();
			}
		}
		
		@Override
		protected void onCancelled() {
			mProgressDlg.dismiss();
			super.onCancelled();
		}
	};
	
	private void showReUploadDialog() {
		// The positive button reruns the whole upload; cancel only shows the failure toast and
		// leaves the screen open.
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				executeUploadTask();
			}
	    };
	    
	    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(mContext, getString(R.string.state_filed), Toast.LENGTH_SHORT).show();
			}
	    	
	    };
		new AlertDialog.Builder(mContext)
		.setMessage(R.string.resend_message)
		.setPositiveButton(R.string.resend, okListener)
		.setNegativeButton(R.string.cancel, cancelListener)
		.show();
	}
	
	private boolean checkDoubleClick() {
		// The first click records the time and is accepted. Example: clicks at t, t+400 and t+1200
		// are accepted, ignored and accepted, because an ignored click does not move mEntryTime.
		if(mEntryTime == 0){
			mEntryTime = System.currentTimeMillis();
		} else {
			if(System.currentTimeMillis() - mEntryTime < 1000) {
				return true;
			} else {
				mEntryTime = System.currentTimeMillis();
			}
		}
		return false;
    	
    }
}
