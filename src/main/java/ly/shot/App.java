package ly.shot;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import ly.shot.manager.ProfileManager;
import ly.shot.service.ShotlyService;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

@ReportsCrashes(formKey = "", formUri = "http://203.0.113.10:5984/acra-shotly/_design/acra-storage/_update/report", formUriBasicAuthLogin = "YOUR_ACRA_LOGIN", formUriBasicAuthPassword = "YOUR_ACRA_PASSWORD", httpMethod = HttpSender.Method.PUT, reportType = HttpSender.Type.JSON)
public class App extends Application {	
	
	/**
	 * 앱의 버전이 디버그 버전인지 체크하기 위한 Flag
	 * 
	 */
	public static boolean isDebuggable = false;
	
	/**
	 * 히스토리에서 대화방으로 건너갈경우 필요한 상대방의 JID 값을 가진 멤버변수
	 * 
	 */
	private static String mHistoryJid = "";
	/**
	 * 팝업노티에서 대화방으로 건너갈경우 필요한 상대방의 JID 값을 가진 멤버변수
	 * 
	 */
	private static String mNotiJid = "";
	/**
	 * Shots 리스트를 사용하는 클래스간의 이미지 생성유무를 체크하는 변수
	 * 
	 */
	public static boolean mIsShotsCreated = false;
	public static String mAppVersion = null;	
	
	/**
	 * App 클래스가 처음 시작시 호출되게 되는 함수
	 * isDebuggable 변수값을 세팅함 
	 * 
	 */
	@Override
    public void onCreate() {
        super.onCreate();
        Log.i("APP", "onCreate");
        // The flag is read from the installed application info at runtime, so it follows the
        // manifest's debuggable setting rather than BuildConfig.DEBUG.
        isDebuggable = (0 != ( getApplicationInfo( ).flags & ApplicationInfo.FLAG_DEBUGGABLE ) );	
        // mAppVersion stays null until onCreate runs, and also stays null when the package lookup
        // fails.
        mAppVersion = getAppVersion();
        
        Intent intent = new Intent(this, ShotlyService.class);
        startService(intent);
        
        ACRA.init(this);
    }
	
	/**
	 * These JIDs are static and shared by every screen. They start as empty strings, so getters
	 * return "" rather than null unless a caller stores null.
	 */
	public static void setHistoryJid(String jid){
		mHistoryJid = jid;
	}
	
	public static String getHistoryJid(){
		return mHistoryJid;
	}
	
	public static void setNotiJid(String jid){
		mNotiJid = jid;
	}
	
	public static String getNotiJid(){
		return mNotiJid;
	}
	
	/**
	 * Returns null when the package manager cannot find this package, after logging the error.
	 */
	private String getAppVersion() {
		String version = null;
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("App", e.getMessage());
		}
		return version;
	}
	
	@Override
    public void onTerminate() {
		// Profiles are removed before the superclass teardown runs.
		ProfileManager.getInstance().removeProfiles();
        super.onTerminate();
    }
}
