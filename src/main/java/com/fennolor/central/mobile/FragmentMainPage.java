/*
 * A fragment that shows one page of up to four or six feature slots in a grid, filling each slot
 * from one set bit of an integer mask. setFragmentItemMask splits the mask into single-bit values,
 * lowest bit first, and stores them in mItemBit. redrawMainItemLayout then sizes the slots from
 * the inherited fragment width and height, sets each slot's icon and label through
 * MainFeatureItem, and hides empty slots. Clicks reach the Listener as fragment number, slot index
 * and bit. The static layout type is shared by every instance and is read once in the constructor,
 * so setLayoutType has to run before fragments are created.
 */
package com.fennolor.central.mobile;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fennolor.central.AppServices;
import com.fennolor.central.BaseSizeDetectionFragment;
import com.fennolor.central.MainFeatureItem;
import com.fennolor.central.R;
import com.fennolor.lib.utility.CtUtilityLogger;

/**
 * Slot size and placement come from the size fields and hooks of BaseSizeDetectionFragment;
 * createLayout is left empty and all view work happens in redrawMainItemLayout.
 */
public class FragmentMainPage extends BaseSizeDetectionFragment {
	private static final String TAG = "FragmentMainPage";
    /**
     * Normal layout uses two rows of two slots, and the big layout adds a third row for six.
     */
    public static final int MAX_ITEM_PER_FRAGMENT_NORMAL = 4;
    public static final int MAX_ITEM_PER_FRAGMENT_BIG = 6;
	private View.OnClickListener m_itemOnClickListener = null;

	/**
	 * Static and shared by all instances; reset copies it into mMaxItem, so an existing fragment
	 * keeps its slot count even if setLayoutType is called later.
	 */
	private static int sMaxItemPerFragment = MAX_ITEM_PER_FRAGMENT_NORMAL;
    private static boolean sBigDeviceLayout = false;

	interface Listener {
		public void onItemSelected(int fragmentNum, int index, int itemBit);
	}

	private Listener m_listener = null;

	/**
	 * Starts at 0, so passing a mask of 0 to a fresh fragment matches it and changes nothing.
	 */
	private int mItemMask = 0;
	/**
	 * Each entry is either 0, meaning an empty slot, or a value with exactly one bit set that is
	 * taken from mItemMask.
	 */
	private int mItemBit[] = null;
	private int mMaxItem = 0;
	private int mBatteryImageLevel = 0;
	private boolean mBatteryIsCharging = false;

	public FragmentMainPage() {
		super();
        reset();
	}
	
    static void setLayoutType(boolean isSxx) {
        FragmentMainPage.sBigDeviceLayout = isSxx;
        FragmentMainPage.sMaxItemPerFragment = isSxx ? MAX_ITEM_PER_FRAGMENT_BIG
                : MAX_ITEM_PER_FRAGMENT_NORMAL;
    }

	static FragmentMainPage newInstance(int num) {
		FragmentMainPage fragment = new FragmentMainPage();
		initNewInstance(fragment, num, R.layout.fragment_main_items_mobile);
		return fragment;
	}

    /**
     * Allocates a new zeroed slot array sized from the current static count. mItemMask is not
     * cleared, so a later setFragmentItemMask call with the same mask is skipped and the slots
     * stay empty.
     */
    public void reset() {
        mMaxItem = sMaxItemPerFragment;
        mItemBit = new int[mMaxItem];

        resetItemMask();
    }
    
    private void resetItemMask() {
        for(int i=0; i<mMaxItem; i++)
            mItemBit[i] = 0;
    }

