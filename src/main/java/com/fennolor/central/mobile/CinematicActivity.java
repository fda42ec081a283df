package com.fennolor.central.mobile;

import android.os.Bundle;

import com.fennolor.central.FragmentCinematicPage;
import com.fennolor.central.R;

/**
 * Cinematic page (Dolby Digital dynamic range), as the battery page is. Device control is held
 * only while the page is resumed; a lost device or control leads back to the devices page.
 */
public class CinematicActivity extends DevicePageActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initPagerView(R.string.item_cinematic, FragmentCinematicPage.newInstance(0));
	}
}
