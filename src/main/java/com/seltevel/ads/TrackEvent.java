/*
 * Sends one GET request to a tracking URL on a new background thread and returns to the caller at
 * once. The response code is read and the body stream is opened and closed without being read.
 * Every failure is only logged.
 */
package com.seltevel.ads;

import com.seltevel.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 *
 * This class runs HttpURLConnection to track an event
 *
 */
public class TrackEvent
{
	/**
	 * Null or empty URLs are logged and skipped. Each valid call starts its own thread, so several
	 * calls produce concurrent requests with no guaranteed order between them.
	 */
	public static void dispatchEvent(final String _url)
	{
		// Check event
		if(_url == null || _url.isEmpty())
		{
			Logger.d("TutoAds", "Tracking url is null or empty.");
			return;
		}
		
		// Logging
		Logger.d("TutoAds", "Tracking event: " + _url);
		
		// Open connection
		Thread t = new Thread(new Runnable() {
		    public void run()
		    {
		    	HttpURLConnection connection = null;
		    	try
		    	{
		    		// Open connection
		    		URL url = new URL(_url);
		    		connection = (HttpURLConnection) url.openConnection();
		    		connection.setDoOutput(false);
			        connection.setRequestMethod("GET");
			        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			        connection.connect();
			        
			        // This call waits for the server's status. The getInputStream call after it
			        // throws IOException for error statuses such as 404, so those are logged as
			        // IOException rather than as success.
			        connection.getResponseCode();
			        InputStream in = connection.getInputStream();
			        in.close();
			        
			        Logger.d("TutoAds", "TrackEvent:dispatchEvent tracked successfully with url: " + _url);
			    }
		    	catch (MalformedURLException e)
				{
		    		Logger.d("TutoAds", "TrackEvent:dispatchEvent:MalformedURLException with url: " + _url);
		    	}
		    	catch (IOException e)
		    	{
		    		Logger.d("TutoAds", "TrackEvent:dispatchEvent:IOException with url: " + _url);
		    	}
		    	catch (ArrayIndexOutOfBoundsException e)
		    	{
		    		Logger.d("TutoAds", "TrackEvent:dispatchEvent:ArrayIndexOutOfBoundsException with url: " + _url);
		    	}
		    	finally
		    	{
		    		// Runs on success and on every caught failure, so the connection is released
		    		// whichever path was taken.
		    		if (connection != null) connection.disconnect();
		    	}
		    }
		});
		
		// Start thread
		t.setPriority(Thread.NORM_PRIORITY);
		t.start();
	}
}
