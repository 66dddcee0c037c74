package com.prirolix.tunestar.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.prirolix.tunestar.R;

public class SmsReceiver extends BroadcastReceiver implements Runnable {
  
  private TuneStarService service;
  private volatile boolean restart;
  private volatile boolean expectSms;
  private volatile boolean running;

  
  SmsReceiver(TuneStarService _service) {

    service = _service;
    restart = false;
    expectSms = false;
    running = false;
  }
  
  
  // Synchronized: the woken timeout thread goes on only after the new expectation is set.
  public synchronized void setExpectSms(boolean expectSms) {
    
    restart = true;
    if (running) {
      synchronized (this) {
        notify();
      }
    } else {
      // marked at once, so that a second call right after starts no second thread
      running = true;
      new Thread(this).start();
    }
    this.expectSms = expectSms;
    TuneStarService.log("--- expecting SMS: " + expectSms);
  }
  
  
  public void run() {
    
    running = true;
    TuneStarService.log("--- SMS timeout thread started");
    // Stop expecting the SMS after two minutes unless restarted.
    while (restart) {
      restart = false;
      try {
        synchronized (this) {
          wait(120000);
          // a restart keeps the expectation for another two minutes
          if (!restart) {
            expectSms = false;
          }
        }
      } catch (Exception e) {}
    }
    running = false;
    TuneStarService.log("--- SMS timeout thread died");
  }
  

  @Override
  public void onReceive(Context context, Intent intent) {

    // Get the SMS message.
    Bundle bundle = intent.getExtras();

    String str = "";

    // Retrieve the SMS message received.
    if (bundle != null) {

      Object[] pdus = (Object[]) bundle.get("pdus");

      // Only read one SMS message.
      SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdus[0]);
      String body = sms.getMessageBody();
      String address = sms.getOriginatingAddress();
      str += "SMS from " + address + ": ";
      str += body;
      if ((address.equals("82280") || address.equals("TuneStar")) && body.length() == 32 && expectSms) {
        abortBroadcast();
        
        // Pass the verification code on to the service.
        Bundle resultBundle = new Bundle();
        resultBundle.putInt("action", R.id.ACTION_SMS_RECEIVED);
        resultBundle.putString("md5", body);
        service.sendMessage(resultBundle);
        synchronized (this) {
          notify();
        }
      }

      TuneStarService.log("--- sms received, " + str);
    }
  }
}
