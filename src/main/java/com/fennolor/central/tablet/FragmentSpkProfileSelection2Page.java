package com.fennolor.central.tablet;

import com.fennolor.central.R;

/**
 * Speaker profile selection for up to three profiles: the same page, one large profile a row.
 */
public class FragmentSpkProfileSelection2Page extends FragmentSpkProfileSelectionPage {

    public static FragmentSpkProfileSelection2Page newInstance(int index) {
        FragmentSpkProfileSelection2Page f = new FragmentSpkProfileSelection2Page();
        initNewInstance(f, index, R.layout.fragment_profile_selection2_mobile);
        return f;
    }
}
