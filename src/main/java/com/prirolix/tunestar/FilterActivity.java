/*
 * Shows a single-choice list of filter options picked by the "type" extra, and pre-selects the
 * option equal to the "filter" extra. Tapping a radio button selects that row and redraws the
 * list. Depending on the request type, the choice is then returned to the caller, opens a
 * downloads group screen, or is refused with a toast for non-premium genre picks. The items list
 * is filled by one setup method in onCreate and rewritten by the click handler. A home result from
 * the child screen is passed further up.
 */
package com.prirolix.tunestar;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.prirolix.tunestar.adapter.FilterAdapter;

import java.util.ArrayList;

public class FilterActivity extends ListActivity{
	
	private ArrayList<FilterRow> items;
	private int intentId;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
	 super.onCreate(savedInstanceState);
	 
	 requestWindowFeature(Window.FEATURE_NO_TITLE);
		
      setContentView(R.layout.filter);
      items = new ArrayList<FilterRow>();
      intentId = getIntent().getIntExtra("type", 0);
      
      switch(intentId) {
    	case R.id.REQUEST_CHARTS_FILTER: {
  			setChartsFilter();
    		break;
    	}
    	case R.id.REQUEST_DOWNLOADS_FILTER: {
    		setDownloadsFilter();
      		break;
      	}
    	case R.id.REQUEST_GENRE_FILTER: {
    		setGenreFilter();
      		break;
      	}
    	case R.id.REQUEST_ALBUM_FILTER: {
    		setAlbumFilter();
      		break;	
      	}
      }
            
	}

	private void setAlbumFilter() {
		String filter = getIntent().getStringExtra("filter");
		for(String s: TuneStar.albumFilterList) {
			boolean status = false;
			// A missing "filter" extra leaves every row unselected, because equals(null) is false.
			if(s.equals(filter))
				status = true;
			items.add(new FilterRow(s, status));
		}
		displayFilter();
	}
	
	private void setChartsFilter() {
		String filter = getIntent().getStringExtra("filter");
		for(String s: TuneStar.chartsFilterList) {
			boolean status = false;
			if(s.equals(filter))
				status = true;
			items.add(new FilterRow(s, status));
		}
		displayFilter();
	}
	
	private void setDownloadsFilter() {
		String filter = getIntent().getStringExtra("filter");
		for(String s: TuneStar.downloadsFilterList) {
			boolean status = false;
			if(s.equals(filter))
				status = true;
			items.add(new FilterRow(s, status));
		}
		displayFilter();
	}
	
	private void setGenreFilter() {
		String filter = getIntent().getStringExtra("filter");
		for(String s: TuneStar.genreFilterList) {
			boolean status = false;
			if(s.equals(filter))
				status = true;
			items.add(new FilterRow(s, status));
		}
		displayFilter();
	}
	
	
	private void displayFilter() {
	
		// A new adapter is built on each call over the same items list, so status changes show
		// after a redraw.
		FilterAdapter fa = new FilterAdapter(FilterActivity.this, R.layout.filter_row, items);
		setListAdapter(fa);
	}


	public void onRadioClick(View v) {
		
		String detail = "";
		// The tag must hold the row position as an Integer; a missing tag throws when it is
		// unboxed.
		int position = (Integer) v.getTag();
		
		for(int i=0; i < items.size(); i++) {
			if(i == position){
				detail = items.get(i).description;
				items.get(i).setStatus(true);
			}
			else
				items.get(i).setStatus(false);
		}
		
		displayFilter();
		
		if(intentId == R.id.REQUEST_DOWNLOADS_FILTER) {
			// The first downloads option closes the screen without a result; any other opens the
			// group screen and waits for its result.
			if(!detail.equals(TuneStar.downloadsFilterList[0])) {
				Intent intent = new Intent(FilterActivity.this, DownloadsGroupActivity.class);
				intent.putExtra("detail", detail);
				startActivityForResult(intent, 0);
			}
			else {
				finish();
			}
		}
		else if(intentId == R.id.REQUEST_GENRE_FILTER) {
			// only the first genre filter is available without a premium membership
			if(position > 0 && (!TuneStar.isLoggedIn || !TuneStarUser.user.isGoldOrPlatin())) {
				Toast toast = Toast.makeText(getApplicationContext(), "Bitte" + " " + "upgrade deine Mitgliedschaft auf Premium", Toast.LENGTH_SHORT);
			    toast.show();
			    return;
			}
			
			// The caller's own intent is sent back, with its filter extra replaced by the chosen
			// description.
			setResult(R.id.RESULT_OK, getIntent().putExtra("filter", detail));
			finish();
		}
		else{
			setResult(R.id.RESULT_OK, getIntent().putExtra("filter", detail));
			finish();
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other results keep this screen open; clearing the flag leaves the forwarded home code to
		// close the parent.
		if(resultCode == R.id.RESULT_CODE_HOME || TuneStar.homeRequest) {
			TuneStar.homeRequest = false;
			setResult(R.id.RESULT_CODE_HOME);
			finish();
		}
	}

}
