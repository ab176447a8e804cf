/*
 * Sends usage reports for an app to a remote HTTP endpoint. Static entry points forward to one
 * shared instance, which holds the API key, optional user profile fields and the current session
 * id. startSession must run first, because event, trace, pageView and endSession return silently
 * while no session id exists. Each report gathers a hashed device identifier, UTC and local
 * timestamps, locale, app and OS versions and screen size, joins seventeen fields with "#$",
 * URL-encodes the result and sends it from a new background thread without waiting. endSession
 * clears the start time and the session id, so the next startSession always opens a new session.
 */
package obdadex.android;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Date;
import java.util.UUID;

public class ObdadexAgent {

	private static final String FINGRAPHAGENT_VERSION         = "1.0";
	/**
	 * The URL-encoded field string is appended directly after the trailing "q=", so a whole report
	 * travels as one query value.
	 */
	private static final String FINGRAPHAGENT_SERVER_URL      = "https://fingra.ph/sdk/v09/android?q=";
	
	// Singleton implement
	private static ObdadexAgent instance = new ObdadexAgent();

	/**
	 * Sent as field 12 of every report; an empty string leaves that field blank.
	 */
	private String userId       	    = "";
	private String gender          		= "";
	/**
	 * -1 means unset: any value below zero sends field 13 empty.
	 */
	private int age               		= -1;
	/**
	 * Milliseconds measured from the previous session start, not from the last report; it is also
	 * sent as field 15.
	 */
	private long continueSession        = 5000L; // 5sec
	/**
	 * Set only by onStartSession and sent as field 8 of every report.
	 */
	private String key;
	/**
	 * Null means no open session; every report except the start report checks it first and does
	 * nothing while it is null.
	 */
	private String sessionID            = null;
	/**
	 * Zero means no session has started since class load or since the last endSession.
	 */
	private long sessionStartedDate     = 0;
	
	/**
	 * The instance is created eagerly when the class loads, so every static entry point works on
	 * the same state.
	 */
	public static ObdadexAgent getInstance() {
		return instance;
	}
	
	/**
	 * The key is stored before startSession runs so the start report already carries it; each call
	 * replaces the previous key.
	 */
	public static void onStartSession(Context ctx, String apikey) {
		ObdadexAgent agent = ObdadexAgent.getInstance();
		agent.key = apikey;
		agent.startSession(ctx);
	}
	
	/**
	 * Dropped unless a session is open and the key contains "evt"; see event.
	 */
	public static void onEvent(Context ctx, String eventKey) {
		ObdadexAgent agent = ObdadexAgent.getInstance();
		agent.event(ctx, eventKey);
	}

	/**
	 * Dropped unless a session is open and the key contains "trc"; see trace.
	 */
	public static void onTrace(Context ctx, String traceKey, int stepNo) {
		ObdadexAgent agent = ObdadexAgent.getInstance();
		agent.trace(ctx, traceKey, stepNo);
	}
	
	/**
	 * Does nothing if no session is open.
	 */
	public static void onEndSession(Context ctx) {
		ObdadexAgent agent = ObdadexAgent.getInstance();
		agent.endSession(ctx);
	}
		
	/**
	 * Does nothing if no session is open.
	 */
	public static void onPageView(Context ctx) {
		ObdadexAgent agent = ObdadexAgent.getInstance();
		agent.pageView(ctx);
	}
	
	/*-------------------------------------------------------------------------*/
	public static void setUserID(String crtUserID) {
		// Only reports built after this call carry the new value; earlier reports are not resent.
		ObdadexAgent agent = ObdadexAgent.getInstance();
		agent.userId = crtUserID;
	}
	
	public static void setAge(int crtAge) {
		// Negative values are treated as unset and send an empty age field.
		ObdadexAgent agent = ObdadexAgent.getInstance();
		agent.age = crtAge;
	}

	public static void setGender(String crtGender) {
		// Stored as given; validateGender decides at send time whether it is reported.
		ObdadexAgent agent = ObdadexAgent.getInstance();
		agent.gender = crtGender;
	}

	// default 5sec.
	public static void setContinueSession(long sessionTime) {
		ObdadexAgent agent = ObdadexAgent.getInstance();
		// Read on the next startSession, so changing it never ends an open session by itself.
		agent.continueSession = sessionTime;
	}
					
	/**
	 * Private so the eager static instance stays the only one.
	 */
	private ObdadexAgent() {
	}
		
