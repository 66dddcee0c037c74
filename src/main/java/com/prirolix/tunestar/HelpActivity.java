/*
 * Shows an expandable FAQ list and a help dialog, plus home and search buttons that send control
 * back to the caller or on to a search. onCreate reads the FAQ string array once and builds one
 * group map per entry and exactly one child per group. Each child holds a local asset URL, and
 * both lists feed an adapter whose overrides inflate custom rows and load each child URL into a
 * WebView. The title array, headerData and childData share one index, so group i pairs title i
 * with page i+1. Each time the screen returns, onResume resets the info button, hides the search
 * layout and clears the search text.
 */
package com.prirolix.tunestar;

import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.prirolix.tunestar.gui.SearchViewManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HelpActivity extends ExpandableListActivity implements View.OnClickListener, 
																	ExpandableListView.OnChildClickListener{
	
	private final static String TITLE = "title";
	private final static String TEXT = "text";
	
	/**
	 * Group data for the adapter: one map per FAQ title under the TITLE key, filled in array
	 * order.
	 */
	private ArrayList<HashMap<String, String>> headerData;
    /**
     * Child data: for each group a one-element list whose map holds the asset URL under the TEXT
     * key.
     */
    private ArrayList<ArrayList<HashMap<String, Object>>> childData;
    
    private View btnHome;
    private View btnSearch;
    private EditText textSearch;
    private SearchViewManager searchView;
    private Button btnInfo;
	private ProgressBar progressBar;
    /**
     * FAQ titles loaded in onCreate; they must be set before createHeaderData and createChildData
     * run, since both loop over its length.
     */
    private String[] array;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help);
	
		array = getResources().getStringArray(R.array.array_faq);
		
		 final LayoutInflater layoutInflater = 
		            (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		headerData = new ArrayList<HashMap<String, String>>();
        childData = new ArrayList<ArrayList<HashMap<String, Object>>>();

        // Both builders read array, so they run after it is loaded and before the adapter is
        // created from the lists they fill.
        createHeaderData();
        createChildData();
        
        // The child layout is 0 and no child keys are mapped, so the base adapter binds nothing
        // into child rows; newChildView and getChildView below supply and fill them instead.
        SimpleExpandableListAdapter mAdapter = new SimpleExpandableListAdapter(
        		this,
        		headerData,
        		R.layout.help_title,
        		new String[] {TITLE},
        		new int[] {R.id.helpTitle},
				childData,
				0,
				null, 
				new int[] {}
        		) {
        	
        	@Override
            public View getGroupView(int groupPosition, boolean isExpanded,
                    View convertView, ViewGroup parent) {
                View v = super.getGroupView(groupPosition, isExpanded, convertView, parent);
                
                TextView text = (TextView)v.findViewById(R.id.helpTitle);
                // Overwrites the TITLE binding with the array entry at the same position, which is
                // the same string as long as headerData keeps array order.
                text.setText(array[groupPosition]);
                
                return v;
            }

            @Override 
            public View newGroupView(boolean isExpanded, ViewGroup parent) {
                return layoutInflater.inflate(R.layout.help_title, null, false);
            }
            
            @Override
            public View getChildView(int groupPosition, int childPosition,
                    boolean isLastChild, View convertView, ViewGroup parent) {
            	
                View v = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
                WebView webView = (WebView)v.findViewById(R.id.faqWebView);
                // Color 0 is fully transparent, so the row background shows through behind the
                // page.
                webView.setBackgroundColor(0);
                
                // Each group has one child, so childPosition is 0 and this is the map built for
                // groupPosition in createChildData.
                Map<String, String> hMap = (HashMap<String, String>)getChild(groupPosition, childPosition);
                webView.loadUrl(hMap.get(TEXT));
                
                return v;
            }
            
            @Override 
            public View newChildView(boolean isLastChild, ViewGroup parent) {
                return layoutInflater.inflate(R.layout.help_text, null, false);
            }
        };
        
        setListAdapter(mAdapter);
        btnInfo = (Button)findViewById(R.id.btnInfo);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
        
    	btnHome = findViewById(R.id.btnHome);
		btnHome.setOnClickListener(this);
		btnSearch = findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		textSearch = (EditText)findViewById(R.id.searchText);
		searchView = new SearchViewManager((RelativeLayout)findViewById(R.id.searchLayout),
															btnHome,
															findViewById(R.id.helpTitle),
															findViewById(R.id.sep1));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Only ever called with true here, so the progress bar stays hidden and the info button
		// stays clickable.
		setButtonInfo(true);
		
		searchView.hideSearchView();
		textSearch.setText("");
	}
	
	private void setButtonInfo(boolean active) {
		if(active) { 
			progressBar.setVisibility(View.INVISIBLE);
			btnInfo.setVisibility(View.VISIBLE);
			btnInfo.setClickable(true);
		} else {
			progressBar.setVisibility(View.VISIBLE);
			btnInfo.setVisibility(View.INVISIBLE);
			btnInfo.setClickable(false);
		}
	}
	
	public void onInfoClick(View v) {
		// Id 1 is the only id onCreateDialog builds; the framework keeps the created dialog and
		// reuses it on later calls.
		showDialog(1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case 1:
				dialog = createInfoDialog();
				break;
			default :
				dialog = null;
		}
		return dialog;
	}
	
	private final Dialog createInfoDialog() {
		
		Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.help_dialog);
		dialog.setCancelable(true);
		
		((TextView)dialog.findViewById(R.id.dialogTitle)).setText("Hilfe");
		WebView webView = (WebView)dialog.findViewById(R.id.infoWebView);
		webView.loadUrl("file:///android_asset/settingshelp.html");
		
		Button btn = (Button)dialog.findViewById(R.id.btnDialog);
		btn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				// Dismissing rather than removing keeps the managed dialog for the next
				// showDialog(1).
				dismissDialog(1);
			}
		});
		
		return dialog;
	}
	
	private void createHeaderData() {
		for(int i=0; i<array.length; i++) {
			HashMap<String, String> groupData = new HashMap<String, String>();
			groupData.put(TITLE, array[i]);
			headerData.add(groupData);
		}
	}
	
	private void createChildData() { 
		
		for(int i=0; i<array.length; i++) {
			
			ArrayList<HashMap<String, Object>> groupData = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> map = new HashMap<String, Object>();
			
			// FAQ pages are numbered from 1
			String file = "file:///android_asset/faq"+(i+1)+".html";
			
			map.put(TEXT, file);
			groupData.add(map);
			
			// For group index i = 2, this child points at faq3.html and sits under title array[2].
			childData.add(groupData);
		}
	}

	
	public void onClick(View v) {
		if (v.getId() == R.id.btnHome) {
			setResult(R.id.RESULT_CODE_HOME);
			finish();
		}
		if (v.getId() == R.id.btnSearch) onSearchClick(v);
	}
	public void onSearchClick(View v) {
		// A non-empty query goes to SearchActivity under the search extra with REQUEST_SEARCH as
		// request code; an empty field starts no search and calls setSearchView on the search view
		// manager instead.
		if(textSearch.length() > 0) {
			Intent intent = new Intent(this, SearchActivity.class);
			intent.putExtra("search", textSearch.getText().toString());
			startActivityForResult(intent, R.id.REQUEST_SEARCH);
		} else searchView.setSearchView();
	}

	/**
	 * requestCode is not checked, so any launched screen returning the home code finishes this one
	 * as well; every other result leaves it open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Home pressed in a search started here goes on to the home screen.
		if (resultCode == R.id.RESULT_CODE_HOME) {
			setResult(R.id.RESULT_CODE_HOME);
			finish();
		}
	}
}
