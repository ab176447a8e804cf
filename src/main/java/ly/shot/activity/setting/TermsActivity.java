/*
 * Shows two documents, terms and policy, as two action-bar tabs over a ViewPager with one
 * TermsFragment per page. Tabs and pages keep each other in step: swiping to a page selects its
 * tab, and selecting a tab moves the pager. The "type" intent extra picks the tab shown first.
 */
package ly.shot.activity.setting;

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

public class TermsActivity extends SherlockFragmentActivity {
	
	ViewPager mViewPager;
	ActionBar mActionBar;
	
	/**
	 * Used as a tab index: 0 opens on terms and 1 on policy.
	 */
	int mTermsType = 0;
	
	String mLanguage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms);
		
		
		ObdadexAgent.onPageView(this);
		mTermsType = getIntent().getIntExtra("type", 0);
		
		initActionBar();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Language code of the current locale, for example "ko"; the adapter passes it on whenever
		// it creates a page fragment.
		mLanguage = getResources().getConfiguration().locale.getLanguage();

	}

	private void initActionBar()
	{
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		mViewPager = (ViewPager)findViewById(R.id.pager);
		FragmentManager fm = getSupportFragmentManager();
		mViewPager.setOnPageChangeListener(mPageChangeListener);
		mViewPager.setAdapter(new TermsPagerAdapter(fm));
		
		ActionBar.Tab tab = mActionBar.newTab()
						   .setText(R.string.terms)
						   .setTabListener(mTabListener);
		mActionBar.addTab(tab);
		
		tab = mActionBar.newTab()
				   .setText(R.string.policy)
				   .setTabListener(mTabListener);
		mActionBar.addTab(tab);
		
		// Selecting a tab calls onTabSelected, which moves the pager to the same position.
		mActionBar.setSelectedNavigationItem(mTermsType);
		
	}
	
	

	ViewPager.SimpleOnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		
		
		
        @Override
        public void onPageSelected(int position) {
        	// A swipe selects the tab at the same index, so tab order must match page order.
        	mActionBar.setSelectedNavigationItem(position);
        }
	};
	
	ActionBar.TabListener mTabListener = new ActionBar.TabListener() {

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			
			mViewPager.setCurrentItem(tab.getPosition());  //ViewPager Animation

		}
	};
	
	class TermsPagerAdapter extends FragmentPagerAdapter {

		public TermsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// The position doubles as the document type: 0 gives terms and 1 gives policy,
			// matching the order the tabs were added.
			return TermsFragment.getInstance(position, mLanguage);
		}

		@Override
		public int getCount() {
			
			// Two pages, one per tab.
			return 2;
		}
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				break;
				
			default:break;
		}
		
		return super.onOptionsItemSelected(item);
	}
}