	/*-------------------------------------------------------------------------*/
	private void startSession(Context ctx) {
		//=============== sessionID ===============
		if(sessionStartedDate == 0) {
			// First start since load or since endSession: record the time and always open a new
			// session.
			Date curDate = new Date();
			sessionStartedDate = curDate.getTime();
		}
		else {
			Date curDate = new Date();
			// With the default 5000 ms, a session started at t=1000 and a call at t=4000 give 3000
			// < 5000, so the call returns, sends nothing and keeps the same session id; a call at
			// t=7000 gives 6000 and opens a new one.
			long howRecent = curDate.getTime() - sessionStartedDate;
			 
			if(howRecent < continueSession) {
				return;
			}
			else {
				// A restart after the window replaces sessionID without sending an end report for
				// the previous session.
				sessionStartedDate = curDate.getTime();				
			}
		}
		
		// A new random id per session, upper-cased when it is put in field 1.
		sessionID = this.uuid();

		//=============== device id ===============
		String deviceID = "";
		String serial = "";
		// Identifier fallback chain: the hashed Wi-Fi MAC, then the telephony device id, then the
		// ro.serialno property, then ANDROID_ID. Each step runs only while udid is still empty,
		// and md5 returns an empty string for null or empty input.
		String udid = md5(getMacAddress(ctx));
		if(udid.equals("")) {
		   TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		   try {
		      // Any exception here, for example a missing phone-state permission, leaves deviceID
		      // empty so the chain moves on.
		      deviceID = tm.getDeviceId();
		   } catch(Exception e) {}
		   if(deviceID == null) deviceID = "";
		   udid = md5(deviceID);
		}
		if(udid.equals("")) {
		   try {
		       // The system properties class is not in the public SDK, so it is reached by
		       // reflection; any failure leaves serial empty.
		       Class<?> c = Class.forName("android.os.SystemProperties");
		       Method get = c.getMethod("get", String.class);
		       serial = (String) get.invoke(c, "ro.serialno");
		   } catch (Exception e) {}
		   udid = md5(serial);
		}
		if(udid.equals("")) {
		   String androidID = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		   // Last fallback; if this is empty too, udid stays empty and field 5 is sent blank.
		   udid = md5(androidID);
		}
		
		//=============== now date ===============
		// local and UTC time as yyyyMMddHHmmss
		Date curDate = new Date();
		// getYear counts years since 1900 and getMonth counts from zero, hence the +1900 and +1;
		// every part is zero-padded, giving a fixed 14-digit yyyyMMddHHmmss string.
		String localTime = String.format("%04d%02d%02d%02d%02d%02d", curDate.getYear() + 1900, 
			curDate.getMonth() + 1, curDate.getDate(), curDate.getHours(),
			curDate.getMinutes(), curDate.getSeconds());
			
		// getTimezoneOffset returns the minutes to add to local time to reach UTC. For UTC+9 it is
		// -540, so 32,400,000 ms are subtracted and local 18:00 prints as 09:00 with the same
		// local getters.
		Date utcDate = new Date(curDate.getTime() + (curDate.getTimezoneOffset() * 60000)) ;
		String standardTime = 
			String.format("%04d%02d%02d%02d%02d%02d", utcDate.getYear() + 1900, 
			utcDate.getMonth() + 1, utcDate.getDate(), utcDate.getHours(),
			utcDate.getMinutes(), utcDate.getSeconds());

		//=============== language ===============
		String language = ctx.getResources().getConfiguration().locale.getLanguage();
		// Case is forced after lookup, so a locale reports, for example, "en" and "US".
		String country = ctx.getResources().getConfiguration().locale.getCountry();
		language = language.toLowerCase();
		country = country.toUpperCase();
			
		//=============== app version ===============
		String appVersion = this.getAppVersion(ctx);
		
		//=============== os version ===============
		String osVersion = this.getOSVersion();

		//=============== display size ===============
		WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		String resolution = "";
		// The shorter side always comes first, so orientation never changes the value: a
		// 1920-wide, 1080-high display reports "1080X1920".
		if(d.getWidth() < d.getHeight()) {
			resolution = d.getWidth() + "X" + d.getHeight();
		}
		else {
			resolution = d.getHeight() + "X" + d.getWidth();				
		}
		
		//=============== GO! ===============
		String params = this.sessionID.toUpperCase();	// 1
		params += "#$" + standardTime;                  // 2
		params += "#$" + localTime;                     // 3
		// Field 4 is the report type; the other report kinds send "2PAGEVIEW", "3EVENT", "4TRACE"
		// and "9END" in the same slot.
		params += "#$" + "1START";                      // 4
		params += "#$" + udid.toLowerCase();            // 5
		params += "#$" + osVersion;                     // 6
		params += "#$" + resolution;                    // 7
		params += "#$" + this.key;                      // 8
		params += "#$" + appVersion;                    // 9
		params += "#$" + language;                      // 10
		params += "#$" + country;                       // 11
		params += "#$" + this.userId;                   // 12
		// Field 13 keeps its separator even when age is unset, so later fields do not shift.
		if(this.age > -1)                               // 13
			params += "#$" + this.age;
		else
			params += "#$";
		// Only "M" or "F" are ever sent; anything else becomes an empty field.
		params += "#$" + this.validateGender();         // 14
		params += "#$" + this.continueSession;          // 15
		params += "#$";                                 // 16 text field
		params += "#$";                                 // 17 blank
		//=======================================

		try {
			// Encoding turns the "#$" separators into "%23%24" so they stay inside the query
			// value. Any exception here means nothing is sent and the caller is not told.
			params = URLEncoder.encode(params, "UTF-8");
			
			// One new thread per report; the caller never waits for or sees the response, and
			// nothing is retried.
			HttpThread httpThread = new HttpThread(FINGRAPHAGENT_SERVER_URL + params);
			httpThread.start();
		} catch (Exception e) {
		}
	}
	
