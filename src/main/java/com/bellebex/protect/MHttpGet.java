/*
 * Sends a single form POST with an email and a password, and returns the response body or "error".
 */
package com.bellebex.protect;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class MHttpGet {
  public static String post (String url, String password, String email) {

    // Create a new HttpClient and Post Header
    HttpClient httpclient = new DefaultHttpClient ();

    // Create a response handler
    ResponseHandler<String> responseHandler = new BasicResponseHandler ();
    // Stays null only if the response has no body; any thrown failure returns "error" instead.
    String result = null;
    try {
      // The property points the recovery post at another server, such as the stand-in in stubs/.
      HttpPost httppost = new HttpPost (System.getProperty ("protect.recovery.url", url));
      // Add your data
      List <NameValuePair> nvps = new ArrayList <NameValuePair> ();
      // Sent as form fields "e" and "p", URL-encoded as UTF-8.
      nvps.add (new BasicNameValuePair ("e", email));
      nvps.add (new BasicNameValuePair ("p", password));
      UrlEncodedFormEntity entity = new UrlEncodedFormEntity (nvps, HTTP.UTF_8);
      httppost.setEntity (entity);
      // Execute HTTP Post Request
      result = httpclient.execute (httppost, responseHandler);

      Log.i ("Protect", "MHttpGet: request to " +  url);
      Log.i ("Protect", "MHttpGet: response is " + result);
    } catch (ClientProtocolException e) {
      Log.e ("Protect", "MHttpGet Error 1", e);
      return "error";
    } catch (IOException e) {
      Log.e ("Protect", "MHttpGet Error 2", e);
      return "error";
    } catch (Exception e) {
      Log.e ("Protect", "error 3", e);
      return "error";
    } finally {
      // Runs on every path, including the early error returns, so each call closes its own
      // client's connections.
      httpclient.getConnectionManager ().shutdown ();
    }
    return result;
  }
}
