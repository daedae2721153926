/*
 * Provides the shared HTTP plumbing for request classes that return their outcome in a Bundle. The
 * constructor can capture the system proxy into proxyHost, createHttpClient builds a client, and
 * subclasses implement execute. After a response is accepted, copyHeaders must run before
 * readBody, because readBody chooses gzip decoding from the "Content-Encoding" entry that
 * copyHeaders wrote. readEntity then stores the whole body under "data" and sets op_code to 1.
 */
package com.gardatec.android.http;

import android.net.Proxy;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class BaseHttpRequest 
{
	protected boolean proxyEnabled = false;
	protected HttpHost proxyHost;
	
	/**
	 * With this constructor proxyHost stays null, so subclasses connect directly.
	 */
	public BaseHttpRequest(){}
	
	public BaseHttpRequest(boolean disableProxy)
	{
		if(!disableProxy)
		{
            // Use the system's default proxy, if one is configured
            String hostName = Proxy.getDefaultHost();
            int port = Proxy.getDefaultPort();
            // When there is no default proxy host nothing is stored, and the port is used only
            // when a host exists.
            if (hostName != null) {
				proxyHost = new HttpHost(hostName,port);
			}
		}		
	}
	
	public static HttpClient createHttpClient()
    {
        HttpParams params = new BasicHttpParams();
        
        // Connecting may take up to 20 seconds, and each wait for data may take up to 120 seconds;
        // redirects are followed.
        HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
        HttpConnectionParams.setSoTimeout(params, 120 * 1000);
        HttpClientParams.setRedirecting(params, true);
        
        try {
            SchemeRegistry schReg = new SchemeRegistry();
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            // The strict verifier rejects certificates whose names do not match the requested
            // host.
            sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            schReg.register(new Scheme("https", sf, 443));
            schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            // SingleClientConnManager holds one connection, so each client built here serves one
            // request at a time; the subclasses shut it down in their finally blocks.
            ClientConnectionManager conMgr = new SingleClientConnManager(params, schReg); 
            return new DefaultHttpClient(conMgr, params);
        }
        catch(Exception e) 
        {
                e.printStackTrace();
        }
        
        // If building the scheme registry fails, the fallback client keeps the same timeouts and
        // redirect setting but uses the library's default schemes.
        return new DefaultHttpClient(params);
    }
	
	public abstract Bundle execute(String url);

	// Each response header is stored in the bundle under its header name
	protected static void copyHeaders(Bundle data, HttpResponse response) 
	{
			Header[] headers = response.getAllHeaders();
			int len = headers.length;
			for (int i = 0; i < len; ++i) 
			{
				// Bundle keys are exact strings, so a repeated header name keeps only its last
				// value, and readBody finds the encoding only under the exact key
				// "Content-Encoding".
				data.putString(headers[i].getName(), headers[i].getValue());
			}
	}
	
	protected void readBody(Bundle data, HttpResponse response)
	{
		HttpEntity entity = response.getEntity();
		String encoding  = data.getString("Content-Encoding");
		// Any value containing "gzip", such as "x-gzip", selects decompression.
		if(encoding != null && encoding.indexOf("gzip") >= 0)
		{ 			
			readEntity(data,entity, true);			
		}
		else
		{
			readEntity(data,entity, false);
		}
	}

	
	/**
	 * If the stream cannot be opened or a read fails, neither "data" nor op_code 1 is written, so
	 * op_code keeps the value set by the caller.
	 */
	private void readEntity(Bundle data,HttpEntity entity, boolean gzipEncoding) 
	{
		InputStream inStream = null;
		
		try 
		{
			if(gzipEncoding)
				inStream = new GZIPInputStream(entity.getContent());
			else
				inStream = entity.getContent();
		} 
		catch (IllegalStateException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		if(inStream == null) return;
				
		// The body is copied in 1024-byte chunks; read returns -1 at the end of the stream, which
		// ends the loop.
		int length = 1024;
		byte[] buffer = new byte[length];

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try 
		{
			while ((length = inStream.read(buffer)) > 0)
				outputStream.write(buffer,0,length);			
			data.putByteArray("data", outputStream.toByteArray());
			// op_code 1: transfer complete
			data.putInt("op_code", 1);
		} 
		catch (IllegalStateException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}

		// Both streams are closed whether or not the read succeeded.
		try 
		{

			if(inStream != null) 
				inStream.close();
			if(null != outputStream)
				outputStream.close();

		}
		catch (IOException e) 
		{			
			e.printStackTrace();
		}
	}
}