	/*-------------------------------------------------------------------------*/
	private void event(Context ctx, String eventKey) {
		// No session means the event is dropped silently.
		if(this.sessionID == null) return;
		// The key must contain "evt"; text before the first "evt" is cut off, so "menu_evt_open"
		// is sent as "evt_open".
		if(eventKey.indexOf("evt") < 0) return;
		if(eventKey.indexOf("evt") > 0) {
			eventKey = eventKey.substring(eventKey.indexOf("evt"));
		}
		
		//=============== device id ===============
		String deviceID = "";
		String serial = "";
		String udid = md5(getMacAddress(ctx));
		if(udid.equals("")) {
		   TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		   try {
		      deviceID = tm.getDeviceId();
		   } catch(Exception e) {}
		   if(deviceID == null) deviceID = "";
		   udid = md5(deviceID);
		}
		if(udid.equals("")) {
		   try {
		       Class<?> c = Class.forName("android.os.SystemProperties");
		       Method get = c.getMethod("get", String.class);
		       serial = (String) get.invoke(c, "ro.serialno");
		   } catch (Exception e) {}
		   udid = md5(serial);
		}
		if(udid.equals("")) {
		   String androidID = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		   udid = md5(androidID);
		}

		//=============== now date ===============
		// local and UTC time as yyyyMMddHHmmss
		Date curDate = new Date();
		String localTime = String.format("%04d%02d%02d%02d%02d%02d", curDate.getYear() + 1900, 
			curDate.getMonth() + 1, curDate.getDate(), curDate.getHours(),
			curDate.getMinutes(), curDate.getSeconds());
			
		Date utcDate = new Date(curDate.getTime() + (curDate.getTimezoneOffset() * 60000)) ;
		String standardTime = 
			String.format("%04d%02d%02d%02d%02d%02d", utcDate.getYear() + 1900, 
			utcDate.getMonth() + 1, utcDate.getDate(), utcDate.getHours(),
			utcDate.getMinutes(), utcDate.getSeconds());

		//=============== language ===============
		String language = ctx.getResources().getConfiguration().locale.getLanguage();
		String country = ctx.getResources().getConfiguration().locale.getCountry();
		language = language.toLowerCase();
		country = country.toUpperCase();
			
		//=============== app version ===============
		String appVersion = this.getAppVersion(ctx);
		
		//=============== os version ===============
		String osVersion = this.getOSVersion();

		//=============== display size ===============
		WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		String resolution = "";
		if(d.getWidth() < d.getHeight()) {
			resolution = d.getWidth() + "X" + d.getHeight();
		}
		else {
			resolution = d.getHeight() + "X" + d.getWidth();				
		}
		
		//=============== GO! ===============
		String params = this.sessionID.toUpperCase();	// 1
		params += "#$" + standardTime;                  // 2
		params += "#$" + localTime;                     // 3
		// Same field layout as the start report; only field 4 and field 16 differ.
		params += "#$" + "3EVENT";                      // 4
		params += "#$" + udid.toLowerCase();            // 5
		params += "#$" + osVersion;                     // 6
		params += "#$" + resolution;                    // 7
		params += "#$" + this.key;                      // 8
		params += "#$" + appVersion;                    // 9
		params += "#$" + language;                      // 10
		params += "#$" + country;                       // 11
		params += "#$" + this.userId;                   // 12
		if(this.age > -1)                               // 13
			params += "#$" + this.age;
		else
			params += "#$";
		params += "#$" + this.validateGender();         // 14
		params += "#$" + this.continueSession;          // 15
		// Field 16 carries the trimmed event key; field 17 stays empty.
		params += "#$" + eventKey;                      // 16 event key
		params += "#$";                                 // 17
		//=======================================

		try {
			params = URLEncoder.encode(params, "UTF-8");
			HttpThread httpThread = new HttpThread(FINGRAPHAGENT_SERVER_URL + params);
			httpThread.start();
		} catch (Exception e) {
		}
	}

