/*
 * Holds one user EQ preset (preset ID, device ID, name, preamp and ten band values) and passes it
 * between Android components as a Parcelable. Values are set only by the constructors or the
 * Parcel reader; only the preset ID can change afterwards, through setPresetID. writeToParcel and
 * the private Parcel constructor must handle fields in the same order, since a Parcel carries no
 * field names.
 */
package com.fennolor.lib.usereqpresetsMgr;

import android.os.Parcel;
import android.os.Parcelable;

public class CtUserEqPresetItem implements Parcelable {
	/**
	 * The ID stays -1 when the 13-argument constructor is used, until setPresetID assigns one; the
	 * 14-argument constructor sets it directly.
	 */
	int		m_presetID = -1;
	String	m_deviceID = null;
	String	m_presetName = null;	
	int 	m_preamp = -1;
	int 	m_band0 = -1, m_band1 = -1, m_band2 = -1,
			m_band3 = -1, m_band4 = -1, m_band5 = -1,
			m_band6 = -1, m_band7 = -1, m_band8 = -1,
			m_band9 = -1;
	
	public CtUserEqPresetItem(String deviceID, String presetName, int preamp, int band0,
			int band1, int band2, int band3, int band4, int band5, int band6,
			int band7, int band8, int band9) {
		m_deviceID		= deviceID;
		m_presetName	= presetName;
		m_preamp		= preamp;
		m_band0			= band0;
		m_band1			= band1;
		m_band2			= band2;
		m_band3			= band3;
		m_band4			= band4;
		m_band5			= band5;
		m_band6			= band6;
		m_band7			= band7;
		m_band8			= band8;
		m_band9			= band9;
	}


	public int getPresetID() {
		return m_presetID;
	}


	public void setPresetID(int presetID) {
		m_presetID = presetID;
	}


	public String getDeviceID() {
		return m_deviceID;
	}


	public String getPresetName() {
		return m_presetName;
	}


	public int getPreamp() {
		return m_preamp;
	}


	public int getBand0() {
		return m_band0;
	}


	public int getBand1() {
		return m_band1;
	}


	public int getBand2() {
		return m_band2;
	}


	public int getBand3() {
		return m_band3;
	}


	public int getBand4() {
		return m_band4;
	}


	public int getBand5() {
		return m_band5;
	}


	public int getBand6() {
		return m_band6;
	}



	public int getBand7() {
		return m_band7;
	}


	public int getBand8() {
		return m_band8;
	}	


	public int getBand9() {
		return m_band9;
	}


	/**
	 * Same as the 13-argument constructor with the preset ID also set; the ID comes first here.
	 */
	public CtUserEqPresetItem(int presetID, String deviceID, String presetName,
			int preamp, int band0, int band1, int band2, int band3, int band4,
			int band5, int band6, int band7, int band8, int band9) {
		this(deviceID, presetName,
				 preamp,  band0,
				 band1,  band2,
				 band3,  band4,
				band5, band6,
				band7,  band8,
				band9);
		
		
		m_presetID = presetID;
	}


	/**
	 * 0 means the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order: ID, device ID, name, preamp, band0..band9. The private Parcel constructor reads
		// in exactly this order, so a field added here must be read there at the same place.
		dest.writeInt(m_presetID);
		dest.writeString(m_deviceID);				
		dest.writeString(m_presetName);
		dest.writeInt(m_preamp);
		
		dest.writeInt(m_band0);
		dest.writeInt(m_band1);
		dest.writeInt(m_band2);
		dest.writeInt(m_band3);
		
		dest.writeInt(m_band4);
		dest.writeInt(m_band5);
		dest.writeInt(m_band6);
		dest.writeInt(m_band7);
		
		dest.writeInt(m_band8);
		dest.writeInt(m_band9);
	}
	
	/**
	 * Android uses this static CREATOR to rebuild items, and arrays of items, from a Parcel.
	 */
	public static final Parcelable.Creator<CtUserEqPresetItem> CREATOR = 
			new Parcelable.Creator<CtUserEqPresetItem>() {

				@Override
				public CtUserEqPresetItem createFromParcel(Parcel source) {
					return new CtUserEqPresetItem(source);
				}

				@Override
				public CtUserEqPresetItem[] newArray(int size) {
					return new CtUserEqPresetItem[size];
				}			
			};	
	
	private CtUserEqPresetItem(Parcel in){
		m_presetID 	= in.readInt();
		// readString returns null where writeString wrote null, so a null device ID or name
		// survives the round trip.
		m_deviceID	= in.readString();			
		m_presetName	= in.readString(); 				
		m_preamp 	= in.readInt();
		
		m_band0 	= in.readInt();
		m_band1 	= in.readInt();
		m_band2 	= in.readInt();
		m_band3 	= in.readInt();
		
		m_band4 	= in.readInt();
		m_band5 	= in.readInt();
		m_band6 	= in.readInt();
		
		m_band7 	= in.readInt();			
		m_band8 	= in.readInt();	
		
		m_band9 	= in.readInt();					
	}
	
	
	
	
}// class CtUserEqPresetItem
