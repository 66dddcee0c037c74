/*
 * Describes a track by artist, track, file and a selection flag, with the display text "artist -
 * track" built once in the constructor; equality and hash use only that text.
 */
package com.prirolix.tunestar.player;

public class TrackInfo {
	public String artist;
	public String track;
	public String text;
	public String file;
	public boolean selected;
	
	public TrackInfo(String artist, String track, String file, boolean selected) {
		this.artist = artist;
		this.track = track;
		// Fixed at construction: later changes to artist or track do not update text, so equality
		// also stays unchanged.
		this.text = artist + " - " + track;
		this.file = file;
		this.selected = selected;
	}	

	@Override
	public boolean equals(Object o) {
	    boolean result = false;
	    if (o instanceof TrackInfo) {
	    	TrackInfo info = (TrackInfo) o;
	        result = info.text.equals(this.text);
	    } else {
	        result = super.equals(o);
	    }
	    return result;
	}

	// Equal infos have the same text, so they hash alike.
	@Override
	public int hashCode() {
		return text.hashCode();
	}

}
