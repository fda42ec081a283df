/*
 * Lists the user profiles held by the device services' profile settings and routes every action to
 * that object: create and rename go through a name dialog, delete through a confirmation, and
 * apply goes directly. The page never edits its list itself. It registers as a listener while
 * resumed and rereads the list whenever updateUserProfileList is called, including once on each
 * resume. createLayout must have run before the resume and pause hooks touch the settings, which
 * mLayoutCreated tracks.
 */
package com.fennolor.central;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolor.central.device.DeviceServices;
import com.fennolor.central.device.UserProfile;
import com.fennolor.central.device.UserProfileSettings;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.ArrayList;

/**
 * The user profiles: named snapshots of all effect settings. A new one is made from the speaker's
 * current settings (read while this page is shown); each can be applied to the speaker, renamed
 * or deleted (after a confirmation). An empty name is refused.
 */
public class FragmentUserProfilePage extends BaseSizeDetectionFragment implements UserProfileSettings.Listener {
    private static final String TAG = "FragmentUserProfilePage";
    /**
     * Passed to the name dialog as its length cap, so longer names cannot be typed.
     */
    private static final int MAX_NAME_LENGTH = 25;

    private DeviceServices mDeviceServices;
    /**
     * Keeps the resume and pause hooks from using mDeviceServices and mAdapter before createLayout
     * has set them.
     */
    private boolean mLayoutCreated = false;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced whole, on the main thread, by updateUserProfileList; it is never changed in place
     * here.
     */
    private ArrayList<UserProfile> mProfiles = new ArrayList<UserProfile>();
    private BaseAdapter mAdapter;

    public static FragmentUserProfilePage newInstance(int index) {
        FragmentUserProfilePage f = new FragmentUserProfilePage();
        initNewInstance(f, index, R.layout.fragment_user_profile);
        return f;
    }

    @Override
    protected void createLayout(View rootView) {
        CtUtilityLogger.i(TAG, "createLayout()");
        AppServices.instance().init(getActivity().getApplicationContext());
        mDeviceServices = AppServices.instance().deviceServices();

        rootView.findViewById(R.id.userProfileCreate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty start text and id -1 make the dialog create a new profile.
                askName("", R.string.user_profile_name, -1);
            }
        });

        mAdapter = new BaseAdapter() {
            public int getCount() {
                return mProfiles.size();
            }

            public Object getItem(int position) {
                return mProfiles.get(position);
            }

            public long getItemId(int position) {
                // Row ids are the profile ids.
                return mProfiles.get(position).getUserProfileID();
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_profile_item, parent, false);
                }
                // Listeners are set again on every bind because rows are reused; each click
                // handler captures the profile at this position.
                final UserProfile profile = mProfiles.get(position);
                ((TextView) convertView.findViewById(R.id.userProfileName)).setText(profile.getUserProfileName());
                convertView.findViewById(R.id.userProfileApply).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mDeviceServices.userProfileSettings().applyUserProfile(profile.getUserProfileID());
                    }
                });
                convertView.findViewById(R.id.userProfileRename).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        askName(profile.getUserProfileName(), R.string.rename, profile.getUserProfileID());
                    }
                });
                convertView.findViewById(R.id.userProfileDelete).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        confirmDelete(profile.getUserProfileID());
                    }
                });
                return convertView;
            }
        };
        ((ListView) rootView.findViewById(R.id.userProfileList)).setAdapter(mAdapter);
        mLayoutCreated = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mLayoutCreated) {
            mDeviceServices.userProfileSettings().addListener(this);
            // Requested on every resume; this page's updateCurrentSettings callback is empty, so
            // the reply changes nothing shown here.
            mDeviceServices.userProfileSettings().getCurrentSettings();
            // Rereads the list once here, because changes made while paused were not delivered to
            // this listener.
            updateUserProfileList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mLayoutCreated) {
            mDeviceServices.userProfileSettings().removeListener(this);
        }
    }

    /**
     * id -1 creates a profile under the name, any other id renames that profile.
     */
    private void askName(String name, int titleRes, final int id) {
        DialogFragmentRename dialog = DialogFragmentRename.newInstance(name, MAX_NAME_LENGTH, titleRes);
        dialog.setListener(new DialogFragmentRename.Listener() {
            @Override
            public void onNameChanged(String name) {
                // The name is trimmed before the empty check, so a name of only spaces is refused
                // and stored names carry no outer spaces.
                name = name.trim();
                if (TextUtils.isEmpty(name)) {
                    return;
                }
                // Create, rename and delete only ask the settings object; the list shown changes
                // when it calls updateUserProfileList.
                if (id < 0) {
                    mDeviceServices.userProfileSettings().createUserProfile(name);
                } else {
                    mDeviceServices.userProfileSettings().renameUserProfile(id, name);
                }
            }

            @Override
            public void onDialogDismissed() {
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "DialogFragmentRename");
    }

    private void confirmDelete(final int id) {
        DialogFragmentConfirmation dialog = DialogFragmentConfirmation.newInstance(R.string.confirm, R.string.deleteconfirmation);
        dialog.setListener(new DialogFragmentConfirmation.Listener() {
            @Override
            public void onConfirmed() {
                mDeviceServices.userProfileSettings().deleteUserProfile(id);
            }

            @Override
            public void onDialogDismissed() {
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "DialogFragmentConfirmation");
    }

    /**
     * Reads the list again; callable from any thread.
     */
    @Override
    public void updateUserProfileList() {
        mHandler.post(new Runnable() {
            public void run() {
                // The new list is fetched and the adapter notified in the same main-thread step,
                // so the ListView never sees a count that differs from the list.
                mProfiles = mDeviceServices.userProfileSettings().getUserProfiles();
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void updateCurrentSettings() {
    }

    @Override
    protected void redrawMainItemLayout() {
        getView().setVisibility(View.VISIBLE);
    }
}
