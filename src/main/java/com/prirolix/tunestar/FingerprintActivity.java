/*
 * Records a microphone sample into the cache folder as 3GP with AMR, counting seconds with a
 * Handler on the main thread. At SAMPLE_SECONDS, or on a second tap, recording stops and the file
 * is uploaded through the transceiver. A result list is shown through setChartsData and
 * displayFingerprints, and resetFingerprint restores the idle state. Members without gold or
 * platin need a positive free count in the settings, and each of their uploads updates the count
 * through the app.
 */
package com.prirolix.tunestar;

import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prirolix.tunestar.adapter.ChartsEntry;
import com.prirolix.tunestar.http.Transceiver;

import java.io.File;
import java.util.ArrayList;

/**
 * Song recognition: records a sample of SAMPLE_SECONDS from the microphone (a second tap stops
 * earlier), uploads it and lists the matching songs, which can be recorded into the wishlist.
 * Members without Premium have a number of free recognitions.
 */
public class FingerprintActivity extends TrackListActivity {

	static final int SAMPLE_SECONDS = 10;

	private FingerprintEventHandler handler;
	private ImageButton btnRecord;
	private SeekBar seekBarAudio;
	private TextView textProgressTime;
	private TextView fingerprintMessage;
	private MediaRecorder recorder;
	/**
	 * Seconds recorded so far; reset at each start and used as the seek bar's progress.
	 */
	private int seconds;
	private final Handler clock = new Handler();
	/**
	 * Runs once a second; after the tenth tick the label reads 0:10 and the sample is uploaded
	 * instead of posting another tick.
	 */
	private final Runnable tick = new Runnable() {
		public void run() {
			seconds++;
			seekBarAudio.setProgress(seconds);
			textProgressTime.setText(String.format("0:%02d", seconds));
			if (seconds >= SAMPLE_SECONDS)
				stopAndUpload();
			else
				clock.postDelayed(this, 1000);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fingerprint);
		handler = new FingerprintEventHandler(this);
		transceiver = new Transceiver(this);
		setViews(R.id.fingerprintTitle);
		btnRecord = (ImageButton) findViewById(R.id.btnRecord);
		btnRecord.setOnClickListener(this);
		seekBarAudio = (SeekBar) findViewById(R.id.seekBarAudio);
		seekBarAudio.setMax(SAMPLE_SECONDS);
		textProgressTime = (TextView) findViewById(R.id.textProgressTime);
		fingerprintMessage = (TextView) findViewById(R.id.fingerprintMessage);
		setButtonInfo(true);
	}

	/** Where the sample is recorded. */
	File getSampleFile() {
		return new File(getCacheDir(), "sample.3gp");
	}

	private boolean unlimited() {
		return TuneStar.isLoggedIn && TuneStarUser.user.isGoldOrPlatin();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Other views are left to the base class.
		if (v.getId() != R.id.btnRecord)
			return;
		// A running recorder means this tap stops early and uploads what was recorded so far.
		if (recorder != null) {
			stopAndUpload();
		} else if (!unlimited() && TuneStarSettings.settings.getFingerprintRequests() <= 0) {
			fingerprintMessage.setText("Deine freien Musikerkennungen sind aufgebraucht. Mit Premium erkennst Du unbegrenzt.");
		} else {
			try {
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.setOutputFile(getSampleFile().getAbsolutePath());
				recorder.prepare();
				recorder.start();
			} catch (Exception e) {
				TuneStar.logError("recorder: " + e);
				recorder = null;
				fingerprintMessage.setText("Das Mikrofon ist nicht verfügbar");
				return;
			}
			seconds = 0;
			btnRecord.setImageResource(R.drawable.fingerprint_stop);
			fingerprintMessage.setText("Aufnahme läuft ...");
			// The first tick is posted only once recording has started.
			clock.postDelayed(tick, 1000);
		}
	}

	private void stopAndUpload() {
		// The pending tick is removed first so it cannot fire after the recorder is gone.
		clock.removeCallbacks(tick);
		recorder.stop();
		recorder.release();
		recorder = null;
		btnRecord.setImageResource(R.drawable.fingerprint_search);
		fingerprintMessage.setText("Suche läuft ...");
		setButtonInfo(false);
		// Unlimited members are not counted, and the count changes at upload rather than at the
		// start of recording.
		if (!unlimited())
			TuneStar.getApp().updateFingerprint();
		transceiver.upload(getSampleFile().getAbsolutePath());
	}

	public void setChartsData(ArrayList<ChartsEntry> data) {
		chartsData = data;
	}

	public void displayFingerprints() {
		showRows(chartsData, true);
		btnRecord.setImageResource(R.drawable.fingerprint_start);
		fingerprintMessage.setText(chartsData.isEmpty() ? "Leider wurde kein passender Song gefunden" : "");
	}

	public void resetFingerprint() {
		btnRecord.setImageResource(R.drawable.fingerprint_start);
		fingerprintMessage.setText("");
		setButtonInfo(true);
	}

	/** Only songs of the store's catalogue can be recorded. */
	@Override
	String refusal(ChartsEntry entry) {
		// Entries not marked available with "1" are refused with a message naming the track; the
		// others follow the base rule.
		return "1".equals(entry.getTrackAvailable()) ? super.refusal(entry) : "\"" + entry.getTrack()
				+ "\" ist leider nicht im Katalog";
	}

	@Override
	boolean recordsMarked() {
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving during a recording discards it without upload or count change, with the tick
		// removed before release.
		if (recorder != null) {
			clock.removeCallbacks(tick);
			recorder.release();
			recorder = null;
			resetFingerprint();
		}
	}

	String helpTitle() {
		return "Musikerkennung";
	}

	String helpPage() {
		return "fingerprinthelp.html";
	}

	public Handler getHandler() {
		return handler;
	}
}