	public void setFragmentItemMask(int itemMask) {
		CtUtilityLogger.v(TAG, "setFragmentItemMask:" + String.format("%08x", itemMask));

		if (mItemMask != itemMask) {
			mItemMask = itemMask;

            // Clears the old slots first, so a mask with fewer bits than before leaves the
            // trailing slots at 0 and they are hidden on redraw.
            resetItemMask();
            
			int i = 0;
			// Scans all 32 bit positions from low to high and stops once every slot is filled. For
			// example, mask 0x16 with four slots gives {0x02, 0x04, 0x10, 0}. Set bits beyond the
			// slot count are dropped. Bit 31 yields 1 << 31, which is Integer.MIN_VALUE.
			for (int j = 0; j < Integer.SIZE && i < mMaxItem; j++) {
				if (((mItemMask >> j) & 0x01) == 1) {
					mItemBit[i++] = (1 << j);
					CtUtilityLogger.i(TAG, "mItemBit[" + (i-1) + "]:" + String.format("%08x", mItemBit[i-1]));
				}
			}

			if (mFragmentWidth != 0) // Indicating fragment is ready, redraw layout directly
				redrawMainItemLayout();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        AppServices.instance().init(this.getActivity().getApplicationContext());
	}

	@Override
    public void onResume() {
      	super.onResume();
    }
	
	@Override
    public void onPause() {
        super.onPause();
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void createLayout(View view) {
	}

	@Override
	protected void redrawMainItemLayout() {
		CtUtilityLogger.i(TAG, "redrawMainItemLayout()");

        // Without a view there is nothing to update. The mask and battery state stay stored and
        // are applied by the next call.
        View view = getView();
        if (view == null) {
            return;
        }
        
        // main layout UI
        RelativeLayout itemLayout1 = (RelativeLayout) view.findViewById(R.id.item_1);
        RelativeLayout itemLayout2 = (RelativeLayout) view.findViewById(R.id.item_2);
        RelativeLayout itemLayout3 = (RelativeLayout) view.findViewById(R.id.item_3);
        RelativeLayout itemLayout4 = (RelativeLayout) view.findViewById(R.id.item_4);

        RelativeLayout itemLayout5 = (RelativeLayout) view.findViewById(R.id.item_5);
        RelativeLayout itemLayout6 = (RelativeLayout) view.findViewById(R.id.item_6);

        ImageButton itemButton1 = (ImageButton) view.findViewById(R.id.item_button_1);
        ImageButton itemButton2 = (ImageButton) view.findViewById(R.id.item_button_2);
        ImageButton itemButton3 = (ImageButton) view.findViewById(R.id.item_button_3);
        ImageButton itemButton4 = (ImageButton) view.findViewById(R.id.item_button_4);
        
        ImageButton itemButton5 = (ImageButton) view.findViewById(R.id.item_button_5);
        ImageButton itemButton6 = (ImageButton) view.findViewById(R.id.item_button_6);

        TextView itemName1 = (TextView) view.findViewById(R.id.item_name_1);
        TextView itemName2 = (TextView) view.findViewById(R.id.item_name_2);
        TextView itemName3 = (TextView) view.findViewById(R.id.item_name_3);
        TextView itemName4 = (TextView) view.findViewById(R.id.item_name_4);

        TextView itemName5 = (TextView) view.findViewById(R.id.item_name_5);
        TextView itemName6 = (TextView) view.findViewById(R.id.item_name_6);

        TableRow itemRow = (TableRow) view.findViewById(R.id.item_row_3);
        
        // Margins are read from slot 1's current params. After a first redraw these are the
        // margins set further down in this method.
        TableRow.LayoutParams layoutParam = (TableRow.LayoutParams) itemLayout1.getLayoutParams();
        
        int borderSizeWidth = layoutParam.leftMargin + layoutParam.rightMargin;
        int borderSizeHeight = layoutParam.topMargin + layoutParam.bottomMargin;
        CtUtilityLogger.i(TAG, "borderSizeWidth:" + borderSizeWidth);
        CtUtilityLogger.i(TAG, "borderSizeHeight:" + borderSizeHeight);
        
        int itemSize = 0;

        int itemMargin = 0;

        CtUtilityLogger.d(TAG, "mFragmentWidth:" + mFragmentWidth 
                + " mFragmentHeight:" + mFragmentHeight);

        // The big layout fits three rows by two columns and takes the smaller of the two candidate
        // sizes. With width 720, height 1200 and border 20: height-based is 400 - 20 = 380,
        // width-based is 360 - 20 = 340, so itemSize is 340 and the margin is (720 - 680) / 6 = 6.
        if(sBigDeviceLayout) {
            int itemSizeHeightBased = (mFragmentHeight/3) - borderSizeHeight;
            int itemSizeWidthBased = (mFragmentWidth/2) - borderSizeWidth;

            CtUtilityLogger.i(TAG, "itemLenHeightBased:" + itemSizeHeightBased 
                    + " itemLenWidthBased:" + itemSizeWidthBased);
            
            itemSize = (itemSizeHeightBased > itemSizeWidthBased) ? itemSizeWidthBased : itemSizeHeightBased; 
            // The row is split into 2m at the left, m + m between the two items and 2m at the
            // right, which is 6m in total, hence the division by 6. Integer division drops the
            // remainder.
            itemMargin = (mFragmentWidth - itemSize*2)/6;
        } else {
            // The normal layout is two by two, so the shorter side is halved. The width border is
            // subtracted in both directions. For 720 x 900 with border 20 this gives 360 - 20 =
            // 340.
            int shorterSizeLen = 0;
            
            if(mFragmentWidth > mFragmentHeight) {
                shorterSizeLen = mFragmentHeight;
            } else {
                shorterSizeLen = mFragmentWidth;
            }
                
            CtUtilityLogger.i(TAG, "shorterSizeLen:" + shorterSizeLen);
            
            itemSize = (shorterSizeLen/2) - borderSizeWidth;
            itemMargin = (mFragmentWidth - itemSize*2)/6;
        }
        
        int iconSize = (int) (itemSize*1.0);

        Drawable drawable = getResources().getDrawable(R.drawable.item_sbx);
        
        CtUtilityLogger.i(TAG, "Drawable Width:" + drawable.getIntrinsicWidth());
        CtUtilityLogger.i(TAG, "Drawable Height:" + drawable.getIntrinsicHeight());

        // Float division keeps the fraction. For example, a drawable with intrinsic width 170 and
        // iconSize 340 gives a factor of 2.0.
        float scaleFactor = (float)iconSize / drawable.getIntrinsicWidth();
        
        CtUtilityLogger.i(TAG, "itemLen:" + itemSize);
        CtUtilityLogger.i(TAG, "iconLen:" + iconSize);
        CtUtilityLogger.i(TAG, "scaleFactor:" + scaleFactor);
        
        int scaledWidth = (int) (drawable.getIntrinsicWidth() * scaleFactor);
        int scaledHeight = (int) (drawable.getIntrinsicHeight() * scaleFactor);
        
        CtUtilityLogger.i(TAG, "getWidth:" + itemButton1.getMeasuredWidth());
        CtUtilityLogger.i(TAG, "getHeight:" + itemButton1.getMeasuredHeight());
        
        CtUtilityLogger.i(TAG, "scaledWidth:" + scaledWidth);
        CtUtilityLogger.i(TAG, "scaledHeight:" + scaledHeight);

        layoutParam = (TableRow.LayoutParams) itemLayout1.getLayoutParams();
        // Outer edges get double margins and inner edges get single ones, matching the 6m split
        // computed above.
        layoutParam.leftMargin = itemMargin * 2;
        layoutParam.rightMargin = itemMargin;
        
        layoutParam = (TableRow.LayoutParams) itemLayout2.getLayoutParams();
        layoutParam.leftMargin = itemMargin;
        layoutParam.rightMargin = itemMargin * 2;

        layoutParam = (TableRow.LayoutParams) itemLayout3.getLayoutParams();
        layoutParam.leftMargin = itemMargin * 2;
        layoutParam.rightMargin = itemMargin;
        
        layoutParam = (TableRow.LayoutParams) itemLayout4.getLayoutParams();
        layoutParam.leftMargin = itemMargin;
        layoutParam.rightMargin = itemMargin * 2;

        if(sBigDeviceLayout) {
            layoutParam = (TableRow.LayoutParams) itemLayout5.getLayoutParams();
            layoutParam.leftMargin = itemMargin * 2;
            layoutParam.rightMargin = itemMargin;
            
            layoutParam = (TableRow.LayoutParams) itemLayout6.getLayoutParams();
            layoutParam.leftMargin = itemMargin;
            layoutParam.rightMargin = itemMargin * 2;
        } 
        
        // The drawable and label are still looked up for an empty slot (0). INVISIBLE keeps the
        // slot's space, so the remaining slots do not shift in the grid.
        itemButton1.setImageResource(MainFeatureItem.getItemDrawableId(mItemBit[0]));
        itemName1.setText(MainFeatureItem.getItemLabelId(mItemBit[0]));
        if(mItemBit[0] == 0) {
            itemLayout1.setVisibility(View.INVISIBLE);
        } else {
            itemLayout1.setVisibility(View.VISIBLE);
        }
        itemButton2.setImageResource(MainFeatureItem.getItemDrawableId(mItemBit[1]));
        itemName2.setText(MainFeatureItem.getItemLabelId(mItemBit[1]));
        if(mItemBit[1] == 0) {
            itemLayout2.setVisibility(View.INVISIBLE);
        } else {
            itemLayout2.setVisibility(View.VISIBLE);
        }
        itemButton3.setImageResource(MainFeatureItem.getItemDrawableId(mItemBit[2]));
        itemName3.setText(MainFeatureItem.getItemLabelId(mItemBit[2]));
        if(mItemBit[2] == 0) {
            itemLayout3.setVisibility(View.INVISIBLE);
        } else {
            itemLayout3.setVisibility(View.VISIBLE);
        }

        itemButton4.setImageResource(MainFeatureItem.getItemDrawableId(mItemBit[3]));
        itemName4.setText(MainFeatureItem.getItemLabelId(mItemBit[3]));
        if(mItemBit[3] == 0) {
            itemLayout4.setVisibility(View.INVISIBLE);
        } else {
            itemLayout4.setVisibility(View.VISIBLE);
        }

        if(sBigDeviceLayout) {
            itemButton5.setImageResource(MainFeatureItem.getItemDrawableId(mItemBit[4]));
            itemName5.setText(MainFeatureItem.getItemLabelId(mItemBit[4]));
            if(mItemBit[4] == 0) {
                itemLayout5.setVisibility(View.INVISIBLE);
            } else {
                itemLayout5.setVisibility(View.VISIBLE);
            }
            
            itemButton6.setImageResource(MainFeatureItem.getItemDrawableId(mItemBit[5]));
            itemName6.setText(MainFeatureItem.getItemLabelId(mItemBit[5]));
            if(mItemBit[5] == 0) {
                itemLayout6.setVisibility(View.INVISIBLE);
            } else {
                itemLayout6.setVisibility(View.VISIBLE);
            }
        } else {
            // The third row is GONE in the normal layout, so it takes no space; mItemBit has only
            // four entries there, so slots 5 and 6 are never read.
            itemRow.setVisibility(View.GONE);
        }

		// A new listener is built on each redraw. It reads mItemBit and m_listener when clicked,
		// so later mask changes or a new listener take effect without a redraw. Views with other
		// ids are ignored.
		m_itemOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                int index = -1;
			    
				switch (v.getId()) {
				case R.id.item_button_1:
					index = 0;
					break;

				case R.id.item_button_2:
					index = 1;
					break;

				case R.id.item_button_3:
					index = 2;
					break;

				case R.id.item_button_4:
					index = 3;
					break;

                case R.id.item_button_5:
                    index = 4;
                    break;

                case R.id.item_button_6:
                    index = 5;
                    break;
                
                default:
					break;
				}
				
				if(index != -1) {
	                if (m_listener != null) {
	                    m_listener.onItemSelected(mNum, index, mItemBit[index]);
	                }
				}
			}
		};

		// Must run after the icons are set above, since that step replaces the battery slot's
		// image with its plain drawable. The stored level and charging state are then reapplied.
		if(0 != (mItemMask & MainFeatureItem.ITEM_MASK_BATTERY)) {
			updateBatteryIcon(mBatteryImageLevel, mBatteryIsCharging);
		}

		itemButton1.setOnClickListener(m_itemOnClickListener);
		itemButton2.setOnClickListener(m_itemOnClickListener);
		itemButton3.setOnClickListener(m_itemOnClickListener);
		itemButton4.setOnClickListener(m_itemOnClickListener);
		// Buttons 5 and 6 get a click listener only in the big layout.
		if(sBigDeviceLayout) {
    		itemButton5.setOnClickListener(m_itemOnClickListener);
    		itemButton6.setOnClickListener(m_itemOnClickListener);
        }
    }

