/*
 * Holds one page of search results: the page number, the counts of track, album and artist
 * results, and the result entries. All values are set once in the constructor and are only read
 * afterwards. The list is kept by reference, so any later change the caller makes to it shows
 * through getSearchData.
 */
package com.prirolix.tunestar;

import com.prirolix.tunestar.adapter.ChartsEntry;

import java.util.ArrayList;

public class MemoSearch
{
  private int page;
  private int trackResults;
  private int albumResults;
  private int artistResults;
  private ArrayList<ChartsEntry> searchData;

  public MemoSearch( int page,int trackResults,int albumResults, int artistResults, ArrayList<ChartsEntry> searchData )
  {
    this.page = page;
    this.trackResults = trackResults;
    this.albumResults = albumResults;
    this.artistResults = artistResults;
    this.searchData = searchData;
  }
  
  public int getPage()
  {
    return page;
  }
  
  public int getTrackResults()
  {
    return trackResults;
  }

  public int getAlbumResults()
  {
    return albumResults;
  }
  
  public int getArtistResults()
  {
    return artistResults;
  }

  public ArrayList<ChartsEntry> getSearchData()
  {
    return searchData;
  }
}
