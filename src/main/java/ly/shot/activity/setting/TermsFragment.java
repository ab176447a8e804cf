/*
 * Shows one bundled HTML document in a WebView, chosen from the "type" and "lan" arguments set by
 * getInstance. Type 0 loads the terms and any other type loads the privacy text, each in a Korean
 * version for "ko" and a default version otherwise.
 */
package ly.shot.activity.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import ly.shot.R;

public class TermsFragment extends SherlockFragment {
	
	/**
	 * The values are stored in the arguments bundle, which the fragment keeps when the system
	 * recreates it.
	 */
	public static TermsFragment getInstance(int type, String lan) {
		
		TermsFragment f = new TermsFragment();
		Bundle b = new Bundle();
		b.putInt("type", type);
		b.putString("lan", lan);
		f.setArguments(b);
		
		return f;
	}
	
	@Override
	public SherlockFragmentActivity getSherlockActivity() {
		
		return super.getSherlockActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.terms_fragment, container, false);
		
		WebView wv = (WebView)view.findViewById(R.id.webView1);
		// Sets the encoding used for pages that do not declare their own.
		wv.getSettings().setDefaultTextEncodingName("UTF-8");

		String url = getUrl(getArguments().getInt("type"), getArguments().getString("lan"));
		wv.loadUrl(url);
		
		return view;
	}
	
	/**
	 * Example: type 1 with "en" gives privacy.html, and type 0 with "ko" gives terms_ko.html. lan
	 * must not be null, because equals is called on it.
	 */
	private String getUrl(int type, String lan) {
		
		String url;
		
		if(type == 0) {
			if(lan.equals("ko")) {
				url = "file:///android_asset/terms_ko.html";
			}
			else {
				url = "file:///android_asset/terms.html";
			}
		}
		else
		{
			if(lan.equals("ko")) {
				url = "file:///android_asset/privacy_ko.html";
			}
			else {
				url = "file:///android_asset/privacy.html";
			}

		}
		
		return url;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		setUserVisibleHint(true);
		

	}
}
