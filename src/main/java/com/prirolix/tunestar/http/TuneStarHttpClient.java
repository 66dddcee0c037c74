/*
 * Runs the app's server requests through one shared Apache DefaultHttpClient: form POSTs, plain
 * GETs and a sample upload, plus preview and image downloads that open their own URL connections.
 * Each protected method takes a RequestParams, does the transfer on the calling thread and reads
 * the whole reply. It then packs a Bundle with the "action" and either a result ("xml", "response"
 * or "file") or a "reason" string. That Bundle goes as a Message to the listener's Handler, or, in
 * most methods, to TuneStar.getHandler(action) when there is no listener. Sign-in replies yield
 * the session cookie, and account actions later put the saved cookie back into the shared client's
 * cookie store.
 */
package com.prirolix.tunestar.http;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;

import com.prirolix.tunestar.ChartsActivity;
import com.prirolix.tunestar.R;
import com.prirolix.tunestar.TuneStar;
import com.prirolix.tunestar.TuneStarUser;
import com.prirolix.tunestar.util.Base64;
import com.prirolix.tunestar.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class TuneStarHttpClient {

	public static final String RESULT_OK = "OK";

	/**
	 * One client serves every request from this instance, so its cookie store carries session
	 * state from one call to the next.
	 */
	private DefaultHttpClient client = null;
	/**
	 * Receives every result Message; when null, all methods except getImage post to
	 * TuneStar.getHandler(action) instead.
	 */
	protected TuneStarHttpClientListener app = null;

	/**
	 * Both the connect timeout and the socket read timeout are 61000 ms, so a stalled server ends
	 * in an exception after about 61 seconds.
	 */
	protected TuneStarHttpClient(TuneStarHttpClientListener app) {
		this.app = app;
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 61000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 61000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		client = new DefaultHttpClient(httpParameters);
	}

	/**
	 * Returns only the first cookie in the store, or null when the store is empty; any further
	 * cookies are ignored.
	 */
	public Cookie getCookie() {
		Cookie cookie = null;
		CookieStore cookieStore = client.getCookieStore();
		if ((cookieStore != null) && (cookieStore.getCookies().size() > 0)) {
			cookie = cookieStore.getCookies().get(0);
		}
		return cookie;
	}

	/** The whole body, decoded once, so no character is cut at a read's end. */
	private static String decode(ByteArrayOutputStream body, String encoding) throws UnsupportedEncodingException {
		// With a null encoding the bytes are decoded with the platform's default charset.
		return encoding != null ? body.toString(encoding) : new String(body.toByteArray());
	}

	/** An unread reply would keep the client's one connection taken. */
	private static void discard(HttpResponse response) throws IOException {
		if (response.getEntity() != null)
			response.getEntity().consumeContent();
	}

	/**
	 * POSTs the album id as a form field with a Basic Authorization header and passes the raw
	 * reply back as "xml", along with the song id and the album title.
	 */
	protected void getTracks(RequestParams req) {
		String reason = TuneStar.getStr(R.string.unknown_error);
		String xml = "";
		HttpPost postMethod = new HttpPost(req.getUri());
		// The header value is "Basic " followed by the Base64 of the credential string's bytes.
		postMethod
				.setHeader(
						"Authorization",
						"Basic "
								+ Base64.encodeBytes("BASIC_AUTH_USER:BASIC_AUTH_PASSWORD".getBytes()));
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// The id is sent as its decimal text, so 42 becomes "42".
		nvps.add(new BasicNameValuePair("album_id", new Integer(req.songId)
				.toString()));
		try {
			postMethod.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			TuneStar.log("calling URL: " + req.getUri());
			HttpResponse response = client.execute(postMethod);
			StatusLine status = response.getStatusLine();
			// Only status 200 counts as success; any other code, for example 404, is turned into a
			// reason by Util.getReasonWhenError and the body is dropped.
			if (status.getStatusCode() == 200) {
				byte[] buff = new byte[4096];
				InputStream stream = response.getEntity().getContent();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				int readCount = stream.read(buff);
				int readTotal = 0;
				// read returns -1 at the end of the stream, which ends the loop once every chunk
				// of up to 4096 bytes has been written to body.
				while (readCount > 0) {
					readTotal += readCount;
					body.write(buff, 0, readCount);
					readCount = stream.read(buff);
					TuneStar.log("readCount: " + readCount);
				}
				xml = decode(body, req.encoding);
				TuneStar.log("--- xml: " + xml);
			} else {
				TuneStar.logError(status.toString());
				reason = Util.getReasonWhenError(status.getStatusCode());
				discard(response);
			}
		} catch (Exception e) {
			TuneStar.logError(e.toString());
			reason = TuneStar.getStr(R.string.connection_error);
		}
		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putInt("action", req.action);
		bundle.putBoolean("showProgress", req.showProgress);
		bundle.putInt("songId", req.songId);
		bundle.putString("title", req.album);
		// An empty body counts as failure, so a 200 reply with zero bytes sends the unknown_error
		// reason instead of "xml".
		if (xml.length() > 0)
			bundle.putString("xml", xml);
		else
			bundle.putString("reason", reason);
		msg.setData(bundle);
		if (app != null)
			app.getHandler().sendMessage(msg);
		else
			TuneStar.getHandler(req.action).sendMessage(msg);
	}

	/**
	 * Shared POST path for sign-in, registration, account changes, genre and search queries, and
	 * feedback. The action decides which RequestParams fields become which form fields.
	 */
	protected void signInUp(RequestParams req) {
		String reason = TuneStar.getStr(R.string.unknown_error);
		String xml = "";
		String cookie = "";
		// account actions reuse the stored session cookie of the logged-in user
		if ((req.action == R.id.ACTION_GET_CREDITS)
				|| (req.action == R.id.ACTION_SET_CREDITS)
				|| (req.action == R.id.ACTION_UPDATE_NICKNAME)
				|| (req.action == R.id.ACTION_UPDATE_PASSWORD)
				|| (req.action == R.id.ACTION_DELETE_ABO) 
				|| (req.action == R.id.ACTION_ADD_SALES)) {
			// Clearing first means the saved session cookie is the only cookie sent. This runs
			// before the try, so a failure here, such as a null TuneStarUser.user, is not turned
			// into a reason message.
			client.getCookieStore().clear();
			BasicClientCookie clientCookie = new BasicClientCookie(
					"_tunestar_session", TuneStarUser.user.getCookie());
			// The store attaches the cookie only to requests whose host matches this domain.
			clientCookie.setDomain("musicapp.example");
			client.getCookieStore().addCookie(clientCookie);
		}
		HttpPost postMethod = new HttpPost(req.getUri());
		// basic auth is only needed on test and staging servers
		if ("http://music-service.example/api".startsWith("http://test")
				|| "http://music-service.example/api".startsWith("http://staging"))
			postMethod
					.setHeader(
							"Authorization",
							"Basic "
									+ Base64.encodeBytes("BASIC_AUTH_USER:BASIC_AUTH_PASSWORD"
											.getBytes()));

		// Fields are reused per action: password carries fbuid for Facebook login and the token
		// for ACTION_SET_FACEBOOK_ID, filename carries facebook_id or the page, and name carries
		// the secret, category, search term or artist id. ACTION_GET_CREDITS and ACTION_DELETE_ABO
		// add no fields and post an empty form with only the cookie.
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		if (req.action == R.id.ACTION_SIGN_IN) {
			nvps.add(new BasicNameValuePair("login", req.user));
			nvps.add(new BasicNameValuePair("password", req.password));
		} else if (req.action == R.id.ACTION_FACEBOOK_LOGIN) {
			nvps.add(new BasicNameValuePair("login", req.user));
			nvps.add(new BasicNameValuePair("fbuid", req.password));
			nvps.add(new BasicNameValuePair("token", req.facebookToken));
		} else if (req.action == R.id.ACTION_AUTH_TOKEN) {
			nvps.add(new BasicNameValuePair("secret", req.name));
		} else if (req.action == R.id.ACTION_SET_FACEBOOK_ID) {
			nvps.add(new BasicNameValuePair("token", req.password));
			nvps.add(new BasicNameValuePair("facebook_id", req.filename));
			nvps.add(new BasicNameValuePair("email", req.name));
			nvps.add(new BasicNameValuePair("device", TuneStar.deviceId));
		} else if (req.action == R.id.ACTION_REGISTER_FROM_FACEBOOK) {
			nvps.add(new BasicNameValuePair("email", req.user));
			nvps.add(new BasicNameValuePair("password", req.password));
			// The username is filled from req.user, the same value sent as email.
			nvps.add(new BasicNameValuePair("username", req.user));
			nvps.add(new BasicNameValuePair("device", TuneStar.deviceId));
			nvps.add(new BasicNameValuePair("facebook_id", req.filename));
		} else if (req.action == R.id.ACTION_REGISTER) {
			nvps.add(new BasicNameValuePair("email", req.user));
			nvps.add(new BasicNameValuePair("password", req.password));
			nvps.add(new BasicNameValuePair("username", req.user));
			nvps.add(new BasicNameValuePair("device", TuneStar.deviceId));
			TuneStar.log("--- register, deviceId: " + TuneStar.deviceId);
		} else if (req.action == R.id.ACTION_SET_CREDITS) {
			// Each ACTION_SET_CREDITS call asks to debit exactly one credit.
			nvps.add(new BasicNameValuePair("debit_credits", "1"));
		} else if (req.action == R.id.ACTION_UPDATE_NICKNAME) {
			nvps.add(new BasicNameValuePair("nickname", req.user));
		} else if (req.action == R.id.ACTION_UPDATE_PASSWORD) {
			nvps.add(new BasicNameValuePair("new_password", req.password));
		} else if (req.action == R.id.ACTION_ADD_SALES) {
			nvps.add(new BasicNameValuePair("tracks", req.user));
		} else if (req.action == R.id.ACTION_GET_GENRE) {
			nvps.add(new BasicNameValuePair("category_id", req.name));
		} else if (req.action == R.id.ACTION_GET_SEARCH) {
			nvps.add(new BasicNameValuePair("searchterm", req.name));
			nvps.add(new BasicNameValuePair("page", req.filename));
		} else if (req.action == R.id.ACTION_FILTER_SEARCH) {
			nvps.add(new BasicNameValuePair("searchterm", req.name));
			nvps.add(new BasicNameValuePair("page", req.filename));
			nvps.add(new BasicNameValuePair("artist_name", req.password));
		} else if (req.action == R.id.ACTION_GET_ARTIST_ALBUMS) {
			nvps.add(new BasicNameValuePair("artist_id", req.name));
		} else if (req.action == R.id.ACTION_SEND_FEEDBACK) {
			nvps.add(new BasicNameValuePair("issue", req.album));
			nvps.add(new BasicNameValuePair("title", req.user));
			nvps.add(new BasicNameValuePair("description", req.filename));
			// user_id is sent only when the app is logged in and a user object exists; otherwise
			// the feedback is sent without it.
			if (TuneStar.isLoggedIn && TuneStarUser.user!=null)
				nvps.add(new BasicNameValuePair("user_id", TuneStarUser.user.getStringUserId()));
		}
		try {
			postMethod.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			TuneStar.log("calling URL: " + req.getUri());
			HttpResponse response = client.execute(postMethod);
			// Only the two login actions read the session cookie from the response headers.
			if ((req.action == R.id.ACTION_SIGN_IN)
					|| (req.action == R.id.ACTION_FACEBOOK_LOGIN)) {
				Header[] headers = response.getAllHeaders();
				TuneStar.log("headers length: " + headers.length);
				// All headers are logged, but Set-Cookie values are shown as "<hidden>".
				for (int i = 0; i < headers.length; i++) {
					TuneStar.log(headers[i].getName() + ": "
							+ ("Set-Cookie".equalsIgnoreCase(headers[i].getName())
									? "<hidden>" : headers[i].getValue()));
				}
				headers = response.getHeaders("Set-Cookie");
				// With several Set-Cookie headers each one overwrites cookie, so the value parsed
				// from the last header is the one sent on.
				for (int i = 0; i < headers.length; i++) {
					TuneStar.log("header[" + i + "] received");
					cookie = Util.getCookie(headers[i].getValue());
				}
			}
			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() == 200) {
				byte[] buff = new byte[4096];
				InputStream stream = response.getEntity().getContent();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				int readCount = stream.read(buff);
				int readTotal = 0;
				while (readCount > 0) {
					readTotal += readCount;
					body.write(buff, 0, readCount);
					readCount = stream.read(buff);
					TuneStar.log("readCount: " + readCount);
				}
				xml = decode(body, req.encoding);
				TuneStar.log("--- xml: " + xml);
			} else {
				TuneStar.logError(status.toString());
				reason = Util.getReasonWhenError(status.getStatusCode());
				discard(response);
			}
		} catch (Exception e) {
			TuneStar.logError(e.toString());
			reason = TuneStar.getStr(R.string.connection_error);
		}
		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putInt("action", req.action);
		bundle.putBoolean("showProgress", req.showProgress);
		// For logins the credentials and the cookie travel back so the handler can keep them;
		// cookie is "" when no Set-Cookie header came.
		if ((req.action == R.id.ACTION_SIGN_IN)
				|| (req.action == R.id.ACTION_FACEBOOK_LOGIN)) {
			bundle.putString("user", req.user);
			bundle.putString("password", req.password);
			bundle.putString("facebookToken", req.facebookToken);
			bundle.putString("cookie", cookie);
		}
		// The genre's category id is echoed under "category" so the handler can tell which genre
		// the reply belongs to.
		if (req.action == R.id.ACTION_GET_GENRE) {
			bundle.putString("category", req.name);
		}
		if (xml.length() > 0)
			bundle.putString("xml", xml);
		else
			bundle.putString("reason", reason);
		msg.setData(bundle);
		if (app != null)
			app.getHandler().sendMessage(msg);
		else
			TuneStar.getHandler(req.action).sendMessage(msg);
	}

	/**
	 * Plain GET without an auth header or form; the body is returned under "response" rather than
	 * "xml", and msisdn is echoed when set.
	 */
	protected void registerPremium(RequestParams req) {
		String reason = TuneStar.getStr(R.string.unknown_error);
		String resp = "";
		HttpGet getMethod = new HttpGet(req.getUri());
		try {
			TuneStar.log("calling URL: " + req.getUri());
			HttpResponse response = client.execute(getMethod);
			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() == 200) {
				byte[] buff = new byte[4096];
				InputStream stream = response.getEntity().getContent();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				int readCount = stream.read(buff);
				while (readCount > 0) {
					body.write(buff, 0, readCount);
					readCount = stream.read(buff);
				}
				resp = decode(body, req.encoding);
				TuneStar.log("--- resp: " + resp);
			} else {
				TuneStar.logError(status.toString());
				reason = Util.getReasonWhenError(status.getStatusCode());
				discard(response);
			}
		} catch (Exception e) {
			TuneStar.logError(e.toString());
			reason = TuneStar.getStr(R.string.connection_error);
		}
		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putInt("action", req.action);
		bundle.putBoolean("showProgress", req.showProgress);
		if (req.msisdn != null)
			bundle.putString("msisdn", req.msisdn);
		if (resp.length() > 0)
			bundle.putString("response", resp);
		else
			bundle.putString("reason", reason);
		msg.setData(bundle);
		if (app != null)
			app.getHandler().sendMessage(msg);
		else
			TuneStar.getHandler(req.action).sendMessage(msg);
	}

	/**
	 * Plain GET whose decoded body is returned as "xml" along with the request's song id.
	 */
	protected void getXml(RequestParams req) {
		String reason = TuneStar.getStr(R.string.unknown_error);
		String xml = "";
		HttpGet getMethod = new HttpGet(req.getUri());
		TuneStar.log("calling URL: " + req.getUri());
		try {
			HttpResponse response = client.execute(getMethod);
			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() == 200) {
				byte[] buff = new byte[4096];
				InputStream stream = response.getEntity().getContent();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				int readCount = stream.read(buff);
				int readTotal = 0;
				TuneStar.log("readCount: " + readCount);
				while (readCount > 0) {
					readTotal += readCount;
					body.write(buff, 0, readCount);
					readCount = stream.read(buff);
					TuneStar.log("readCount: " + readCount);
				}
				xml = decode(body, req.encoding);
				TuneStar.log("--- xml: " + xml);
			} else {
				TuneStar.logError(status.toString());
				reason = Util.getReasonWhenError(status.getStatusCode());
				discard(response);
			}
		} catch (Exception e) {
			TuneStar.logError(e.toString());
			reason = TuneStar.getStr(R.string.connection_error);
		}
		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putInt("action", req.action);
		bundle.putBoolean("showProgress", req.showProgress);
		bundle.putInt("songId", req.songId);
		if (xml.length() > 0)
			bundle.putString("xml", xml);
		else
			bundle.putString("reason", reason);
		msg.setData(bundle);
		if (app != null)
			app.getHandler().sendMessage(msg);
		else
			TuneStar.getHandler(req.action).sendMessage(msg);
	}

	/**
	 * POSTs the sample named by req.filename as a SampleUploadEntity with the Basic Authorization
	 * header; the reply goes back as "xml".
	 */
	protected void uploadSample(RequestParams req) {
		String filename = req.filename;
		String xml = "";
		String reason = TuneStar.getStr(R.string.unknown_error);
		TuneStar.log("--- uploadSample");
		HttpPost postMethod = new HttpPost(req.getUri());
		postMethod
				.setHeader(
						"Authorization",
						"Basic "
								+ Base64.encodeBytes("BASIC_AUTH_USER:BASIC_AUTH_PASSWORD".getBytes()));
		try {
			SampleUploadEntity sampleUpload = new SampleUploadEntity(filename);
			postMethod.setEntity(sampleUpload);
			HttpResponse response = client.execute(postMethod);
			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() == 200) {
				byte[] buff = new byte[4096];
				InputStream stream = response.getEntity().getContent();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				int readCount = stream.read(buff);
				while (readCount > 0) {
					body.write(buff, 0, readCount);
					readCount = stream.read(buff);
				}
				// This body is decoded with the platform default charset, whatever req.encoding
				// holds.
				xml = new String(body.toByteArray());
				stream.close();
			} else {
				TuneStar.log(status.toString());
				// Here any non-200 status maps to the connection error text rather than to
				// Util.getReasonWhenError.
				reason = TuneStar.getStr(R.string.connection_error);
				discard(response);
			}
		} catch (Exception e) {
			TuneStar.log(e.toString());
			reason = TuneStar.getStr(R.string.connection_error);
		}
		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putInt("action", req.action);
		TuneStar.log("Upload response : " + xml);
		if (xml.length() > 0)
			bundle.putString("xml", xml);
		else
			bundle.putString("reason", reason);
		msg.setData(bundle);
		if (app != null)
			app.getHandler().sendMessage(msg);
		else
			TuneStar.getHandler(req.action).sendMessage(msg);
	}

	/**
	 * Downloads a preview into TuneStar/Preview/<filename> on external storage and reports success
	 * when at least one byte was written.
	 */
	protected void getPreview(RequestParams req) {
		int totalBytesRead = 0;
		String reason = TuneStar.getStr(R.string.unknown_error);
		InputStream stream = null;
		FileOutputStream out = null;
		try {
			// A plain URLConnection is used here, so the shared client's cookies and timeouts do
			// not apply.
			URLConnection connection = new URL(req.getUri()).openConnection();
			connection.connect();
			stream = connection.getInputStream();
			File fileDirectory = new File(Environment
					.getExternalStorageDirectory() + "/TuneStar/Preview");
			if (!fileDirectory.exists())
				fileDirectory.mkdirs();
			File file = new File(fileDirectory, req.filename);
			// If the file already exists, createNewFile leaves it, and the FileOutputStream then
			// truncates it.
			file.createNewFile();
			out = new FileOutputStream(file);
			byte[] buf = new byte[16384];
			int numread;
			// each chunk read is written before the interrupt flag is checked
			while ((numread = stream.read(buf)) > 0) {
				out.write(buf, 0, numread);
				totalBytesRead += numread;
				// A stop request still counts as success: if it is seen after the first 16384-byte
				// chunk, the file holds 16384 bytes and "file" is sent.
				if (ChartsActivity.interruptPrelisten)
					break;
			}
			stream.close();
			out.close();
		} catch (Exception e) {
			TuneStar.logError(e.toString());
			// a preview cut off by an error is no preview
			totalBytesRead = 0;
			try {
				if (stream != null)
					stream.close();
				if (out != null)
					out.close();
			} catch (Exception closing) {
			}
		}
		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putInt("action", req.action);
		bundle.putBoolean("showProgress", req.showProgress);
		// The catch block does not change reason, so a failed download reports the unknown_error
		// text.
		if (totalBytesRead > 0) {
			bundle.putString("file", req.filename);
		} else {
			bundle.putString("reason", reason);
		}
		msg.setData(bundle);
		if (app != null)
			app.getHandler().sendMessage(msg);
		else
			TuneStar.getHandler(req.action).sendMessage(msg);
	}
	
	/**
	 * Fetches an image into an app-private file named req.filename, retrying once if the first
	 * read returns nothing.
	 */
	protected void getImage(RequestParams req) {
		String reason = TuneStar.getStr(R.string.unknown_error);
		InputStream in = null;
		FileOutputStream out = null;
		boolean imgOk = false;
		try {
			Context ctx = TuneStar.getApp();
			// Reads the uri field directly; it holds the value setUri stored, with spaces already
			// encoded.
			URL urlString = new URL(req.uri);
			HttpURLConnection urlConnection = 
					(HttpURLConnection)urlString.openConnection();
			urlConnection.connect();
			in = urlConnection.getInputStream();
			// MODE_PRIVATE replaces any earlier file with the same name.
			out = ctx.openFileOutput(req.filename, 
					Context.MODE_PRIVATE);
			byte[] buff = new byte[65536];
			int rc, total = 0;
			rc = in.read(buff);
			TuneStar.log("--- getting image, rc=" + rc + 
					", file: " + req.filename);
			// an empty first read gets one retry through a fresh stream
			if (rc == -1) {
				TuneStar.log("--- trying again ...");
				in.close();
				in = urlString.openStream();
				rc = in.read(buff);
				TuneStar.log("--- getting image (2), rc=" + rc + 
						", file: " + req.filename);
			}
			// If the retry also returns -1, total stays 0 and the empty file is deleted with the
			// "Could not load image" reason.
			while (rc > 0) {
				out.write(buff, 0, rc);
				total += rc;
				rc = in.read(buff);
			}
			in.close();
			out.close();
			if (total > 0) {
				imgOk = true;
				TuneStar.log("NowHereClient, file created: " + 
						req.filename + ", size: " + total);
			} else {
				reason = "Could not load image";
				ctx.deleteFile(req.filename);
			}
		} catch (Exception e) {
			TuneStar.logError(e.toString());
			reason = TuneStar.getStr(R.string.connection_error);
			// the streams are closed and a half-written image goes
			try {
				if (in != null)
					in.close();
				if (out != null) {
					out.close();
					TuneStar.getApp().deleteFile(req.filename);
				}
			} catch (Exception closing) {
			}
		}
		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putInt("action", req.action);
		bundle.putBoolean("showProgress", req.showProgress);
		if (imgOk) {
			bundle.putString("file", req.filename);
			// imgSize is echoed so the handler knows which image size was requested.
			bundle.putInt("imgSize", req.imgSize);
		} else {
			bundle.putString("reason", reason);
		}
		msg.setData(bundle);
		// This method has no TuneStar.getHandler fallback and posts only to the listener's
		// handler.
		app.getHandler().sendMessage(msg);
	}
	
	/**
	 * Per-request values read by the methods above; which field means what depends on the action.
	 */
	protected class RequestParams {

		String name, password, album, user, encoding, msisdn, filename,
				facebookToken;
		boolean showProgress = false;
		int action, songId, imgSize;
		private String uri;

		/**
		 * Overloads rather than overrides Object.equals and compares only name, uri, action and
		 * songId. Two requests that differ only in, say, filename or password compare equal.
		 */
		boolean equals(RequestParams req) {
			boolean isEqual = checkStrings(this.name, req.name);
			if (isEqual) {
				isEqual = checkStrings(this.uri, req.uri);
				if (isEqual) {
					isEqual = this.action == req.action;
					if (isEqual)
						isEqual = this.songId == req.songId;
				}
			}
			return isEqual;
		}

		/**
		 * Null-safe string equality: two nulls are equal, a single null is unequal, and otherwise
		 * String.equals decides.
		 */
		boolean checkStrings(String s1, String s2) {
			boolean result = false;
			if (s1 == null) {
				if (s2 == null)
					result = true;
			} else
				if (s2 != null)
					result = s1.equals(s2);
			return result;
		}

		String getUri() {
			return uri;
		}

		void setUri(String uri) {
			// Only spaces are encoded, so "a b" becomes "a%20b" and all other characters stay as
			// given.
			this.uri = uri.replaceAll(" ", "%20");
		}
	}
}
