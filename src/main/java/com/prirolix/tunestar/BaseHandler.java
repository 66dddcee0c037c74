package com.prirolix.tunestar;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 *	Provides the basic functionality for the handlers displayed in other activities. Unpacks the
 *	information delivered in a {@link Bundle}.
 */
public abstract class BaseHandler extends Handler {
   
    /**
     * Subclasses see only the message's data Bundle, not its what or arg fields. Handling runs on
     * the thread of the handler's Looper.
     */
    @Override
    public void handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        onMessageReceived(bundle);
    }

    /**
     * Is delivered by a bundle sent by the transceiver when an action has been done in the
     * TuneStar web-service. Extending classes will implement the behavior when a response
     * from the web-service has been received.
     * 
     * @param bundle a bundle containing the XML response from the web-service.
     */
    public abstract void onMessageReceived(Bundle bundle);
}
