package com.fennolor.central;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.fennolor.lib.utility.CtUtilitySystemCheck;

/**
 * Base of the pages: inflates the mobile or the tablet layout given to initNewInstance (the tablet
 * one on tablet-sized displays, unless the mobile one is forced), hands the root view to
 * createLayout, then measures the page. Each time its size is known or changes, mFragmentWidth and
 * mFragmentHeight are set and redrawMainItemLayout is called; a width of 0 means not measured yet.
 */
public abstract class BaseSizeDetectionFragment extends Fragment {
    private static final String ARG_NUM = "num";
    private static final String ARG_LAYOUT_MOBILE = "layoutMobile";
    private static final String ARG_LAYOUT_TABLET = "layoutTablet";

    protected int mFragmentWidth = 0;
    protected int mFragmentHeight = 0;
    protected int mNum = 0;

    private boolean mForceMobileLayout = false;
    private boolean mMainViewCreated = false;
    private View mRootView = null;
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = null;

    public static void initNewInstance(BaseSizeDetectionFragment fragment, int num, int layoutRes) {
        initNewInstance(fragment, num, layoutRes, layoutRes);
    }

    public static void initNewInstance(BaseSizeDetectionFragment fragment, int num, int mobileLayoutRes,
            int tabletLayoutRes) {
        Bundle args = new Bundle();
        args.putInt(ARG_NUM, num);
        args.putInt(ARG_LAYOUT_MOBILE, mobileLayoutRes);
        args.putInt(ARG_LAYOUT_TABLET, tabletLayoutRes);
        fragment.setArguments(args);
    }

    /**
     * Finds the views of the freshly inflated layout; runs once per created view, before onResume.
     */
    protected abstract void createLayout(View rootView);

    /**
     * Lays the page out for mFragmentWidth x mFragmentHeight.
     */
    protected abstract void redrawMainItemLayout();

    /**
     * Call before the view is created (in onCreate) to use the mobile layout on any display.
     */
    protected void forceLoadLayoutType(boolean forceMobile) {
        mForceMobileLayout = forceMobile;
    }

    public boolean isMainViewCreated() {
        return mMainViewCreated;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mNum = getArguments().getInt(ARG_NUM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        boolean tablet = !mForceMobileLayout && CtUtilitySystemCheck.isTabletDimension(metrics);
        int layoutRes = args.getInt(tablet ? ARG_LAYOUT_TABLET : ARG_LAYOUT_MOBILE);

        final View root = inflater.inflate(layoutRes, container, false);
        mRootView = root;
        mFragmentWidth = 0;
        mFragmentHeight = 0;
        createLayout(root);
        mMainViewCreated = true;

        mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = root.getWidth();
                int height = root.getHeight();
                // Only a new size redraws, so a redraw that changes the layout does not loop.
                if (width > 0 && height > 0 && (width != mFragmentWidth || height != mFragmentHeight)) {
                    mFragmentWidth = width;
                    mFragmentHeight = height;
                    redrawMainItemLayout();
                }
            }
        };
        root.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mRootView != null) {
            mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
        }
        mRootView = null;
        mMainViewCreated = false;
    }
}
