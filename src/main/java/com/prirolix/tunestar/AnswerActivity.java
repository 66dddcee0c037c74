/*
 * Shows a list of feedback questions that expand to their answers, plus a help dialog and a home
 * button. Answers come either from the shared TuneStar.answerData cache or from
 * transceiver.getFeedback(), whose result arrives through setResponse. Both paths run prepareData,
 * which turns answerData into the header and child lists, and then displayAnswers, which binds
 * those lists to the screen. The progress bar stays visible until an adapter is set. onStop writes
 * answerData back into the cache, so a later resume skips the request once answers have been
 * loaded.
 */
package com.prirolix.tunestar;

import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.prirolix.tunestar.adapter.AnswerEntry;
import com.prirolix.tunestar.http.Transceiver;
import com.prirolix.tunestar.http.TuneStarHttpClientListener;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AnswerActivity extends ExpandableListActivity implements View.OnClickListener, TuneStarHttpClientListener {
    private static final String QUESTION = "question";
    private static final String ANSWER = "answer";
	
    private Button btnInfo;
	private ProgressBar progressBar;
	private Transceiver transceiver;
	private FeedbackEventHandler handler;
	private View btnHome;
	
    private ArrayList<AnswerEntry> answerData;
	private ArrayList<HashMap<String, String>> headerData;
	private ArrayList<ArrayList<HashMap<String, Object>>> childData;

	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);     
        // requestWindowFeature has to run before setContentView, or Android throws an exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.answer);
        setViewById();
    	
        transceiver = new Transceiver(this);
        handler = new FeedbackEventHandler(this);
        
        // Starting with an empty list means that if no response arrives before onStop, an empty
        // list is cached and the next onResume sends the request again.
        answerData = new ArrayList<AnswerEntry>();
        headerData = new ArrayList<HashMap<String, String>>();
        childData = new ArrayList<ArrayList<HashMap<String,Object>>>();
    }

    private void setViewById() {
        btnInfo = (Button) findViewById(R.id.btnInfo);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        btnHome = findViewById(R.id.btnHome);
        btnHome.setOnClickListener(this);
    }

	protected void onResume() {
        super.onResume();
        // Passing false shows the progress bar and hides and disables the info button until
        // displayAnswers runs.
        setButtonInfo(false);
        
        // Cached answers are shown without a request; without them the answers are fetched.
        if (!TuneStar.answerData.isEmpty()) {
            answerData = TuneStar.answerData;
            prepareData();
            displayAnswers();
            
        } else {
    		transceiver.getFeedback();
        }
    }
	
    protected void onStart() {
        super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onEvent("Read feedback");
    }
	
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		// Saving here lets the next onResume, in this instance or a new one, draw the list without
		// a request.
		TuneStar.answerData = answerData;
	}
	
	/**
	 * true is the loaded state, with the spinner hidden and the info button shown and clickable;
	 * false is the loading state.
	 */
	private void setButtonInfo(boolean type) {
    	if (type) {
    		progressBar.setVisibility(View.INVISIBLE);
        	btnInfo.setVisibility(View.VISIBLE);
        	btnInfo.setClickable(true);
    	} else {
    		progressBar.setVisibility(View.VISIBLE);
        	btnInfo.setVisibility(View.INVISIBLE);
        	btnInfo.setClickable(false);
    	}
    }
	
	
	private void prepareData() {
        // New lists on each call stop repeated resumes or responses from appending duplicate
        // groups to the earlier ones.
        headerData = new ArrayList<HashMap<String, String>>();
        childData = new ArrayList<ArrayList<HashMap<String,Object>>>();
        
		createHeaderData();
        createChildData();
    }
	
    private void createHeaderData() {         
        // Group i holds the question of answer i, so list positions line up with answerData
        // indexes, which getGroupView relies on.
        for (int i = 0; i < answerData.size(); i++) {
        	HashMap<String, String> groupData = new HashMap<String, String>();
            groupData.put(QUESTION, answerData.get(i).getQuestion());
            headerData.add(groupData);
        }
    }
    
    private void createChildData() {
    	// Each group gets exactly one child map, so expanding a question shows a single answer
    	// row; three answers give three groups of one child each.
    	for (int i = 0; i < answerData.size(); i++) {
    		ArrayList<HashMap<String, Object>> groupData = new ArrayList<HashMap<String, Object>>();
    		
    		HashMap<String, Object> map = new HashMap<String, Object>();
            map.put(ANSWER, answerData.get(i).getAnswer());
        	groupData.add(map);
        	childData.add(groupData);
    	}
    }
    
    
	/**
	 * Replaces the current answers rather than merging them, then rebuilds and redraws the list.
	 */
	public void setResponse(ArrayList<AnswerEntry> items) {
		this.answerData = items;
		prepareData();
        displayAnswers();
	}


	public void onClick(View v) {
		if (v.getId() == R.id.btnHome) finish();
	}
	
	/**
	 * showDialog(1) builds the dialog through onCreateDialog on first use; the id must match case
	 * 1 there and the dismissDialog(1) call on the close button.
	 */
	public void onInfoClick(View v) {
        showDialog(1);
    }
	
	@Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	
    	switch(id) {
    		case 1: 					dialog = createInfoDialog(); 			break;
    		// Any id other than 1 gets no dialog.
    		default:					dialog = null; 							break;
    	}
    	return dialog;
    }
    
    private final Dialog createInfoDialog() {
    	Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
        dialog.setContentView(R.layout.help_dialog);
        dialog.setCancelable(true);
        TextView textView = (TextView) dialog.findViewById(R.id.dialogTitle);
        textView.setText("Feedback");
        WebView infoWebView = (WebView) dialog.findViewById(R.id.infoWebView);
        // The help text is a bundled asset HTML page, rendered in the dialog's WebView.
        infoWebView.loadUrl("file:///android_asset/answerhelp.html");
        
        Button btnClose = (Button) dialog.findViewById(R.id.btnDialog);
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	dismissDialog(1);
            }
        });
        return dialog;
    }
	
    private void displayAnswers() {
    	// Held final so the anonymous adapter below can use it to inflate its rows.
    	final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
    	// The child from/to mappings are empty and the child layout id is 0, so nothing is bound
    	// automatically. Instead, newChildView and getChildView below inflate answer_text and set
    	// the answer text themselves.
    	SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(	
    			this, headerData, R.layout.answer_title,
    			new String[] { QUESTION }, new int[] { R.id.feedbackQuestion },
    			childData, 0,
    			null, new int[] {}   			
    	) {
    		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    			View view = super.getGroupView(groupPosition, isExpanded, convertView, parent);
    			TextView tvType = (TextView) view.findViewById(R.id.feedbackKind);
    			TextView tvTitle = (TextView) view.findViewById(R.id.feedbackTitle);
    			TextView tvQuestion = (TextView) view.findViewById(R.id.feedbackQuestion);
    			
    			// Type, title and question are read straight from answerData by position, not from
    			// headerData, so answerData must still match the lists the adapter was built from.
    			tvType.setText(answerData.get(groupPosition).getType());    			
    			tvTitle.setText(answerData.get(groupPosition).getTitle());    			
    			tvQuestion.setText(answerData.get(groupPosition).getQuestion());
    			return view;
    		}
    			
    		public View newGroupView(boolean isExpanded, ViewGroup parent) {
    			return layoutInflater.inflate(R.layout.answer_title, null, false);
    		}
    			
    		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    			View view = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
    			TextView textView = (TextView) view.findViewById(R.id.feedbackAnswer);
    			textView.setText((String) ((Map<String, Object>) getChild(groupPosition, childPosition)).get(ANSWER));
    			return view;
    		}
    			
    		public View newChildView(boolean isLastChild, ViewGroup parent) {
    			return layoutInflater.inflate(R.layout.answer_text, null, false);
    		}
    	};
    	setListAdapter(adapter);
    	// Only at this point is the spinner replaced by the info button.
    	setButtonInfo(true);
    }
	
	public Handler getHandler() {
		return handler;
	}

	public Context getContext() {
		return this;
	}
}
