package com.fennolor.central.mobile;

import android.os.Bundle;

import com.fennolor.central.FragmentRemoteBackPanelPage;
import com.fennolor.central.FragmentRemoteFrontPanelPage;
import com.fennolor.central.R;

/**
 * Remote pages in a pager, as the battery page is: the front panel and, where the speaker supports
 * it, the back panel. Device control is held only while the page is resumed; a lost device or
 * control leads back to the devices page.
 */
public class RemoteActivity extends DevicePageActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Page 0 is the front panel, page 1 the back panel.
		if (mDeviceServices.supportRemoteBackPanelControl()) {
			initPagerView(R.string.item_remote, FragmentRemoteFrontPanelPage.newInstance(0),
					FragmentRemoteBackPanelPage.newInstance(1));
		} else {
			initPagerView(R.string.item_remote, FragmentRemoteFrontPanelPage.newInstance(0));
		}
	}
}
