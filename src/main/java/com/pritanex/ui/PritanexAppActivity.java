/*
 * Main screen with swipeable pages, each page paired with an action bar tab. General, Demos and
 * Preferences are always present. A Configuration page can be added or removed through the static
 * setDisplayPritanexConfiguration. Its state is kept in a static flag and saved in a preference,
 * so onCreate can restore it. Tab selection moves the pager, and swiping the pager selects the
 * matching tab. The Pritanex device is acquired in onResume and released in onPause.
 */
package com.pritanex.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pritanex.Pritanex;
import com.pritanex.PritanexDriverNotInstalledException;
import com.pritanex.R;
import com.pritanex.Util;

import java.util.ArrayList;

public class PritanexAppActivity extends SherlockFragmentActivity {
	private final static String displayConfigPref = "DisplayPritanexConfiguration";
	
	/**
	 * Kept static so setDisplayPritanexConfiguration can reach the live screen; it still points at
	 * the last created instance after that instance is destroyed.
	 */
	private static PritanexAppActivity instance = null;
	private ViewPager pager = null;
	private final MyPagerAdapter pagerAdapter = new MyPagerAdapter();
	/**
	 * Static, so it outlives the activity, and onCreate must reset it before restoring.
	 */
	private static boolean displayingConfiguration = false;

	@Override
	protected void onPause() {
		Pritanex.getInstance().releasePritanex();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Pritanex.getInstance().acquirePritanex();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
		// Set before setupAllTabsAndPages, which reads the action bar through instance.
		instance = this;
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grabbaapp_portrait);

        pager = (ViewPager)findViewById(R.id.pager);

        // a missing driver is ignored here
        try {
        	Pritanex.open(this, "Pritanex Driver Applet");
        }
      	catch (PritanexDriverNotInstalledException e) {
      	}        
        
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        
        // Tabs and pages are added before the adapter is attached, so the pager starts with all
        // the pages.
        setupAllTabsAndPages();

    	suppressKeyboard();
    	
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(pagerAdapter);
        
		if (Util.readPref(this, displayConfigPref, 0) != 0) {
			// A stale true left by an earlier instance would make the setter return early, even
			// though this new instance has no Configuration tab yet.
			displayingConfiguration = false;
			setDisplayPritanexConfiguration(true);
		}
    }
    
    public void suppressKeyboard() {
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    
    /**
     * Each tab's page index is the tab count before that tab is added, giving 0, 1 and 2. These
     * match the adapter positions, because each fragment is added just before its tab.
     */
    private void setupAllTabsAndPages() {
    	// add general details fragment
    	pagerAdapter.items.add(new PritanexDetailsFragment());

        // add tab for Details page
        final ActionBar.Tab detailsTab = getSupportActionBar().newTab();
        detailsTab.setText("General");
        detailsTab.setTabListener(new TabListener(instance.getSupportActionBar().getTabCount()));
        getSupportActionBar().addTab(detailsTab);     

    	// add demo list fragment
    	pagerAdapter.items.add(new PritanexDemoListFragment());
        
        // add tab for Demos page
        final ActionBar.Tab demoTab = getSupportActionBar().newTab();
        demoTab.setText("Demos");
        demoTab.setTabListener(new TabListener(instance.getSupportActionBar().getTabCount()));
        getSupportActionBar().addTab(demoTab);

    	// add preferences fragment
    	pagerAdapter.items.add(new PritanexPreferencesFragment());
        
        // add tab for Preference page
        final ActionBar.Tab preferenceTab = getSupportActionBar().newTab();
        preferenceTab.setText("Preferences");
        preferenceTab.setTabListener(new TabListener(instance.getSupportActionBar().getTabCount()));
        getSupportActionBar().addTab(preferenceTab);     
    }
    
    static boolean getDisplayPritanexConfiguration() {
    	return displayingConfiguration;
    }
    
    /**
     * Does nothing when no activity exists or the state is unchanged. Turning it on adds one page
     * and one tab and stores 1 in the preference; turning it off stores 0.
     */
    static void setDisplayPritanexConfiguration(boolean bDisplay) {
    	// make sure instance is not null and that were actually going to perform an action
    	if (instance == null || displayingConfiguration == bDisplay) return;
    	
    	if (bDisplay) {
        	// add configuration fragment
	    	instance.pagerAdapter.items.add(new PritanexConfigurationFragment());
	    	instance.pagerAdapter.notifyDataSetChanged();
	        
	        // add tab for Configuration page
	        final ActionBar.Tab configurationTab = instance.getSupportActionBar().newTab();
	        configurationTab.setText("Configuration");
	        // With the three fixed tabs present, the count is 3, which matches the index of the
	        // fragment just added.
	        configurationTab.setTabListener(instance.new TabListener(instance.getSupportActionBar().getTabCount()));
	        instance.getSupportActionBar().addTab(configurationTab);     
	        
	        displayingConfiguration = true;

			// update our preferences so the setting is restored next time this activity is created
			Util.writePref(instance, displayConfigPref, 1);
    	}
    	else {
    		// Removes the last page and the last tab, so this relies on Configuration being the
    		// last one added.
    		instance.pagerAdapter.items.remove(instance.pagerAdapter.items.size() - 1);
    		instance.pagerAdapter.notifyDataSetChanged();
    		
    		instance.getSupportActionBar().removeTabAt(instance.getSupportActionBar().getTabCount() - 1);

            displayingConfiguration = false;

            // update our preferences so the setting is restored next time this activity is created
            Util.writePref(instance, displayConfigPref, 0);
    	}
    }
    
    /**
     * Stores a pager position and, on selection, jumps the pager to it; unselect and reselect do
     * nothing.
     */
    private class TabListener implements ActionBar.TabListener {
		private final int pageIndex;

		public TabListener(int pageIndex) {
			this.pageIndex = pageIndex;
		}

		@Override
		public void onTabSelected(Tab tab, FragmentTransaction ft) {
			// The null check covers a tab selected while pager is still null, since tabs are added
			// before findViewById returns it.
			if (pager != null) pager.setCurrentItem(pageIndex);
		}

		@Override
		public void onTabUnselected(Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabReselected(Tab tab, FragmentTransaction ft) {
		}
    }
    
	/**
	 * Serves pages from the items list in order and mirrors swipes onto tab selection. Call
	 * notifyDataSetChanged after changing items so the pager sees the new count.
	 */
	private class MyPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {
		protected ArrayList<Fragment> items = new ArrayList<Fragment>();
		
		public MyPagerAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Fragment getItem(int index) {
			return items.get(index);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int index, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int index) {
			int numberOfTabs = PritanexAppActivity.this.getSupportActionBar().getTabCount();
			// The guard skips selecting a tab for any page index that has no tab at that position.
			if (index < numberOfTabs) {
				PritanexAppActivity.this.getSupportActionBar().setSelectedNavigationItem(index);
			}
		}
	}
}
