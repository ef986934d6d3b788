/*
 * Lists the two utility fragments the same way the demos tab lists demos: the array order is the
 * row order, and each row shows the fragment's toString. A tap goes through
 * PritanexDemoListFragment.open, so the support check and launch are the same as for a demo.
 */
package com.pritanex.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.pritanex.ui.demos.PritanexDemoFragment;
import com.pritanex.ui.utilities.PritanexBatteryTestFragment;
import com.pritanex.ui.utilities.PritanexProductionTestFragment;

/**
 * Lists the utilities; a tapped one opens in PritanexDemoActivity like a demo.
 */
public class PritanexUtilityListActivity extends SherlockListActivity {
	private final PritanexDemoFragment[] utilities = {
			new PritanexBatteryTestFragment(),
			new PritanexProductionTestFragment() };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<PritanexDemoFragment>(this,
				android.R.layout.simple_list_item_1, utilities));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Position indexes utilities directly, because the adapter shows that same array.
		PritanexDemoListFragment.open(this, utilities[position]);
	}
}
