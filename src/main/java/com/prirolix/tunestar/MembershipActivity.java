/*
 * Shows a comparison of free and premium membership features as a list, with an info dialog for
 * each row and buttons that lead to registration or to the premium screen. onCreate builds nine
 * MemberType rows indexed by the DIALOG_* constants and hands them to MemberAdapter. A tapped
 * row's tag is its index, and onRowClick passes it to showDialog, so the dialog id equals the row
 * index. createMemberDialog picks the title and a bundled HTML page through the shared position
 * field. Close, login and upgrade results from the started activities are passed up to the caller
 * with setResult, and this activity then finishes.
 */
package com.prirolix.tunestar;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.prirolix.tunestar.adapter.MemberAdapter;
import com.prirolix.tunestar.gui.ButtonMember;
import com.flurry.android.FlurryAgent;

public class MembershipActivity extends ListActivity implements OnClickListener
{
  /**
   * These values serve as row indexes and as dialog ids at once. They must stay within 0..8
   * because they index the nine-element array in onCreate.
   */
  public static final int DIALOG_SEARCH = 0;
  public static final int DIALOG_SONGS = 1;
  public static final int DIALOG_SAVE = 2;
  public static final int DIALOG_DOWNLOADS = 3;
  public static final int DIALOG_PLAYER = 4;
  public static final int DIALOG_FRIENDS = 5;
  public static final int DIALOG_SPECIALS = 6;
  public static final int DIALOG_TIME = 7;
  public static final int DIALOG_PRICE = 8;

  public static final int DIALOG_MEMBER = 0;

  private ButtonMember btnMember;
  /**
   * Index of the last shown row. onRowClick and onCreateDialog write it; createMemberDialog and
   * the close button's listener read it.
   */
  private int position;

  public void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature( Window.FEATURE_NO_TITLE );
    setContentView( R.layout.member );
    
    // Each row holds a label, whether the feature is ticked for free and for premium, and
    // condition texts with Y offsets. Rows whose condition texts are null pass 0 for both offsets.
    MemberType[] array = new MemberType[9];
    array[DIALOG_SEARCH] = new MemberType( "Suche", true, true, null, null, 0, 0 );
    array[DIALOG_SONGS] = new MemberType( "Songauswahl", false, false, "TOP 20$Charts", "Komplette$Auswahl", 30, 32 );
    array[DIALOG_SAVE] = new MemberType( "MP3 Speichern", false, false, "max.$50 Songs", "max.$250 Songs", 30, 26 );
    array[DIALOG_DOWNLOADS] = new MemberType( "Downloads", false, false, "max.$50 Songs","max.$50 Songs/Woche", 30, 24 );
    array[DIALOG_PLAYER] = new MemberType( "MP3 Player", true, true, null, null, 0, 0 );
    array[DIALOG_FRIENDS] = new MemberType( "Freunde", true, true, null, null, 0, 0 );
    array[DIALOG_SPECIALS] = new MemberType( "Specials & Themes", false, true, null, null, 0, 0 );
    array[DIALOG_TIME] = new MemberType( "Mindest-Laufzeit", false, false, "14 Tage","ab 1 Woche", 2, 6 );
    array[DIALOG_PRICE] = new MemberType( "Preis", false, false, "Kostenlos", "ab 1,99 Euro", 6, 4 );

    MemberAdapter adapter = new MemberAdapter( this, R.layout.member_row, array );
    setListAdapter( adapter );
    
