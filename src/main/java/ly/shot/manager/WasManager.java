/*
 * Client for a set of server endpoints. Each public request builds form fields, posts them through
 * requestToWasServer to a fixed address, and returns the raw response body. One shared
 * DefaultHttpClient serves all calls, with a thread-safe connection manager and 10-second
 * timeouts. Transport failures come back as the string "result:net_error;" rather than as
 * exceptions, so callers must inspect the text. requestUserVcard parses its reply from JSON, and
 * requestPollingTime parses its reply from XML.
 */
package ly.shot.manager;

import android.util.Log;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import ly.shot.util.SLog;
import ly.shot.vo.VcardVo;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class WasManager {
    private final String TAG = WasManager.class.getSimpleName();
    /**
     * Milliseconds; used as both the connect timeout and the socket read timeout.
     */
    private static int TIMEOUT_MS = 10000;
    private static WasManager mInstance = null;
    private DefaultHttpClient mClient = null;
    /**
     * Interval parts in milliseconds, written by parseXML. Because they are static, a value from
     * an earlier parse stays when a later document lacks that tag.
     */
    private static long UPDATE_HOUR = 0;
    private static long UPDATE_MIN = 0;
    /**
     * 초기화
     */
    private WasManager() {
        // This first client is only a source for a default scheme registry and params; it is
        // replaced at the end of the constructor.
        mClient = new DefaultHttpClient();
        ClientConnectionManager conMgr = mClient.getConnectionManager();
        // https through the older socket factory API, which every client version's SSLSocketFactory has
        conMgr.getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // The timeouts go on this params object, which is handed to the final client, so they
        // apply to every request.
        HttpParams connParam = mClient.getParams();
        HttpConnectionParams.setConnectionTimeout(connParam, TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(connParam, TIMEOUT_MS);
        // ThreadSafeClientConnManager lets concurrent callers share this one client and reuse
        // pooled connections.
        mClient = new DefaultHttpClient(new ThreadSafeClientConnManager(connParam,
                conMgr.getSchemeRegistry()), connParam);
    }

    public static WasManager getInstance() {
        if (mInstance == null) {
            mInstance = new WasManager();
        }
        return mInstance;
    }

    /**
     * retireUser and deleteUser post to the same address and differ only in the cmd value.
     */
    public String retireUser(String _id) {
        String url = "http://was.example/app/sync/retire.jsp";

        List<NameValuePair> pair = new ArrayList<NameValuePair>();
        pair.add(new BasicNameValuePair("cmd", "retire"));
        pair.add(new BasicNameValuePair("userid", _id));

        return requestToWasServer(url, pair);
    }

    public String deleteUser(String _id) {
        String url = "http://was.example/app/sync/retire.jsp";

        List<NameValuePair> pair = new ArrayList<NameValuePair>();
        pair.add(new BasicNameValuePair("cmd", "delete"));
        pair.add(new BasicNameValuePair("userid", _id));

        return requestToWasServer(url, pair);
    }

    /**
     * 아이디 등록 여부 체크
     * 
     * @param _id
     * @return
     */
    public String checkUserID(String _id) {
        String url = "http://was.example/app/sync/user.jsp";

        List<NameValuePair> pair = new ArrayList<NameValuePair>();
        pair.add(new BasicNameValuePair("cmd", "reg"));
        pair.add(new BasicNameValuePair("userid", _id));

        // The server's reply is returned as raw text; its format is not interpreted here.
        return requestToWasServer(url, pair);
    }

    /**
     * 아이디 등록 메일 보내기
     * 
     * @param _userId
     * @param _key
     * @param _email
     * @param _phone
     * @param _facebookid
     * @param _passwd
     * @return
     */
    public String sendAuthenticationMail(String _userId, String _key, String _email,
            String _phone, String _facebookid, String _passwd) {
        // Posted over https on port 443, using the scheme registered in the constructor. Every
        // field, password included, travels in the form body.
        String url = "https://was.example/app/sync/mail.jsp";

        List<NameValuePair> pair = new ArrayList<NameValuePair>();
        pair.add(new BasicNameValuePair("cmd", "send"));
        pair.add(new BasicNameValuePair("userid", _userId));
        pair.add(new BasicNameValuePair("key", _key));
        pair.add(new BasicNameValuePair("email", _email));
        pair.add(new BasicNameValuePair("phone", _phone));
        pair.add(new BasicNameValuePair("facebookid", _facebookid));
        pair.add(new BasicNameValuePair("passwd", _passwd));
        // Only some requests send version v2; the rest send no version field.
        pair.add(new BasicNameValuePair("version", "v2"));

        return requestToWasServer(url, pair);
    }

    /**
     * 아이디 등록 확인
     * 
     * @param _userId
     * @param _key
     * @return
     */
    public String sendUserEmailConfirm(String _userId, String _key) {
        String url = "http://was.example/app/sync/mail.jsp";

        List<NameValuePair> pair = new ArrayList<NameValuePair>();
        pair.add(new BasicNameValuePair("cmd", "auth"));
        pair.add(new BasicNameValuePair("userid", _userId));
        pair.add(new BasicNameValuePair("key", _key));

        return requestToWasServer(url, pair);
    }

    /**
     * 이메일 등록 여부 확인
     * 
     * @param _email
     * @return
     */
    public String checkUserEmail(String _email) {
        String url = "http://was.example/app/sync/mail.jsp";

        List<NameValuePair> pair = new ArrayList<NameValuePair>();
        pair.add(new BasicNameValuePair("cmd", "reg"));
        pair.add(new BasicNameValuePair("email", _email));

        return requestToWasServer(url, pair);
    }

    /**
     * SNS 아이디로 유저 정보 요청
     * 
     * @param _snsid
     * @return
     */

    public String requestUserInfoWithSNS(String _snsid) {
        String url = "http://was.example/app/sync/facebookid.jsp";

        List<NameValuePair> pair = new ArrayList<NameValuePair>();
        pair.add(new BasicNameValuePair("cmd", "reg"));
        pair.add(new BasicNameValuePair("facebookid", _snsid));

        return requestToWasServer(url, pair);
    }

    // WAS 와 통신
    /**
     * 아이디 정보 요청
     * 
     * @param _id
     * @return
     */
    public String requestUserInfo(String _id) {
        // Same cmd value as checkUserID but a different endpoint, plus version v2.
        String url = "http://was.example/app/sync/useridname.jsp";

        List<NameValuePair> pair = new ArrayList<NameValuePair>();
        pair.add(new BasicNameValuePair("cmd", "reg"));
        pair.add(new BasicNameValuePair("userid", _id));
        pair.add(new BasicNameValuePair("version", "v2"));

        return requestToWasServer(url, pair);
    }

    /**
     * 친구추가
     * 
     * @param _id
     * @return
     */
    public String requestAddFriend(String _id) {
        String url = "http://was.example/app/sync/addfriend.jsp";
        List<NameValuePair> pair = new ArrayList<NameValuePair>();
        pair.add(new BasicNameValuePair("cmd", "add"));
        pair.add(new BasicNameValuePair("userid", _id));
        pair.add(new BasicNameValuePair("version", "v2"));

        return requestToWasServer(url, pair);
    }

    /**
     * 사용자아이디 요청
     * 
     * @param _id
     * @return
     */
    public String requestUserId(String _id) {
        // Also posted over https.
        String url = "https://was.example/app/sync/auth.jsp";

        List<NameValuePair> pair = new ArrayList<NameValuePair>();
        pair.add(new BasicNameValuePair("cmd", "auth"));
        pair.add(new BasicNameValuePair("userid", _id));

        return requestToWasServer(url, pair);
    }

    /**
     * 사용자 전화번호 업데이트
     * 
     * @param _id
     * @param _phoneNum
     * @return
     */
    public String updateUserPhoneNumber(String _id, String _phoneNum) {
        String url = "http://was.example/app/sync/phone.jsp";

        List<NameValuePair> pair = new ArrayList<NameValuePair>();
        pair.add(new BasicNameValuePair("cmd", "update"));
        pair.add(new BasicNameValuePair("userid", _id));
        pair.add(new BasicNameValuePair("phone", _phoneNum));
        pair.add(new BasicNameValuePair("version", "v2"));

        return requestToWasServer(url, pair);
    }

    /**
     * 사용자 SNS ID 업데이트
     * 
     * @param _id
     * @param _snsId
     * @return
     */
    public String updateUserSNSId(String _id, String _snsId) {
        String url = "http://was.example/app/sync/facebook_reg.jsp";

        List<NameValuePair> pair = new ArrayList<NameValuePair>();
        pair.add(new BasicNameValuePair("cmd", "update"));
        pair.add(new BasicNameValuePair("userid", _id));
        pair.add(new BasicNameValuePair("facebookid", _snsId));

        return requestToWasServer(url, pair);
    }

    /**
     * 친구 자동추가 거절
     * 
     * @param _id
     * @return
     */
    public String refuseAutoAdd(String _id) {
        String url = "http://was.example/app/sync/autoadd.jsp";

        List<NameValuePair> pair = new ArrayList<NameValuePair>();
        pair.add(new BasicNameValuePair("cmd", "refuse"));
        pair.add(new BasicNameValuePair("userid", _id));

        return requestToWasServer(url, pair);
    }

    /**
     * 친구 자동추가 거절 해제
     * 
     * @param _id
     * @return
     */
    public String recoverAutoAdd(String _id) {
        String url = "http://was.example/app/sync/autoadd.jsp";

        List<NameValuePair> pair = new ArrayList<NameValuePair>();
        pair.add(new BasicNameValuePair("cmd", "recover"));
        pair.add(new BasicNameValuePair("userid", _id));

        return requestToWasServer(url, pair);
    }

    /**
     * 사용자 정보 요청
     * 
     * @param _userid
     * @return
     */
    public VcardVo requestUserVcard(String _userid) {
        VcardVo vcard = null;
        String url = "http://was.example/app/sync/vcard.jsp";

        List<NameValuePair> pair = new ArrayList<NameValuePair>();
        pair.add(new BasicNameValuePair("cmd", "search"));
        pair.add(new BasicNameValuePair("userid", _userid));

        // resultData is the raw body on success or the net_error marker on failure. The marker has
        // no vcard key, so the check below returns null for it.
        String resultData = requestToWasServer(url, pair);

        // A cheap text test before parsing: any reply without a "vcard": key yields null.
        if (!resultData.contains("\"vcard\":")) {
            return vcard;
        }

        try {
            JSONObject json = new JSONObject(resultData);
            JSONArray vcardlist = json.getJSONArray("vcard");

            if (vcardlist != null) {
                // Each element overwrites vcard, so with several entries the last one wins. An
                // empty array leaves vcard null.
                for (int i = 0; i < vcardlist.length(); i++) {
                    JSONObject info = (JSONObject) vcardlist.get(i);
                    // optString gives an empty string for a missing field, so absent fields never
                    // throw.
                    vcard = new VcardVo(info.optString("username"),
                            info.optString("profileImg"), info.optString("sex"),
                            info.optString("msg"), info.optString("email"),
                            info.optString("socialUrl"));
                }
            }
        } catch (Exception e) {
            // Any parse error, such as a vcard value that is not an array of objects, also ends in
            // null, the same as no vcard.
            Log.v(TAG, e.toString());
            vcard = null;
        }
        return vcard;
    }

    /**
     * 사용자 정보 업데이트
     * 
     * @param _userid
     * @param _username
     * @param _profileImg
     * @param _msg
     * @param _sex
     * @param _socialUrl
     * @param _email
     * @return
     */
    public String updateUserVcard(String _userid, String _username, String _profileImg,
            String _msg, String _sex, String _socialUrl, String _email) {
        String url = "http://was.example/app/sync/vcard.jsp";

        // values are JSON-escaped; a null value is written as "null"
        StringBuffer buff = new StringBuffer();
        // JSONObject.quote adds the surrounding quotes and escapes each value. Example: a username
        // ab"c is written as "ab\"c", so a value cannot break the JSON.
        buff.append("{\"vcard\":[{");
        buff.append("\"username\":").append(JSONObject.quote(String.valueOf(_username))).append(",");
        buff.append("\"profileImg\":").append(JSONObject.quote(String.valueOf(_profileImg))).append(",");
        buff.append("\"msg\":").append(JSONObject.quote(String.valueOf(_msg))).append(",");
        buff.append("\"sex\":").append(JSONObject.quote(String.valueOf(_sex))).append(",");
        buff.append("\"socialUrl\":").append(JSONObject.quote(String.valueOf(_socialUrl))).append(",");
        buff.append("\"email\":").append(JSONObject.quote(String.valueOf(_email)));
        buff.append("}]}");

        List<NameValuePair> pair = new ArrayList<NameValuePair>();
        pair.add(new BasicNameValuePair("cmd", "update"));
        pair.add(new BasicNameValuePair("userid", _userid));
        pair.add(new BasicNameValuePair("vcard", buff.toString()));
        return requestToWasServer(url, pair);
    }

    /**
     * 주소록 동기화
     * 
     * @param _jsonData
     * @return
     */
    public String requestContactFriendList(String _jsonData) {
        String url = "http://was.example/app/sync/friend.jsp";

        List<NameValuePair> pair = new ArrayList<NameValuePair>();
        pair.add(new BasicNameValuePair("cmd", "auth"));
        // The caller's JSON is passed through unchanged as the friendlist field.
        pair.add(new BasicNameValuePair("friendlist", _jsonData));

        return requestToWasServer(url, pair);
    }

    /**
     * Returns the polling interval in milliseconds as hour part plus minute part. It is 0 when the
     * reply contains "error" anywhere, the net_error marker included, or when parsing fails.
     */
    public Long requestPollingTime() {
        Long result = 0L;

        String url = "http://was.example/app/sync/PollingConfig.xml";
        List<NameValuePair> pair = new ArrayList<NameValuePair>();
        String res = requestToWasServer(url, pair);

        // contains is a substring test, so any reply that mentions error counts as a failure.
        if (res.contains("error")) {
            result = 0L;
        } else {
            result = parseXML(res);
        }

        return result;
    }

    /**
     * Walks the document with a pull parser. Entering <hour> or <minuate> sets a flag, leaving it
     * clears the flag, and text read while a flag is set is converted. Example:
     * <hour>1</hour><minuate>30</minuate> gives 3,600,000 + 1,800,000 = 5,400,000 ms.
     */
    private Long parseXML(String _data) {
        boolean isHour = false;
        boolean isMin = false;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();

            StringReader reader = new StringReader(_data);

            parser.setInput(reader);
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tag = null;

                switch (eventType) {
                case XmlPullParser.START_TAG:
                    tag = parser.getName();

                    if (tag.compareTo("hour") == 0) {
                        isHour = true;
                    }
                    if (tag.compareTo("minuate") == 0) {
                        isMin = true;
                    }
                    break;

                case XmlPullParser.TEXT:

                    parser.getName();

                    if (isHour == true) {
                        // Long.parseLong throws on spaces or non-digits inside the tag. The catch
                        // then turns the whole result into 0.
                        UPDATE_HOUR = (Long.parseLong(parser.getText()) * 60 * 60 * 1000);
                    }
                    if (isMin == true) {
                        UPDATE_MIN = (Long.parseLong(parser.getText()) * 1000 * 60);
                    }

                    break;

                case XmlPullParser.END_TAG:
                    tag = parser.getName();

                    if (tag.compareTo("hour") == 0) {
                        isHour = false;
                    }
                    if (tag.compareTo("minuate") == 0) {
                        isMin = false;
                    }

                    break;
                }

                eventType = parser.next();
            }
        } catch (Exception err) {
            // Any failure returns 0 for this call. A part already parsed still stays in the static
            // field.
            return 0L;
        }
        // The sum of the latest hour and minute values, each already in milliseconds.
        return (UPDATE_HOUR + UPDATE_MIN);
    }

    /**
     * 프로파일 업데이트
     * 
     * @param _jsonData
     * @return
     */
    public String requestProfileUpdate(String _jsonData) {
        String url = "http://was.example/app/sync/vcard.jsp";

        List<NameValuePair> pair = new ArrayList<NameValuePair>();
        pair.add(new BasicNameValuePair("cmd", "searchlist"));
        // Same endpoint as the vcard calls, but cmd searchlist posts a list of users as
        // caller-built JSON.
        pair.add(new BasicNameValuePair("vcardlist", _jsonData));

        return requestToWasServer(url, pair);
    }

    /**
     * HTTP 통신 요청. 서버 응답 결과를 받아서 리턴.
     * 
     * @param _url
     * @param _pair
     * @return
     */
    private String requestToWasServer(String _url, List<NameValuePair> _pair) {
        // Returns the body as text, or null when the response has no entity. Building, sending or
        // reading failures return "result:net_error;". The HTTP status code is never checked, so
        // an error page comes back as its body.
        String result = null;
        HttpResponse responsePOST = null;
        try {
            HttpPost post = new HttpPost(_url);
            // Fields are URL-encoded as UTF-8, so non-ASCII values reach the server intact.
            post.setEntity(new UrlEncodedFormEntity(_pair, "UTF-8"));
            responsePOST = mClient.execute(post);
            HttpEntity entity = responsePOST.getEntity();
            if (entity != null) {
                // Reading the entity to the end consumes it, which lets the pooled connection be
                // reused.
                result = EntityUtils.toString(entity);
            }
        } catch (Exception e) {
            result = "result:net_error;";
            e.printStackTrace();

            SLog.v(TAG, "WasBaseAsyncTask : url=" + _url + ", error=" + e.toString());
        }
        return result;
    }
}
