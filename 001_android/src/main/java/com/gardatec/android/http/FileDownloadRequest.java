/*
 * Downloads a URL with a GET request, writes the response body to a file and reports the outcome
 * in a Bundle. execute sets the request URI through parseUri and sends it with a client from
 * createHttpClient. For status 200 or 206 it copies the headers and calls the overridden readBody,
 * which streams the body to saveDir plus fileName through saveEntity. op_code is 5 for an
 * unparsable URL, 3 on a socket timeout and 1 once the file is fully written; it stays 2 for a
 * rejected status or another error, and "tfname" holds the path or null.
 */
package com.gardatec.android.http;

import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;

public final class FileDownloadRequest extends BaseHttpRequest
{
		private HttpGet request = new HttpGet();	 
		/**
		 * The default is read once, when the object is built; setTarget can replace it.
		 */
		private String saveDir = Environment.getExternalStorageDirectory().getPath() + "/";
		private File tempFile = null;
		private String fileName = "download.tmp";
		private String filePath = null;
		
		private FileOutputStream outputStream = null;

		public FileDownloadRequest() 
		{
			super();
		}
		
		public FileDownloadRequest(boolean disableProxy) 
		{
			super(disableProxy);
		}

		/**
		 * A null argument keeps the current value. The directory is joined to the name without a
		 * separator, so it must end with one: "/data/dl" and "a.bin" give "/data/dla.bin".
		 */
		public final void setTarget(String dir, String filename) 
		{
			if(null != filename) 
			{
				fileName = filename;
			}
			if(null != dir)
			{
				saveDir = dir;
			}
		}
	
		@Override
		public final Bundle execute(String absoluteUrl) {

			Bundle data = new Bundle();

			if (!parseUri(absoluteUrl)) 
			{
				data.putInt("op_code", 5);
				return data;
			}

			data.putInt("op_code", 2);

			HttpClient httpClient = null;
			try {
				httpClient = createHttpClient();

				if (request.getURI() ==  null) 
				{
					data.putInt("op_code", 5);
					return data;
				}

				if(proxyHost != null)
					httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,proxyHost);
				
				HttpResponse response = httpClient.execute(request);

				int statusCode = response.getStatusLine().getStatusCode();
				data.putInt("status", statusCode);
				if(statusCode != 200 && statusCode != 206)
				{
					// The request is aborted to release its connection and is replaced with a
					// fresh HttpGet; the next execute gives it a URI through parseUri.
					request.abort();
					request = new HttpGet();
					return data;
				}

				copyHeaders( data, response);			
				// This calls the override below, so the body is written to the file as received,
				// without gzip decoding.
				readBody( data,response);			

			} 
			catch (ClientProtocolException e) 
			{
				e.printStackTrace();
			}
			catch (SocketException e) 
			{
				e.printStackTrace();
			}			
			catch (SocketTimeoutException e) 
			{
				e.printStackTrace();
				data.putInt("op_code", 3);		
			}	
			catch (IOException e) 
			{
			}
			catch(Throwable e) 
			{
				
			}
			finally
			{
				// Runs on every path once a client exists, including the early returns, so the
				// single-connection client is released.
				if(httpClient !=null)
					httpClient.getConnectionManager().shutdown();
			}
			return data;
		}

		@Override
		protected final void readBody(Bundle data, HttpResponse response) {	
			HttpEntity entity = response.getEntity();
			boolean saveDone = saveEntity(data, entity);
			
			if(saveDone)
			{
				data.putString("tfname", filePath);
			}
			else
			{
				// The key is present but null when the save failed.
				data.putString("tfname", null);
			}
		}

		
		private boolean saveEntity(Bundle data, HttpEntity entity) {
			InputStream inStream = null;
			boolean saveDone = true;
			
			try 
			{
				inStream = entity.getContent();				
			} 
			catch (IllegalStateException e) 
			{
				saveDone = false;
				e.printStackTrace();
			}
			catch (IOException e) 
			{
				saveDone = false;
				e.printStackTrace();
			}
			
			if(inStream == null) return false;
		
			int length = 1024;
			byte[] buffer = new byte[length];		
			
			// filePath is kept in a field so that readBody can report it after saving.
			filePath = saveDir + fileName;
			File filePointer = new File(filePath);
			// An existing file of the same name is removed so the download replaces it;
			// createNewFile then makes an empty one.
			if(filePointer.exists() || filePointer.isDirectory())
			{
				filePointer.delete();
			}

			FileOutputStream fileStream = null;
			try 
			{
				filePointer.createNewFile();
				fileStream = new FileOutputStream(filePointer);			
				
				while ((length = inStream.read(buffer)) > 0)
				{
					fileStream.write(buffer,0,length);					
				}
			} 
			catch (Exception e) 
			{
				// Any failure while creating or writing the file marks the save as failed, and the
				// partial file is deleted below.
				saveDone = false;
			}
			finally
			{
				try 
				{
					if (fileStream != null)
						fileStream.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}			
			
			
	
			// A file cut short is not left under the name that callers look for
			if (saveDone)
				data.putInt("op_code", 1);
			else
				filePointer.delete();
			return saveDone;
		}

		private boolean parseUri(String uriStr) {
			URI uri;
			try {
				uri = new URI(uriStr);

			} catch (URISyntaxException e) {
				e.printStackTrace();
				return false;
			}
			if (request != null) {
				request.setURI(uri);
				return true;
			}
			return false;
		}
}
