/*
 * Checks on a background thread whether a newer app version exists and publishes the outcome in
 * appStatus for callers to poll. run() sets RUNNING, posts to the version endpoint with basic
 * authentication, reads the whole response body as text, and passes it to the XML parser. A
 * non-200 reply, any exception or an empty parsed version gives ERROR; a match with the built-in
 * version string gives LAST, and any other version gives UPDATE.
 */
package com.prirolix.tunestar.util;

import com.prirolix.tunestar.TuneStar;
import com.prirolix.tunestar.UpdateStatus;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class UpdateController extends Thread {

	private DefaultHttpClient client = null;
	private UpdateStatus appStatus;
	
	public UpdateController() {
		super("updateController");
		HttpParams httpParameters = new BasicHttpParams();
		// 30 seconds to establish the connection.
		int timeoutConnection = 30000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		//Set the default socket timeout (SO_TIMEOUT) 
		//in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 30000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		client = new DefaultHttpClient(httpParameters);
	}
	
	public UpdateStatus getAppStatus() {
		return appStatus;
	}
	
	public void setAppStatus(UpdateStatus appStatus) {
		this.appStatus = appStatus;
	}

	@Override
	public void run() {
		String xml = "";
		appStatus = UpdateStatus.RUNNING;
		
		HttpPost post_method = new HttpPost("http://tunestar.example/api/version");
    	post_method.setHeader("Authorization",	"Basic " +	Base64.encodeBytes("USERNAME:PASSWORD".getBytes()));
		
		TuneStar.log("calling URL: http://tunestar.example/api/version");
		try {
    		HttpResponse resp = client.execute(post_method);
    		
    		StatusLine status = resp.getStatusLine();

    		if(status.getStatusCode() == HttpStatus.SC_OK) {
    			
    			byte[] buff = new byte[4096];
    			
    			InputStream stream = resp.getEntity().getContent();
    			
    			// read returns -1 at the end of the stream, which ends the loop; each chunk of up
    			// to 4096 bytes is decoded with the platform default charset and appended.
    			int readCount = stream.read(buff);
    			int readTotal=0;
    			TuneStar.log("readCount: " + readCount);
    			while(readCount > 0) {
    				readTotal += readCount;
    				xml += new String(buff, 0, readCount);
    				readCount = stream.read(buff);
    				TuneStar.log("readCount: " + readCount);
    			}
    			stream.close();
    			TuneStar.log("--- xml: " + xml);
    		} else {
    			appStatus = UpdateStatus.ERROR;
    		}
    	} catch (Exception e) {
    		appStatus = UpdateStatus.ERROR;
    	}
		// Parsing runs only after a successful download, so xml holds the full response body here.
		if(appStatus != UpdateStatus.ERROR) {
			String lastVersion = TuneStarXmlParser.parseXmlVersion(xml);
			if(lastVersion.equals("")) {
				appStatus = UpdateStatus.ERROR;
			} else {
				// Equal to the built-in version means up to date; any different string, older or
				// newer, reports UPDATE.
				if(lastVersion.equals("2.3.1")) {
					appStatus = UpdateStatus.LAST;
				} else {
					appStatus = UpdateStatus.UPDATE;
				}
			}
		}
		TuneStar.log("App Status " + appStatus);
	}
}
