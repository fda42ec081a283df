/*
 * Feeds the alarm list from AlarmServices, reading each row's alarm by position at the time it is
 * asked and keeping no copy, so updateAlarmList only has to signal a change. Rows are reused
 * through a ViewHolder stored in the row's tag. The enable button's tag is re-pointed at the row's
 * current alarm in getView, so the one click listener created per row always toggles whichever
 * alarm the row now shows. getView paints the time, the name, seven weekday markers from the
 * alarm's repeat bits, and the on/off image.
 */
package com.fennolor.central.tablet;

import android.content.Context;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fennolor.central.Alarm;
import com.fennolor.central.AlarmServices;
import com.fennolor.central.R;
import com.fennolor.lib.utility.CtUtilityTime;

public class AlarmListAdapter extends BaseAdapter {

    private AlarmServices mServices;
    /**
     * One filter array shared by every row's name view; it caps the name text at 30 characters.
     */
    private InputFilter mAlarmNameInputFilter[] = new InputFilter[1];
    
    public AlarmListAdapter(AlarmServices services) {
       mServices = services;
       mAlarmNameInputFilter[0] = new InputFilter.LengthFilter(30);
    }
    
    public void updateAlarmList() {
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return mServices.numAlarms();
    }

    @Override
    public Object getItem(int position) {
        return mServices.getAlarm(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the alarm's own id, not its list position.
        return mServices.getAlarm(position).id();
    }

    private String textTime(int hourOfDay, int minute) {
        // Puts the alarm's hour and minute on today's date and formats them with a 12-hour pattern
        // plus an AM/PM marker.
        return CtUtilityTime.getDateTimeString(CtUtilityTime.getTodayAt(hourOfDay, minute), "hh:mm a");
    }

    class ViewHolder {
        TextView alarmTime;
        TextView alarmName;
        TextView alarmRepeatSun;
        TextView alarmRepeatMon;
        TextView alarmRepeatTue;
        TextView alarmRepeatWed;
        TextView alarmRepeatThu;
        TextView alarmRepeatFri;
        TextView alarmRepeatSat;
        ImageButton alarmEnableButton;
    }

    private View createView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.alarm_item_view, parent, false);
        final ViewHolder holder = new ViewHolder();
        
        holder.alarmTime = (TextView)view.findViewById(R.id.alarmTime);
        holder.alarmName = (TextView)view.findViewById(R.id.alarmName);
        holder.alarmRepeatSun = (TextView)view.findViewById(R.id.alarmRepeatSun);
        holder.alarmRepeatMon = (TextView)view.findViewById(R.id.alarmRepeatMon);
        holder.alarmRepeatTue = (TextView)view.findViewById(R.id.alarmRepeatTue);
        holder.alarmRepeatWed = (TextView)view.findViewById(R.id.alarmRepeatWed);
        holder.alarmRepeatThu = (TextView)view.findViewById(R.id.alarmRepeatThu);
        holder.alarmRepeatFri = (TextView)view.findViewById(R.id.alarmRepeatFri);
        holder.alarmRepeatSat = (TextView)view.findViewById(R.id.alarmRepeatSat);
        holder.alarmEnableButton = (ImageButton)view.findViewById(R.id.alarmEnableButton);
        
        // A focusable child inside a list row stops the ListView from receiving item clicks, so
        // the button is made non-focusable to keep row taps opening the editor.
        holder.alarmEnableButton.setFocusable(false);
        holder.alarmName.setFilters(mAlarmNameInputFilter);
        holder.alarmEnableButton.setOnClickListener( 
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() != R.id.alarmEnableButton)
                            return;
                        // The tag holds the alarm bound by the latest getView, not the one present
                        // when the row was created.
                        Alarm a = (Alarm) v.getTag();
                        a.setEnable(!a.isEnabled());
                        mServices.updateAlarm(a, false);
                        // The image is updated here directly because this click does not go
                        // through notifyDataSetChanged.
                        if (a.isEnabled())
                            holder.alarmEnableButton.setImageResource(R.drawable.alarm_on);
                        else
                            holder.alarmEnableButton.setImageResource(R.drawable.alarm_off);
                    }
                }
        );
        view.setTag(holder);
        return view;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Alarm a = mServices.getAlarm(position);
        View view;
        // A null convertView means no recycled row is available, so a new row with its holder and
        // listener is built.
        if (convertView == null) {
            view = createView(parent);
        } else {
            view = convertView;
        }
        
        final ViewHolder holder = (ViewHolder)view.getTag();
        
        holder.alarmEnableButton.setTag(a);
        holder.alarmName.setText(a.name());
        holder.alarmTime.setText(textTime(a.hourOfDay(), a.minute()));
        
        // Index i maps to repeat bit i: bit 0 is Monday through bit 6 Sunday. Bit 7 is never
        // checked.
        TextView dow[] = new TextView[7];
        dow[0] = holder.alarmRepeatMon; 
        dow[1] = holder.alarmRepeatTue;
        dow[2] = holder.alarmRepeatWed;
        dow[3] = holder.alarmRepeatThu;
        dow[4] = holder.alarmRepeatFri;
        dow[5] = holder.alarmRepeatSat;
        dow[6] = holder.alarmRepeatSun;
        byte bits = a.repeat();
        int flag = 1;
        for(int i = 0; i < 7; i++){
            // Example: repeat 33 (binary 0100001) has bits 0 and 5 set, so Monday and Saturday
            // turn red and the other five days white.
            int color = ((bits & flag) == flag) ? R.color.red : R.color.white; 
            dow[i].setTextColor(view.getResources().getColor(color));
            flag = flag << 1;
        }
        
        // Set On/Off Button
        if (a.isEnabled()) {
            holder.alarmEnableButton.setImageResource(R.drawable.alarm_on);
        } else {
            holder.alarmEnableButton.setImageResource(R.drawable.alarm_off);
        }
        return view;
    }
}
