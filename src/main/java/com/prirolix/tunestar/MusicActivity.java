/*
 * Runs the music section: a menu of charts, albums and genres shown inside a PlayerView, plus an
 * options menu and dialogs for normalizing the playlist. Selecting a menu entry minimizes the
 * player and starts the matching activity for a result. The returned result codes, together with
 * the static TuneStar.homeRequest and loginRequest flags, decide whether this activity finishes
 * and which code it passes up. The options menu depends on whether the player is closed: settings
 * and login or logout when it is closed, normalization and clearing the playlist when it is open.
 * Once started, the Normalizer calls onTrackNormalized for each track to advance the progress bar
 * until it reports finished.
 */
package com.prirolix.tunestar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prirolix.tunestar.gui.MenuController;
import com.prirolix.tunestar.gui.MenuView;
import com.prirolix.tunestar.gui.SelectListener;
import com.prirolix.tunestar.player.Normalizer;
import com.prirolix.tunestar.player.PlayerView;
import com.prirolix.tunestar.util.Util;

public class MusicActivity extends Activity implements SelectListener, MenuItem.OnMenuItemClickListener, Normalizer.OnTrackNormalize
{
  public static final int MENU_ITEM_CHARTS = 1;
  public static final int MENU_ITEM_ALBUM = 2;
  public static final int MENU_ITEM_GENRE = 3;

  private MenuController controller;
  private PlayerView player;
  private MenuView menu;
  private Activity activity;
  /**
   * Assigned in onPrepareDialog, so onTrackNormalized depends on the normalize dialog having been
   * shown first.
   */
  private ProgressBar normalizeProgress;
  private Normalizer normalizer;
  public void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    requestWindowFeature( Window.FEATURE_NO_TITLE );

    activity = this;

    MenuView.MenuItem[] items = new MenuView.MenuItem[3];
    items[0] = new MenuView.MenuItem( MENU_ITEM_CHARTS, null, null, "Charts" );
    items[1] = new MenuView.MenuItem( MENU_ITEM_ALBUM, null, null, "Alben" );
    items[2] = new MenuView.MenuItem( MENU_ITEM_GENRE, null, null, "Genres" );
    // The menu becomes the player's main view, and the PlayerView, not the menu, is set as the
    // content view.
    menu = new MenuView( this, items, "Musik", false );
    // This activity is passed in as the SelectListener, whose onItemSelected receives the
    // MENU_ITEM_* ids.
    controller = new MenuController( menu, this );

    player = new PlayerView( this, null );
    player.setMainView( menu );
    setContentView( player );
    
