/*
 * Singleton that sets a view's background from an image name. It tries, in order, the resource
 * map, the in-memory drawable cache, a decodable PNG in the app's cache directory, and finally a
 * DownloadImageTask that fills the view later. A view awaiting a download is parked in static
 * pendingViews under its name; the task takes it from there and stores the drawable in
 * attrPicDrawables. The maps are unsynchronized HashMaps shared with the task's onPostExecute,
 * which AsyncTask runs on the main thread.
 */
package com.gardatec.android.oneclickpay.open.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.gardatec.android.oneclickpay.open.bankquery.RequestHelper;

import java.io.File;
import java.util.HashMap;

public final class ImageLoader
{
    /**
     * Holds one view per name. A second displayImage for a name that is still downloading replaces
     * the waiting view and starts another download.
     */
    static HashMap<String, View> pendingViews = new HashMap<String, View>();
	/**
	 * The context from the first getInstance call, kept for the singleton's lifetime.
	 */
	Context context;
	/**
	 * Ends with "/" so that file names can be appended directly, as here and in DownloadImageTask.
	 */
	String cacheDir;
	/**
	 * Maps a name to a bundled drawable resource ID that is used in preference to any cached or
	 * downloaded image.
	 */
	private HashMap<String, Integer> attrPicMap;
	/**
	 * Drawables decoded from the cache directory, filled by displayImage and by DownloadImageTask.
	 */
	HashMap<String, Drawable> attrPicDrawables;

	private static ImageLoader instance;

	private ImageLoader(Context context)
	{
		attrPicMap = new HashMap<String, Integer>();
		attrPicDrawables = new HashMap<String, Drawable>();
		this.context = context;
		cacheDir = context.getCacheDir().getAbsolutePath() + "/";

		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20001_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20002_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20003_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20004_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20005_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20006_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20007_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20009_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20010_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20011_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20012_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20013_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20014_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20015_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20017_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20018_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20020_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20021_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20022_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20023_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20024_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20025_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20026_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20027_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20028_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20029_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20030_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20031_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20032_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20033_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20034_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20035_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20036_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20037_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20039_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20040_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20042_s")));
		attrPicMap.put("", Integer.valueOf(CommonUtils.getDrawableId(context, "com_gardatec_android_b20043_s")));
	}

	/**
	 * Later calls ignore their context argument. The check is not synchronized, so concurrent
	 * first calls could each build an instance.
	 */
	public static ImageLoader getInstance(Context context)
	{
        if (instance == null) {
            instance = new ImageLoader(context);
        }
		return instance;
	}

	public final void displayImage(String url, View view)
	{
		// String.valueOf turns a null url into the key "null" instead of failing.
		String key = String.valueOf(url);
		if (attrPicMap.containsKey(key))
		{
			view.setBackgroundResource(attrPicMap.get(key));
			return;
		}
        if (attrPicDrawables.containsKey(key))
        {
            view.setBackgroundDrawable(attrPicDrawables.get(key));
            return;
        }
		// The key serves as both the cache file name and the download name, so both places must
		// use the same ".png" naming.
		String path = cacheDir + key + ".png";
        File file = new File(path);
        if (file.exists())
        {
	        Bitmap bitmap = BitmapFactory.decodeFile(path);
	        if (bitmap != null)
	        {
		        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), CommonUtils.scaleBitmap(context, bitmap));
		        view.setBackgroundDrawable(drawable);
		        attrPicDrawables.put(key, drawable);
		        return;
	        }
	        // The cached file cannot be decoded: drop it and download it again
	        file.delete();
        }
        // The view is registered before the task starts so that onPostExecute can find it under
        // the same key.
        pendingViews.put(key, view);
        // The current Wi-Fi state is passed as the task's disableProxy flag for the download
        // request.
        new DownloadImageTask(this, RequestHelper.isWifiConnected(context)).execute(key);
	}
}
