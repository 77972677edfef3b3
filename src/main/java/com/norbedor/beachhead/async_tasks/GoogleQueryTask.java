/*
 * Checks internet reachability off the UI thread and reports the answer to native code.
 * doInBackground sends one HTTP GET to a fixed public web address through a client with short
 * timeouts. Any response counts as connected, and a protocol or I/O exception counts as not
 * connected. The client is shut down either way. onPostExecute, which AsyncTask runs on the UI
 * thread, then passes the boolean to NetworkManager_Bridge.isInternetEnabledCB.
 */
package com.norbedor.beachhead.async_tasks;

import android.os.AsyncTask;

import com.norbedor.beachhead.bridge.NetworkManager_Bridge;
import com.norbedor.beachhead.core.AppCore;
import com.norbedor.beachhead.core.LogType;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class GoogleQueryTask extends AsyncTask<Void, Void, Boolean>
{
   private static String LOG_TAG = "GoogleQueryTask";

   @Override
   protected Boolean doInBackground(Void... params)
   {
      AppCore.log(LogType.VERBOSE, LOG_TAG, "doInBackground");

      HttpGet lGoogleGet = new HttpGet("http://www.google.com");

      HttpParams lParameters = new BasicHttpParams();
      // Connecting may take up to 3000 ms and each socket read up to 5000 ms, which bounds how
      // long an unreachable network keeps the task waiting.
      HttpConnectionParams.setConnectionTimeout(lParameters, 3000);
      HttpConnectionParams.setSoTimeout(lParameters, 5000);

      DefaultHttpClient lHttpClient = new DefaultHttpClient(lParameters);
      Boolean lConnectionOK = false;

      try
      {
         AppCore.log(LogType.VERBOSE, LOG_TAG, "Checking Network Connection");

         // The response status and body are ignored, so reaching the next line with any reply,
         // even an error status, marks the connection as working.
         lHttpClient.execute(lGoogleGet);
         AppCore.log(LogType.VERBOSE, LOG_TAG, "Connection OK");

         lConnectionOK = true;
      }
      catch (ClientProtocolException e)
      {
         AppCore.log(LogType.VERBOSE, LOG_TAG, "Connection Failed: " + e.getMessage());

         lConnectionOK = false;
      }
      catch (IOException e)
      {
         AppCore.log(LogType.VERBOSE, LOG_TAG, "Connection Failed: " + e.getMessage());

         lConnectionOK = false;
      }
      finally
      {
         // Closes the connection the check opened, whatever its answer.
         lHttpClient.getConnectionManager().shutdown();
      }

      return lConnectionOK;
   }

   @Override
   protected void onPostExecute(Boolean isConnected)
   {
      AppCore.log(LogType.VERBOSE, LOG_TAG, "Connection test finished: '" + isConnected + "'");
      // Runs once after doInBackground returns, so each executed task gives native code exactly
      // one answer.
      NetworkManager_Bridge.isInternetEnabledCB(isConnected);
   }
}
