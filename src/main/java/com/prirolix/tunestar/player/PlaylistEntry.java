/*
 * Holds one playlist row: artist, track, file, selection flags and the display text "artist -
 * track", built once in the constructor. Equality and hashing use only that text, so entries with
 * the same artist and track but different files count as equal, which is how Player finds and
 * removes entries.
 */
package com.prirolix.tunestar.player;

public class PlaylistEntry {
	public String artist;
	public String track;
	public String text;
	public String file;
	public boolean highlighted;
	public boolean selected;
	
	public PlaylistEntry(String artist, String track, String file, boolean selected) {
		this.artist = artist;
		this.track = track;
		this.text = artist + " - " + track;
		this.selected = selected;
		this.file = file;
	}
		
	/**
	 * Parses a string of at least four parts joined by "<#SEP#>". For example,
	 * "A<#SEP#>B<#SEP#>f.mp3<#SEP#>true" yields artist A, track B, file f.mp3 and selected true;
	 * any value other than "true" means not selected.
	 */
	public PlaylistEntry(String bundle) {
		String[] atoms = bundle.split("<#SEP#>");
		this.artist = atoms[0];
		this.track = atoms[1];
		this.text = artist + " - " + track;
		this.file = atoms[2];
		this.selected = atoms[3].equals("true");
	}
	
	@Override
	public boolean equals(Object o) {
	    boolean result = false;
	    if (o instanceof PlaylistEntry) {
	    	PlaylistEntry entry = (PlaylistEntry) o;
	        // Text alone decides equality; file and selection flags are ignored.
	        result = entry.text.equals(this.text);
	    } else {
	        result = super.equals(o);
	    }
	    return result;
	}

	// Equal entries have the same text, so they hash alike.
	@Override
	public int hashCode() {
		return text.hashCode();
	}

}
