package com.fennolor.central.mobile;

import android.os.Bundle;

import com.fennolor.central.FragmentSpkCalibrationPage;
import com.fennolor.central.R;

/**
 * Speaker calibration page, as the battery page is. Device control is held only while the page is
 * resumed; a lost device or control leads back to the devices page.
 */
public class SpkCalibrationActivity extends DevicePageActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initPagerView(R.string.item_speaker_setup, FragmentSpkCalibrationPage.newInstance(0));
	}
}
