/*
 * Executes one HttpRequest on its own thread with 20-second connect and read timeouts. It then
 * reports the outcome to the handler as a Bundle with REQUEST_ID, STATUS_CODE, SUCCESS and DATA
 * keys, which RequestQueue.ResponseHandler reads. Any exception becomes a failure with status 400
 * and empty data.
 */
package com.valnetec.push.android.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * 请求线程
 * 
 */
public final class RequestThread extends Thread {

	private boolean running = false;
	private HttpRequest request;
	private ResponseCallback callback;
	private Handler handler;
	private HttpClient client;

	public RequestThread(HttpRequest request, Handler handler,
			ResponseCallback callback) {
		this.request = request;
		this.handler = handler;
		this.callback = callback;
	}

	@Override
	public final void run() {
		BasicHttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 20000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		int timeoutSocket = 20000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpConnectionParams.setTcpNoDelay(httpParameters, true);

		client = new DefaultHttpClient(httpParameters);
		int requestId = request.getId();
		boolean isSuccess = false;// 是否成功
		// Defaults used when execution throws: status 400 and an empty body.
		int statusCode = 400;
		String data = "";
		try {
			HttpResponse response = null;
			switch (request.getMethod()) {
			case 1: { // GET
				HttpGet httpGet = new HttpGet(request.getUrl());
				response = client.execute(httpGet);
				break;
			}

			case 2: { // POST
				HttpPost httpPost = new HttpPost(request.getUrl());
				httpPost.setEntity(request.getEntity());
				response = client.execute(httpPost);
				break;
			}

			// A method code other than 1 or 2 leaves response null, so reading its status throws,
			// and the generic catch below reports failure with 400.
			default:
				break;
			}

			statusCode = response.getStatusLine().getStatusCode();
			// Only 200 and 212 count as success. For example, a 204 or a 500 reports failure with
			// its real status code and empty data.
			isSuccess = (200 == statusCode || 212 == statusCode);
			if (isSuccess) {
				HttpEntity respEntity = response.getEntity();
				if (respEntity != null) {
					// The body is read as UTF-8 only on success; a success without an entity still
					// sends empty data.
					data = EntityUtils.toString(response.getEntity(), "UTF-8");
				}
			}

		} catch (ClientProtocolException e) {
			isSuccess = false;
			statusCode = 400;
			CCLog.e("http exception " + e.getMessage());
		} catch (IOException e) {
			isSuccess = false;
			statusCode = 400;
			CCLog.e("http exception " + e.getMessage());
		} catch (Exception e) {
			isSuccess = false;
			statusCode = 400;
			CCLog.e("http exception " + e.getMessage());
		}

		Bundle bundle = new Bundle();
		bundle.putInt("REQUEST_ID", requestId);
		bundle.putInt("STATUS_CODE", statusCode);
		bundle.putBoolean("SUCCESS", isSuccess);
		bundle.putString("DATA", data);

		// With a null handler, no result is delivered.
		if (handler != null) {
			Message m = new Message();
			m.setData(bundle);
			handler.sendMessage(m);
		}

		// The client is shut down after the result is posted, closing its connections; each run
		// builds a new client.
		client.getConnectionManager().shutdown();
	}

	public final HttpRequest getRequest() {
		return request;
	}

	public final ResponseCallback getCallback() {
		return callback;
	}

}