    normalizer = new Normalizer( this );
  }

  public boolean onKeyDown( int keyCode, KeyEvent event )
  {
    boolean ok = false;
    TuneStar.log( "--- onKeyDown" );
    // Only the first back event of a key repeat goes to the player. If the player does not consume
    // it, the default back handling runs.
    if( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 )
    {
      ok = player.onKeyBack();
    }
    return (!ok ? super.onKeyDown( keyCode, event ) : true);
  }

  public void onResume()
  {
    super.onResume();
    // This also runs on return from a started activity, so the entry tapped before leaving is
    // reset.
    menu.setSelected( -1 );
  }

  protected void onActivityResult( int requestCode, int resultCode, Intent data )
  {
    // These are separate ifs, not else-ifs, so several can match and the last setResult wins. For
    // example, ACTION_CLOSE arriving while loginRequest is true sets CLOSE and then LOGIN, so the
    // caller sees LOGIN. The static flags let a deeper activity request home or login whatever
    // result code arrives, and they are cleared here so each request acts only once.
    if( resultCode == R.id.RESULT_CODE_HOME || TuneStar.homeRequest )
    {
      TuneStar.homeRequest = false;
      finish();
    }
    if ( resultCode == R.id.ACTION_CLOSE )
    {
      setResult( R.id.ACTION_CLOSE );
      finish();
    }
    if ( resultCode == R.id.ACTION_LOGIN || TuneStar.loginRequest )
    {
      TuneStar.loginRequest = false;
      setResult( R.id.ACTION_LOGIN );
      finish();
    }
    if ( resultCode == R.id.ACTION_LOGOUT )
    {
      setResult( R.id.ACTION_LOGOUT );
      finish();
    }
  }

  public void onItemSelected( int positionId )
  {
      // The player is minimized and paused before any activity starts, and this also happens for
      // an id that matches no entry.
      player.minimize();
      Util.makeAPause();
      if( positionId == MENU_ITEM_CHARTS )
      {
        Intent intent = new Intent( this, ChartsActivity.class);
        startActivityForResult( intent, R.id.REQUEST_CODE_CHARTS );
      }
      if( positionId == MENU_ITEM_ALBUM )
      {
        Intent intent = new Intent( this, AlbumActivity.class);
        startActivityForResult( intent, R.id.REQUEST_CODE_ALBUM );
      }
      if( positionId == MENU_ITEM_GENRE )
      {
        Intent intent = new Intent( this, GenreActivity.class);
        startActivityForResult( intent, R.id.REQUEST_CODE_GENRE );
      }
  }    
 
  /*************************************************************************************************************
   * Dialogs for normalization
   ************************************************************************************************************/
  
  private final static int DIALOG_NORMALIZE = 5;
  private final static int DIALOG_NORMALIZE_INFO = 6;

  @Override
  protected Dialog onCreateDialog( int id )
  {
    // Ids other than the two normalize dialogs return null.
    Dialog dialog = null;
    switch( id )
    {
      case DIALOG_NORMALIZE:
        dialog = createNormalizeDialog();
        break;
      case DIALOG_NORMALIZE_INFO:
        dialog = createInfoNormalizeDialog();
        break;
    }
    return dialog;
  }
   
  @Override
  protected void onPrepareDialog( int id, Dialog dialog )
  {
    /* Normalisierung */
    if( id == DIALOG_NORMALIZE )
    {
      // onPrepareDialog runs before every showing, so Start is re-enabled and its label is
      // recomputed each time. setStatus returning true gives "Start"; false gives the alternate
      // label.
      Button btnStart = (Button) dialog.findViewById( R.id.btnStart );
      btnStart.setEnabled( true );
      if( TuneStar.normalizedList.setStatus( player.getPlaylist() ) )
      {
        btnStart.setText( "Start" );
      }
      else
      {
        btnStart.setText( "Wiederherstellen" );
      }
      normalizeProgress = (ProgressBar) dialog.findViewById( R.id.normalizeProgress );
      normalizeProgress.setProgress( 0 );
      // The maximum is the file count from normalizedList, and each callback adds one, so 4 files
      // fill the bar after four onTrackNormalized calls.
      normalizeProgress.setMax( TuneStar.normalizedList.getFilesNumber() );
    }
  }
  /*
   * dialog
   */
  private final Dialog createInfoNormalizeDialog()
  {
    Dialog dialog = new Dialog( this, R.style.FullHeightDialog );
    dialog.setContentView( R.layout.help_dialog );
    dialog.setCancelable( true );
 
    TextView title = (TextView) dialog.findViewById( R.id.dialogTitle );
    title.setText( "Normalisierung" );
    WebView webView = (WebView) dialog.findViewById( R.id.infoWebView );
    webView.loadUrl( "file:///android_asset/normalizehelp.html" );
 
    Button btnClose = (Button) dialog.findViewById( R.id.btnDialog );
    btnClose.setOnClickListener( new OnClickListener()
    {
      public void onClick( View v )
      {
        dismissDialog( DIALOG_NORMALIZE_INFO );
      }
    } );
    return dialog; 
  }
  /*
   * dialog
   */
  private final Dialog createNormalizeDialog()
  {
    Dialog dialog = new Dialog( this, R.style.FullHeightDialog );
    dialog.setContentView( R.layout.normalize_dialog );
    // The dialog is not cancelable, so only btnClose can close it, and only while Start is
    // enabled.
    dialog.setCancelable( false );
 
    TextView title = (TextView) dialog.findViewById( R.id.normalizeTitle );
    Button btnInfo = (Button) dialog.findViewById( R.id.btnInfo );
    final Button btnStart = (Button) dialog.findViewById( R.id.btnStart );
    final Button btnClose = (Button) dialog.findViewById( R.id.btnClose );
 
    title.setText( "Normalisierung" );
    btnStart.setOnClickListener( new OnClickListener()
    {
      public void onClick( View v )
      {
        // Disabling Start also signals to the close button that a run is in progress.
        // onPrepareDialog re-enables it the next time the dialog is shown.
        btnStart.setEnabled( false );
        normalizer.start();
      }
    } );
    btnInfo.setOnClickListener( new OnClickListener()
    {
      public void onClick( View v )
      {
        showDialog( DIALOG_NORMALIZE_INFO );
      }
    } );
    btnClose.setOnClickListener( new OnClickListener()
    {
      public void onClick( View v )
      {
        if( btnStart.isEnabled() )
        {
          dismissDialog( DIALOG_NORMALIZE );
        }
        else
        {
          Toast toast = Toast.makeText( getApplicationContext(), "Betrieb in progress, bitte warten", Toast.LENGTH_LONG );
          toast.show();
        }
      }
    } );
    return dialog; 
  }
  /* Options Menu
   * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
   */
  public boolean onCreateOptionsMenu( Menu menu )
  {
    super.onCreateOptionsMenu( menu );
    return true;
  }
  /*
   * onPrepareOptionsMenu
   */
  public boolean onPrepareOptionsMenu( Menu menu )
  {
    super.onPrepareOptionsMenu( menu );
    
    // The order values 1 and 2 (Menu.FIRST and Menu.FIRST + 1) are what onMenuItemClick tests, and
    // their meaning depends on whether the player is closed.
    final int groupId = 0; 
    final int menuItemOrder = Menu.FIRST;
    
    // Zuruecksetzen des Menues
    menu.clear();
    // The menu is cleared and rebuilt each time it opens, because its items depend on the player
    // state and the login flag.
    if( player.isClosed() )
    {
      menu.add( groupId, menuItemOrder, menuItemOrder, "Einstellungen" ).setOnMenuItemClickListener( this );
      if( TuneStar.isLoggedIn )
      {
        menu.add( groupId, menuItemOrder + 1, menuItemOrder + 1, "Logout" ).setOnMenuItemClickListener( this );
      }
      else
      {
        menu.add( groupId, menuItemOrder + 1, menuItemOrder + 1, "Login" ).setOnMenuItemClickListener( this );
      }
    }
    else
    {
      menu.add( groupId, menuItemOrder, menuItemOrder, "Normalisierung" ).setOnMenuItemClickListener( this );
      menu.add( groupId, menuItemOrder + 1, menuItemOrder + 1, "Playlist l\u00f6schen" ).setOnMenuItemClickListener( this );
    }
    return true;
  }
  
  public boolean onMenuItemClick( MenuItem item )
  {
      if( player.isClosed() )
      {
        /* Einstellungen */
        if( item.getOrder() == 1 )
        {
          Intent intent = new Intent( this, SettingsActivity.class);
          startActivityForResult( intent, 0 );
        }
        /* Login / Logout */
        if( item.getOrder() == 2 )
        {
          // Logout clears the static login flag and finishes this activity with ACTION_LOGOUT for
          // the activity that started it.
          if( TuneStar.isLoggedIn )
          {
            setResult( R.id.ACTION_LOGOUT );
            TuneStar.isLoggedIn = false;
            finish();
          }
          else
          {
            Intent intent = new Intent( activity, LoginActivity.class);
            startActivityForResult( intent, 0 );
          }
        }
      }
      else
      {
        // An empty playlist blocks both player actions and shows a toast instead.
        if( player.isEmpty() )
        {
          Toast toast = Toast.makeText( this, "Du hast keine Songs in Deine Playliste", Toast.LENGTH_SHORT );
          toast.show();
        }
        else
        {
            if( item.getOrder() == 1 )
            {
              // Normalization is refused whenever onlyStreaming returns true, and the dialog is
              // not shown.
              if( player.onlyStreaming() )
              {
                Toast toast = Toast.makeText( this, "Streaming songs cannot be normalized", Toast.LENGTH_SHORT );
                toast.show();
              }
              else
              {
                showDialog( DIALOG_NORMALIZE );
              }
            }
            if( item.getOrder() == 2 )
            {
              player.deletePlaylist();
            }
        }
      }
      // Returning false does not consume the click, so the default options item handling can still
      // run.
      return false;
    }

  /**
   * Relies on normalizeProgress having been set in onPrepareDialog. When finished is true, the
   * normalize dialog must already have been created through showDialog for dismissDialog to accept
   * its id.
   */
  public void onTrackNormalized( boolean finished )
  {
    int progress = normalizeProgress.getProgress();
    progress++;
    normalizeProgress.setProgress( progress );
    if( finished ){
      dismissDialog( DIALOG_NORMALIZE );
    }
  }
}
