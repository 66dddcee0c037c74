/*
 * Gives the HTTP client a Context and the Handler for result messages.
 */
package com.prirolix.tunestar.http;

import android.content.Context;
import android.os.Handler;

public interface TuneStarHttpClientListener {

	public Context getContext();
	public Handler getHandler();

}
