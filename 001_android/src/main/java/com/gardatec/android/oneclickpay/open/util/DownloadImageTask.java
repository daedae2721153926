/*
 * Downloads one named PNG into ImageLoader's cache directory on a background thread. On the main
 * thread it then decodes the file, caches the scaled drawable in the loader and sets it as the
 * background of the view waiting under that name in ImageLoader.pendingViews. The name is removed
 * from pendingViews whether the download succeeds or fails.
 */
package com.gardatec.android.oneclickpay.open.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;

import com.gardatec.android.http.FileDownloadRequest;

import java.io.File;

final class DownloadImageTask extends AsyncTask<String, Void, String[]>
{
	private ImageLoader imageLoader;
	private boolean disableProxy;

	public DownloadImageTask(ImageLoader imageLoader, boolean disableProxy)
	{
		this.imageLoader = imageLoader;
		this.disableProxy = disableProxy;
	}

	/**
	 * Returns {name, path}, where path is null when the file is not present after the request or
	 * the request throws.
	 */
	private String[] downloadImage(String[] names)
	{
		String[] result = new String[2];
		String name = names[0];
		String path = null;
		File dir = new File(imageLoader.cacheDir);

		if (!dir.exists())
		{
			dir.mkdirs();
		} else
		if (!dir.isDirectory())
		{
			dir.delete();
			dir.mkdirs();
		}
		try
		{
			FileDownloadRequest request = new FileDownloadRequest(disableProxy);
			request.setTarget(imageLoader.cacheDir, name + ".png");
			request.execute("http://client.example/images/client/android/" + name + ".png");
			File file = new File(imageLoader.cacheDir + name + ".png");
			// Success is judged only by the file existing afterwards, not by any result from the
			// request.
			if (file.exists())
				path = file.toString();
		}
		catch (Exception e) {
			path = null;
		}
		result[0] = name;
		result[1] = path;
		return result;
	}

    protected final void onPreExecute() {
    }

    protected final void onPostExecute(String[] result)
    {
            String name = result[0];
            if (result[1] == null)
				ImageLoader.pendingViews.remove(name);
			else
			{
	            View view = ImageLoader.pendingViews.get(name);
	            Bitmap bitmap = BitmapFactory.decodeFile(result[1]);
	            // If decoding fails or no view is waiting, nothing is cached, so a later
	            // displayImage decodes the file from disk again.
	            if (bitmap != null && view != null)
	            {
		            BitmapDrawable drawable = new BitmapDrawable(imageLoader.context.getResources(), CommonUtils.scaleBitmap(imageLoader.context, bitmap));
		            imageLoader.attrPicDrawables.put(name, drawable);
		            view.setBackgroundDrawable(drawable);
				}
            	ImageLoader.pendingViews.remove(name);
			}
    }

    protected final String[] doInBackground(String... params)
    {
        return downloadImage(params);
    }

    protected final void onProgressUpdate(Void... values) {
    }
}
