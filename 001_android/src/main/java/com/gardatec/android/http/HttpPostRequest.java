/*
 * Sends a POST built from a URL whose query string becomes a form-encoded body, and returns the
 * status, headers and body in a Bundle. parseUri splits the URL, sets the request URI to the part
 * before '?' and attaches the form entity. execute then sends it with a client from
 * createHttpClient and, for status 200 or 206, uses the inherited copyHeaders and readBody, so a
 * gzip body is decompressed and stored under "data". op_code is 5 for an unparsable URL, 3 on a
 * socket timeout and 1 after the body is read, and otherwise stays 2.
 */
package com.gardatec.android.http;

import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.message.BasicNameValuePair;

public final class HttpPostRequest extends BaseHttpRequest{

	/**
	 * One HttpPost is reused across calls, and parseUri resets its body each time; it is replaced
	 * after a rejected status.
	 */
	private HttpPost request = new HttpPost();	
	
	public HttpPostRequest() 
	{
		super();
	}
	
	public HttpPostRequest(boolean disableProxy) 
	{
		super(disableProxy);
	}
	
	@Override
	public final Bundle execute(String absoluteUrl) 
	{		
		Bundle data = new Bundle();

		if (!parseUri(absoluteUrl)) 
		{
			data.putInt("op_code", 5);
			return data;
		}

		data.putInt("op_code", 2);

		HttpClient httpClient = null;
		HttpResponse response = null;
		try 
		{
			httpClient = createHttpClient();
				
			// readBody decodes only gzip, so only gzip is accepted.
			request.setHeader("Accept-Encoding", "gzip");
			
			if (request.getURI() == null) 
			{
				data.putInt("op_code", 5);
				return data;
			}
		
			if(proxyHost != null)
				httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,proxyHost);
			
			response = httpClient.execute(request);
			
			int statusCode = response.getStatusLine().getStatusCode();
			data.putInt("status", statusCode);
			if(statusCode != 200 && statusCode != 206)
			{
				// Aborting frees the connection; the new HttpPost has no URI or entity until the
				// next parseUri.
				request.abort();
				request = new HttpPost();
				return data;
			}

			copyHeaders( data, response);			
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
			e.printStackTrace();
		}
		catch(Throwable e) 
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs on every path once a client exists, including the early returns.
			if(httpClient !=null)
				httpClient.getConnectionManager().shutdown();
		}
		return data;
	}
	
	
	// The query string, if any, is moved into a form-encoded POST body
	private boolean parseUri(String uriStr) {
			URI uri;
			try 
			{
				// Clearing the entity first keeps a body from an earlier call off a URL that has
				// no query.
				request.setEntity(null);
				int pos = uriStr.indexOf('?');
				// A '?' at index 0 counts as no query, so the whole string is parsed as the URI.
				if(pos > 0)
				{
					List<NameValuePair> params = null;
					String uriBody = uriStr.substring(0, pos);
					String queryStr = uriStr.substring(pos + 1);
			
					if(queryStr != null && queryStr.length()>0) 
					{
						String[] querys = queryStr.split("&");
						params = new ArrayList<NameValuePair>();
						for(int i=0;i<querys.length;++i)
						{
							int m = querys[i].indexOf("=");
							// Pairs without a name or value are dropped, and the split is at the
							// first '='. Example: "a=1&b=&=c&d=x=y" yields a=1 and d=x=y. Both are
							// decoded, as the form entity encodes them again.
							if(m > 0 && m< querys[i].length() - 1)
								params.add(new BasicNameValuePair(Uri.decode(querys[i].substring(0, m)), Uri.decode(querys[i].substring(m + 1))));						
						}
					}
					// A null or empty list leaves the request without a body.
					setFormEntity(params);					
					// The URI is built only from the part before '?', so the query is not sent in
					// both the URL and the body.
					uri = new URI(uriBody);
				}
				else
				{
					uri = new URI(uriStr);
				}
			} 
			catch (URISyntaxException e) 
			{
				e.printStackTrace();
				return false;
			}

			if (request != null) 
			{
				request.setURI(uri);
				return true;
			}
			return false;
	}
	
	/**
	 * Returns false and leaves the entity unset when the list is null or empty or the encoding is
	 * not supported; parseUri ignores the result.
	 */
	private boolean setFormEntity(List<NameValuePair> formParams) {
		if(formParams != null && !formParams.isEmpty())
		{
			UrlEncodedFormEntity entity;
			try {
				entity = new UrlEncodedFormEntity(formParams);
			} catch (UnsupportedEncodingException e) {
				return false;
			}
			if (request != null) 
			{
				request.setEntity(entity);
				return true;
			}
		}
		return false;
	}
}
