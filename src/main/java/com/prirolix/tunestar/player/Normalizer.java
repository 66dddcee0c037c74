/*
 * Runs the native Mp3Gain normalize call on a background thread over the list chosen by
 * TuneStar.normalizedList, applying or undoing gain as that list says. After each file the thread
 * posts a message. The handler, bound to the creating thread's looper, counts down and reports
 * progress, and on the last file it reports done and records the result.
 */
package com.prirolix.tunestar.player;

import android.os.Handler;
import android.os.Message;

import com.prirolix.tunestar.TuneStar;

import java.util.ArrayList;

public class Normalizer {

	// Load native library
	static {
		System.loadLibrary("Mp3Gain");
	}

	private static native void normalize(String filename, int undo);

	private int listLength;
	private OnTrackNormalize listener;

	public Normalizer(OnTrackNormalize listener) {
		this.listener = listener;
	}

	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// listLength is set in start before the thread runs, so it reaches zero on the last
			// file's message. An empty list sends no message, so done is never reported.
			listLength--;
			if (listLength == 0){
				listener.onTrackNormalized(true);
				TuneStar.normalizedList.update();
			}
			else
				listener.onTrackNormalized(false);
		}
	};

	public void start() {
		// normalize files list in separated thread
		listLength = TuneStar.normalizedList.getFilesNumber();
		NormalizeThread thread = new NormalizeThread(handler,
				TuneStar.normalizedList.getFiles());
		thread.start();
	}

	public class NormalizeThread extends Thread {
		ArrayList<String> files;
		Handler handler;

		public NormalizeThread(Handler handler, ArrayList<String> files) {
			super("NormalizeThread");
			this.handler = handler;
			this.files = files;
		}

		@Override
		public void run() {
			for (int i = 0; i < files.size(); i++) {
				// The mode is read from the shared list on each iteration.
				if (TuneStar.normalizedList.doNormalization()){
					// The second argument is 0 to apply gain and 1 to undo it.
					normalize(files.get(i), 0);
					TuneStar.log("Normalized : " + files.get(i));
				}
				else{
					normalize(files.get(i), 1);
					TuneStar.log("Undo Normalized : " + files.get(i));
				}
	
				notifyHandler();
			}
		}

		private void notifyHandler() {
			Message msg = handler.obtainMessage();
			handler.sendMessage(msg);
		}
	}

	public interface OnTrackNormalize {
		public void onTrackNormalized(boolean done);
	}
}
