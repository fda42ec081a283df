/*
 * Lists every stored alarm and lets the user add one, open one for editing, or delete one through
 * a long-press menu and a confirmation dialog. The activity observes the shared alarm logic only
 * between onResume and onPause, reloading the list on resume and whenever the logic reports
 * REFRESH_ALARM_LIST. Editing takes two steps: a tap puts up a busy overlay and hands the item to
 * the logic, and the logic answers with SHOW_EDIT_ALARM_VIEW, which opens the setting screen with
 * the item parcelled into the intent. Each reload also refreshes the service notification.
 */
package com.fennolor.central.mobile;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.fennolor.central.AppServices;
import com.fennolor.central.BottomBarTab;
import com.fennolor.central.CentralService;
import com.fennolor.central.DialogFragmentConfirmation;
import com.fennolor.central.R;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.alarmClock.CtAlarmClockAppLogic;
import com.fennolor.logic.alarmClock.CtAlarmClockAppLogicCallbackWrapper;
import com.fennolor.logic.alarmClock.CtAlarmClockSettingItem;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class AlarmPageActivity extends BasicMobileActivity implements Observer, OnClickListener, OnItemClickListener{

	private static final String TAG = "AlarmPageActivityMobile";
	private static final int MENUITEM_ID_DELETE = 0;
	private static final int MENUITEM_ID_CANCEL = 1;
	
	private Button m_addAlarmButton = null;
	private ImageView m_disabledScreen = null;
	private ProgressBar m_progressBarBusy = null;
	private ListView m_alarmSettingListView = null;
	private AlarmListAdapter m_alarmAdapterList = null;
	private CtAlarmClockAppLogic m_alarmClockAppLogic = null;

    private DialogFragmentConfirmation mDialogDeleteConfirmation = null;
    private DialogFragmentConfirmation.Listener mDialogDeleteConfirmationListener = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		//Always call superclass method first
		super.onCreate(savedInstanceState);
		
		// Sets the layout and bottom bar through the base class; this must come before the
		// findViewById calls below.
		initView(R.layout.alarm_page_view_mobile, BottomBarTab.alarm);

		m_addAlarmButton = (Button)findViewById(R.id.alarmPageNewAlarmBtn);	
		m_alarmSettingListView = (ListView)findViewById(R.id.alarmPageSettingList);	
		// A transparent hint turns off the solid-color scrolling cache, so the layout background
		// shows through while the list scrolls.
		m_alarmSettingListView.setCacheColorHint(Color.TRANSPARENT);
		m_alarmAdapterList = new AlarmListAdapter(this);
		m_alarmSettingListView.setAdapter(m_alarmAdapterList);
		m_disabledScreen = (ImageView)findViewById(R.id.listDisableScreen);
		m_progressBarBusy = (ProgressBar) findViewById(R.id.progressbarBusy);
		m_addAlarmButton.setOnClickListener(this);
		m_alarmSettingListView.setOnItemClickListener(this);
        // Registers this activity so that a long press on a row builds the delete/cancel menu in
        // onCreateContextMenu.
        m_alarmSettingListView.setOnCreateContextMenuListener(this);
		
        AppServices.instance().init(getApplicationContext());
		m_alarmClockAppLogic = CtAlarmClockAppLogic.instance();
		m_alarmClockAppLogic.init(getApplicationContext());
	}	
	
	@Override
	public void onStart(){
		//Always call superclass method first
		super.onStart();
	}
	
	@Override
	public void onRestart(){
		//Always call superclass method first
		super.onRestart();
	}
	
	@Override
	public void onResume(){	
		//Always call superclass method first
		super.onResume();
		// Paired with deleteObserver in onPause, so callbacks that reload the list or start the
		// setting screen arrive only while this screen is in front.
		m_alarmClockAppLogic.addObserver(this);
		// Clears the busy overlay that onItemClick puts up, once this screen is back in front, for
		// example after returning from the setting screen.
		m_disabledScreen.setVisibility(View.GONE);
		m_progressBarBusy.setVisibility(View.GONE);
		refreshAlarmItemView();
	}
	
	@Override
	public void onPause(){
		//Always call superclass method first
		super.onPause();
		m_alarmClockAppLogic.deleteObserver(this);
	}
	
	@Override
	public void onStop(){
		//Always call superclass method first
		super.onStop();
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    CtUtilityView.unbindReferences(findViewById(R.id.layout_root));
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	    // Set before super so that parcelled objects in the saved state are read with this app's
	    // class loader.
	    savedInstanceState.setClassLoader(getClass().getClassLoader());
	    super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.alarmPageNewAlarmBtn)
			startActivity(new Intent(this, AlarmSettingActivity.class));
	}	
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        
        // Only the alarm list gets this menu, headed by the name of the pressed alarm.
        if (view.getId() == R.id.alarmPageSettingList){
           AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
           menu.setHeaderTitle(m_alarmAdapterList.getItem(info.position).getName());
           CreateAlarmContextMenu(menu);
       }
    }	
	
	private void CreateAlarmContextMenu(ContextMenu menu){		
		menu.add(0, MENUITEM_ID_DELETE, 0, R.string.delete);
		menu.add(0, MENUITEM_ID_CANCEL, 0, R.string.cancel);
	}
	
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Cancel has no case here and goes to the superclass, so only Delete leads to the
        // confirmation dialog.
        switch (item.getItemId()) {
            case MENUITEM_ID_DELETE:
            {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        		CtAlarmClockSettingItem settingItem =m_alarmAdapterList.getItem(info.position);

                showConfirmDeleteDialog(settingItem);
                return true;
            }
        }
     
        return super.onContextItemSelected(item);
    }
    
    /**
     * Nothing is deleted until the user confirms; this method does not reload the list, which
     * happens on a later REFRESH_ALARM_LIST event or onResume.
     */
    public void showConfirmDeleteDialog(final CtAlarmClockSettingItem settingItem) 
    {
        // A new listener each time so that it deletes the item of this request
        mDialogDeleteConfirmationListener = new DialogFragmentConfirmation.Listener() 
        {
			@Override
			public void onConfirmed() 
			{
				//Delete alarm item
                m_alarmClockAppLogic.deleteAlarm(settingItem);
			}

			@Override
			public void onDialogDismissed() 
			{
				// Detaches the listener from the dismissed dialog and drops the reference, so the
				// next request starts with a new dialog and listener.
				if (mDialogDeleteConfirmation != null) 
					mDialogDeleteConfirmation.setListener(null);

				mDialogDeleteConfirmation = null;
			}
        };

        mDialogDeleteConfirmation = DialogFragmentConfirmation.newInstance(R.string.confirm,
        		R.string.deleteconfirmation);

        mDialogDeleteConfirmation.setListener(mDialogDeleteConfirmationListener);
        mDialogDeleteConfirmation.show(getSupportFragmentManager(), "DialogFragmentConfirmation");
    }	
	
	private void refreshAlarmItemView() 
	{
		// Replaces the adapter's whole contents with the current list from the logic.
		ArrayList<CtAlarmClockSettingItem> alarmList = m_alarmClockAppLogic.getAllAlarmSettings();
		m_alarmAdapterList.populateList(alarmList);
		
		updateNotification();
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// Ignores other observables and any payload that is not a callback wrapper.
		if (m_alarmClockAppLogic.equals(observable)){
    		if(CtAlarmClockAppLogicCallbackWrapper.class.isInstance(data))
    	    {
    			CtAlarmClockAppLogicCallbackWrapper result = (CtAlarmClockAppLogicCallbackWrapper) data;
    			switch(result.getEvent()){
    				case REFRESH_ALARM_LIST:
    					CtUtilityLogger.v(TAG, "REFRESH_ALARM_LIST callback");
    					refreshAlarmItemView() ;	    	    	
    					break;
    				case SHOW_EDIT_ALARM_VIEW:
    					CtUtilityLogger.v(TAG, "SHOW_EDIT_ALARM_VIEW callback");
    					Intent intent = new Intent(this, AlarmSettingActivity.class);
    					Bundle bundle = new Bundle();
    					// Parameter 0 of this event is cast to the alarm item and passed to the
    					// setting screen under this fixed key.
    					bundle.putParcelable("com.fennolor.logic.alarmClock.parcel.CtAlarmClockSettingItem", (CtAlarmClockSettingItem)result.getParam(0));
    					intent.putExtras(bundle);    
    					startActivity(intent);	    	    	
    					break;
    				default:
    					break;
    			}
    	    }
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		CtUtilityLogger.v(TAG, "onItemClick: position:" + String.valueOf(position) + " id: "+String.valueOf(id) );
		m_disabledScreen.setVisibility(View.VISIBLE);
		m_progressBarBusy.setVisibility(View.VISIBLE);
		// The overlay stays up until onResume clears it; the edit screen itself opens later from
		// the SHOW_EDIT_ALARM_VIEW callback.
		m_alarmClockAppLogic.handleEditItem(m_alarmAdapterList.getItem(position));
	}
	
	private void updateNotification() {
		CentralService.updateNotification(getApplicationContext(), m_alarmClockAppLogic);
	}

}
