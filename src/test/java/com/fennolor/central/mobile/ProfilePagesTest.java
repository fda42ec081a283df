package com.fennolor.central.mobile;

import static com.fennolor.central.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.fennolor.central.R;
import com.fennolor.central.device.EqPresetItem;
import com.fennolor.central.device.EqSettings;
import com.fennolor.central.device.UserProfile;
import com.fennolor.central.device.UserProfileSettings;
import com.fennolor.host.SpeakerStandIn;
import com.fennolor.lib.soundcoreMgr.CtSoundCoreManager;
import com.fennolor.lib.soundcoreMgr.etParam;
import com.fennolor.lib.soundcoreMgr.etParamVIP;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Map;
import java.util.List;

/** Jobs J6, J7, J8, J9, J14 on the phone, from the devices page with the speaker stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePagesTest {

    private static final int EFFECTS = 150;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private SpeakerStandIn mSpeaker;
    private Activity mMain;
    /**
     * The speaker profile selection page opened by openSpeakerSettings, kept so editActiveProfile
     * can return to it after a settings page closes.
     */
    private Activity mSelection;
    /**
     * Activities that next paused and that have not been resumed since; editActiveProfile removes
     * mSelection from this set before resuming it, so it is resumed only once.
     */
    private final Set<Activity> mPaused = new HashSet<Activity>();
    /**
     * One controller per activity built by this class, keyed by the activity, so tests can pause
     * or resume a page they only hold as an Activity.
     */
    private final Map<Activity, ActivityController<? extends Activity>> mControllers =
            new HashMap<Activity, ActivityController<? extends Activity>>();

    @Before
    public void startApp() throws Exception {
        mSpeaker = newProcess(true);
        // setup() takes the activity through create, start and resume, so its views and tiles
        // exist before any tap.
        ActivityController<DeviceMainActivity> main = Robolectric.buildActivity(DeviceMainActivity.class).setup();
        mMain = main.get();
        // Registered so that next can pause the main page when a tile opens another activity.
        mControllers.put(mMain, main);
        // Tests begin only once the app reports two microphone profiles and control of the
        // speaker; J9 counts exactly two microphone profiles in its grid.
        await(() -> services().profileSettings().getNumMicProfiles() == 2 && services().isInControl());
    }

    /** J6: the three speaker profiles are listed; picking one makes it active with its EQ preset; info can activate too, after a pause too. */
    @Test
    public void speakerProfileIsPickedAndActivated() throws Exception {
        Activity selection = tap(R.string.item_sbx_pro_profile);
        assertEquals(SpkProfileSelection2Activity.class, selection.getClass());
        AdapterView<?> grid = selection.findViewById(R.id.profileGrid);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(string(R.string.spk_profile_sbx_default), text(item(grid, 1).findViewById(R.id.profileName)));

        // Index 0 of getActiveProfile follows the speaker profiles here, and index 1 follows the
        // microphone profiles in J9.
        item(grid, 2).findViewById(R.id.profileIcon).performClick();
        await(() -> mSpeaker.getActiveProfile(0) == 2);
        float[] factory = CtSoundCoreManager.instance().GetFactoryPresetGraphicEQ(2).value;
        // Band 0's gain is compared with element 1 of the factory values, and band 9 with element
        // 10 in J8, so the band gains sit one place after element 0.
        await(() -> mSpeaker.getParam(EFFECTS, etParam.eParamEQ_Band0_Gain.ordinal()) == factory[1]);
        // Edit is waited for on the item just activated, since editActiveProfile relies on Edit
        // showing on the active profile.
        await(() -> item(grid, 2).findViewById(R.id.profileEdit).getVisibility() == View.VISIBLE);

        item(grid, 0).findViewById(R.id.profileInfo).performClick();
        Activity info = next(selection);
        assertEquals(string(R.string.spk_profile_dynamic_boost), text(info.findViewById(R.id.profileInfoTitle)));
        View page = shownPage(info);
        assertEquals(string(R.string.spk_profile_info_dynamic_boost), text(page.findViewById(R.id.profile_info_text)));
        // The info page is paused and resumed before Set is tapped, so Set is checked to still
        // work after a resume.
        mControllers.get(info).pause().resume();
        View set = page.findViewById(R.id.set_current_profile);
        set.performClick();
        // Once profile 0 is active its band 0 gain reads 0 and Set turns disabled, because the
        // shown profile is now the current one.
        await(() -> mSpeaker.getActiveProfile(0) == 0
                && mSpeaker.getParam(EFFECTS, etParam.eParamEQ_Band0_Gain.ordinal()) == 0f && !set.isEnabled());
    }

    /** J7: the SBX page switches the effects on the speaker; Save and Restore reach it. */
    @Test
    public void sbxSettingsReachTheSpeaker() throws Exception {
        Activity settings = openSpeakerSettings();
        int[][] boxes = {
            {R.id.surroundEnable, etParam.eParamCMSS3D_Enable.ordinal()},
            {R.id.crystalizerEnable, etParam.eParamCrystalizer_Enable.ordinal()},
            {R.id.bassEnable, etParam.eParamXBass_Enable.ordinal()},
            {R.id.smartVolumeEnable, etParam.eParamSmartVolume_Enable.ordinal()},
            {R.id.dialogPlusEnable, etParam.eParamDialogPlus_Enable.ordinal()},
        };
        for (int[] box : boxes) {
            CheckBox check = settings.findViewById(box[0]);
            // The expected state is taken before the click, so the loop works whatever state each
            // effect starts in.
            boolean on = !check.isChecked();
            check.performClick();
            await(() -> mSpeaker.getParam(EFFECTS, box[1]) == (on ? 1f : 0f));
        }
        // Earlier frames are cleared so awaitFrame returns the frame sent by Save, not one left
        // over from the checkbox changes.
        mSpeaker.clearReceivedFrames();
        settings.findViewById(R.id.saveButton).performClick();
        assertTrue(settings.isFinishing());
        byte[] save = mSpeaker.awaitFrame(28, TIMEOUT_MS);
        // Save and Restore frames share awaitFrame's first argument and differ in their first
        // byte, 0 after Save and 1 after Restore; the second byte is 0 here and 1 in the
        // microphone test.
        assertEquals(0, save[0]);
        assertEquals(0, save[1]);

        // Save finished the settings page, so Edit is tapped again on the selection page, which
        // editActiveProfile resumes first.
        settings = editActiveProfile();
        mSpeaker.clearReceivedFrames();
        settings.findViewById(R.id.restoreButton).performClick();
        byte[] restore = mSpeaker.awaitFrame(28, TIMEOUT_MS);
        assertEquals(1, restore[0]);
    }

    /** J8: EQ on, factory preset, a band moved, saved as a named user preset (not empty, overwrite asked), deleted. */
    @Test
    public void graphicEqPresetsAndBands() throws Exception {
        Activity settings = openSpeakerSettings();
        settings.findViewById(R.id.settingsTabEqualizer).performClick();
        idle();
        View eq = eqPanel(settings);
        CheckBox enable = eq.findViewById(R.id.EqCheckbox);
        SeekBar band = eq.findViewById(R.id.eq_band_1);
        enable.performClick(); // the speaker's EQ starts off
        await(() -> mSpeaker.getParam(EFFECTS, etParam.eParamEQ_Enable.ordinal()) == 1f);
        awaitEqShownOn(enable, band);

        Spinner presets = eq.findViewById(R.id.presetSpinner);
        // Spinner position 2 is expected to apply factory preset 2, whose band values the await
        // below compares.
        presets.setSelection(2);
        idle();
        float[] factory = CtSoundCoreManager.instance().GetFactoryPresetGraphicEQ(2).value;
        await(() -> mSpeaker.getParam(EFFECTS, etParam.eParamEQ_Band0_Gain.ordinal()) == factory[1]
                && mSpeaker.getParam(EFFECTS, etParam.eParamEQ_Band9_Gain.ordinal()) == factory[10]);

        int before = band.getProgress();
        // A band at 0 is dragged to 3 and any other band to 0, so its progress always changes.
        drag(band, before == 0 ? 3 : 0);
        // Progress counts up from the band's minimum gain, so the gain sent to the speaker is the
        // progress plus that minimum; progress 0 is the minimum itself.
        float moved = band.getProgress() + services().eqSettings().getEqBandMinValue();
        assertFalse(band.getProgress() == before);
        await(() -> mSpeaker.getParam(EFFECTS, etParam.eParamEQ_Band0_Gain.ordinal()) == moved);
        // Moving a band by hand turns the spinner's selection into the CUSTOM entry.
        await(() -> ((EqPresetItem) presets.getSelectedItem()).m_type == EqSettings.PresetType.CUSTOM);

        int count = presets.getCount();
        eq.findViewById(R.id.saveButton).performClick();
        // A name of spaces only is rejected, so the preset count stays the same.
        enterName("   ");
        assertEquals(count, presets.getCount());
        eq.findViewById(R.id.saveButton).performClick();
        enterName("Mine");
        await(() -> presets.getCount() == count + 1);
        // The new user preset lands at count - 1, one place before the end: if count was 8, the
        // list grows to 9 and the new preset sits at 7, with one entry still after it.
        EqPresetItem mine = (EqPresetItem) presets.getItemAtPosition(count - 1);
        assertEquals("Mine", mine.m_name);
        assertEquals(EqSettings.PresetType.USER, mine.m_type);
        assertEquals(count - 1, presets.getSelectedItemPosition());

        // the same name again asks before overwriting
        drag(band, band.getProgress() == 0 ? 5 : 0);
        await(() -> ((EqPresetItem) presets.getSelectedItem()).m_type == EqSettings.PresetType.CUSTOM);
        eq.findViewById(R.id.saveButton).performClick();
        // The lower-case name clashes with "Mine", so a confirmation is asked, and after it the
        // preset count stays at count + 1 instead of growing again.
        enterName("mine");
        confirm();
        await(() -> presets.getSelectedItemPosition() == count - 1);
        assertEquals(count + 1, presets.getCount());
        Dialog again = ShadowDialog.getLatestDialog();
        // A dialog may still be showing after the overwrite; it is closed so the delete
        // confirmation below is the latest dialog.
        if (again != null && again.isShowing()) {
            again.dismiss();
            idle();
        }

        // Delete acts on the selected user preset, which is still at count - 1 after the
        // overwrite.
        eq.findViewById(R.id.deleteButton).performClick();
        confirm();
        await(() -> presets.getCount() == count);
    }

    /** J9: the two microphone profiles are listed, one is picked; its settings page sets a switch, saves, restores; info activates. */
    @Test
    public void microphoneProfileIsPickedSavedAndRestored() throws Exception {
        Activity selection = tap(R.string.item_crystalvoice_profile);
        assertEquals(MicProfileSelectionActivity.class, selection.getClass());
        AdapterView<?> grid = selection.findViewById(R.id.profileGrid);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(string(R.string.mic_profile_voice_focus), text(item(grid, 1).findViewById(R.id.profileName)));

        // Picking item 1 makes it the active microphone profile, which is what makes its Edit
        // button show.
        item(grid, 1).findViewById(R.id.profileIcon).performClick();
        await(() -> mSpeaker.getActiveProfile(1) == 1);
        await(() -> item(grid, 1).findViewById(R.id.profileEdit).getVisibility() == View.VISIBLE);

        item(grid, 1).findViewById(R.id.profileEdit).performClick();
        Activity settings = next(selection);
        assertEquals(MicSettingsPageActivity.class, settings.getClass());
        assertEquals(string(R.string.mic_profile_voice_focus), text(settings.findViewById(R.id.profileName)));
        settings.findViewById(R.id.voiceFxEnable).performClick();
        // The voice effect switch is read from the VIP group 149 rather than EFFECTS.
        await(() -> mSpeaker.getParam(149, etParamVIP.eParamVIPVFX_Enable.ordinal()) == 1);
        mSpeaker.clearReceivedFrames();
        settings.findViewById(R.id.saveButton).performClick();
        byte[] save = mSpeaker.awaitFrame(28, TIMEOUT_MS);
        assertEquals(0, save[0]);
        assertEquals(1, save[1]);
        assertEquals(1, save[2]);
        assertTrue(settings.isFinishing());

        // Save finished the settings page, so Edit is tapped again on the selection page to reach
        // Restore.
        item(grid, 1).findViewById(R.id.profileEdit).performClick();
        settings = next(selection);
        mSpeaker.clearReceivedFrames();
        settings.findViewById(R.id.restoreButton).performClick();
        byte[] restore = mSpeaker.awaitFrame(28, TIMEOUT_MS);
        assertEquals(1, restore[0]);
        assertEquals(1, restore[1]);
        assertTrue(settings.isFinishing());

        // the other profile's info page, paused and resumed, still follows the active profile
        item(grid, 0).findViewById(R.id.profileInfo).performClick();
        Activity info = next(selection);
        mControllers.get(info).pause().resume();
        View set = shownPage(info).findViewById(R.id.set_current_profile);
        set.performClick();
        await(() -> mSpeaker.getActiveProfile(1) == 0 && !set.isEnabled());
    }

    /** J14: a user profile is created from the current settings, renamed, applied and deleted. */
    @Test
    public void userProfileLifecycle() throws Exception {
        mSpeaker.changeParam(EFFECTS, etParam.eParamCMSS3D_Enable.ordinal(), 1f);
        // A one-element array lets the anonymous listener set a flag that the await lambda reads.
        final boolean[] read = {false};
        services().userProfileSettings().addListener(new UserProfileSettings.Listener() {
            public void updateUserProfileList() {
            }

            public void updateCurrentSettings() {
                read[0] = true;
            }
        });
        Activity page = tap(R.string.item_profile);
        assertEquals(UserProfileActivity.class, page.getClass());
        AdapterView<?> list = page.findViewById(R.id.userProfileList);
        // Create is tapped only after the current settings have been read, so the new profile
        // holds surround on.
        await(() -> read[0]);

        page.findViewById(R.id.userProfileCreate).performClick();
        // An empty name adds nothing; the later count of 1 proves only "Evening" was created.
        enterName("");
        page.findViewById(R.id.userProfileCreate).performClick();
        enterName("Evening");
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals("Evening", text(item(list, 0).findViewById(R.id.userProfileName)));

        item(list, 0).findViewById(R.id.userProfileRename).performClick();
        enterName("Night");
        await(() -> "Night".equals(text(item(list, 0).findViewById(R.id.userProfileName))));

        // Surround is turned off before Apply so the wait below shows that applying the profile
        // switched it back on.
        mSpeaker.changeParam(EFFECTS, etParam.eParamCMSS3D_Enable.ordinal(), 0f);
        item(list, 0).findViewById(R.id.userProfileApply).performClick();
        await(() -> mSpeaker.getParam(EFFECTS, etParam.eParamCMSS3D_Enable.ordinal()) == 1f);
        List<UserProfile> profiles = services().userProfileSettings().getUserProfiles();
        assertEquals("Night", profiles.get(0).getUserProfileName());
        await(() -> !Arrays.equals(new byte[16], mSpeaker.getDataStore(1)));

        item(list, 0).findViewById(R.id.userProfileDelete).performClick();
        confirm();
        await(() -> list.getAdapter().getCount() == 0);
        assertTrue(services().userProfileSettings().getUserProfiles().isEmpty());
    }

    // ---------------------------------------------------------------------------------------------

    /** The speaker settings page, as the active profile's Edit opens it. */
    private Activity openSpeakerSettings() throws Exception {
        mSelection = tap(R.string.item_sbx_pro_profile);
        return editActiveProfile();
    }

    /** Back on the speaker profile selection, Edit of the active profile. */
    private Activity editActiveProfile() throws Exception {
        // The selection page is resumed only if next left it paused, so a page already resumed is
        // not resumed again.
        if (mPaused.remove(mSelection)) {
            mControllers.get(mSelection).resume();
        }
        AdapterView<?> grid = mSelection.findViewById(R.id.profileGrid);
        int active = mSpeaker.getActiveProfile(0);
        await(() -> item(grid, active).findViewById(R.id.profileEdit).getVisibility() == View.VISIBLE);
        item(grid, active).findViewById(R.id.profileEdit).performClick();
        Activity settings = next(mSelection);
        assertEquals(SpkSettingsPageActivity.class, settings.getClass());
        return settings;
    }

    /** Taps the main page's tile with this label and returns the activity it opens. */
    private Activity tap(int label) throws Exception {
        return next(tapTile(mMain, label));
    }

    /** Starts the activity that this one started last, which pauses this one. */
    private Activity next(Activity from) throws Exception {
        // The intent is read before pausing, from what the source activity started last.
        Intent intent = started(from);
        mControllers.get(from).pause();
        mPaused.add(from);
        // Robolectric does not start the next activity by itself, so it is built from the captured
        // intent and its controller kept for later pauses.
        ActivityController<? extends Activity> controller = start(intent);
        mControllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The pager page shown by a page activity. */
    private static View shownPage(Activity activity) {
        View pager = activity.findViewById(R.id.pager);
        // Of the fragments whose view sits directly in the pager, the one with a visible user hint
        // is the page on screen.
        View page = page(activity, fragment -> fragment.getView().getParent() == pager && fragment.getUserVisibleHint());
        assertNotNull(page);
        return page;
    }

    private static View eqPanel(Activity settings) {
        // The EQ panel is found as the fragment whose view holds the EQ checkbox, whichever tab
        // position it has.
        View page = page(settings, fragment -> fragment.getView().findViewById(R.id.EqCheckbox) != null);
        assertNotNull(page);
        return page;
    }

    private String string(int res) {
        return mApp.getString(res);
    }

    /** Types the name into the open name dialog and presses OK. */
    private static void enterName(String name) throws Exception {
        // Pending tasks run first so the name dialog opened by the last click is the latest
        // dialog.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        // The positive button is pressed, then tasks run again so the dialog's result reaches the
        // lists before the caller checks them.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
