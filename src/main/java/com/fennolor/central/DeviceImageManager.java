package com.fennolor.central;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.Locale;

/**
 * The speakers' pictures. A speaker's picture is the drawable named after the name it broadcasts,
 * in lower case with every other character than a letter or a digit turned into '_':
 * "speaker_<name>" for the phone, "speaker_<name>_tablet" for the tablet (falling back to
 * the phone one). A speaker with no picture gets the plain device image. The pictures are part of
 * the app, so each is there at once and the callback, kept for pictures that arrive later, is not
 * called.
 */
public class DeviceImageManager {
    private static DeviceImageManager sInstance = null;

    public enum ImageType {
        Mobile,
        Tablet
    }

    public interface DeviceImageManagerCallback {
        void onImageLoaded(Drawable drawable, String key);
    }

    private final Context mContext;

    private DeviceImageManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized DeviceImageManager instance(Context context) {
        if (sInstance == null) {
            sInstance = new DeviceImageManager(context);
        }
        return sInstance;
    }

    public Drawable getImage(String broadcastName, ImageType type, DeviceImageManagerCallback callback) {
        String key = "speaker_" + (broadcastName == null ? ""
                : broadcastName.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "_"));
        int resId = 0;
        if (type == ImageType.Tablet) {
            resId = drawableId(key + "_tablet");
        }
        if (resId == 0) {
            resId = drawableId(key);
        }
        return mContext.getResources().getDrawable(resId != 0 ? resId : R.drawable.device_image);
    }

    private int drawableId(String name) {
        return mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName());
    }
}
