/*
 * Collects form fields with addNameValuePair, then executeAndGetResponse sends them as a UTF-8
 * URL-encoded POST body and returns the response body as text.
 */
package com.jalrelin.sync;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;

/**
 * Posts name/value pairs as a form and hands back the response body.
 */
public class POSTRequest {

	/**
	 * Kept for the object's lifetime, so each call to executeAndGetResponse sends every pair added
	 * so far.
	 */
	private ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

	public void addNameValuePair(String name, String value) {
		this.nameValuePairs.add(new BasicNameValuePair(name, value));
	}

	/**
	 * Returns null when the request fails.
	 */
	public String executeAndGetResponse(String url) {
		try {
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(this.nameValuePairs, "UTF-8"));
			// BasicResponseHandler returns the body for statuses below 300 and throws otherwise,
			// so error statuses also end in null.
			return client.execute(post, new BasicResponseHandler());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
