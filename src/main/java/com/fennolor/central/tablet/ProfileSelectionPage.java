/*
 * Subclasses supply the profile source through the abstract hooks, and this base builds and drives
 * the grid from them. createLayout must run first: it obtains mDeviceServices and the adapter, and
 * only after that do onResume and onPause register and unregister the page through listen and
 * queue or drop redraws. The adapter recomputes the active index on each bind, so a change in
 * profile data shows once refresh has posted notifyDataSetChanged to the main thread.
 */
package com.fennolor.central.tablet;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.central.AppServices;
import com.fennolor.central.BaseSizeDetectionFragment;
import com.fennolor.central.R;
import com.fennolor.central.device.DeviceServices;
import com.fennolor.central.device.ProfileSettings;
import com.fennolor.lib.utility.CtUtilityLogger;

/**
 * What the speaker and microphone profile selection pages share: a grid of the device's profiles
 * (0 to count-1) with icon and name. Tapping a profile makes it the active one, with the EQ preset
 * of the same index; the active profile shows selected and offers Edit; every profile offers Info,
 * both told to the listener L. Profile callbacks arrive off the UI thread and only redraw the grid
 * on it.
 */
public abstract class ProfileSelectionPage<L> extends BaseSizeDetectionFragment {
    private static final String TAG = "ProfileSelectionPage";

    protected DeviceServices mDeviceServices;
    /**
     * Set only at the end of createLayout; until then onResume and onPause skip their work,
     * because listen and refresh need mDeviceServices and mAdapter.
     */
    private boolean mLayoutCreated = false;
    /**
     * Bound to the main looper so redraws run on the UI thread; onPause clears everything still
     * queued on it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BaseAdapter mAdapter;
    private L mListener = null;

    protected abstract int getNumProfiles();
    protected abstract int getActiveProfile();
    protected abstract int getProfileResource(int index, ProfileSettings.ProfileResource type);
    protected abstract void loadProfile(int index);
    protected abstract void editProfile(L listener, int index);
    protected abstract void showProfileInfo(L listener, int index);
    /** Adds (or removes) this page as the profile listener and asks for the active profile. */
    protected abstract void listen(boolean listen);

    public void setListener(L listener) {
        mListener = listener;
    }

    @Override
    protected void createLayout(View rootView) {
        CtUtilityLogger.i(TAG, "createLayout()");
        // AppServices is initialised with the application context, not the activity, before
        // deviceServices is read.
        AppServices.instance().init(getActivity().getApplicationContext());
        mDeviceServices = AppServices.instance().deviceServices();

        mAdapter = new BaseAdapter() {
            public int getCount() {
                // A negative count from the subclass shows as an empty grid.
                return Math.max(0, getNumProfiles());
            }

            public Object getItem(int position) {
                return position;
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_selection_item, parent, false);
                }
                // The active index is fetched on every bind, so the selected icon and the Edit
                // button follow the latest value after each redraw.
                boolean active = (position == getActiveProfile());
                ImageView icon = (ImageView) convertView.findViewById(R.id.profileIcon);
                icon.setImageResource(getProfileResource(position, ProfileSettings.ProfileResource.ICON_MOBILE));
                icon.setSelected(active);
                // Listeners are replaced on every bind, so a recycled row always acts on the
                // position it now shows.
                icon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Tapping the already active profile does nothing; otherwise tapping
                        // position 2, for example, loads profile 2 and EQ preset 2. The grid
                        // itself changes only when a later refresh redraws it.
                        if (position != getActiveProfile()) {
                            loadProfile(position);
                            mDeviceServices.eqSettings().loadPresetIndex(position);
                        }
                    }
                });
                ((TextView) convertView.findViewById(R.id.profileName)).setText(
                    getProfileResource(position, ProfileSettings.ProfileResource.NAME));
                convertView.findViewById(R.id.profileInfo).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // mListener is read at click time, so a listener set after the rows were
                        // bound still gets the call; with none set, the tap is ignored.
                        if (mListener != null) {
                            showProfileInfo(mListener, position);
                        }
                    }
                });
                View edit = convertView.findViewById(R.id.profileEdit);
                // INVISIBLE keeps the button's space, so active and inactive rows lay out alike.
                edit.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
                edit.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (mListener != null) {
                            editProfile(mListener, position);
                        }
                    }
                });
                return convertView;
            }
        };
        ((GridView) rootView.findViewById(R.id.profileGrid)).setAdapter(mAdapter);
        mLayoutCreated = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mLayoutCreated) {
            listen(true);
            refresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mLayoutCreated) {
            listen(false);
            // Drops redraws that are still queued, so none of them runs after the page is paused.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Redraws the grid on the UI thread; callable from any thread.
     */
    protected void refresh() {
        mHandler.post(new Runnable() {
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void redrawMainItemLayout() {
        getView().setVisibility(View.VISIBLE);
    }
}
