/*
 * Swaps in FragmentSpkProfileSelection2Page as the page that SpkProfileSelectionActivity.onCreate
 * puts in the pager; the title, the listener wiring and the Edit and Info handling stay inherited.
 */
package com.fennolor.central.mobile;

import com.fennolor.central.tablet.FragmentSpkProfileSelection2Page;
import com.fennolor.central.tablet.FragmentSpkProfileSelectionPage;

/**
 * Speaker profile selection for exactly three profiles.
 */
public class SpkProfileSelection2Activity extends SpkProfileSelectionActivity {

    @Override
    protected FragmentSpkProfileSelectionPage createPage() {
        return FragmentSpkProfileSelection2Page.newInstance(0);
    }
}
