/*
 * Holds one charts list entry on top of the wishlist fields: chart position, album, trend, an
 * in-progress flag, an availability string and a cover index.
 */
package com.prirolix.tunestar;

/**
 * List row object containing details of a charts row.
 */
public class ChartsRow extends WishlistRow {
	private int position;
    private String album;
    private boolean inProgress;
    private int trend;
    private String trackAvailable;
    /**
     * An index in 0..18 drawn from nextInt(19), fixed for the row's lifetime.
     */
    private int coverIndex;

    /**
	 * Creates a new row object containing a charts row.
	 */
	public ChartsRow(int songId, String song, String artist,
			boolean status, String coverUrl, int position,
			String album, int trend ) {
		super(songId, song, artist, status, coverUrl);
		this.position = position;
		this.album = album;
		// Every new row starts not in progress and with an empty availability string.
		this.inProgress = false;
		this.trend = trend;
		this.trackAvailable = "";
		this.coverIndex = TuneStar.randomGenerator.nextInt(19);
	}
	
	public ChartsRow(int songId, String song, String artist,
			boolean status, String coverUrl, int position,
			String album, int trend, int coverIndex ) {
		super(songId, song, artist, status, coverUrl);
		this.position = position;
		this.album = album;
		this.inProgress = false;
		this.trend = trend;
		this.trackAvailable = "";
		// A value of -1 asks for a random cover, as in the first constructor. Any other value,
		// such as 5, is kept, so a rebuilt row can reuse its earlier cover.
		if (coverIndex == -1) {
			this.coverIndex = TuneStar.randomGenerator.nextInt(19);
		} else {
			this.coverIndex = coverIndex;			
		}
	}
	
	public int getPosition() {
		return position;
	}
	
	public String getAlbum() {
		return album;
	}
	
	public void setInProgress(boolean inProgress) {
		this.inProgress = inProgress;
	}
	
	@Override
	public boolean getInProgress() {
		return inProgress;
	}
	
	public int getTrend() {
		return trend;
	}
	
	@Override
	public int getCoverIndex() {
    	return coverIndex;
    }
	
	public String getTrackAvailable() {
		return trackAvailable;
	}
	public void setTrackAvailable(String trackAvailable) {
		this.trackAvailable = trackAvailable;
	}
}
