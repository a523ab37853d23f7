/*
 * Sends this package's push-service requests to server URLs held in GCMConstants and hands the
 * replies to caller-supplied listeners. Each protected entry point stores its listener in a shared
 * field and starts a new AsyncTask, but only while isDataDownloading is false; otherwise the call
 * returns without starting anything or calling back, apart from getPushImageURL's own URL check. A
 * task sets the flag in onPreExecute, checks connectivity and performs the HTTP request on a
 * worker thread, keeping the JSON reply text in resultJson or a decoded bitmap in its own field,
 * then clears the flag and reports in onPostExecute on the main thread. A missing connection is
 * reported through mainHandler, and a thrown failure goes to showError, which notifies every set
 * listener and cancels the task so onPostExecute is skipped. Because the flag, resultJson,
 * isNetwork and the listener fields are shared, one request runs at a time, and entry points must
 * be called on the main thread as AsyncTask requires.
 */
package kr.co.belnovex.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import kr.co.belnovex.android.dataset.DeviceInfo;
import kr.co.belnovex.android.dataset.PushContent;
import kr.co.belnovex.android.dataset.PushList;
import kr.co.belnovex.android.dataset.TagList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtility {
	
	/**
	 * One field per callback type. Entry points overwrite them and nothing here sets them back to
	 * null, so a listener registered by an earlier call keeps receiving callbacks from later tasks
	 * that notify the same field, and showError reports to every field that is set.
	 */
	private NetworkDeviceListener deviceListener=null;
	private NetworkDataListener listener=null;
	private NetworkObjectListener objectListener=null;
	private NetworkArrayListener arrayListener=null;
	private NetworkContentListener dataListener=null;
	private NetworkObjectContentListener objectContentListener=null;
	private NetworkBitmapListener bitmapListener=null;
	/**
	 * Set in each task's onPreExecute and cleared in its onPostExecute, or in showError when the
	 * request failed. Every entry point checks it before starting a task.
	 */
	private boolean isDataDownloading=false;
	/**
	 * Written by each doInBackground from NetworkInfo.isConnectedNetwork before any connection is
	 * opened; the two bitmap tasks read it again in onPostExecute to decide whether to report a
	 * result at all.
	 */
	private boolean isNetwork=false;
	/**
	 * Shared reply buffer: reset to "" in onPreExecute, filled by doInBackground, parsed in
	 * onPostExecute. When the server answers with an empty body it stays "", and the JSON tasks
	 * then call neither onComplete nor onError.
	 */
	private String resultJson="";
	/**
	 * Built once from the constructor's Context and asked for connectivity at the start of every
	 * request.
	 */
	private NetworkInfo networkInfo=null;
	/**
	 * Errors found in doInBackground are handed to the listeners through it, so that every
	 * callback arrives on the main thread.
	 */
	private Handler mainHandler=new Handler(Looper.getMainLooper());
	
	/**
	 * Only builds the connectivity helper; listeners arrive with each request rather than here.
	 */
	protected NetworkUtility(Context context){
		networkInfo=new NetworkInfo(context);
	}
	
	/**
	 * Registers the device with device_type fixed to "A". While another request is in flight
	 * nothing happens: no task starts, deviceListener is not replaced and no callback is ever made
	 * for this call.
	 */
	protected void setDevice(String appid, String appkey, String device, NetworkDeviceListener deviceListener){
		if(!isDataDownloading){
			this.deviceListener=deviceListener;
			// The array order must match the arg0 indexes read in doInBackground: appid, appkey,
			// device, then the device type.
			new setDeviceClass().execute(new String[]{appid, appkey,device,"A"});
		
		}
		
	}
	/**
	 * Callbacks for setDevice and chgDeviceToken. tokenIdx carries the reply's token_idx for
	 * setDevice and is "" for chgDeviceToken; onError receives code "" for no connection or
	 * unparseable replies and "400" from showError.
	 */
	protected interface NetworkDeviceListener {
		public void onComplete(String code, String message,String tokenIdx);
		public void onError(String code, String message);
		public void onCancel();
		
	}
	
	private class setDeviceClass extends AsyncTask<String, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute runs synchronously inside execute(), before the entry point returns, so
			// a second call made right after the first already sees the flag and is dropped.
			isDataDownloading=true;
			resultJson="";

		}

		@Override
		protected Void doInBackground(String... arg0) {
			// Runs on the worker thread; when false no connection is opened and only the offline
			// notice below is sent.
			isNetwork = networkInfo.isConnectedNetwork();
	        if(isNetwork){
	        	try {
		        	
		    		HttpURLConnection urlConnection;
		    		URL url = new URL(GCMConstants.WEB_SETDEVICE_URL);
		    		
		    		urlConnection = (HttpURLConnection) url.openConnection();
		    		
		    		// Only connecting is limited, to 10000 ms (10 seconds); reading the reply uses
		    		// HttpURLConnection's default read timeout.
		    		urlConnection.setConnectTimeout(10000);
		    		urlConnection.setDefaultUseCaches(false);
		    		urlConnection.setDoInput(true);
		    		urlConnection.setDoOutput(true);
		    		// A redirect reply is not followed here, so its own body is read as the
		    		// result; the other requests keep the default and follow redirects.
		    		urlConnection.setInstanceFollowRedirects(false);
		    		urlConnection.setRequestMethod("POST");
		    		urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
		    		
		    		StringBuffer params = new StringBuffer();
		    		// Values are appended exactly as given, without URL encoding; only the tag of
		    		// setTag and removeTag and the identity of setIdentity are encoded. Callers must
		    		// pass other values with no "&", "=" or "+", or the server splits the body
		    		// differently.
		    		params.append("appid=") 		// APP ID
		    		.append(arg0[0]).append("&appkey=")		// APP KEY
		    		.append(arg0[1]).append("&device=") 		// DEVICE ID
		    		.append(arg0[2]).append("&device_type=")	// DEVICE TYPE : A (안드로이드)
		    		.append(arg0[3]);
		    		
		    		// The body is written as UTF-8, the same charset used to read the reply; the
		    		// flush hands it to the connection before the reply is requested.
		    		OutputStreamWriter outStream = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
		    		PrintWriter writer = new PrintWriter(outStream);
		    		writer.write(params.toString());
		    		writer.flush();
		    		
		    		GCMConstants.showLog("setDevice params ::: "+params.toString());
		    		// Asking for the input stream sends the request and waits for the reply
		    		// status; this log prints the stream object, not the body, and the next
		    		// statement asks for the stream again to read it.
		    		GCMConstants.showLog("setDevice params ::: "+urlConnection.getInputStream().toString());
		    		InputStreamReader stream = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");
		    		BufferedReader buffer = new BufferedReader(stream);
		    		StringBuilder builder = new StringBuilder();
		    		
		    		String line;
		    		
		    		// readLine drops line breaks and nothing puts them back, so a reply sent as
		    		// "{", "\"code\":\"200\"", "}" on three lines joins to {"code":"200"}, which
		    		// is still valid JSON.
		    		while ((line = buffer.readLine()) != null) {
			    		builder.append(line);
			    	}
			    	
			    	resultJson = builder.toString();

				} catch(OutOfMemoryError e) {
					e.printStackTrace();
		    		showError(this, e.toString());
			    	
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    		showError(this, e.toString());
		    	
		    	}
	        }else{
				// The offline notice is posted to the main thread before doInBackground returns,
				// so it is queued ahead of onPostExecute and runs while isDataDownloading is still
				// true; a request started from inside this onError is therefore dropped.
				mainHandler.post(new Runnable() { public void run() {
					if(deviceListener!=null) deviceListener.onError("","인터넷이 연결되지 않았습니다.");
				}});
	        }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Cleared before any listener is called, so a listener may start the next request from
			// its callback.
			isDataDownloading=false;
			if(resultJson!=null&&!resultJson.equals("")){
				try {
					JSONObject object = new JSONObject(resultJson);
					// optString yields "" for a missing key, so a reply lacking code or token_idx
					// still reaches onComplete with empty strings; only text that is not a JSON
					// object goes to onError.
					String code = object.optString("code");
					String message = object.optString("message");
					String token_idx = object.optString("token_idx");
					if(deviceListener!=null) deviceListener.onComplete(code, message, token_idx);
				} catch (JSONException e) {
					e.printStackTrace();
					// Parse failures are passed on with code "", which sets them apart from the
					// "400" of showError.
					if(deviceListener!=null) deviceListener.onError("", e.getMessage());
				}
			}

		}
		
	}
	/**
	 * Sends a new token_idx for the device, unencoded like the other values; dropped without any
	 * callback while another request runs.
	 */
	protected void chgDeviceToken(String appid, String appkey, String device, String token_idx, NetworkDeviceListener deviceListener){
		if(!isDataDownloading){
			this.deviceListener=deviceListener;
			// token_idx goes fourth, where chgDeviceTokenClass reads it as arg0[3].
			new chgDeviceTokenClass().execute(new String[]{appid, appkey,device,token_idx});
		
		}
		
	}
	
	private class chgDeviceTokenClass extends AsyncTask<String, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isDataDownloading=true;
			resultJson="";

		}

		@Override
		protected Void doInBackground(String... arg0) {
			// Same connectivity gate as every other task; when it fails, deviceListener gets the
			// offline notice and no request is made.
			isNetwork = networkInfo.isConnectedNetwork();
	        if(isNetwork){
	        	try {
		        	
		    		HttpURLConnection urlConnection;
		    		URL url = new URL(GCMConstants.WEB_CHGDEVICETOKEN_URL);
		    		
		    		urlConnection = (HttpURLConnection) url.openConnection();
		    		
		    		urlConnection.setConnectTimeout(10000);
		    		urlConnection.setDefaultUseCaches(false);
		    		urlConnection.setDoInput(true);
		    		urlConnection.setDoOutput(true);
		    		urlConnection.setInstanceFollowRedirects(false);
		    		urlConnection.setRequestMethod("POST");
		    		urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
		    		
		    		StringBuffer params = new StringBuffer();
		    		params.append("appid=") 		// APP ID
		    		.append(arg0[0]).append("&appkey=")		// APP KEY
		    		.append(arg0[1]).append("&device=") 		// DEVICE ID
		    		.append(arg0[2]).append("&token_idx=")
		    		.append(arg0[3]);
		    		
		    		OutputStreamWriter outStream = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
		    		PrintWriter writer = new PrintWriter(outStream);
		    		writer.write(params.toString());
		    		writer.flush();
		    		
		    		GCMConstants.showLog("setDevice params ::: "+params.toString());
		    		GCMConstants.showLog("setDevice params ::: "+urlConnection.getInputStream().toString());
		    		InputStreamReader stream = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");
		    		BufferedReader buffer = new BufferedReader(stream);
		    		StringBuilder builder = new StringBuilder();
		    		
		    		String line;
		    		
		    		while ((line = buffer.readLine()) != null) {
			    		builder.append(line);
			    	}
			    	
			    	resultJson = builder.toString();

				} catch(OutOfMemoryError e) {
					e.printStackTrace();
		    		showError(this, e.toString());
			    	
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    		showError(this, e.toString());
		    	
		    	}
	        }else{
				mainHandler.post(new Runnable() { public void run() {
					if(deviceListener!=null) deviceListener.onError("","인터넷이 연결되지 않았습니다.");
				}});
	        }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			isDataDownloading=false;
			// An empty reply gives no callback, so a caller waiting on deviceListener hears
			// nothing in that case.
			if(resultJson!=null&&!resultJson.equals("")){
				try {
					JSONObject object = new JSONObject(resultJson);
					String code = object.optString("code");
					String message = object.optString("message");
					// The third argument is "" because this reply's token_idx is not read; only
					// code and message are used.
					if(deviceListener!=null) deviceListener.onComplete(code, message, "");
				} catch (JSONException e) {
					e.printStackTrace();
					if(deviceListener!=null) deviceListener.onError("", e.getMessage());
				}
			}
		}
		
	}
	
	/**
	 * Both getPushList overloads run the same getPushListClass and differ only in which listener
	 * field they set: NetworkDataListener receives PushList objects, NetworkArrayListener the raw
	 * JSON array.
	 */
	protected void getPushList(String appid, String appkey, String device, NetworkDataListener listener){
		if(!isDataDownloading){
			this.listener=listener;
			new getPushListClass().execute(new String[]{appid, appkey,device});
		
		}
		
	}
	
	/**
	 * If an earlier call set the NetworkDataListener field, that listener is notified by this task
	 * as well, since the task calls both list fields.
	 */
	protected void getPushList(String appid, String appkey, String device, NetworkArrayListener arrayListener){
		if(!isDataDownloading){
			this.arrayListener=arrayListener;
			new getPushListClass().execute(new String[]{appid, appkey,device});
		
		}
		
	}
	
	private class getPushListClass extends AsyncTask<String, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isDataDownloading=true;
			resultJson="";

		}

		@Override
		protected Void doInBackground(String... arg0) {
			// Checked again for every request; a connection found earlier is not cached.
			isNetwork = networkInfo.isConnectedNetwork();
	        if(isNetwork){
	        	try {
		        	
		    		HttpURLConnection urlConnection;
		    		URL url = new URL(GCMConstants.WEB_GETPUSHLIST_URL);
		    		
		    		urlConnection = (HttpURLConnection) url.openConnection();
		    		
		    		urlConnection.setConnectTimeout(10000);
		    		urlConnection.setDefaultUseCaches(false);
		    		urlConnection.setDoInput(true);
		    		urlConnection.setDoOutput(true);
		    		// No setInstanceFollowRedirects call here, so HttpURLConnection's default of
		    		// following redirects applies.
		    		urlConnection.setRequestMethod("POST");
		    		urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
		    		
		    		StringBuffer params = new StringBuffer();
		    		params.append("appid=") 		// APP ID
		    		.append(arg0[0]).append("&appkey=")		// APP KEY
		    		.append(arg0[1]).append("&device=") 		// DEVICE ID
		    		.append(arg0[2]);
		    		
		    		OutputStreamWriter outStream = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
		    		PrintWriter writer = new PrintWriter(outStream);
		    		writer.write(params.toString());
		    		writer.flush();
		    		
		    		GCMConstants.showLog("==== getPushList params ===== ::: "+params.toString());
		    		InputStreamReader stream = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");
		    		BufferedReader buffer = new BufferedReader(stream);
		    		StringBuilder builder = new StringBuilder();
		    		
		    		String line;
		    		
		    		while ((line = buffer.readLine()) != null) {
			    		builder.append(line);
			    	}
			    	
			    	resultJson = builder.toString();

				} catch(OutOfMemoryError e) {
					e.printStackTrace();
		    		showError(this, e.toString());
			    	
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    		showError(this, e.toString());
		    	
		    	}
	        }else{
				// Both list listener fields are told, since either overload may have started this
				// task.
				mainHandler.post(new Runnable() { public void run() {
					if(listener!=null) listener.onError("","인터넷이 연결되지 않았습니다.");
					if(arrayListener!=null) arrayListener.onError("","인터넷이 연결되지 않았습니다.");
				}});
	        }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			isDataDownloading=false;
			if(resultJson!=null&&!resultJson.equals("")){
				try {
					// The full reply is logged before parsing, so it shows up even when the parse
					// below fails.
					GCMConstants.showLog("resultJson : "+resultJson);
					ArrayList<PushList> lists = new ArrayList<PushList>();
					JSONObject object = new JSONObject(resultJson);
					String code = object.optString("code");
					String message = object.optString("message");
					// optInt gives 0 when total is absent or not a number, which takes the else
					// branch and reports a null list.
					int total = object.optInt("total");
					
					if(total>0){
						// optString returns the array's JSON text, which is parsed again; when
						// total is positive but pushList is missing, parsing "" throws and both
						// listeners get onError.
						JSONArray array = new JSONArray(object.optString("pushList"));
						// The loop follows the array, not total: with total 10 and three entries,
						// three PushList items are built and onComplete still reports total 10.
						for(int i=0;i<array.length();i++){
							PushList push_list = new PushList();
							// Every entry must be a JSON object or getJSONObject throws and the
							// whole list goes to onError; fields missing from an entry become "".
							push_list.msgTag = array.getJSONObject(i).optString(PushList.MSGTAG);
							push_list.date = array.getJSONObject(i).optString(PushList.DATE);
							push_list.title = array.getJSONObject(i).optString(PushList.TITLE);
							push_list.content = array.getJSONObject(i).optString(PushList.CONTENT);
							push_list.type = array.getJSONObject(i).optString(PushList.TYPE);
							push_list.opened = array.getJSONObject(i).optString(PushList.OPENED);
							push_list.mode = array.getJSONObject(i).optString(PushList.MODE);
							lists.add(push_list);
						}
						// totalpage is -1 because this request has no paging.
						if(listener!=null) listener.onComplete(code, message, lists, total, -1);
						if(arrayListener!=null) arrayListener.onComplete(code, message, array, total, -1);
					}else{
						// Both listeners receive null, not an empty list or array, when total is 0
						// or below.
						if(listener!=null) listener.onComplete(code, message, null, total, -1);
						if(arrayListener!=null) arrayListener.onComplete(code, message, null, total, -1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if(listener!=null) listener.onError("", e.getMessage());
					if(arrayListener!=null) arrayListener.onError("", e.getMessage());
				}
			}
		}
		
	}

	/**
	 * page and listcnt are sent as the server's page and listcnt fields without any range check
	 * here, so page 0 or a negative count reaches the server as given.
	 */
	protected void getPushListPage(String appid, String appkey, String device, int page, int listcnt, NetworkDataListener listener){
		if(!isDataDownloading){
			this.listener=listener;
			// String.valueOf turns page 2 and listcnt 20 into "2" and "20", which the task reads
			// as arg0[3] and arg0[4].
			new getPushListPageClass().execute(new String[]{appid, appkey,device,String.valueOf(page),String.valueOf(listcnt)});
		
		}
		
	}
	
	/**
	 * Same request as the overload above, reporting the unconverted JSONArray to
	 * NetworkArrayListener.
	 */
	protected void getPushListPage(String appid, String appkey, String device, int page, int listcnt, NetworkArrayListener arrayListener){
		if(!isDataDownloading){
			this.arrayListener=arrayListener;
			new getPushListPageClass().execute(new String[]{appid, appkey,device,String.valueOf(page),String.valueOf(listcnt)});
		
		}
		
	}
	
	private class getPushListPageClass extends AsyncTask<String, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isDataDownloading=true;
			resultJson="";

		}

		@Override
		protected Void doInBackground(String... arg0) {
			// Without a connection both list listener fields get the offline notice and no page is
			// requested.
			isNetwork = networkInfo.isConnectedNetwork();
	        if(isNetwork){
	        	try {		        	
		    		HttpURLConnection urlConnection;
		    		URL url = new URL(GCMConstants.WEB_GETPUSHLISTPAGE_URL);
		    		
		    		urlConnection = (HttpURLConnection) url.openConnection();
		    		
		    		urlConnection.setConnectTimeout(10000);
		    		urlConnection.setDefaultUseCaches(false);
		    		urlConnection.setDoInput(true);
		    		urlConnection.setDoOutput(true);
		    		urlConnection.setRequestMethod("POST");
		    		urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
		    		
		    		StringBuffer params = new StringBuffer();
		    		params.append("appid=") 		// APP ID
		    		.append(arg0[0]).append("&appkey=")		// APP KEY
		    		.append(arg0[1]).append("&device=") 		// DEVICE ID
		    		.append(arg0[2]).append("&page=")
		    		.append(arg0[3]).append("&listcnt=")
		    		.append(arg0[4]);
		    		
		    		OutputStreamWriter outStream = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
		    		PrintWriter writer = new PrintWriter(outStream);
		    		writer.write(params.toString());
		    		writer.flush();
		    		
		    		// The logged body includes appid and appkey exactly as sent.
		    		GCMConstants.showLog("getPushListPage params ::: " + params.toString());
		    		InputStreamReader stream = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");
		    		BufferedReader buffer = new BufferedReader(stream);
		    		StringBuilder builder = new StringBuilder();
		    		
		    		String line;
		    		
		    		while ((line = buffer.readLine()) != null) {
			    		builder.append(line);
			    	}
			    	
			    	resultJson = builder.toString();

				} catch(OutOfMemoryError e) {
					e.printStackTrace();
		    		showError(this, e.toString());
			    	
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    		showError(this, e.toString());
		    	
		    	}
	        }else{
				mainHandler.post(new Runnable() { public void run() {
					if(listener!=null) listener.onError("","인터넷이 연결되지 않았습니다.");
					if(arrayListener!=null) arrayListener.onError("","인터넷이 연결되지 않았습니다.");
				}});
	        }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			isDataDownloading=false;
			if(resultJson!=null&&!resultJson.equals("")){
				try {
					ArrayList<PushList> lists = new ArrayList<PushList>();
					JSONObject object = new JSONObject(resultJson);
					String code = object.optString("code");
					String message = object.optString("message");
					int total = object.optInt("total");
					// totalpage is read from the reply and becomes 0 when absent; it is passed to
					// both listeners next to total.
					int totalPage = object.optInt("totalpage");
					
					// As in getPushList, a non-positive total skips the array entirely, even if
					// the reply contains one.
					if(total>0){
						JSONArray array = new JSONArray(object.optString(PushList.PUSHLIST));
						for(int i=0;i<array.length();i++){
							PushList push_list = new PushList();
							// Each entry is copied into the same seven PushList fields as
							// getPushList; fields missing from an entry become "".
							push_list.msgTag = array.getJSONObject(i).optString(PushList.MSGTAG);
							push_list.date = array.getJSONObject(i).optString(PushList.DATE);
							push_list.title = array.getJSONObject(i).optString(PushList.TITLE);
							push_list.content = array.getJSONObject(i).optString(PushList.CONTENT);
							push_list.type = array.getJSONObject(i).optString(PushList.TYPE);
							push_list.opened = array.getJSONObject(i).optString(PushList.OPENED);
							push_list.mode = array.getJSONObject(i).optString(PushList.MODE);
							lists.add(push_list);
						}
						// The page's PushList items and the array they came from are reported
						// together, with the server's total and totalpage.
						if(listener!=null) listener.onComplete(code, message, lists, total, totalPage);
						if(arrayListener!=null) arrayListener.onComplete(code, message, array, total, totalPage);
					}else{
						if(listener!=null) listener.onComplete(code, message, null, total, totalPage);
						if(arrayListener!=null) arrayListener.onComplete(code, message, null, total, totalPage);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if(listener!=null) listener.onError("", e.getMessage());
					if(arrayListener!=null) arrayListener.onError("", e.getMessage());
				}
			}
		}
		
	}
	
	/**
	 * tag selects the message and mode is sent alongside it; neither is URL-encoded here, unlike
	 * the tag in setTag.
	 */
	protected void getPushContent(String appid, String appkey, String device, String tag, String mode, NetworkContentListener dataListener){
		if(!isDataDownloading){
			this.dataListener=dataListener;
			new getPushContentClass().execute(new String[]{appid, appkey,device,tag,mode});
		
		}
		
	}
	
	/**
	 * Same request, reporting a flat JSONObject copy to NetworkObjectContentListener; a
	 * NetworkContentListener set by an earlier call is also notified.
	 */
	protected void getPushContent(String appid, String appkey, String device, String tag, String mode, NetworkObjectContentListener objectContentListener){
		if(!isDataDownloading){
			this.objectContentListener=objectContentListener;
			new getPushContentClass().execute(new String[]{appid, appkey,device,tag,mode});
		
		}
		
	}
	
	/**
	 * data is a PushContent built in getPushContentClass. Code "" marks no connection or a failure
	 * while building the result, "400" a failed request.
	 */
	public interface NetworkContentListener {
		public void onComplete(String code, String message, Object data);
		public void onError(String code, String message);
		public void onCancel();
		
	}

	/**
	 * object is a flat copy of the push in which every value has become a string and a relative
	 * image path a full URL.
	 */
	public interface NetworkObjectContentListener {
		public void onComplete(String code, String message, JSONObject object);
		public void onError(String code, String message);
		public void onCancel();
		
	}

	private class getPushContentClass extends AsyncTask<String, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isDataDownloading=true;
			resultJson="";

		}

		@Override
		protected Void doInBackground(String... arg0) {
			// Offline, both content listener fields get the notice and no request is made.
			isNetwork = networkInfo.isConnectedNetwork();
	        if(isNetwork){
	        	try {		        	
		    		HttpURLConnection urlConnection;
		    		URL url = new URL(GCMConstants.WEB_GETPUSHCONTENT_URL);
		    		
		    		urlConnection = (HttpURLConnection) url.openConnection();

			    	urlConnection.setConnectTimeout(10000);
		    		urlConnection.setDefaultUseCaches(false);
		    		urlConnection.setDoInput(true);
		    		urlConnection.setDoOutput(true);
		    		urlConnection.setRequestMethod("POST");
		    		urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
		    		
		    		StringBuffer params = new StringBuffer();
		    		params.append("appid=") 		// APP ID
		    		.append(arg0[0]).append("&appkey=")		// APP KEY
		    		.append(arg0[1]).append("&device=") 		// DEVICE ID
		    		.append(arg0[2]).append("&tag=")
		    		.append(arg0[3]).append("&mode=")
		    		.append(arg0[4]);
		    		
		    		OutputStreamWriter outStream = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
		    		PrintWriter writer = new PrintWriter(outStream);
		    		writer.write(params.toString());
		    		writer.flush();
		    		GCMConstants.showLog("==== getPushContentClass params ===== ::: "+params.toString());
		    		
		    		InputStreamReader stream = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");
		    		BufferedReader buffer = new BufferedReader(stream);
		    		StringBuilder builder = new StringBuilder();
		    		
		    		String line;
		    		
		    		while ((line = buffer.readLine()) != null) {
			    		builder.append(line);
			    	}
			    	
			    	resultJson = builder.toString();

				} catch(OutOfMemoryError e) {
					e.printStackTrace();
		    		showError(this, e.toString());
			    	
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    		showError(this, e.toString());
		    	
		    	}
	        }else{
				mainHandler.post(new Runnable() { public void run() {
					if(dataListener!=null) dataListener.onError("","인터넷이 연결되지 않았습니다.");
					if(objectContentListener!=null) objectContentListener.onError("","인터넷이 연결되지 않았습니다.");
				}});
	        }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			isDataDownloading=false;
			if(resultJson!=null&&!resultJson.equals("")){
				try {
					JSONObject object = new JSONObject(resultJson);
					String code = object.optString("code");
					String message = object.optString("message");
					// The push member is read as text and parsed again; when it is missing,
					// parsing "" throws and the catch below reports onError.
					JSONObject objectPush = new JSONObject(object.optString("push"));
					JSONObject newObj = new JSONObject();
					
					// Copy every field, turning a relative image path into a full URL
					Iterator<?> keys = objectPush.keys();
				    while( keys.hasNext() ){
				    	String key = keys.next().toString();
				    	// Only the IMGURL key is rewritten; every other value is copied through
				    	// optString, so a number 5 becomes "5" and a nested object becomes its
				    	// JSON text.
				    	if(key.equals(PushContent.IMGURL)){
				    		String imgurl = objectPush.optString(key);
				    		if(imgurl!=null){
				    			GCMConstants.showLog(objectPush.optString(PushContent.MODE)+"");

				    			if(imgurl.contains("http://")||imgurl.contains("https://")){
				    				imgurl = imgurl.trim();
				    			} else if(!imgurl.equals("")){
					    			imgurl=GCMConstants.WEB_Domain+imgurl.trim();
					    		}

					    		newObj.put(key, imgurl);
							}
				    	}else{
				    		newObj.put(key, objectPush.optString(key));
				    	}
				    }
				    
					// The typed PushContent is filled from the original push object, not from
					// newObj.
					PushContent content = new PushContent();
					content.msgTag = objectPush.optString(PushContent.MSGTAG);
					content.date = objectPush.optString(PushContent.DATE);
					content.title = objectPush.optString(PushContent.TITLE);
					content.content = objectPush.optString(PushContent.CONTENT);
					content.type = objectPush.optString(PushContent.TYPE);
					String img = objectPush.optString(PushContent.IMGURL);
					content.link = objectPush.optString(PushContent.LINK);
					content.mode = objectPush.optString(PushContent.MODE);
					content.lngt_message = objectPush.optString(PushContent.LNGT);
					// Here a blank or space-only image value leaves imgUrl unassigned; any other
					// value gets the same http/https test and WEB_Domain prefix as the copy loop
					// above.
					if(img!=null&&!img.trim().equals("")){
		    			GCMConstants.showLog(content.mode+"");
						if(img.contains("http://")||img.contains("https://")){
							content.imgUrl = img.trim();
				    	}
						else{
							content.imgUrl = (GCMConstants.WEB_Domain+img.trim());
			    		}
					}
					// Each content listener field gets its own form of the same push.
					if(dataListener!=null) dataListener.onComplete(code, message, content);
					if(objectContentListener!=null) objectContentListener.onComplete(code, message, newObj);
					
				} catch (Exception e) {
					e.printStackTrace();
					if(dataListener!=null) dataListener.onError("", e.getMessage());
					if(objectContentListener!=null) objectContentListener.onError("", e.getMessage());
				}
			}
		}
		
	}

	/**
	 * device_type is taken from the caller here, unlike setDevice which fixes it to "A"; tag and
	 * mode are sent unencoded.
	 */
	protected void checkPush(String appid, String appkey, String device, String device_type, String tag, String mode, NetworkDataListener listener){
		if(!isDataDownloading){
			this.listener=listener;
			new checkPushClass().execute(new String[]{appid, appkey, device, device_type, tag, mode});
		
		}
	}
	
	private class checkPushClass extends AsyncTask<String, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isDataDownloading=true;
			resultJson="";

		}

		@Override
		protected Void doInBackground(String... arg0) {
			// Offline, only the NetworkDataListener field is told.
			isNetwork = networkInfo.isConnectedNetwork();
	        if(isNetwork){
	        	try {		        	
		    		HttpURLConnection urlConnection;
		    		URL url = new URL(GCMConstants.WEB_CHECKPUSH_URL);
		    		
		    		urlConnection = (HttpURLConnection) url.openConnection();

			    	urlConnection.setConnectTimeout(10000);
		    		urlConnection.setDefaultUseCaches(false);
		    		urlConnection.setDoInput(true);
		    		urlConnection.setDoOutput(true);
		    		urlConnection.setRequestMethod("POST");
		    		urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
		    		
		    		StringBuffer params = new StringBuffer();
		    		params.append("appid=") 		// APP ID
		    		.append(arg0[0]).append("&appkey=")		// APP KEY
		    		.append(arg0[1]).append("&device=") 		// DEVICE ID
		    		.append(arg0[2]).append("&device_type=")
		    		.append(arg0[3]).append("&tag=")
		    		.append(arg0[4]).append("&mode=")
		    		.append(arg0[5]);
		    		
		    		OutputStreamWriter outStream = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
		    		PrintWriter writer = new PrintWriter(outStream);
		    		writer.write(params.toString());
		    		writer.flush();
		    		GCMConstants.showLog("==== checkPush params ===== ::: "+params.toString());
		    		
		    		InputStreamReader stream = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");
		    		BufferedReader buffer = new BufferedReader(stream);
		    		StringBuilder builder = new StringBuilder();
		    		
		    		String line;
		    		
		    		while ((line = buffer.readLine()) != null) {
			    		builder.append(line);
			    	}
			    	
			    	resultJson = builder.toString();

				} catch(OutOfMemoryError e) {
					e.printStackTrace();
		    		showError(this, e.toString());
			    	
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    		showError(this, e.toString());
		    	
		    	}
	        }else{
				mainHandler.post(new Runnable() { public void run() {
					if(listener!=null) listener.onError("","인터넷이 연결되지 않았습니다.");
				}});
	        }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			isDataDownloading=false;
			// The reply is logged before the empty check, so an empty reply appears as an empty
			// log entry and nothing else.
			GCMConstants.showLog("==== checkPush result ===== ::: "+resultJson);
			if(resultJson!=null&&!resultJson.equals("")){
				try {
					JSONObject object = new JSONObject(resultJson);
					String code = object.optString("code");
					String message = object.optString("message");
					// Only code and message are returned; the list is null and both counts are -1.
					if(listener!=null) listener.onComplete(code, message, null, -1, -1);
					
				} catch (JSONException e) {
					e.printStackTrace();
					if(listener!=null) listener.onError("", e.getMessage());
				}
			}
		}
		
	}
	
	/**
	 * Reports the app as opened with the caller's deviceType and aot, both sent unencoded; the
	 * reply is reduced to code and message.
	 */
	protected void setOpenApp(String appid, String appkey, String device, String deviceType, String aot, NetworkDataListener listener){
		if(!isDataDownloading){
			this.listener=listener;
			new setOpenAppClass().execute(new String[]{appid, appkey,device,deviceType,aot});
		
		}
		
	}
	
	private class setOpenAppClass extends AsyncTask<String, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isDataDownloading=true;
			resultJson="";

		}

		@Override
		protected Void doInBackground(String... arg0) {
			isNetwork = networkInfo.isConnectedNetwork();
	        if(isNetwork){
	        	try {		        	
		    		HttpURLConnection urlConnection;
		    		URL url = new URL(GCMConstants.WEB_OPENAPP_URL);
		    		
		    		urlConnection = (HttpURLConnection) url.openConnection();

			    	urlConnection.setConnectTimeout(10000);
		    		urlConnection.setDefaultUseCaches(false);
		    		urlConnection.setDoInput(true);
		    		urlConnection.setDoOutput(true);
		    		urlConnection.setRequestMethod("POST");
		    		urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
		    		
		    		StringBuffer params = new StringBuffer();
		    		params.append("appid=") 		// APP ID
		    		.append(arg0[0]).append("&appkey=")		// APP KEY
		    		.append(arg0[1]).append("&device=") 		// DEVICE ID
		    		.append(arg0[2]).append("&device_type=")
		    		.append(arg0[3]).append("&aot=")
		    		.append(arg0[4]);
		    		
		    		OutputStreamWriter outStream = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
		    		PrintWriter writer = new PrintWriter(outStream);
		    		writer.write(params.toString());
		    		writer.flush();
		    		
		    		// Unlike most tasks, neither the body nor the reply is logged here.
		    		InputStreamReader stream = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");
		    		BufferedReader buffer = new BufferedReader(stream);
		    		StringBuilder builder = new StringBuilder();
		    		
		    		String line;
		    		
		    		while ((line = buffer.readLine()) != null) {
			    		builder.append(line);
			    	}
			    	
			    	resultJson = builder.toString();

				} catch(OutOfMemoryError e) {
					e.printStackTrace();
		    		showError(this, e.toString());
			    	
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    		showError(this, e.toString());
		    	
		    	}
	        }else{
				mainHandler.post(new Runnable() { public void run() {
					if(listener!=null) listener.onError("","인터넷이 연결되지 않았습니다.");
				}});
	        }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			isDataDownloading=false;
			if(resultJson!=null&&!resultJson.equals("")){
				try {
					JSONObject object = new JSONObject(resultJson);
					String code = object.optString("code");
					String message = object.optString("message");
					// A reply that parses as JSON counts as completion whatever its code, so
					// callers must inspect code themselves.
					if(listener!=null) listener.onComplete(code, message, null, -1, -1);
					
				} catch (JSONException e) {
					e.printStackTrace();
					if(listener!=null) listener.onError("", e.getMessage());
				}
			}
		}
		
	}
	
	/**
	 * Same body as setOpenApp, posted to WEB_CLOSEAPP_URL; the reply is reduced to code and
	 * message.
	 */
	protected void setCloseApp(String appid, String appkey, String device, String deviceType, String aot, NetworkDataListener listener){
		if(!isDataDownloading){
			this.listener=listener;
			new setCloseAppClass().execute(new String[]{appid, appkey,device,deviceType,aot});
		
		}
		
	}
	
	private class setCloseAppClass extends AsyncTask<String, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isDataDownloading=true;
			resultJson="";

		}

		@Override
		protected Void doInBackground(String... arg0) {
			isNetwork = networkInfo.isConnectedNetwork();
	        if(isNetwork){
	        	try {		        	
		    		HttpURLConnection urlConnection;
		    		URL url = new URL(GCMConstants.WEB_CLOSEAPP_URL);
		    		
		    		urlConnection = (HttpURLConnection) url.openConnection();

			    	urlConnection.setConnectTimeout(10000);
		    		urlConnection.setDefaultUseCaches(false);
		    		urlConnection.setDoInput(true);
		    		urlConnection.setDoOutput(true);
		    		urlConnection.setRequestMethod("POST");
		    		urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
		    		
		    		StringBuffer params = new StringBuffer();
		    		params.append("appid=") 		// APP ID
		    		.append(arg0[0]).append("&appkey=")		// APP KEY
		    		.append(arg0[1]).append("&device=") 		// DEVICE ID
		    		.append(arg0[2]).append("&device_type=")
		    		.append(arg0[3]).append("&aot=")
		    		.append(arg0[4]);
		    		
		    		OutputStreamWriter outStream = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
		    		PrintWriter writer = new PrintWriter(outStream);
		    		writer.write(params.toString());
		    		writer.flush();
		    		
		    		InputStreamReader stream = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");
		    		BufferedReader buffer = new BufferedReader(stream);
		    		StringBuilder builder = new StringBuilder();
		    		
		    		String line;
		    		
		    		while ((line = buffer.readLine()) != null) {
			    		builder.append(line);
			    	}
			    	
			    	resultJson = builder.toString();

				} catch(OutOfMemoryError e) {
					e.printStackTrace();
		    		showError(this, e.toString());
			    	
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    		showError(this, e.toString());
		    	
		    	}
	        }else{
				mainHandler.post(new Runnable() { public void run() {
					if(listener!=null) listener.onError("","인터넷이 연결되지 않았습니다.");
				}});
	        }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			isDataDownloading=false;
			if(resultJson!=null&&!resultJson.equals("")){
				try {
					JSONObject object = new JSONObject(resultJson);
					String code = object.optString("code");
					String message = object.optString("message");
					// As with setOpenApp, any parseable reply, including one with an error code,
					// arrives through onComplete.
					if(listener!=null) listener.onComplete(code, message, null, -1, -1);
					
				} catch (JSONException e) {
					e.printStackTrace();
					if(listener!=null) listener.onError("", e.getMessage());
				}
			}
		}
		
	}
	
	/**
	 * active true sends active=A and false sends active=D, with device_type fixed to "A";
	 * setBePushApp(id, key, dev, false, l) posts
	 * appid=id&appkey=key&device=dev&device_type=A&active=D.
	 */
	protected void setBePushApp(String appid, String appkey, String device, boolean active, NetworkDataListener listener){
		if(!isDataDownloading){
			this.listener=listener;
			new setBePushAppClass().execute(new String[]{appid, appkey,device,"A", active?"A":"D"});
		
		}
		
	}
	
	private class setBePushAppClass extends AsyncTask<String, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isDataDownloading=true;
			resultJson="";

		}

		@Override
		protected Void doInBackground(String... arg0) {
			isNetwork = networkInfo.isConnectedNetwork();
	        if(isNetwork){
	        	try {		        	
		    		HttpURLConnection urlConnection;
		    		URL url = new URL(GCMConstants.WEB_SETBEPUSH_URL);
		    		
		    		urlConnection = (HttpURLConnection) url.openConnection();

			    	urlConnection.setConnectTimeout(10000);
		    		urlConnection.setDefaultUseCaches(false);
		    		urlConnection.setDoInput(true);
		    		urlConnection.setDoOutput(true);
		    		urlConnection.setRequestMethod("POST");
		    		urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
		    		
		    		StringBuffer params = new StringBuffer();
		    		params.append("appid=") 		// APP ID
		    		.append(arg0[0]).append("&appkey=")		// APP KEY
		    		.append(arg0[1]).append("&device=") 		// DEVICE ID
		    		.append(arg0[2]).append("&device_type=")
		    		.append(arg0[3]).append("&active=")
		    		.append(arg0[4]);
		    		
		    		OutputStreamWriter outStream = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
		    		PrintWriter writer = new PrintWriter(outStream);
		    		writer.write(params.toString());
		    		writer.flush();
		    		GCMConstants.showLog("============= buffer ==================:" + params.toString());
		    		
		    		InputStreamReader stream = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");
		    		BufferedReader buffer = new BufferedReader(stream);
		    		StringBuilder builder = new StringBuilder();
		    		
		    		String line;
		    		
		    		while ((line = buffer.readLine()) != null) {
			    		builder.append(line);
			    	}
			    	
			    	resultJson = builder.toString();

				} catch(OutOfMemoryError e) {
					e.printStackTrace();
		    		showError(this, e.toString());
			    	
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    		showError(this, e.toString());
		    	
		    	}
	        }else{
				mainHandler.post(new Runnable() { public void run() {
					if(listener!=null) listener.onError("","인터넷이 연결되지 않았습니다.");
				}});
	        }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			isDataDownloading=false;
			if(resultJson!=null&&!resultJson.equals("")){
				try {
					JSONObject object = new JSONObject(resultJson);
					String code = object.optString("code");
					String message = object.optString("message");
					// Only code and message come back; the list is null and both counts -1.
					if(listener!=null) listener.onComplete(code, message, null, -1, -1);
					
				} catch (JSONException e) {
					e.printStackTrace();
					if(listener!=null) listener.onError("", e.getMessage());
				}
			}
		}
		
	}

	/**
	 * Fetches the attached image for a push tag by POST and decodes the reply body directly as a
	 * bitmap; no JSON is involved, so resultJson stays "".
	 */
	protected void getPushImage(String appid, String appkey, String device, String tag, NetworkBitmapListener bitmapListener){
		if(!isDataDownloading){
			this.bitmapListener=bitmapListener;
			new getPushImageClass().execute(new String[]{appid, appkey,device,tag});
		
		}
	}
	
	/**
	 * bmp can be null when the reply was not a decodable image. onError code "100" comes only from
	 * getPushImageURL's URL check, "400" from showError and "" from the offline notice.
	 */
	public interface NetworkBitmapListener {
		public void onComplete(String code, String message, Bitmap bmp);
		public void onError(String code, String message);
		public void onCancel();
		
	}

	private class getPushImageClass extends AsyncTask<String, Void, Void>{
		/**
		 * Result handed from doInBackground to onPostExecute. Each entry point creates a new task,
		 * so it starts as null for every request.
		 */
		Bitmap myBitmap=null;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isDataDownloading=true;
			resultJson="";
			if(myBitmap!=null&&!myBitmap.isRecycled()) myBitmap.recycle();
			myBitmap=null;
		}

		@Override
		protected Void doInBackground(String... arg0) {
			isNetwork = networkInfo.isConnectedNetwork();
	        if(isNetwork){
	        	try {		        	
		    		HttpURLConnection urlConnection;
		    		URL url = new URL(GCMConstants.WEB_ATTACHEDIMAGE_URL);
		    		
		    		urlConnection = (HttpURLConnection) url.openConnection();

			    	urlConnection.setConnectTimeout(10000);
		    		urlConnection.setDefaultUseCaches(false);
		    		urlConnection.setDoInput(true);
		    		urlConnection.setDoOutput(true);
		    		urlConnection.setRequestMethod("POST");
		    		urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
		    		
		    		StringBuffer params = new StringBuffer();
		    		params.append("appid=") 		// APP ID
		    		.append(arg0[0]).append("&appkey=")		// APP KEY
		    		.append(arg0[1]).append("&device=") 		// DEVICE ID
		    		.append(arg0[2]).append("&tag=")
		    		.append(arg0[3]);
		    		
		    		OutputStreamWriter outStream = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
		    		PrintWriter writer = new PrintWriter(outStream);
		    		writer.write(params.toString());
		    		writer.flush();
		    		GCMConstants.showLog("==== getPushImage params ===== ::: "+params.toString());
		    		
		    		InputStream st = urlConnection.getInputStream();
		    		GCMConstants.showLog("==== InputStream params ===== ::: "+st);
		    		// BitmapFactory.decodeStream returns null rather than throwing when the bytes
		    		// are not an image, such as an HTML page sent with a success status, so that
		    		// case still ends in onComplete with a null bitmap.
		    		myBitmap = BitmapFactory.decodeStream(st);
		    		GCMConstants.showLog("==== myBitmap params ===== ::: "+myBitmap);

				} catch(OutOfMemoryError e) {
					e.printStackTrace();
		    		showError(this, e.toString());
			    	
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    		showError(this, e.toString());
		    	
		    	}
	        }else{
				// This is the only offline report; onPostExecute then sees isNetwork false and
				// makes no further call.
				mainHandler.post(new Runnable() { public void run() {
					if(bitmapListener!=null) bitmapListener.onError("","인터넷이 연결되지 않았습니다.");
				}});
	        }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			isDataDownloading=false;
    		// Code "200" is sent whenever the request was made and did not fail. A null bmp means
    		// nothing decodable came back.
    		if(isNetwork&&bitmapListener!=null) bitmapListener.onComplete("200","",myBitmap);

		}
		
	}

	protected void getPushImageURL(String imgurl, NetworkBitmapListener bitmapListener){
		if(imgurl==null||imgurl.trim().equals("")||imgurl.toLowerCase(Locale.KOREAN).indexOf("http")==-1){
			if(bitmapListener!=null) bitmapListener.onError("100", "정상적인 이미지 URL이 아닙니다.");
			return;
		}
		if(!isDataDownloading){
			this.bitmapListener=bitmapListener;
			new getPushImageURLClass().execute(new String[]{imgurl});
		
		}
	}

	private class getPushImageURLClass extends AsyncTask<String, Void, Void>{
		Bitmap myBitmap=null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isDataDownloading=true;
			resultJson="";
			if(myBitmap!=null&&!myBitmap.isRecycled()) myBitmap.recycle();
			myBitmap=null;
		}

		@Override
		protected Void doInBackground(String... arg0) {
			isNetwork = networkInfo.isConnectedNetwork();
	        if(isNetwork){
	        	try {		        	
		    		HttpURLConnection urlConnection;
		    		// The caller's URL is used as given; with no setDoOutput or setRequestMethod
		    		// call this is a plain GET, and the content-type header goes out with no body.
		    		URL url = new URL(arg0[0]);
		    		
		    		urlConnection = (HttpURLConnection) url.openConnection();

			    	urlConnection.setConnectTimeout(10000);
		    		urlConnection.setDefaultUseCaches(false);
		    		urlConnection.setDoInput(true);
		    		urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
		    		
		    		GCMConstants.showLog("==== getPushImageURL ===== ::: "+arg0[0]);
		    		
		    		InputStream st = urlConnection.getInputStream();
		    		// The body is decoded directly; a null result from a non-image reply still
		    		// reaches onComplete in onPostExecute.
		    		myBitmap = BitmapFactory.decodeStream(st);

				} catch(OutOfMemoryError e) {
					e.printStackTrace();
		    		showError(this, e.toString());
			    	
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    		showError(this, e.toString());
		    	
		    	}
	        }else{
				mainHandler.post(new Runnable() { public void run() {
					if(bitmapListener!=null) bitmapListener.onError("","인터넷이 연결되지 않았습니다.");
				}});
	        }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			isDataDownloading=false;
    		// Reported only when connected and no error cancelled the task, because cancellation
    		// skips onPostExecute.
    		if(isNetwork&&bitmapListener!=null) bitmapListener.onComplete("200","",myBitmap);

		}
		
	}

	/**
	 * Fetches one device's registration record; this overload receives it as a one-item DeviceInfo
	 * list.
	 */
	protected void getDeviceInfo(String appid, String appkey, String device, NetworkDataListener listener){
		if(!isDataDownloading){
			this.listener=listener;
			new getDeviceInfoClass().execute(new String[]{appid, appkey,device});
		
		}
		
	}
	
	/**
	 * Receives the raw info object instead; a NetworkDataListener set by an earlier getDeviceInfo
	 * call is also notified by this task.
	 */
	protected void getDeviceInfo(String appid, String appkey, String device, NetworkObjectListener objectListener){
		if(!isDataDownloading){
			this.objectListener=objectListener;
			new getDeviceInfoClass().execute(new String[]{appid, appkey,device});
		
		}
		
	}
	
	/**
	 * info is null and both counts -1 for requests that return only code and message;
	 * getDeviceInfo reports total 1 or 0 instead.
	 */
	public interface NetworkObjectListener {
		public void onComplete(String code, String message, JSONObject info, Integer total, Integer totalpage);
		public void onError(String code, String message);
		public void onCancel();
		
	}

	private class getDeviceInfoClass extends AsyncTask<String, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isDataDownloading=true;
			resultJson="";

		}

		@Override
		protected Void doInBackground(String... arg0) {
			isNetwork = networkInfo.isConnectedNetwork();
	        if(isNetwork){
	        	try {		        	
		    		HttpURLConnection urlConnection;
		    		URL url = new URL(GCMConstants.WEB_GETDEVICEINFO_URL);
		    		
		    		urlConnection = (HttpURLConnection) url.openConnection();

			    	urlConnection.setConnectTimeout(10000);
		    		urlConnection.setDefaultUseCaches(false);
		    		urlConnection.setDoInput(true);
		    		urlConnection.setDoOutput(true);
		    		urlConnection.setRequestMethod("POST");
		    		urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
		    		
		    		StringBuffer params = new StringBuffer();
		    		params.append("appid=") 		// APP ID
		    		.append(arg0[0]).append("&appkey=")		// APP KEY
		    		.append(arg0[1]).append("&device=") 		// DEVICE ID
		    		.append(arg0[2]);
		    		
		    		OutputStreamWriter outStream = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
		    		PrintWriter writer = new PrintWriter(outStream);
		    		writer.write(params.toString());
		    		writer.flush();
		    		
		    		GCMConstants.showLog("==== getDeviceInfo params ===== ::: "+params.toString());
		    		InputStreamReader stream = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");
		    		BufferedReader buffer = new BufferedReader(stream);
		    		StringBuilder builder = new StringBuilder();
		    		
		    		String line;
		    		
		    		while ((line = buffer.readLine()) != null) {
			    		builder.append(line);
			    	}
			    	
			    	resultJson = builder.toString();

				} catch(OutOfMemoryError e) {
					e.printStackTrace();
		    		showError(this, e.toString());
			    	
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    		showError(this, e.toString());
		    	
		    	}
	        }else{
				// Offline, both device-info listener fields are told, since either overload may
				// have started the task.
				mainHandler.post(new Runnable() { public void run() {
					if(listener!=null) listener.onError("","인터넷이 연결되지 않았습니다.");
					if(objectListener!=null) objectListener.onError("","인터넷이 연결되지 않았습니다.");
				}});
	        }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			isDataDownloading=false;
			if(resultJson!=null&&!resultJson.equals("")){
				try {
					GCMConstants.showLog("result ::: " +resultJson);
					ArrayList<DeviceInfo> lists = new ArrayList<DeviceInfo>();
					JSONObject object = new JSONObject(resultJson);
					String code = object.optString("code");
					String message = object.optString("message");
					// Only code "200" counts as success; any other code, including a missing one
					// read as "", reports a null result with total 0.
					if(code.equals("200")){
						String info_str = object.optString("info");
						// info must hold a JSON object; when it is absent, parsing "" throws and
						// both listeners get onError.
						JSONObject info = new JSONObject(info_str);
						DeviceInfo deviceInfo = new DeviceInfo();
						deviceInfo.appkey = info.optString(DeviceInfo.APPKEY);
						deviceInfo.device_type = info.optString(DeviceInfo.DEVICE_TYPE);
						deviceInfo.activity = info.optString(DeviceInfo.ACTIVITY);
						deviceInfo.identity = info.optString(DeviceInfo.IDENTITY);
						lists.add(deviceInfo);
						// total is the list size, so it is 1 on success rather than a count
						// supplied by the server.
						int total = lists.size();
						if(listener!=null) listener.onComplete(code, message, lists, total, -1);
						if(objectListener!=null) objectListener.onComplete(code, message, info, total, -1);
					}else{
						int total = lists.size();
						if(listener!=null) listener.onComplete(code, message, null, total, -1);
						if(objectListener!=null) objectListener.onComplete(code, message, null, total, -1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if(listener!=null) listener.onError("", e.getMessage());
					if(objectListener!=null) objectListener.onError("", e.getMessage());
				}
			}
		}
		
	}

	/**
	 * Adds a tag to the device. The tag is URL-encoded, so "a b&c" is sent as tag=a+b%26c; the
	 * result comes back through NetworkArrayListener with a null array.
	 */
	protected void setTag(String appid, String appkey, String device, String tag, NetworkArrayListener arrayListener){
		if(!isDataDownloading){
			this.arrayListener=arrayListener;
			new setTagClass().execute(new String[]{appid, appkey,device,tag});
		
		}
	}
	
	/**
	 * lists holds PushList items for the push lists, DeviceInfo for getDeviceInfo, or null; total
	 * and totalpage are -1 where the request has no counts.
	 */
	public interface NetworkDataListener {
		public void onComplete(String code, String message, ArrayList<?> lists, Integer total, Integer totalpage);
		public void onError(String code, String message);
		public void onCancel();
		
	}	
	
	/**
	 * lists is the server's JSON array for push and tag lists, and null for other requests or when
	 * total is 0.
	 */
	public interface NetworkArrayListener {
		public void onComplete(String code, String message, JSONArray lists, Integer total, Integer totalpage);
		public void onError(String code, String message);
		public void onCancel();
		
	}	
	
	private class setTagClass extends AsyncTask<String, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isDataDownloading=true;
			resultJson="";

		}

		@Override
		protected Void doInBackground(String... arg0) {
			isNetwork = networkInfo.isConnectedNetwork();
	        if(isNetwork){
	        	try {		        	
		    		HttpURLConnection urlConnection;
		    		URL url = new URL(GCMConstants.WEB_SETTAG_URL);
		    		
		    		urlConnection = (HttpURLConnection) url.openConnection();

			    	urlConnection.setConnectTimeout(10000);
		    		urlConnection.setDefaultUseCaches(false);
		    		urlConnection.setDoInput(true);
		    		urlConnection.setDoOutput(true);
		    		urlConnection.setRequestMethod("POST");
		    		urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
		    		
		    		StringBuffer params = new StringBuffer();
		    		params.append("appid=") 		// APP ID
		    		.append(arg0[0]).append("&appkey=")		// APP KEY
		    		.append(arg0[1]).append("&device=") 		// DEVICE ID
		    		.append(arg0[2]).append("&tag=")
		    		.append(URLEncoder.encode(arg0[3], "UTF-8"));
		    		
		    		OutputStreamWriter outStream = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
		    		PrintWriter writer = new PrintWriter(outStream);
		    		writer.write(params.toString());
		    		writer.flush();
		    		
		    		GCMConstants.showLog("setTag params ::: " + params.toString());
		    		InputStreamReader stream = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");
		    		BufferedReader buffer = new BufferedReader(stream);
		    		StringBuilder builder = new StringBuilder();
		    		
		    		String line;
		    		
		    		while ((line = buffer.readLine()) != null) {
			    		builder.append(line);
			    	}
			    	
			    	resultJson = builder.toString();

				} catch(OutOfMemoryError e) {
					e.printStackTrace();
		    		showError(this, e.toString());
			    	
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    		showError(this, e.toString());
		    	
		    	}
	        }else{
				mainHandler.post(new Runnable() { public void run() {
					if(arrayListener!=null) arrayListener.onError("","인터넷이 연결되지 않았습니다.");
				}});
	        }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			isDataDownloading=false;
			if(resultJson!=null && !resultJson.equals("")){
				try {
					JSONObject object = new JSONObject(resultJson);
					String code = object.optString("code");
					String message = object.optString("message");
					// Any parseable reply lands in onComplete with a null array and counts of -1;
					// callers tell success from failure by code.
					if(arrayListener!=null) arrayListener.onComplete(code, message, null, -1, -1);

				} catch (JSONException e) {
					e.printStackTrace();
					if(arrayListener!=null) arrayListener.onError("", e.getMessage());
				}
			}
		}
		
	}	

	/**
	 * Deletes one tag from the device with the same encoded body as setTag, posted to
	 * WEB_REMOVETAG_URL.
	 */
	protected void removeTag(String appid, String appkey, String device, String tag, NetworkArrayListener arrayListener){
		if(!isDataDownloading){
			this.arrayListener=arrayListener;
			new removeTagClass().execute(new String[]{appid, appkey,device,tag});
		
		}
	}

	private class removeTagClass extends AsyncTask<String, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isDataDownloading=true;
			resultJson="";

		}

		@Override
		protected Void doInBackground(String... arg0) {
			isNetwork = networkInfo.isConnectedNetwork();
	        if(isNetwork){
	        	try {		        	
		    		HttpURLConnection urlConnection;
		    		URL url = new URL(GCMConstants.WEB_REMOVETAG_URL);
		    		
		    		urlConnection = (HttpURLConnection) url.openConnection();

			    	urlConnection.setConnectTimeout(10000);
		    		urlConnection.setDefaultUseCaches(false);
		    		urlConnection.setDoInput(true);
		    		urlConnection.setDoOutput(true);
		    		urlConnection.setRequestMethod("POST");
		    		urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
		    		
		    		StringBuffer params = new StringBuffer();
		    		params.append("appid=") 		// APP ID
		    		.append(arg0[0]).append("&appkey=")		// APP KEY
		    		.append(arg0[1]).append("&device=") 		// DEVICE ID
		    		.append(arg0[2]).append("&tag=")
		    		.append(URLEncoder.encode(arg0[3], "UTF-8"));
		    		
		    		OutputStreamWriter outStream = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
		    		PrintWriter writer = new PrintWriter(outStream);
		    		writer.write(params.toString());
		    		writer.flush();
		    		
		    		GCMConstants.showLog("removeTag params ::: " + params.toString());
		    		InputStreamReader stream = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");
		    		BufferedReader buffer = new BufferedReader(stream);
		    		StringBuilder builder = new StringBuilder();
		    		
		    		String line;
		    		
		    		while ((line = buffer.readLine()) != null) {
			    		builder.append(line);
			    	}
			    	
			    	resultJson = builder.toString();

				} catch(OutOfMemoryError e) {
					e.printStackTrace();
		    		showError(this, e.toString());
			    	
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    		showError(this, e.toString());
		    	
		    	}
	        }else{
				mainHandler.post(new Runnable() { public void run() {
					if(arrayListener!=null) arrayListener.onError("","인터넷이 연결되지 않았습니다.");
				}});
	        }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			isDataDownloading=false;
			if(resultJson!=null && !resultJson.equals("")){
				try {
					JSONObject object = new JSONObject(resultJson);
					String code = object.optString("code");
					String message = object.optString("message");
					// Reports like setTag: code and message only, with a null array.
					if(arrayListener!=null) arrayListener.onComplete(code, message, null, -1, -1);

				} catch (JSONException e) {
					e.printStackTrace();
					if(arrayListener!=null) arrayListener.onError("", e.getMessage());
				}
			}
		}
		
	}

	/**
	 * type is sent unencoded; the reply's tag array is handed on as JSON without conversion into
	 * typed objects.
	 */
	protected void getTagList(String appid, String appkey, String device, String type, NetworkArrayListener arrayListener){
		if(!isDataDownloading){
			this.arrayListener=arrayListener;
			new getTagListClass().execute(new String[]{appid, appkey, device, type});
		
		}
	}
	
	private class getTagListClass extends AsyncTask<String, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isDataDownloading=true;
			resultJson="";

		}

		@Override
		protected Void doInBackground(String... arg0) {
			isNetwork = networkInfo.isConnectedNetwork();
	        if(isNetwork){
	        	try {		        	
		    		HttpURLConnection urlConnection;
		    		URL url = new URL(GCMConstants.WEB_GETTAGLIST_URL);
		    		
		    		urlConnection = (HttpURLConnection) url.openConnection();
		    		
		    		urlConnection.setConnectTimeout(10000);
		    		urlConnection.setDefaultUseCaches(false);
		    		urlConnection.setDoInput(true);
		    		urlConnection.setDoOutput(true);
		    		urlConnection.setRequestMethod("POST");
		    		urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
		    		
		    		StringBuffer params = new StringBuffer();
		    		params.append("appid=") 		// APP ID
		    		.append(arg0[0]).append("&appkey=")		// APP KEY
		    		.append(arg0[1]).append("&device=") 		// DEVICE ID
		    		.append(arg0[2]).append("&type=")
		    		.append(arg0[3]);
		    		
		    		OutputStreamWriter outStream = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
		    		PrintWriter writer = new PrintWriter(outStream);
		    		writer.write(params.toString());
		    		writer.flush();
		    		
		    		GCMConstants.showLog("getTagList params ::: " + params.toString());
		    		InputStreamReader stream = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");
		    		BufferedReader buffer = new BufferedReader(stream);
		    		StringBuilder builder = new StringBuilder();
		    		
		    		String line;
		    		
		    		while ((line = buffer.readLine()) != null) {
			    		builder.append(line);
			    	}
			    	
			    	resultJson = builder.toString();

				} catch(OutOfMemoryError e) {
					e.printStackTrace();
		    		showError(this, e.toString());
			    	
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    		showError(this, e.toString());
		    	
		    	}
	        }else{
				mainHandler.post(new Runnable() { public void run() {
					if(arrayListener!=null) arrayListener.onError("","인터넷이 연결되지 않았습니다.");
				}});
	        }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			isDataDownloading=false;
			if(resultJson!=null && !resultJson.equals("")){
				try {
					JSONObject object = new JSONObject(resultJson);
					String code = object.optString("code");
					String message = object.optString("message");
					int total = object.optInt("total");
					// With total 0 or absent the listener gets null; with a positive total the
					// TagList.TAGLIST member must be present or its parse fails into onError.
					if(total>0){
						JSONArray lists = new JSONArray(object.optString(TagList.TAGLIST));
						if(arrayListener!=null) arrayListener.onComplete(code, message, lists, total, -1);
					}else{
						if(arrayListener!=null) arrayListener.onComplete(code, message, null, total, -1);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					if(arrayListener!=null) arrayListener.onError("", e.getMessage());
				}
			}
		}
		
	}

	/**
	 * Binds an identity to the device. The identity is URL-encoded in the body, and the result
	 * comes back as code and message with a null info object.
	 */
	protected void setIdentity(String appid, String appkey, String device, String identity,NetworkObjectListener objectListener){
		if(!isDataDownloading){
			this.objectListener=objectListener;
			new setIdentityClass().execute(new String[]{appid, appkey,device,identity});
		
		}
		
	}
	private class setIdentityClass extends AsyncTask<String, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isDataDownloading=true;
			resultJson="";

		}

		@Override
		protected Void doInBackground(String... arg0) {
			isNetwork = networkInfo.isConnectedNetwork();
	        if(isNetwork){
	        	try {		        	
		    		HttpURLConnection urlConnection;
		    		URL url = new URL(GCMConstants.WEB_SETIDENTITY_URL);
		    		
		    		urlConnection = (HttpURLConnection) url.openConnection();

			    	urlConnection.setConnectTimeout(10000);
		    		urlConnection.setDefaultUseCaches(false);
		    		urlConnection.setDoInput(true);
		    		urlConnection.setDoOutput(true);
		    		urlConnection.setRequestMethod("POST");
		    		urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
		    		
		    		StringBuffer params = new StringBuffer();
		    		params.append("appid=") 		// APP ID
		    		.append(arg0[0]).append("&appkey=")		// APP KEY
		    		.append(arg0[1]).append("&device=") 		// DEVICE ID
		    		.append(arg0[2]).append("&identity=")
		    		.append(URLEncoder.encode(arg0[3], "UTF-8"));
		    		
		    		OutputStreamWriter outStream = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
		    		PrintWriter writer = new PrintWriter(outStream);
		    		writer.write(params.toString());
		    		writer.flush();
		    		
		    		GCMConstants.showLog("setIdentity params ::: " + params.toString());
		    		InputStreamReader stream = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");
		    		BufferedReader buffer = new BufferedReader(stream);
		    		StringBuilder builder = new StringBuilder();
		    		
		    		String line;
		    		
		    		while ((line = buffer.readLine()) != null) {
			    		builder.append(line);
			    	}
			    	
			    	resultJson = builder.toString();

				} catch(OutOfMemoryError e) {
					e.printStackTrace();
		    		showError(this, e.toString());
			    	
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    		showError(this, e.toString());
		    	
		    	}
	        }else{
				mainHandler.post(new Runnable() { public void run() {
					if(objectListener!=null) objectListener.onError("","인터넷이 연결되지 않았습니다.");
				}});
	        }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			isDataDownloading=false;
			if(resultJson!=null && !resultJson.equals("")){
				try {
					JSONObject object = new JSONObject(resultJson);
					String code = object.optString("code");
					String message = object.optString("message");
					// info is null and both counts -1; only code and message describe the outcome.
					if(objectListener!=null) objectListener.onComplete(code, message, null, -1, -1);

				} catch (JSONException e) {
					e.printStackTrace();
					if(objectListener!=null) objectListener.onError("", e.getMessage());
				}
			}
		}
		
	}

	/**
	 * Clears the device's identity; only appid, appkey and device are sent.
	 */
	protected void removeIdentity(String appid, String appkey, String device, NetworkObjectListener objectListener){
		if(!isDataDownloading){
			this.objectListener=objectListener;
			new removeIdentityClass().execute(new String[]{appid, appkey,device});
		
		}
		
	}
	private class removeIdentityClass extends AsyncTask<String, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isDataDownloading=true;
			resultJson="";

		}

		@Override
		protected Void doInBackground(String... arg0) {
			isNetwork = networkInfo.isConnectedNetwork();
	        if(isNetwork){
	        	try {		        	
		    		HttpURLConnection urlConnection;
		    		URL url = new URL(GCMConstants.WEB_REMOVEIDENTITY_URL);
		    		
		    		urlConnection = (HttpURLConnection) url.openConnection();

			    	urlConnection.setConnectTimeout(10000);
		    		urlConnection.setDefaultUseCaches(false);
		    		urlConnection.setDoInput(true);
		    		urlConnection.setDoOutput(true);
		    		urlConnection.setRequestMethod("POST");
		    		urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
		    		
		    		StringBuffer params = new StringBuffer();
		    		params.append("appid=") 		// APP ID
		    		.append(arg0[0]).append("&appkey=")		// APP KEY
		    		.append(arg0[1]).append("&device=") 		// DEVICE ID
		    		.append(arg0[2]);
		    		
		    		OutputStreamWriter outStream = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
		    		PrintWriter writer = new PrintWriter(outStream);
		    		writer.write(params.toString());
		    		writer.flush();
		    		
		    		GCMConstants.showLog("removeIdentity params ::: " + params.toString());
		    		InputStreamReader stream = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");
		    		BufferedReader buffer = new BufferedReader(stream);
		    		StringBuilder builder = new StringBuilder();
		    		
		    		String line;
		    		
		    		while ((line = buffer.readLine()) != null) {
			    		builder.append(line);
			    	}
			    	
			    	resultJson = builder.toString();

				} catch(OutOfMemoryError e) {
					e.printStackTrace();
		    		showError(this, e.toString());
			    	
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    		showError(this, e.toString());
		    	
		    	}
	        }else{
				mainHandler.post(new Runnable() { public void run() {
					if(objectListener!=null) objectListener.onError("","인터넷이 연결되지 않았습니다.");
				}});
	        }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			isDataDownloading=false;
			if(resultJson!=null && !resultJson.equals("")){
				try {
					JSONObject object = new JSONObject(resultJson);
					String code = object.optString("code");
					String message = object.optString("message");
					// Reports like setIdentity: code and message only.
					if(objectListener!=null) objectListener.onComplete(code, message, null, -1, -1);

				} catch (JSONException e) {
					e.printStackTrace();
					if(objectListener!=null) objectListener.onError("", e.getMessage());
				}
			}
		}
		
	}
	/**
	 * Requests app-level data with no device field; the reply's info member is returned as a
	 * JSONObject.
	 */
	protected void getAppInfo(String appid, String appkey, NetworkObjectListener objectListener){
		if(!isDataDownloading){
			this.objectListener=objectListener;
			new getAppInfoClass().execute(new String[]{appid, appkey});
		
		}
		
	}
	
	private class getAppInfoClass extends AsyncTask<String, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isDataDownloading=true;
			resultJson="";

		}

		@Override
		protected Void doInBackground(String... arg0) {
			isNetwork = networkInfo.isConnectedNetwork();
	        if(isNetwork){
	        	try {		        	
		    		HttpURLConnection urlConnection;
		    		URL url = new URL(GCMConstants.WEB_GETAPPINFO_URL);
		    		
		    		urlConnection = (HttpURLConnection) url.openConnection();
		    		
		    		urlConnection.setConnectTimeout(10000);
		    		urlConnection.setDefaultUseCaches(false);
		    		urlConnection.setDoInput(true);
		    		urlConnection.setDoOutput(true);
		    		urlConnection.setRequestMethod("POST");
		    		urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
		    		
		    		StringBuffer params = new StringBuffer();
		    		params.append("appid=") 		// APP ID
		    		.append(arg0[0]).append("&appkey=")		// APP KEY
		    		.append(arg0[1]);
		    		
		    		OutputStreamWriter outStream = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
		    		PrintWriter writer = new PrintWriter(outStream);
		    		writer.write(params.toString());
		    		writer.flush();

		    		GCMConstants.showLog("getAppInfo params ::: " + params.toString());
		    		InputStreamReader stream = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");
		    		BufferedReader buffer = new BufferedReader(stream);
		    		StringBuilder builder = new StringBuilder();
		    		
		    		String line;
		    		
		    		while ((line = buffer.readLine()) != null) {
			    		builder.append(line);
			    	}
			    	
			    	resultJson = builder.toString();

				} catch(OutOfMemoryError e) {
					e.printStackTrace();
		    		showError(this, e.toString());
			    	
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    		showError(this, e.toString());
		    	
		    	}
	        }else{
				mainHandler.post(new Runnable() { public void run() {
					if(objectListener!=null) objectListener.onError("","인터넷이 연결되지 않았습니다.");
				}});
	        }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			isDataDownloading=false;
			if(resultJson!=null && !resultJson.equals("")){
				try {
					JSONObject object = new JSONObject(resultJson);
					String code = object.optString("code");
					String message = object.optString("message");
					String info = object.optString("info");
					// info is required: when it is absent optString gives "", the parse fails and
					// onError is called even when code reports success.
					JSONObject obj_info = new JSONObject(info);
					if(objectListener!=null) objectListener.onComplete(code, message, obj_info, -1, -1);

				} catch (JSONException e) {
					e.printStackTrace();
					if(objectListener!=null) objectListener.onError("", e.getMessage());
				}
			}
		}
		
	}

	/**
	 * Same request shape and parsing as getAppInfo, sent to WEB_GETAPPREPORT_URL.
	 */
	protected void getAppReport(String appid, String appkey, NetworkObjectListener objectListener){
		if(!isDataDownloading){
			this.objectListener=objectListener;
			new getAppReportClass().execute(new String[]{appid, appkey});
		
		}
		
	}
	private class getAppReportClass extends AsyncTask<String, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isDataDownloading=true;
			resultJson="";

		}

		@Override
		protected Void doInBackground(String... arg0) {
			isNetwork = networkInfo.isConnectedNetwork();
	        if(isNetwork){
	        	try {		        	
		    		HttpURLConnection urlConnection;
		    		URL url = new URL(GCMConstants.WEB_GETAPPREPORT_URL);
		    		
		    		urlConnection = (HttpURLConnection) url.openConnection();
		    		
		    		urlConnection.setConnectTimeout(10000);
		    		urlConnection.setDefaultUseCaches(false);
		    		urlConnection.setDoInput(true);
		    		urlConnection.setDoOutput(true);
		    		urlConnection.setRequestMethod("POST");
		    		urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
		    		
		    		StringBuffer params = new StringBuffer();
		    		params.append("appid=") 		// APP ID
		    		.append(arg0[0]).append("&appkey=")		// APP KEY
		    		.append(arg0[1]);
		    		
		    		OutputStreamWriter outStream = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
		    		PrintWriter writer = new PrintWriter(outStream);
		    		writer.write(params.toString());
		    		writer.flush();
		    		
		    		GCMConstants.showLog("getAppReport params ::: " + params.toString());
		    		InputStreamReader stream = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");
		    		BufferedReader buffer = new BufferedReader(stream);
		    		StringBuilder builder = new StringBuilder();
		    		
		    		String line;
		    		
		    		while ((line = buffer.readLine()) != null) {
			    		builder.append(line);
			    	}
			    	
			    	resultJson = builder.toString();

				} catch(OutOfMemoryError e) {
					e.printStackTrace();
		    		showError(this, e.toString());
			    	
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    		showError(this, e.toString());
		    	
		    	}
	        }else{
				mainHandler.post(new Runnable() { public void run() {
					if(objectListener!=null) objectListener.onError("","인터넷이 연결되지 않았습니다.");
				}});
	        }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			isDataDownloading=false;
			if(resultJson!=null && !resultJson.equals("")){
				try {
					JSONObject object = new JSONObject(resultJson);
					String code = object.optString("code");
					String message = object.optString("message");
					String info = object.optString("info");
					// As in getAppInfo, a reply without info ends in onError rather than
					// onComplete.
					JSONObject obj_info = new JSONObject(info);
					if(objectListener!=null) objectListener.onComplete(code, message, obj_info, -1, -1);

				} catch (JSONException e) {
					e.printStackTrace();
					if(objectListener!=null) objectListener.onError("", e.getMessage());
				}
			}
		}
		
	}
	
	/**
	 * Reports a failed request to every listener field that is set, not only the one the failing
	 * task serves, so a listener kept from an earlier request of another kind is told as well.
	 * Each gets code "400" and a fixed Korean notice followed by the exception text.
	 */
	private void showError(final AsyncTask<String, Void, Void> task, String message) {
		final String msg = "아래와 같은 문제가 발생했습니다. 관리자에게 연락바랍니다.\n"+message;
		mainHandler.post(new Runnable() { public void run() {
			// Cleared before any listener runs, so a listener may start a new request from
			// onError.
			isDataDownloading=false;
			if(listener!=null) listener.onError("400", msg);
			if(deviceListener!=null) deviceListener.onError("400", msg);
			if(objectListener!=null) objectListener.onError("400", msg);
			if(arrayListener!=null) arrayListener.onError("400", msg);
			if(dataListener!=null) dataListener.onError("400", msg);
			if(objectContentListener!=null) objectContentListener.onError("400", msg);
			if(bitmapListener!=null) bitmapListener.onError("400", msg);
		}});
		// Cancelling the task means AsyncTask does not run its onPostExecute, so no result parsing
		// follows this error report, and the flag is cleared in the report above instead.
		task.cancel(true);
	}
}
