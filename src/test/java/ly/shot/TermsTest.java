/*
 * Opens TermsActivity with type 1 and checks that the pager starts on page 1. It then checks that
 * the web views on the pager's child pages loaded the privacy and terms asset pages, in any order.
 */
package ly.shot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import java.util.HashSet;
import java.util.Set;

import ly.shot.activity.setting.TermsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** J08: the terms and the privacy policy, each from its asset page. */
@RunWith(RobolectricTestRunner.class)
public class TermsTest {

	@Test
	public void j08TermsAndPolicyPagesLoadTheirAssets() throws Exception {
		Intent intent = new Intent().putExtra("type", 1);
		TermsActivity activity = Robolectric.buildActivity(TermsActivity.class, intent).setup().get();
		// Runs what the activity posted to the main looper, so the pages and their web views are
		// set up before they are read.
		ShadowLooper.idleMainLooper();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());
		Set<String> urls = new HashSet<String>();
		// Only pages the pager currently holds as children are scanned; the set makes the check
		// independent of page order.
		for (int i = 0; i < pager.getChildCount(); i++) {
			urls.add(Shadows.shadowOf((WebView) pager.getChildAt(i).findViewById(R.id.webView1)).getLastLoadedUrl());
		}
		assertTrue(urls.toString(), urls.contains("file:///android_asset/privacy.html"));
		assertTrue(urls.toString(), urls.contains("file:///android_asset/terms.html"));
	}
}