	/*-------------------------------------------------------------------------*/
	private void trace(Context ctx, String traceKey, int stepNo) {
		// No session means the trace step is dropped silently.
		if(this.sessionID == null) return;
		// The key must contain "trc"; text before the first "trc" is dropped, so "a_trc_login"
		// becomes "trc_login".
		if(traceKey.indexOf("trc") < 0) return;
		if(traceKey.indexOf("trc") > 0) {
			traceKey = traceKey.substring(traceKey.indexOf("trc"));				
		}
		// Steps outside 1..50 are sent as 0, so 51 or -3 both report step 0.
		if(stepNo < 1 || stepNo >50) stepNo = 0;
		
		//=============== device id ===============
		String deviceID = "";
		String serial = "";
		String udid = md5(getMacAddress(ctx));
		if(udid.equals("")) {
		   TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		   try {
		      deviceID = tm.getDeviceId();
		   } catch(Exception e) {}
		   if(deviceID == null) deviceID = "";
		   udid = md5(deviceID);
		}
		if(udid.equals("")) {
		   try {
		       Class<?> c = Class.forName("android.os.SystemProperties");
		       Method get = c.getMethod("get", String.class);
		       serial = (String) get.invoke(c, "ro.serialno");
		   } catch (Exception e) {}
		   udid = md5(serial);
		}
		if(udid.equals("")) {
		   String androidID = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		   udid = md5(androidID);
		}

		//=============== now date ===============
		// local and UTC time as yyyyMMddHHmmss
		Date curDate = new Date();
		String localTime = String.format("%04d%02d%02d%02d%02d%02d", curDate.getYear() + 1900, 
			curDate.getMonth() + 1, curDate.getDate(), curDate.getHours(),
			curDate.getMinutes(), curDate.getSeconds());
		
		Date utcDate = new Date(curDate.getTime() + (curDate.getTimezoneOffset() * 60000)) ;
		String standardTime = 
			String.format("%04d%02d%02d%02d%02d%02d", utcDate.getYear() + 1900, 
			utcDate.getMonth() + 1, utcDate.getDate(), utcDate.getHours(),
			utcDate.getMinutes(), utcDate.getSeconds());

		//=============== language ===============
		String language = ctx.getResources().getConfiguration().locale.getLanguage();
		String country = ctx.getResources().getConfiguration().locale.getCountry();
		language = language.toLowerCase();
		country = country.toUpperCase();
			
		//=============== app version ===============
		String appVersion = this.getAppVersion(ctx);
		
		//=============== os version ===============
		String osVersion = this.getOSVersion();

		//=============== display size ===============
		WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		String resolution = "";
		if(d.getWidth() < d.getHeight()) {
			resolution = d.getWidth() + "X" + d.getHeight();
		}
		else {
			resolution = d.getHeight() + "X" + d.getWidth();				
		}
		
		//=============== GO! ===============
		String params = this.sessionID.toUpperCase();	// 1
		params += "#$" + standardTime;                  // 2
		params += "#$" + localTime;                     // 3
		params += "#$" + "4TRACE";                      // 4
		params += "#$" + udid.toLowerCase();            // 5
		params += "#$" + osVersion;                     // 6
		params += "#$" + resolution;                    // 7
		params += "#$" + this.key;                      // 8
		params += "#$" + appVersion;                    // 9
		params += "#$" + language;                      // 10
		params += "#$" + country;                       // 11
		params += "#$" + this.userId;                   // 12
		if(this.age > -1)                               // 13
			params += "#$" + this.age;
		else
			params += "#$";
		params += "#$" + this.validateGender();         // 14
		params += "#$" + this.continueSession;          // 15
		params += "#$";                                 // 16
		// Field 17 joins key and step with a single "#", for example "trc_login#3". Only the
		// two-character "#$" separates fields.
		params += "#$" + traceKey + "#" + stepNo;       // 17 trace key
		//=======================================

		try {
			params = URLEncoder.encode(params, "UTF-8");
			HttpThread httpThread = new HttpThread(FINGRAPHAGENT_SERVER_URL + params);
			httpThread.start();
		} catch (Exception e) {
		}
	}
	
