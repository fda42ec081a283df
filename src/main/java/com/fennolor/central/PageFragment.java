/*
 * Builds one page from its factory arguments and ties the Equalizer controller to the fragment's
 * lifecycle: onCreateView inflates the layout and creates the controller, onResume shows it and
 * onPause hides it. A page whose build failed keeps a null controller, so both lifecycle hooks
 * skip it, and the host hears of the failure only through a listener set beforehand.
 */
package com.fennolor.central;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennolor.central.mobile.GraphicEQSettingsFragmentController;
import com.fennolor.central.mobile.XfiSettingsFragment;
import com.fennolor.lib.utility.CtUtilityLogger;

/**
 * One page of the phone's speaker settings screen: type 0 is the SBX page (XfiSettingsFragment),
 * type 1 the Equalizer page, built here around GraphicEQSettingsFragmentController. When the page
 * cannot be built (no active device) the host is asked to close.
 */
public class PageFragment extends Fragment {
    private static final String TAG = "PageFragment";
    private static final String ARG_NUM = "num";
    private static final String ARG_TYPE = "type";

    private FragmentListener mListener = null;
    private GraphicEQSettingsFragmentController mGraphicEQSettingsFragmentController = null;

    public interface FragmentListener {
        void closeActivity();
    }

    /**
     * Only type 0 gives the SBX subclass; every other type, not only 1, gives a plain Equalizer
     * page. Both values go into the fragment arguments, so they stay with the fragment when the
     * system recreates it.
     */
    public static PageFragment newInstance(int num, int type) {
        PageFragment fragment = (type == 0) ? new XfiSettingsFragment() : new PageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_NUM, num);
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must be called before the view is created, because onCreateView may call closeActivity, and
     * without a listener that close request is lost.
     */
    public void setListener(FragmentListener listener) {
        mListener = listener;
    }

    private void closeActivity() {
        if (mListener != null) {
            mListener.closeActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CtUtilityLogger.i(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.fragment_eq_settings_mobile, container, false);
        // Any NullPointerException here, from a missing activity or from the controller's
        // constructor, leaves mGraphicEQSettingsFragmentController null. The inflated view is
        // still returned.
        try {
            AppServices.instance().init(getActivity().getApplicationContext());
            mGraphicEQSettingsFragmentController = new GraphicEQSettingsFragmentController(view, getActivity());
        }
        catch (NullPointerException ex) {
            closeActivity();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null after a failed build in onCreateView, so a broken page shows nothing instead of
        // throwing.
        if (mGraphicEQSettingsFragmentController != null) {
            mGraphicEQSettingsFragmentController.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Same null guard as onResume, for a page whose controller was never built.
        if (mGraphicEQSettingsFragmentController != null) {
            mGraphicEQSettingsFragmentController.hide();
        }
    }
}
