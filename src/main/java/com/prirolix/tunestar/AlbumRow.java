package com.prirolix.tunestar;

/**
 * List row object containing details of an album.
 */
public class AlbumRow extends WishlistRow {
	private String rating;
	private int coverIndex;
	
    /**
	 * Creates a new row object containing details of an album.
	 */
	public AlbumRow(String song, String artist, boolean status,
			String coverUrl, String rating) {
		super(song, artist, status, coverUrl);
		this.rating = rating;
		// nextInt(19) yields a cover index from 0 to 18 inclusive.
		coverIndex = TuneStar.randomGenerator.nextInt(19);
	}
	
	/**
	 * Returns 0 when rating is null or not a whole number, because parseInt then throws
	 * NumberFormatException.
	 */
	public int getRating() {
		int intRating = 0;
		try {
			intRating = Integer.parseInt(rating);
		} catch (NumberFormatException ex) {}
		return intRating;
	}
	
	@Override
	public int getCoverIndex() {
		return coverIndex;
	}
}