	/*-------------------------------------------------------------------------*/
	private void endSession(Context ctx) {
		// Ending without an open session sends nothing.
		if(this.sessionID == null) return;
		// Cleared before sending, so the next startSession always opens a new session regardless
		// of continueSession.
		sessionStartedDate = 0;
		
		//=============== device id ===============
		String deviceID = "";
		String serial = "";
		String udid = md5(getMacAddress(ctx));
		if(udid.equals("")) {
		   TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		   try {
		      deviceID = tm.getDeviceId();
		   } catch(Exception e) {}
		   if(deviceID == null) deviceID = "";
		   udid = md5(deviceID);
		}
		if(udid.equals("")) {
		   try {
		       Class<?> c = Class.forName("android.os.SystemProperties");
		       Method get = c.getMethod("get", String.class);
		       serial = (String) get.invoke(c, "ro.serialno");
		   } catch (Exception e) {}
		   udid = md5(serial);
		}
		if(udid.equals("")) {
		   String androidID = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		   udid = md5(androidID);
		}

		//=============== now date ===============
		// local and UTC time as yyyyMMddHHmmss
		Date curDate = new Date();
		String localTime = String.format("%04d%02d%02d%02d%02d%02d", curDate.getYear() + 1900, 
			curDate.getMonth() + 1, curDate.getDate(), curDate.getHours(),
			curDate.getMinutes(), curDate.getSeconds());
			
		Date utcDate = new Date(curDate.getTime() + (curDate.getTimezoneOffset() * 60000)) ;
		String standardTime = 
			String.format("%04d%02d%02d%02d%02d%02d", utcDate.getYear() + 1900, 
			utcDate.getMonth() + 1, utcDate.getDate(), utcDate.getHours(),
			utcDate.getMinutes(), utcDate.getSeconds());

		//=============== language ===============
		String language = ctx.getResources().getConfiguration().locale.getLanguage();
		String country = ctx.getResources().getConfiguration().locale.getCountry();
		language = language.toLowerCase();
		country = country.toUpperCase();
			
		//=============== app version ===============
		String appVersion = this.getAppVersion(ctx);
		
		//=============== os version ===============
		String osVersion = this.getOSVersion();

		//=============== display size ===============
		WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		String resolution = "";
		if(d.getWidth() < d.getHeight()) {
			resolution = d.getWidth() + "X" + d.getHeight();
		}
		else {
			resolution = d.getHeight() + "X" + d.getWidth();				
		}
		
		//=============== GO! ===============
		String params = this.sessionID.toUpperCase();	// 1
		params += "#$" + standardTime;                  // 2
		params += "#$" + localTime;                     // 3
		// Field 4 marks the session end; fields 16 and 17 are empty.
		params += "#$" + "9END";                        // 4
		params += "#$" + udid.toLowerCase();            // 5
		params += "#$" + osVersion;                     // 6
		params += "#$" + resolution;                    // 7
		params += "#$" + this.key;                      // 8
		params += "#$" + appVersion;                    // 9
		params += "#$" + language;                      // 10
		params += "#$" + country;                       // 11
		params += "#$" + this.userId;                   // 12
		if(this.age > -1)                               // 13
			params += "#$" + this.age;
		else
			params += "#$";
		params += "#$" + this.validateGender();         // 14
		params += "#$" + this.continueSession;          // 15
		params += "#$";                                 // 16
		params += "#$";                                 // 17
		//=======================================

		try {
			params = URLEncoder.encode(params, "UTF-8");
			HttpThread httpThread = new HttpThread(FINGRAPHAGENT_SERVER_URL + params);
			httpThread.start();
		} catch (Exception e) {
		}
		
		// Cleared only after the thread is started; params already holds the id, so the end report
		// still carries it, and later reports are dropped until startSession runs.
		this.sessionID = null;
	}
	
