/*
 * Backs the alarm list with an in-memory list of alarm setting items and binds each one to a row
 * showing its name, next trigger time, repeat days and an on/off button. Callers fill the list
 * through populateList or empty it through clear, and both notify the attached list so it redraws.
 * Rows are recycled through a ViewHolder kept in the row's tag. The enable button's tag is rebound
 * to the current item on every getView call, so its click handler acts on the alarm the row shows
 * now.
 */
package com.fennolor.central.mobile;

import android.content.Context;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fennolor.central.R;
import com.fennolor.lib.utility.CtUtilityTime;
import com.fennolor.logic.alarmClock.CtAlarmClockAppLogic;
import com.fennolor.logic.alarmClock.CtAlarmClockSettingItem;

import java.util.ArrayList;

public class AlarmListAdapter extends BaseAdapter{

	/**
	 * The adapter's own list: populateList copies the caller's items into it, so later changes to
	 * the caller's list are not seen until it is passed in again.
	 */
	private ArrayList<CtAlarmClockSettingItem> m_alarmList = null;
	private Context m_context = null;
private CtAlarmClockAppLogic m_appLogic=null;	
	private LayoutInflater m_layoutinflater = null;
	
	public AlarmListAdapter(Context context){
		m_alarmList = new ArrayList<CtAlarmClockSettingItem>();
		m_context = context;
		m_layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_appLogic =  CtAlarmClockAppLogic.instance();
		// Uses the shared alarm logic instance, initialized with this context before any row click
		// can reach it.
		m_appLogic.init(m_context);
	}
	
	public void clear(){
		m_alarmList.clear();
		this.notifyDataSetChanged();
	}
	
	public void populateList(ArrayList<CtAlarmClockSettingItem> list){
		m_alarmList.clear();
		m_alarmList.addAll(list);
		this.notifyDataSetChanged();
	}
	
	@Override
	public CtAlarmClockSettingItem getItem(int position) {
		return m_alarmList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they change whenever the list is repopulated in another
		// order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){

		View holder = convertView;
		
		// Only a freshly inflated row gets a holder and a click listener; a recycled row already
		// carries both in its tag.
		if (holder == null){
			holder = new View(m_context);
			holder = m_layoutinflater.inflate(R.layout.alarm_item_view_mobile, parent, false);
			
			final ViewHolder h = new ViewHolder();
			h.alarmTime = (TextView)holder.findViewById(R.id.alarmTime);
			h.alarmName = (TextView)holder.findViewById(R.id.alarmName);
			h.alarmRepeatSun = (TextView)holder.findViewById(R.id.alarmRepeatSun);  
			h.alarmRepeatMon = (TextView)holder.findViewById(R.id.alarmRepeatMon);  
			h.alarmRepeatTue = (TextView)holder.findViewById(R.id.alarmRepeatTue);  
			h.alarmRepeatWed = (TextView)holder.findViewById(R.id.alarmRepeatWed);
			h.alarmRepeatThu = (TextView)holder.findViewById(R.id.alarmRepeatThu);  
			h.alarmRepeatFri = (TextView)holder.findViewById(R.id.alarmRepeatFri);  
			h.alarmRepeatSat = (TextView)holder.findViewById(R.id.alarmRepeatSat);  
            h.alarmEnableBtn = (ImageButton)holder.findViewById(R.id.alarmEnableBtn);
            // A focusable button inside the row would keep taps on the rest of the row from
            // reaching the list's item click listener.
            h.alarmEnableBtn.setFocusable(false);
            h.alarmEnableBtn.setOnClickListener( new OnClickListener(){

				@Override
				public void onClick(View v) {
					if (v.getId() == R.id.alarmEnableBtn){
						// Reads the item from the button's tag, not from a position, because the
						// row may have been recycled for another item since this listener was
						// created.
						CtAlarmClockSettingItem alarm = (CtAlarmClockSettingItem)v.getTag();
						
						alarm.setEnabled(alarm.isEnabled());
						m_appLogic.toggleAlarmState(alarm, false);
						if (alarm.isEnabled()){
							h.alarmEnableBtn.setImageResource(R.drawable.alarm_on);
						}else{
							h.alarmEnableBtn.setImageResource(R.drawable.alarm_off);
						}
					}
				}
            });
			holder.setTag(h);
			h.alarmEnableBtn.setTag(m_alarmList.get(position));
		}else {
			ViewHolder h = ((ViewHolder)holder.getTag());
			h.alarmEnableBtn.setTag(m_alarmList.get(position));
		}	
		
		ViewHolder h = (ViewHolder)holder.getTag();


		// Limits the displayed name to 30 characters; longer names set below are cut at that
		// length.
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(30);
		h.alarmName.setFilters(FilterArray);

		h.alarmName.setText(m_alarmList.get(position).getName());
		
   	    // Shows the computed next trigger time, not a stored one, in 12-hour form, e.g. 07:30 PM.
   	    String timeString = CtUtilityTime.getDateTimeString(m_alarmList.get(position).calculateNextTriggerTime(), "hh:mm a");
		h.alarmTime.setText(timeString);
		// This order matches the bit layout, so index i here is tested against bit i of the mask.
		TextView[] repeats = {h.alarmRepeatMon, h.alarmRepeatTue, 
				h.alarmRepeatWed, h.alarmRepeatThu, h.alarmRepeatFri, 
				h.alarmRepeatSat, h.alarmRepeatSun};			
		
		byte rep = m_alarmList.get(position).getAlarmRepeatMask();
		byte mask;
		// Bit 0 is Monday ... bit 6 is Sunday; repeating days are shown in red
		for(int i=0;i<7;i++){
			// Example: a mask of 5 (bits 0 and 2) shows Monday and Wednesday in red and the other
			// five days in white.
			mask = (byte) (rep & (1<<i));
			int id = (mask == (1<<i))?R.color.red:R.color.white;
			repeats[i].setTextColor(holder.getResources().getColor(id));
		}		
		if (m_alarmList.get(position).isEnabled()){
			h.alarmEnableBtn.setImageResource(R.drawable.alarm_on);
		}else{
			h.alarmEnableBtn.setImageResource(R.drawable.alarm_off);
		}
		return holder;
	}

	
	static class ViewHolder{
		protected TextView alarmTime;
		protected TextView alarmName;
		protected TextView alarmRepeatMon;  
		protected TextView alarmRepeatTue;  
		protected TextView alarmRepeatWed;
		protected TextView alarmRepeatThu;  
		protected TextView alarmRepeatFri;  
		protected TextView alarmRepeatSat;  
		protected TextView alarmRepeatSun; 
		protected ImageButton alarmEnableBtn;
	}
	
	@Override
	public int getCount() {
		return m_alarmList.size();
	}
	
}
