package com.fennolor.central.mobile;

import android.os.Bundle;

import com.fennolor.central.FragmentMixerPage;
import com.fennolor.central.R;

/**
 * Mixer page (the speaker's audio controls), as the battery page is. Device control is held only
 * while the page is resumed; a lost device or control leads back to the devices page.
 */
public class MixerActivity extends DevicePageActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initPagerView(R.string.item_mixer, FragmentMixerPage.newInstance(0));
	}
}