	/*-------------------------------------------------------------------------*/
	private void pageView(Context ctx) {
		// No session means the page view is dropped silently.
		if(this.sessionID == null) return;
		
		//=============== device id ===============
		String deviceID = "";
		String serial = "";
		String udid = md5(getMacAddress(ctx));
		if(udid.equals("")) {
		   TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		   try {
		      deviceID = tm.getDeviceId();
		   } catch(Exception e) {}
		   if(deviceID == null) deviceID = "";
		   udid = md5(deviceID);
		}
		if(udid.equals("")) {
		   try {
		       Class<?> c = Class.forName("android.os.SystemProperties");
		       Method get = c.getMethod("get", String.class);
		       serial = (String) get.invoke(c, "ro.serialno");
		   } catch (Exception e) {}
		   udid = md5(serial);
		}
		if(udid.equals("")) {
		   String androidID = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		   udid = md5(androidID);
		}

		//=============== now date ===============
		// local and UTC time as yyyyMMddHHmmss
		Date curDate = new Date();
		String localTime = String.format("%04d%02d%02d%02d%02d%02d", curDate.getYear() + 1900, 
			curDate.getMonth() + 1, curDate.getDate(), curDate.getHours(),
			curDate.getMinutes(), curDate.getSeconds());
			
		Date utcDate = new Date(curDate.getTime() + (curDate.getTimezoneOffset() * 60000)) ;
		String standardTime = 
			String.format("%04d%02d%02d%02d%02d%02d", utcDate.getYear() + 1900, 
			utcDate.getMonth() + 1, utcDate.getDate(), utcDate.getHours(),
			utcDate.getMinutes(), utcDate.getSeconds());

		//=============== language ===============
		String language = ctx.getResources().getConfiguration().locale.getLanguage();
		String country = ctx.getResources().getConfiguration().locale.getCountry();
		language = language.toLowerCase();
		country = country.toUpperCase();
			
		//=============== app version ===============
		String appVersion = this.getAppVersion(ctx);
		
		//=============== os version ===============
		String osVersion = this.getOSVersion();

		//=============== display size ===============
		WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		String resolution = "";
		if(d.getWidth() < d.getHeight()) {
			resolution = d.getWidth() + "X" + d.getHeight();
		}
		else {
			resolution = d.getHeight() + "X" + d.getWidth();				
		}
		
		//=============== GO! ===============
		String params = this.sessionID.toUpperCase();	// 1
		params += "#$" + standardTime;                  // 2
		params += "#$" + localTime;                     // 3
		// Same layout as the start report with the page-view type in field 4 and fields 16 and 17
		// empty.
		params += "#$" + "2PAGEVIEW";                   // 4
		params += "#$" + udid.toLowerCase();            // 5
		params += "#$" + osVersion;                     // 6
		params += "#$" + resolution;                    // 7
		params += "#$" + this.key;                      // 8
		params += "#$" + appVersion;                    // 9
		params += "#$" + language;                      // 10
		params += "#$" + country;                       // 11
		params += "#$" + this.userId;                   // 12
		if(this.age > -1)                               // 13
			params += "#$" + this.age;
		else
			params += "#$";
		params += "#$" + this.validateGender();         // 14
		params += "#$" + this.continueSession;          // 15
		params += "#$";                                 // 16 text field
		params += "#$";                                 // 17 blank

		try {
			params = URLEncoder.encode(params, "UTF-8");
			HttpThread httpThread = new HttpThread(FINGRAPHAGENT_SERVER_URL + params);
			httpThread.start();
		} catch (Exception e) {
		}
	}
	
	/*-------------------------------------------------------------------------*/
	/******    UUID - v4 random generator  ******/
	private String uuid() {
		// A random version 4 UUID in its 36-character hyphenated hex form.
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}
	
