package com.gardatec.android.oneclickpay.open.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;

import com.gardatec.android.http.FileDownloadRequest;

import java.io.File;

final class DownloadImageTask extends AsyncTask
{
	private ImageLoader imageLoader;
	private boolean forceDownload;

	public DownloadImageTask(ImageLoader imageLoader, boolean flag)
	{
		forceDownload = true;
		this.imageLoader = imageLoader;
		forceDownload = flag;
	}

	private String[] downloadImage(String names[])
	{
		String result[] = new String[2];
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
			FileDownloadRequest filedownloadrequest = new FileDownloadRequest(forceDownload);
			filedownloadrequest.setTarget(imageLoader.cacheDir, (new StringBuilder()).append(name).append(".png").toString());
			filedownloadrequest.execute((new StringBuilder("http://client.example/images/client/android/")).append(name).append(".png").toString());
			File file = new File((new StringBuilder()).append(imageLoader.cacheDir).append(name).append(".png").toString());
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

    protected final void onPostExecute(Object obj)
    {
            String result[] = (String[])obj;
	        obj = this;
            String str = result[0];
            if (result[1] == null)
				ImageLoader.pendingViews.remove(str);
			else
			{
	            View view = (View)ImageLoader.pendingViews.get(str);
	            Bitmap bitmap = BitmapFactory.decodeFile(result[1]);
	            if (bitmap != null && view != null)
	            {
		            BitmapDrawable drawable = new BitmapDrawable(((DownloadImageTask) (obj)).imageLoader.context.getResources(), CommonUtils.scaleBitmap(((DownloadImageTask) (obj)).imageLoader.context, bitmap));
		            ((DownloadImageTask) (obj)).imageLoader.attrPicDrawables.put(str, drawable);
		            view.setBackgroundDrawable(drawable);
				}
            	ImageLoader.pendingViews.remove(str);
			}
    }

    protected final Object doInBackground(Object params[])
    {
        return downloadImage((String[])params);
    }

    protected final void onProgressUpdate(Object values[]) {
    }
}
