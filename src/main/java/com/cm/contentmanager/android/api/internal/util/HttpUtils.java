package com.cm.contentmanager.android.api.internal.util;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * HTTP requests to the content server.
 */
public class HttpUtils {

	/**
	 * POSTs a JSON object. See {@link #doHttpPost(String, String, String, int, int, int[])}.
	 */
	public static String doHttpPost(String pUrl, JSONObject pBody, String pContentType, int pConnectionTimeout,
			int pSocketTimeout, int[] pValidResponseCodes) throws IOException, StatusCodeException {
		return doHttpPost(pUrl, pBody.toString(), pContentType, pConnectionTimeout, pSocketTimeout, pValidResponseCodes);
	}

	/**
	 * POSTs the body to the url.
	 * 
	 * @return The response body, when the status code is one of the valid codes
	 * @throws StatusCodeException For any other status code
	 * @throws IOException When the server cannot be reached
	 */
	public static String doHttpPost(String pUrl, String pBody, String pContentType, int pConnectionTimeout,
			int pSocketTimeout, int[] pValidResponseCodes) throws IOException, StatusCodeException {
		HttpParams lHttpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(lHttpParams, pConnectionTimeout);
		HttpConnectionParams.setSoTimeout(lHttpParams, pSocketTimeout);
		DefaultHttpClient lHttpClient = new DefaultHttpClient(lHttpParams);
		try {
			HttpPost lRequest = new HttpPost(pUrl);
			StringEntity lEntity = new StringEntity(pBody, "UTF-8");
			lEntity.setContentType(pContentType);
			lRequest.setEntity(lEntity);
			HttpResponse lResponse = lHttpClient.execute(lRequest);
			int lStatusCode = lResponse.getStatusLine().getStatusCode();
			String lResponseBody = lResponse.getEntity() == null ? null : EntityUtils.toString(lResponse.getEntity(), "UTF-8");
			for (int lValidResponseCode : pValidResponseCodes) {
				if (lValidResponseCode == lStatusCode) {
					return lResponseBody;
				}
			}
			throw new StatusCodeException(lStatusCode, "Status " + lStatusCode + " from " + pUrl + ": " + lResponseBody);
		} finally {
			lHttpClient.getConnectionManager().shutdown();
		}
	}
}