	/****** MacAddress ******/
	private String getMacAddress(Context ctx) {
		// Any exception while reading the connection info leaves the result empty, which sends the
		// caller on to the next identifier source.
		WifiManager wm = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
		String macaddress = "";
		try {
			WifiInfo info = wm.getConnectionInfo();
			macaddress = info.getMacAddress();
			// newer Android hands every app the same placeholder, which tells no device apart
			if("02:00:00:00:00:00".equals(macaddress)) macaddress = "";
		}
		catch (Exception e) {
		}
			
		// May be null if the connection info reports none; md5 treats null the same as empty.
		return macaddress;
	}

	/****** MD5 Hash ******/
	private String md5(String inpara) {
		// The empty result tells the fallback chain that this source produced no identifier.
		if (inpara == null || inpara.equalsIgnoreCase(""))
			return "";
	
		// Each char is reduced to its low 8 bits, so plain ASCII input hashes as its own bytes.
		byte[] bpara = new byte[inpara.length()];
	
		for (int i = 0; i < inpara.length(); i++)
			bpara[i] = (byte) (inpara.charAt(i) & 0xFF);
	
		byte[] rethash = null;
		try {
			MessageDigest md5er = MessageDigest.getInstance("MD5");
			rethash = md5er.digest(bpara);
		} catch (GeneralSecurityException e) {
			// A missing MD5 algorithm surfaces as an unchecked exception instead of an empty
			// string.
			throw new RuntimeException(e);
		}
	
		// 16 digest bytes give 32 upper-case hex chars; a byte such as 0x0A prints as "A" and gets
		// a leading "0", so the length stays fixed. Field 5 lower-cases it again.
		StringBuffer r = new StringBuffer(32);
		for (int i = 0; i < rethash.length; i++) {
			String x = Integer.toHexString(rethash[i] & 0xFF).toUpperCase();
			if (x.length() < 2)
				r.append("0");
			r.append(x);
		}
	
		return r.toString();
	}
	
	private String getAppVersion(Context ctx) {
		String appVersion = "";
		try {
			// Reads versionName from the installed package info; a null name becomes empty and
			// longer names are cut to 100 chars.
			appVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
			if(appVersion == null) appVersion = "";
			if(appVersion.length() > 100) appVersion = appVersion.substring(0, 100);
		} catch (Exception e) {
		}
				
		// Any lookup failure leaves the empty string, so field 9 is sent blank.
		return appVersion;
	}
	
	private String getOSVersion() {
		String osVersion = "";
		try {
			// The user-visible OS release string, with the same null and 100-char rules as the app
			// version.
			osVersion = Build.VERSION.RELEASE;
			if(osVersion == null) osVersion = "";
			if(osVersion.length() > 100) osVersion = osVersion.substring(0, 100);
		} catch (Exception e) {
		}
				
		return osVersion;
	}
		
	private String validateGender() {
		String validGender = "";
		// Null is treated as empty; other values are upper-cased and trimmed, so " m " becomes "M"
		// while "male" becomes empty.
		if(gender == null) validGender = "";
		else
			validGender = gender.toUpperCase();
		
		validGender = validGender.trim();
		if(!validGender.equals("M") && !validGender.equals("F")) {
			validGender = "";
		}

		return validGender;
	}
	
	//==========================================================================
	class HttpThread extends Thread {
		/**
		 * Full request URL, including the encoded report.
		 */
		String mAddr;
		/**
		 * Holds the response body only after an HTTP 200; otherwise it stays empty.
		 */
		String mResult;

		HttpThread(String addr) {
			mAddr = addr;
			mResult = "";
		}

		@Override
		public void run() {
			try {
				StringBuilder html = new StringBuilder();

				URL url = new URL(mAddr);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				if (conn != null) {
					// 10-second limit for opening the connection; caches are off so every report
					// reaches the server.
					conn.setConnectTimeout(10000);
					conn.setUseCaches(false);
					// Asking for the response code sends the GET request; any status other than
					// 200 skips reading the body.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream in = conn.getInputStream();
						InputStreamReader reader = new InputStreamReader(in,"utf-8");						
						BufferedReader bufferdReader = new BufferedReader(reader);

						for (;;) {
							String line = bufferdReader.readLine();
							if(null == line)
								break;
							// readLine strips line endings, so each line is rejoined with '\n'.
							html.append(line + '\n');
						}

						bufferdReader.close();

						mResult = html.toString();
					}
					// Reached for any status code; an exception anywhere in run skips it and is
					// swallowed, so a failed report is lost without notice.
					conn.disconnect();
				}
			} catch (Exception ex) {
			}
		}
	}
}
