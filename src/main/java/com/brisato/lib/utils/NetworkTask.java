/*
 * Sends a URL-encoded form POST to a URL on a worker thread, records the HTTP status and response
 * body, and reports state changes to a NetworkCoreBase manager. The usual path: a constructor sets
 * the URL and form fields, setManager attaches the listener, and run() checks the stop flag and
 * URL, announces REQ_START, calls executeNetwork(), then announces the final state. getBundle()
 * and the Bundle constructor use the same keys to carry a task's fields across a Bundle.
 * stopTask() clears the manager and isRun, so any later sendMessage() reaches nobody. Equality and
 * hashing depend only on taskId and token.
 */
package com.brisato.lib.utils;

import android.os.Bundle;
import android.os.SystemClock;

import com.brisato.lib.controller.GlobalLog;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class NetworkTask implements Runnable {

	public static final int REQ_WAIT = 10;
	public static final int REQ_START = 11;
	public static final int REQ_SUCC = 0;
	public static final int REQ_FAILED = -1;
	public static final int DOWNLOAD_FAILED = -2; //下载失败
	public static final int DOWNLOAD_NO_PASS_VERIFY = -3; //下载校验失败
	
	public static final int DOWNLOAD_WAIT = 100;
	public static final int DOWNLOAD_START = 101;
	public static final int DOWNLOAD_UPDATE = 102;
	public static final int DOWNLOAD_COMPLETE = 103; //下载成功
	
	/**
	 * Holds 200, 404 or 500 from the server, 900 to 903 for the kind of exception thrown, or
	 * REQ_FAILED (-1) for anything else.
	 */
	public int mWebStatus = -1;

	public int taskId = -1;
	public boolean isRun = false;
	public int state = REQ_WAIT;
	
	public String token = null;
	public String verifyCode = null;
	public boolean isBelongsContinQueue = false;
	
	protected String jsonStr;
	public String url;
	/**
	 * Form fields to post; executeNetwork casts every key and value to String, so the map must
	 * hold only Strings.
	 */
	protected Map jsonKey = new HashMap();
	public Object attach;

	public String webContent;
	
	public boolean isReqStop = false;
	
	public int retryCount = 3;

	protected NetworkCoreBase manager;

	public NetworkTask(int id) {
		
		this.taskId = id;

	}

	public NetworkTask(int id, String url) {
		
		this.taskId = id;
		this.url = url;

	}

	/**
	 * The map is stored as given, not copied; a null map is replaced by an empty HashMap in run().
	 */
	public NetworkTask(int id, String url, Map para) {
		
		this.url = url;
		this.jsonKey = para;
		this.taskId = id;
		
	}
	
	public NetworkTask(int id, String url, String jsonStr) {

		this.url = url;
		
		this.taskId = id;
		this.jsonStr = jsonStr;

	}

	/**
	 * Restores what getBundle() wrote, except jsonKey, attach and manager. A missing "state" key
	 * reads as 0, which equals REQ_SUCC.
	 */
	public NetworkTask(Bundle bundle) {

		url = bundle.getString("url");
		jsonStr = bundle.getString("json_str");
		webContent = bundle.getString("web_content");
		token = bundle.getString("token");
		state = bundle.getInt("state");
		verifyCode = bundle.getString("verify");
		taskId = bundle.getInt("task_id", -1);
		mWebStatus = bundle.getInt("web_status", -1);
		isRun = bundle.getBoolean("is_run");
		isBelongsContinQueue = bundle.getBoolean("is_contin_queue");
		isReqStop = bundle.getBoolean("is_req_stop");
		
	}

	/**
	 * Form fields are copied into a new Hashtable, which throws on null values. The manager and
	 * verifyCode are not copied, so the copy notifies no one until setManager is called.
	 */
	public NetworkTask(NetworkTask task) {

		this.taskId = task.taskId;
		
		this.url = task.url;
		this.jsonStr = task.jsonStr;

		if (task.jsonKey != null) {
			this.jsonKey = new Hashtable();
			if (task.jsonKey != null && task.jsonKey.size() > 0) {
				this.jsonKey.putAll(task.jsonKey);
			}
		}

		this.state = task.state;
		this.isRun = task.isRun;

		this.webContent = task.webContent;
		this.mWebStatus = task.mWebStatus;
		this.attach = task.attach;
		
		this.token = task.token;
		this.isBelongsContinQueue = task.isBelongsContinQueue;
		this.isReqStop = task.isReqStop;
		
	}

	void setManager(NetworkCoreBase manager) {

		this.manager = manager;

	}

	public void addPara(String key, String value) {

		if (this.jsonKey == null) {
			this.jsonKey = new Hashtable();
		}

		// Null becomes an empty string because Hashtable rejects null values, and the field is
		// still sent, just empty.
		if (value == null) {
			value = "";
		}

		this.jsonKey.put(key, value);

	}

	@Override
	public boolean equals(Object obj) {
		
		if (this == obj){
			
			return true;
			
		}
		
		if (obj == null){
			
			return false;
			
		}
		
		if (getClass() != obj.getClass()){
			
			return false;
			
		}
		
		NetworkTask other = (NetworkTask) obj;
		
		// Only taskId and token decide equality, matching hashCode().
		if (this.taskId != other.taskId){
			
			return false;
			
		}
		
		if (this.token == null) {
			
			if (other.token != null)
				return false;
			
		} else if (!this.token.equals(other.token)){
			
			return false;
			
		}
		
		return true;
	}

	protected boolean executeNetwork() {

		// isRun is true only after run() has started, so calling this directly on a fresh task
		// takes the failure branch.
		if (this.url != null && jsonKey != null && isRun) {

			// Starts in the failed state so every path that does not reach a 200 ends as a
			// failure.
			state = REQ_FAILED;
			mWebStatus = REQ_FAILED;
			webContent = null;
			GlobalLog.e("URL: "+url);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(this.url);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			Iterator iter = jsonKey.keySet().iterator();
			
			while (iter.hasNext()) {
				String key = (String) iter.next();

				String val = (String) jsonKey.get(key);

				params.add(new BasicNameValuePair(key, val));

			}

			GlobalLog.e("jsonKey : " + jsonKey.toString());
			
			try {
				// If UTF-8 is not supported, the error is only printed and the POST goes out with
				// no body.
				httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			try {
				
				// Both the connect timeout and the read timeout are 30 seconds.
				httpClient.getParams().setIntParameter(
						CoreConnectionPNames.SO_TIMEOUT, 30 * 1000);// 设置等待数据超时30秒钟
				
				httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30 * 1000); // 设置连接超时30秒钟
				
				httpClient.getParams().setParameter("http.useragent",
						System.getProperty("http.agent"));

				HttpResponse httpResponse = httpClient.execute(httpPost);

				int statusCode = httpResponse.getStatusLine().getStatusCode();
				HttpEntity entity = httpResponse.getEntity();
				
				if (entity != null) {
					
					// The body is read whatever the status, so it can be logged below before it is
					// cleared on failure.
					this.webContent = EntityUtils.toString(entity, HTTP.UTF_8);
					if (webContent != null) {
						GlobalLog.e("res content: " + webContent);
					}
				}

				// Other status codes leave mWebStatus at REQ_FAILED, and any value but 200 counts as
				// failure.
				if (statusCode == 200) {
					mWebStatus = statusCode;
				} else if (statusCode == 404) {
					mWebStatus = 404;
				} else if (statusCode == 500) {
					mWebStatus = 500;
				} 

			} catch (ClientProtocolException e) {
				
				this.mWebStatus = 900;

			} catch (ConnectTimeoutException e) {
				// ConnectTimeoutException is a subclass of InterruptedIOException, which is a
				// subclass of IOException. The catches must stay in this order, or 901 and 902
				// would never be set.
				this.mWebStatus = 901;

			} catch (InterruptedIOException e) {
				this.mWebStatus = 902;

			} catch (IOException e) {
				this.mWebStatus = 903;

			} catch (Exception e) {
				this.mWebStatus = REQ_FAILED;

			}

			// A new client is built for every call, so its connections are released here after
			// each request.
			httpClient.getConnectionManager().shutdown();
			GlobalLog.e("server connect res: " + mWebStatus);

			// Example: a 404 that returns a page logs the page, clears webContent, sets state to
			// REQ_FAILED and returns false.
			if (mWebStatus != 200) {
				if (this.webContent != null) {
					GlobalLog.e("Network Error: " + webContent);
				}

				webContent = null;
				state = REQ_FAILED;

				return false;

			} else {
				
				state = REQ_SUCC;
				
			}

			return true;
			
		} else {
			
			mWebStatus = REQ_FAILED;
			state = REQ_FAILED;
		}

		return false;
	}

	/**
	 * The keys here must match the ones read by the Bundle constructor.
	 */
	public Bundle getBundle() {

		Bundle bundle = new Bundle();

		bundle.putString("url", url);
		bundle.putString("json_str", jsonStr);
		bundle.putString("web_content", webContent);
		bundle.putString("token", token);
		bundle.putInt("state", state);
		bundle.putString("verify", verifyCode);
		bundle.putInt("task_id", taskId);
		bundle.putInt("web_status", mWebStatus);
		bundle.putBoolean("is_run", isRun);
		bundle.putBoolean("is_contin_queue", isBelongsContinQueue);
		bundle.putBoolean("is_req_stop", isReqStop);

		return bundle;
	}

	/**
	 * Does the same lookup as getPara; returns null when there is no map or no such key.
	 */
	public String getJsonValue(String key) {

		if (this.jsonKey == null) {
			return null;
		}

		return (String) jsonKey.get(key);
	}

	public NetworkCoreBase getManager() {

		return manager;
	}

	public String getPara(String key) {

		if (this.jsonKey == null) {
			return null;
		}

		return (String) jsonKey.get(key);
	}

	/**
	 * Returns the task state (REQ_SUCC, REQ_FAILED, ...), not the HTTP status; getStatus() returns
	 * that.
	 */
	public int getResCode() {
		
		return state;
	}

	public String getResult() {

		return webContent;
	}

	public int getStatus() {

		return this.mWebStatus;

	}

	@Override
	public int hashCode() {
		
		final int prime = 31;
		int result = 1;
		
		// Example: taskId 5 with a null token gives 31 * (31 * 1 + 5) + 0 = 1116.
		result = prime * result + taskId;
		result = prime * result + ((token == null) ? 0 : token.hashCode());
		
		return result;
	}

	public boolean isRunning() {

		return isRun && !this.isReqStop;

	}

	@Override
	public void run() {

		// A stopped task returns without running and without notifying the manager.
		if (isReqStop) {

			// 请求被迫停止
			GlobalLog.w("NID: " + taskId + " HAS REQ STOP");
			return;
			
		}

		// isRun is still false on a fresh task, so this notification reaches the manager only if
		// an earlier run had set isRun.
		if (this.url == null) {
			
			GlobalLog.w("NID: " + taskId + " URL IS NULL");
			state = REQ_FAILED;
			sendMessage();

			return;
			
		}

		// isRun must be set before sendMessage(), or the REQ_START notification is dropped.
		isRun = true;
		state = REQ_START;
		sendMessage();

		// Guarantees the non-null map that executeNetwork requires; the form is then just empty.
		if (jsonKey == null) {
			jsonKey = new HashMap();
		}

		long t1 = SystemClock.uptimeMillis();

		if (!executeNetwork()) {
			
			GlobalLog.e("NID: " + taskId + " EXE FAILED");
			
		}

		long t2 = SystemClock.uptimeMillis();
		GlobalLog.d("NID: " + taskId + " EXE TIME: " + (t2 - t1) + " STATUS: "
				+ mWebStatus);

		GlobalLog.i("NID: " + taskId + " WEB RES: " + webContent);

		// Reports REQ_SUCC or REQ_FAILED. If stopTask() ran during the request, isRun is false and
		// manager is null, so nothing is sent.
		sendMessage();

	}

	protected void sendMessage() {

		GlobalLog.e("send message: " + taskId + " state: " + state);
		// Reads the field once into a local, so a stopTask() that nulls it between the check and
		// the call cannot cause a NullPointerException.
		NetworkCoreBase manager = this.manager;
		if (isRun && manager != null) {
			manager.notifyTaskChanged(state, this);
		}

	}

	/**
	 * Does not abort a request already in flight; it only suppresses the later notification and
	 * makes a future run() return at once.
	 */
	public void stopTask() {
		
		GlobalLog.e("Network Task REQ STOP");

		this.manager = null;
		this.isRun = false;
		this.isReqStop = true;

	}

	@Override
	public String toString() {
		
		return "NetworkTask [mWebStatus=" + mWebStatus + ", taskId=" + taskId
				+ ", isRun=" + isRun + " url=" + url + ", verify="
				+ verifyCode + ", jsonStr=" + jsonStr + ", attach=" + attach
				+ ", webContent=" + webContent + ", state=" + state
				+ ", token=" + token + ", jsonKey=" + jsonKey + "]";
		
	}

}
