/*
 * Counts down the given seconds on its own thread, checking once a second, then sends one empty
 * message to the handler unless finish() was called first.
 */
package com.prirolix.tunestar.util;

import android.os.Handler;
import android.os.Message;

public class TimerThread extends Thread {
	
	private int seconds;
	private Handler handler;
	private volatile boolean running;
	
	public TimerThread(int seconds, Handler handler) {
		super("TimerThread");
		this.seconds = seconds;
		this.handler = handler;
		this.running = true;
	}
	
	public void finish() {
		this.running = false;
	}
	
	@Override
	public void run() {
		for(int i=0; i<seconds; i++) {
			if(running) {
				try {
					// Interruptions are ignored and the countdown continues.
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			} else {
				break;
			}
		}
		if(running) {
			Message msg = handler.obtainMessage();
			handler.sendMessage(msg);
		}
	}
}
