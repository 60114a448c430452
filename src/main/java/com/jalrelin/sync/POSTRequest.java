package com.jalrelin.sync;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;

/**
 * Posts name/value pairs as a form and hands back the response body.
 */
public class POSTRequest {

	private ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

	public void addNameValuePair(String name, String value) {
		this.nameValuePairs.add(new BasicNameValuePair(name, value));
	}

	/**
	 * Returns null when the request fails.
	 */
	public String executeAndGetResponse(String url) {
		// Only plain http is registered: HttpClient's default TLS set-up needs
		// org.apache.http.conn.ssl classes that Android's own older copies hide.
		try (CloseableHttpClient client = HttpClients.custom().setConnectionManager(
				new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build()) {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(this.nameValuePairs, "UTF-8"));
			return client.execute(post, new BasicResponseHandler());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