    // Buttons
    Button btnFree = (Button) findViewById( R.id.btnFree );
    Button btnPremium = (Button) findViewById( R.id.btnPremium );
    // The free button is hidden once the user is logged in, because it only starts registration.
    if( TuneStar.isLoggedIn )
    {
      btnFree.setClickable( false );
      btnFree.setVisibility( View.INVISIBLE );
    }
    else
    {
      btnFree.setClickable( true );
      btnFree.setVisibility( View.VISIBLE );
    }
    // Overlay for user off
    if( TuneStarUser.user != null && TuneStarUser.user.isOff() )
    {
      // This check runs after the login check, so when isOff() is true the free button stays
      // hidden whether or not the user is logged in.
      btnFree.setClickable( false );
      btnFree.setVisibility( View.INVISIBLE );
    }
    btnFree.setOnClickListener( this );
    btnPremium.setOnClickListener( this );
  }
  
  /**
   * The clicked view must be a ButtonMember. It is kept so the close button can clear its selected
   * state afterwards.
   */
  public void onRowClick( View view )
  {
    btnMember = (ButtonMember) view;
    // The tag must hold an Integer row index from 0 to 8, and that index becomes the dialog id.
    position = (Integer) view.getTag();
    showDialog( position );
  }

  /* onCreateDialog
   */
  @Override
  protected Dialog onCreateDialog( int id )
  {
    // The content is chosen by position, which is the id: onRowClick shows the dialog under id ==
    // position, and a dialog restored in a new instance (after a rotation) comes only with its id.
    // The Activity keeps one dialog per id.
    position = id;
    return createMemberDialog();
  }

  /* dialog
   * 
   */
  private final Dialog createMemberDialog() 
  {
    // The Activity creates this only the first time each id is shown and reuses it afterwards, so
    // the switch below runs once per id.
    Dialog dialog = new Dialog( this, R.style.FullHeightDialog );
    dialog.setContentView( R.layout.member_dialog );
    dialog.setCancelable( true );

    TextView title = (TextView) dialog.findViewById( R.id.dialogTitle );
    WebView webView = (WebView) dialog.findViewById( R.id.infoWebView );
    // A position outside 0..8 matches no case, which leaves the title and the web view unset.
    switch( position )
    {
      case DIALOG_SEARCH:
        title.setText( "Suche" );
        webView.loadUrl( "file:///android_asset/search.html" );
        break;
      case DIALOG_SONGS:
        title.setText( "Songsauswahl" );
        webView.loadUrl( "file:///android_asset/songs.html" );
        break;
      case DIALOG_SAVE:
        title.setText( "MP3 Speichern" );
        webView.loadUrl( "file:///android_asset/save.html" );
        break;
      case DIALOG_DOWNLOADS:
        title.setText( "Downloads" );
        webView.loadUrl( "file:///android_asset/downloads.html" );
        break;
      case DIALOG_PLAYER:
        title.setText( "MP3 Player" );
        webView.loadUrl( "file:///android_asset/player.html" );
        break;
      case DIALOG_FRIENDS:
        title.setText( "Freunde einladen" );
        webView.loadUrl( "file:///android_asset/friends.html" );
        break;
      case DIALOG_SPECIALS:
        title.setText( "Specials & Themen" );
        webView.loadUrl( "file:///android_asset/specials.html" );
        break;
      case DIALOG_TIME:
        title.setText( "Laufzeit" );
        webView.loadUrl( "file:///android_asset/time.html" );
        break;
      case DIALOG_PRICE:
        title.setText( "Preis" );
        webView.loadUrl( "file:///android_asset/price.html" );
        break;
    }

    Button btnClose = (Button) dialog.findViewById( R.id.btnDialog );
    btnClose.setOnClickListener( new OnClickListener()
    {
      public void onClick( View v ) 
      {
        // position is read at click time, not when the dialog was built. Each case dismisses the
        // id equal to position, which is the id of the dialog that is currently open.
        switch( position )
        {
          case DIALOG_SEARCH:
            dismissDialog( DIALOG_SEARCH );
            break;
          case DIALOG_SONGS:
            dismissDialog( DIALOG_SONGS );
            break;
          case DIALOG_SAVE:
            dismissDialog( DIALOG_SAVE );
            break;
          case DIALOG_DOWNLOADS:
            dismissDialog( DIALOG_DOWNLOADS );
            break;
          case DIALOG_PLAYER:
            dismissDialog( DIALOG_PLAYER );
            break;
          case DIALOG_FRIENDS:
            dismissDialog( DIALOG_FRIENDS );
            break;
          case DIALOG_SPECIALS:
            dismissDialog( DIALOG_SPECIALS );
            break;
          case DIALOG_TIME:
            dismissDialog( DIALOG_TIME );
            break;
          case DIALOG_PRICE:
            dismissDialog( DIALOG_PRICE );
            break;
        }
        // a dialog restored after a rotation has no row tapped in this instance
        if( btnMember != null )
          btnMember.setSelected( false );
      }
    } );

    return dialog; 
  }

  /* Buttons
   * @see android.view.View.OnClickListener#onClick(android.view.View)
   */
  public void onClick( View v )
  {
    // Both buttons start their activity with request code 0, and onActivityResult looks only at
    // the result code.
    if( v.getId() == R.id.btnFree )
    {
      FlurryAgent.onEvent( "Click Free" );
      Intent intent = new Intent( this, RegisterActivity.class );
      startActivityForResult( intent, 0);
    }
    else if( v.getId() == R.id.btnPremium )
    {
      FlurryAgent.onEvent( "Click Premium" );
      Intent intent = new Intent( this, PremiumActivity.class );
      // A password passed to this activity takes precedence. The Facebook token and id are
      // forwarded only when both extras are present.
      if( getIntent().hasExtra( "password" ) )
      {
        intent.putExtra("password", getIntent().getStringExtra("password"));
      }
      else if( getIntent().hasExtra( "facebookToken" ) && getIntent().hasExtra( "facebookId" ) )
      {
        intent.putExtra("facebookToken", getIntent().getStringExtra("facebookToken"));
        intent.putExtra("facebookId", getIntent().getStringExtra("facebookId"));
      }
      startActivityForResult( intent, 0);
    }
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // The analytics session opened here lasts until onStop ends it.
    FlurryAgent.onStartSession( this, "YOUR_FLURRY_API_KEY" );
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    FlurryAgent.onEndSession( this );
  }

  /*
   * onActivityResult
   */
  protected void onActivityResult( int requestCode, int resultCode, Intent data )
  {
    // Close, login and upgrade results finish this activity and pass the same code up, with the
    // intent data forwarded only for login. Any other result leaves the screen open.
    if (resultCode == R.id.ACTION_CLOSE)
    {
      setResult(R.id.ACTION_CLOSE ); // Schliessen
      finish();
    }
    else if (resultCode == R.id.ACTION_LOGIN)
    {
      setResult(R.id.ACTION_LOGIN, data ); // Zum Login
      finish();
    }
    else if (resultCode == PremiumActivity.RESULT_UPGRADED)
    {
      TuneStar.log("--- MembershipActivity::upgrade ok, finishing ...");
      setResult(PremiumActivity.RESULT_UPGRADED);
      finish();
    }
  }

  /**
   * This is an inner, non-static class, so each instance needs an enclosing MembershipActivity,
   * which is why it is built inside onCreate.
   */
  public class MemberType
  {
    public String service;
    public boolean setForFree;
    public boolean setForPremium;
    public String freeConditions;
    public String premiumConditions;
    /**
     * Vertical offsets for the free and premium condition texts. They are 0 wherever the matching
     * text is null.
     */
    public int textFreeYOffset;
    public int textPremiumYOffset;

    public MemberType( String service, boolean setForFree, boolean setForPremium, String freeConditions, String premiumConditions, int textFreeYOffset, int textPremiumYOffset )
    {
      this.service = service;
      this.setForFree = setForFree;
      this.setForPremium = setForPremium;
      this.freeConditions = freeConditions;
      this.premiumConditions = premiumConditions;
      this.textFreeYOffset = textFreeYOffset;
      this.textPremiumYOffset = textPremiumYOffset;
    }
  }
}
