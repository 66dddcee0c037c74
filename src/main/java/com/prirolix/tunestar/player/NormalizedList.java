/*
 * Records which local tracks are volume-normalized and decides for each playlist whether the next
 * pass applies or undoes normalization. setStatus must run before getFiles, getFilesNumber or
 * update, because it builds the lists they read.
 */
package com.prirolix.tunestar.player;

import com.prirolix.tunestar.TuneStar;

import java.util.ArrayList;

public class NormalizedList {
	/**
	 * Tracks recorded as normalized, filled by add and changed by update.
	 */
	private ArrayList<String> files;
	private ArrayList<String> filesToProcess;
	private ArrayList<String> filesPlaylist;
	private boolean normalize;
	
	public NormalizedList(){
		files = new ArrayList<String>();
	}
	
	public void add(String track){
		files.add(track);
	}
	
	public boolean setStatus(ArrayList<PlaylistEntry> playlist) {
		filesToProcess = new ArrayList<String>();
		filesPlaylist = new ArrayList<String>();
		
		for (PlaylistEntry entry : playlist) {
			
			// normalize works only with local file names
			if(!entry.file.startsWith("http")){
				filesPlaylist.add(entry.file);
				if (!files.contains(entry.file)) {
					filesToProcess.add(entry.file);
				}
			}
		}
		
		// normalize only if there are tracks to process
		if (filesToProcess.isEmpty())
			normalize = false;
		else
			normalize = true;

		TuneStar.log("Files in DB : " + files.size());
		TuneStar.log("Files to Process : " + filesToProcess.size());
		TuneStar.log("Normalize : " + normalize);
		
		return normalize;
	}

	public boolean doNormalization() {
		return normalize;
	}

	public ArrayList<String> getFiles() {
		return normalize? filesToProcess : filesPlaylist;
	}

	public int getFilesNumber() {
		return normalize? filesToProcess.size() : filesPlaylist.size();
	}
	
	/**
	 * Applying records the processed tracks, and undoing removes all of the playlist's local
	 * tracks, and both report the change to the app.
	 */
	public void update(){
		if (normalize){
			files.addAll(filesToProcess);
			TuneStar.getApp().updateNormalized(filesToProcess, false);
		}else{
			files.removeAll(filesPlaylist);
			TuneStar.getApp().updateNormalized(filesPlaylist, true);
		}
	}
}