	/**
	 * Updates only the first slot holding the battery bit. The level and charging state are stored
	 * only when such a slot exists, so values passed earlier are lost. With no view they are kept
	 * and applied by the next redraw.
	 */
	protected void updateBatteryIcon(int batteryImageLevel, boolean batteryIsCharging) {
		for(int i=0; i<mMaxItem; ++i) {
	        if(mItemBit[i] != MainFeatureItem.ITEM_MASK_BATTERY)
	            continue;

			mBatteryImageLevel = batteryImageLevel;
			mBatteryIsCharging = batteryIsCharging;

			View view = getView();
			if (view != null) {
				ImageButton itemButton = null;
				// Slot index i maps to button i + 1, in the same order that redrawMainItemLayout
				// uses.
				switch(i){
				case 0:
                    itemButton = (ImageButton) view.findViewById(R.id.item_button_1);
					break;

                case 1:
                    itemButton = (ImageButton) view.findViewById(R.id.item_button_2);
                    break;

                case 2:
                    itemButton = (ImageButton) view.findViewById(R.id.item_button_3);
                    break;

                case 3:
                    itemButton = (ImageButton) view.findViewById(R.id.item_button_4);
                    break;

                case 4:
                    itemButton = (ImageButton) view.findViewById(R.id.item_button_5);
                    break;

                case 5:
                    itemButton = (ImageButton) view.findViewById(R.id.item_button_6);
                    break;
				}

				if (itemButton != null) {
					CtUtilityLogger.v(TAG, "batteryIsCharging: " + mBatteryIsCharging);
					itemButton.setImageResource((batteryIsCharging) ?
							R.drawable.item_battery_charging :
							R.drawable.item_battery);

					CtUtilityLogger.v(TAG, "batteryImageLevel: " + mBatteryImageLevel);
					// The level is handed to the drawable just set, which decides how to show it.
					itemButton.setImageLevel(batteryImageLevel);
				}
			}

			break;
		}
	}

	/**
	 * Holds a single listener and replaces any earlier one. Null stops callbacks, since onClick
	 * checks for it.
	 */
	public void setListener(Listener listener) {
		m_listener = listener;
	}
}
