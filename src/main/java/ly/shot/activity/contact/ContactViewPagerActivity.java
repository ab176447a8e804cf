/*
 * Keeps a two-page ViewPager and the action bar tabs in step: a swipe selects the tab and a tab
 * selects the page, both by the same index. The requested start tab is posted until after the
 * first layout, so the Friends page is always built first. A static reference to the live screen
 * lets showFriendsInvite switch tabs from outside the screen. The reference is cleared only when
 * that same screen is destroyed.
 */
package ly.shot.activity.contact;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import obdadex.android.ObdadexAgent;

import ly.shot.R;

/**
 * The friends screen: tab 0 FriendsFragment, tab 1 AddFragment. The "position" extra chooses the
 * tab (0 from the new-friend notification, 1 from the suggestion notification).
 */
public class ContactViewPagerActivity extends SherlockFragmentActivity {

	/** The screen shown now, for showFriendsInvite, which FriendsFragment calls statically. */
	private static ContactViewPagerActivity mInstance = null;

	private ViewPager mViewPager;
	private ActionBar mActionBar;

	/**
	 * Called by FriendsFragment's invite banner: goes to the Add tab and opens its invite dialog.
	 * The pager keeps both pages, so AddFragment's view exists by then.
	 */
	public static void showFriendsInvite() {
		if (mInstance != null) {
			// Selecting tab 1 runs mTabListener, which moves the pager to page 1 before the dialog
			// is asked for.
			mInstance.mActionBar.setSelectedNavigationItem(1);
			AddFragment.showInviteDialog();
		}
	}

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.contact_view_pager);
		ObdadexAgent.onPageView(this);
		// Overwritten by each new screen, so a static call always reaches the most recent one.
		mInstance = this;

		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		// Mirrors swipes onto the tabs; the tab listener does the reverse, so both paths end on
		// the same index.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int _position) {
				mActionBar.setSelectedNavigationItem(_position);
			}
		});
		mViewPager.setAdapter(new ContactPagerAdapter(getSupportFragmentManager()));

		// Tabs in adapter order, so tab position equals page position.
		mActionBar.addTab(mActionBar.newTab().setText(R.string.friends).setTabListener(mTabListener));
		mActionBar.addTab(mActionBar.newTab().setText(R.string.add_friend).setTabListener(mTabListener));

		// FriendsFragment must be created before AddFragment: it sets the handler AddFragment
		// posts to. The first layout builds page 0 first, so the requested tab is chosen after it.
		final int position = getIntent().getIntExtra("position", 0);
		// Posted to the pager's queue so it runs after the first layout; selecting tab 1 directly
		// here would build AddFragment before FriendsFragment.
		mViewPager.post(new Runnable() {
			@Override
			public void run() {
				mActionBar.setSelectedNavigationItem(position);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A newer screen may already have replaced the reference; only the screen that still owns
		// it clears it.
		if (mInstance == this) {
			mInstance = null;
		}
	}

	private ActionBar.TabListener mTabListener = new ActionBar.TabListener() {
		@Override
		public void onTabSelected(ActionBar.Tab _tab, FragmentTransaction _ft) {
			// Tab positions match page indices because the tabs are added in adapter order.
			mViewPager.setCurrentItem(_tab.getPosition());
		}

		@Override
		public void onTabUnselected(ActionBar.Tab _tab, FragmentTransaction _ft) {
		}

		@Override
		public void onTabReselected(ActionBar.Tab _tab, FragmentTransaction _ft) {
		}
	};

	private class ContactPagerAdapter extends FragmentPagerAdapter {

		public ContactPagerAdapter(FragmentManager _fm) {
			super(_fm);
		}

		@Override
		public Fragment getItem(int _position) {
			// Page 0 is always a new FriendsFragment; every other index falls through to the Add
			// page.
			if (_position == 0) {
				return new FriendsFragment();
			}
			return AddFragment.getInstance(false);
		}

		@Override
		public int getCount() {
			// Must equal the number of tabs added in onCreate, or a tab would point at a missing
			// page.
			return 2;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem _item) {
		if (_item.getItemId() == android.R.id.home) {
			// Up acts as Back, so the screen returns to whatever opened it instead of a fixed
			// parent.
			onBackPressed();
		}
		return super.onOptionsItemSelected(_item);
	}
}
