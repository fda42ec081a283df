package com.fennolor.central.mobile;

import android.os.Bundle;

import com.fennolor.central.BottomBarTab;
import com.fennolor.central.R;
import com.fennolor.lib.utility.CtUtilityView;

/**
 * Resources tab page: a short guide to the app, with the bottom bar.
 */
public class ResourcesActivity extends BasicMobileActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initView(R.layout.resources_view_mobile, BottomBarTab.resources);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CtUtilityView.unbindReferences(findViewById(R.id.layout_root));
	}
}
