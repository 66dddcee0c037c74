/*
 * Runs the app's home screen. It builds a five-entry icon menu and a search bar, places both
 * inside a player view, and sends menu picks, options-menu picks and dialog buttons either to
 * other activities or to the shared state on TuneStar. The search bar opens and closes by sliding
 * a separator image, and onAnimationEnd swaps which widgets are visible only once each slide has
 * finished. Dialogs are built once in onCreateDialog and refreshed in onPrepareDialog before each
 * later showing. The normalize dialog starts a Normalizer whose per-track callbacks move a
 * progress bar, and an update banner driven by the update controller's status is slid away through
 * a timer and handler.
 */
package com.prirolix.tunestar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prirolix.tunestar.gui.MenuController;
import com.prirolix.tunestar.gui.MenuView;
import com.prirolix.tunestar.gui.SelectListener;
import com.prirolix.tunestar.player.Normalizer;
import com.prirolix.tunestar.player.Normalizer.OnTrackNormalize;
import com.prirolix.tunestar.player.PlayerView;
import com.prirolix.tunestar.util.TimerThread;
import com.prirolix.tunestar.util.Util;
import com.flurry.android.FlurryAgent;

public class HomeActivity extends Activity implements SelectListener, OnMenuItemClickListener, AnimationListener, OnClickListener, OnTrackNormalize, OnKeyListener {

    /**
     * Root content view. It holds the menu and the search widgets, and it answers the back-key,
     * playlist and open/closed queries that the menus and key handling depend on.
     */
    private PlayerView player;
    private MenuView menu;
    private MenuController controller;

    private Button btnSearch;
    private ImageButton mic;
    private EditText textSearch;
    private ImageView separator;
    private ImageView separatorAnim;
    private TextView textUpdate;
    /**
     * Progress bar of the normalize dialog. It is looked up again each time the dialog is created
     * or prepared, so onTrackNormalized always advances the bar of the dialog currently on screen.
     */
    private ProgressBar normalizeProgress;
    private Activity activity;
    /**
     * Gets this activity as its callback. Its run starts from the normalize dialog's Start button,
     * and each processed track reports back through onTrackNormalized.
     */
    private Normalizer normalizer;
    /**
     * Stays null unless the app status was LAST at creation. onPause uses the null check to decide
     * whether to stop it and mark the status CLOSED.
     */
    private TimerThread timer;

    /**
     * Created during construction on the main thread, so messages sent to it, such as from the
     * timer, run here and may start view animations. Any message slides the update banner up,
     * whatever it contains.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            textUpdate.startAnimation(animationUpdate);
        }
    };

    /**
     * Ids given to the main MenuView entries and matched in onItemSelected.
     */
    public final static int MENU_ITEM_MUSIC        = 1;
    public final static int MENU_ITEM_WISHLIST     = 2;
    public final static int MENU_ITEM_DOWNLOADS    = 3;
    public final static int MENU_ITEM_SETTINGS     = 4;
    public final static int MENU_ITEM_SEARCH       = 5;

    /**
     * Ids passed to showDialog and switched on in onCreateDialog. Their values only need to be
     * distinct.
     */
    private final static int DIALOG_FEEDBACK       = 0;
    private final static int DIALOG_RECOMMEND      = 2;
    private final static int DIALOG_NORMALIZE      = 5;
    private final static int DIALOG_HELP_NORMALIZE = 6;

    //animacje
    TranslateAnimation animationTranslate;
    /**
     * animationReverse slides the separator back up. animationUpdate slides the update banner up
     * and has no listener, so onAnimationEnd never receives it.
     */
    TranslateAnimation animationReverse;
    TranslateAnimation animationUpdate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order below matters. The title feature must be requested before setContentView, and
        // the animations and search widgets must exist before the player receives them.
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because the framework rejects window features requested
        // after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Kept so the anonymous dialog listeners can build intents with this activity as their
        // context.
        activity = this;

        // ikonki menu glownego
        Bitmap icon1    = BitmapFactory.decodeResource(getResources(), R.drawable.music);
        // Each menu entry needs a normal bitmap and a selected bitmap.
        Bitmap icon1sel = BitmapFactory.decodeResource(getResources(), R.drawable.music_sel);

        Bitmap icon2    = BitmapFactory.decodeResource(getResources(), R.drawable.wishlist);
        Bitmap icon2sel = BitmapFactory.decodeResource(getResources(), R.drawable.wishlist_sel);

        Bitmap icon3    = BitmapFactory.decodeResource(getResources(), R.drawable.downloads);
        Bitmap icon3sel = BitmapFactory.decodeResource(getResources(), R.drawable.downloads_sel);

        Bitmap icon4    = BitmapFactory.decodeResource(getResources(), R.drawable.settings);
        Bitmap icon4sel = BitmapFactory.decodeResource(getResources(), R.drawable.settings_sel);

        Bitmap icon5 = BitmapFactory.decodeResource(getResources(), R.drawable.search_menu);
        Bitmap icon5sel = BitmapFactory.decodeResource(getResources(), R.drawable.search_menu_sel);

        MenuView.MenuItem[] items = {
                new MenuView.MenuItem(MENU_ITEM_MUSIC, icon1, icon1sel, "Musik"),
                new MenuView.MenuItem(MENU_ITEM_WISHLIST, icon2, icon2sel, "Wunschliste"),
                new MenuView.MenuItem(MENU_ITEM_DOWNLOADS, icon3, icon3sel, "Downloads"),
                new MenuView.MenuItem(MENU_ITEM_SETTINGS, icon4, icon4sel, "Einstellungen"),
                new MenuView.MenuItem(MENU_ITEM_SEARCH, icon5, icon5sel, "Suche")
        };

        menu = new MenuView(this, items, null, true);

        //inicjalizacja animacji
        setAnimations();

        //layoout do wyszukiwarki
        setSearchLayout(items.length);

        // last step, set the layout for this activity
        player = new PlayerView(this, null);
        // The player shows the menu as its main content and is handed the search widgets built in
        // setSearchLayout.
        player.setMainView(menu);
        player.setSearchView(separator, separatorAnim, textSearch, btnSearch, mic, textUpdate);

        setContentView(player);

        // The playback notification starts the app with the player open.
        if (getIntent().getBooleanExtra("showPlayer", false)) player.showPlayer();

        // The search field, the Go button and the moving separator start hidden. onItemSelected
        // reads textSearch's INVISIBLE state to choose a slide down, so this starting state makes
        // the first search tap open the bar.
        textSearch.setVisibility(View.INVISIBLE);
        btnSearch.setVisibility(View.INVISIBLE);
        separatorAnim.setVisibility(View.INVISIBLE);

        controller = new MenuController(menu, this);

        if (!TuneStar.isLoggedIn) Toast.makeText(getApplicationContext(), getResources().getString(R.string.login), Toast.LENGTH_LONG).show();

        // createRecommendDialog clears this flag, so later instances of this activity skip the
        // dialog while the flag stays false.
        if (TuneStar.displayRecommendDialog) showDialog(DIALOG_RECOMMEND);

        normalizer = new Normalizer(this);

        timer = null;
        // A timer starts only when the app is already current. It receives the handler, whose
        // messages slide the "up to date" banner away.
        if (TuneStar.updateController.getAppStatus() == UpdateStatus.LAST)
        {
            timer = new TimerThread(5, handler);
            timer.start();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case DIALOG_FEEDBACK:
                dialog = createFeedbackDialog();
                break;
            case DIALOG_RECOMMEND:
                dialog = createRecommendDialog();
                break;
            case DIALOG_NORMALIZE:
                dialog = createNormalizeDialog();
                break;
            case DIALOG_HELP_NORMALIZE:
                dialog = createInfoNormalizeDialog();
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == DIALOG_NORMALIZE) {

            Button btnStart = (Button) dialog.findViewById(R.id.btnStart);
            btnStart.setEnabled(true);

            // A true result labels the button "Start"; false labels it "Undo".
            if (TuneStar.normalizedList.setStatus(player.getPlaylist())) {
                btnStart.setText("Start");
            } else {
                btnStart.setText("Undo");
            }

            normalizeProgress = (ProgressBar) dialog.findViewById(R.id.normalizeProgress);
            normalizeProgress.setProgress(0);
            normalizeProgress.setMax(TuneStar.normalizedList.getFilesNumber());
        }
    }

    /**
     * Close and Remind both store a recommend value of true. Market and Remove store false, and
     * Market also dismisses the dialog before opening the store search.
     */
    private final Dialog createRecommendDialog() {

        // Cleared as soon as the dialog is built, so it does not come back through onCreate's
        // check.
        TuneStar.displayRecommendDialog = false;

        final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
        dialog.setContentView(R.layout.recommend_dialog);
        dialog.setCancelable(true);

        TextView title = (TextView) dialog.findViewById(R.id.dialogTitle);
        title.setText("TuneStar smart 2.3.1");

        //info
        WebView webView = (WebView) dialog.findViewById(R.id.infoWebView);
        // The body is a bundled HTML asset shown in a WebView.
        webView.loadUrl("file:///android_asset/recommend.html");

        Button btnClose = (Button) dialog.findViewById(R.id.btnDialog);
        btnClose.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                TuneStar app = TuneStar.getApp();
                app.setRecommend(true);
                dismissDialog(DIALOG_RECOMMEND);
            }
        });

        Button btnMarket = (Button) dialog.findViewById(R.id.goToMarketBtn);
        Button btnRemind = (Button) dialog.findViewById(R.id.btnRemind);
        Button btnRemove = (Button) dialog.findViewById(R.id.btnRemove);

        btnMarket.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                dismissDialog(DIALOG_RECOMMEND);
                TuneStar app = TuneStar.getApp();
                app.setRecommend(false);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.prirolix.tunestar"));
                startActivity(goToMarket);

            }
        });

        btnRemind.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                TuneStar app = TuneStar.getApp();
                app.setRecommend(true);
                dismissDialog(DIALOG_RECOMMEND);
            }
        });

        btnRemove.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                TuneStar app = TuneStar.getApp();
                app.setRecommend(false);
                dismissDialog(DIALOG_RECOMMEND);
            }
        });

        return dialog;
    }

    /**
     * Each of the three action buttons starts its activity for result with request code 0 and then
     * dismisses the dialog. Their results come back to onActivityResult, which handles the close
     * and logout codes.
     */
    private final Dialog createFeedbackDialog() {

        final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
        dialog.setContentView(R.layout.feedback_dialog);
        dialog.setCancelable(true);

        TextView title = (TextView) dialog.findViewById(R.id.feedbackTitle);
        title.setText("Feedback");

        Button btnClose = (Button) dialog.findViewById(R.id.btnClose);
        Button btnRead = (Button) dialog.findViewById(R.id.btnLeft);
        Button btnWrite = (Button) dialog.findViewById(R.id.btnRight);
        Button btnSupport = (Button) dialog.findViewById(R.id.btnCenter);

        btnClose.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dismissDialog(DIALOG_FEEDBACK);
            }
        });

        btnRead.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Uses the saved activity field because inside the anonymous listener this refers
                // to the listener.
                Intent intent = new Intent(activity, AnswerActivity.class);
                startActivityForResult(intent, 0);
                dismissDialog(DIALOG_FEEDBACK);
            }
        });

        btnWrite.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, FeedbackActivity.class);
                startActivityForResult(intent, 0);
                dismissDialog(DIALOG_FEEDBACK);
            }
        });

        btnSupport.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, SupportActivity.class);
                startActivityForResult(intent, 0);
                dismissDialog(DIALOG_FEEDBACK);
            }
        });

        return dialog;
    }

    /**
     * Not cancelable, so the back key cannot close it during a run. Start is disabled when a run
     * begins, and Close dismisses only while Start is enabled, so the button's enabled state works
     * as the "running" marker. onTrackNormalized dismisses the dialog when the run completes.
     */
    private final Dialog createNormalizeDialog() {

        final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
        dialog.setContentView(R.layout.normalize_dialog);
        dialog.setCancelable(false);

        //tytul
        TextView title = (TextView) dialog.findViewById(R.id.normalizeTitle);
        Button btnInfo = (Button) dialog.findViewById(R.id.btnInfo);
        final Button btnStart = (Button) dialog.findViewById(R.id.btnStart);
        Button btnClose = (Button) dialog.findViewById(R.id.btnClose);

        title.setText("Normalisierung");

        btnStart.setEnabled(true);
        if (TuneStar.normalizedList.setStatus(player.getPlaylist())) {
            btnStart.setText("Start");
        } else {
            btnStart.setText("Undo");
        }

        btnStart.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Disabled before starting, so repeated taps cannot begin a second run and Close
                // can tell a run is active.
                btnStart.setEnabled(false);
                normalizer.start();
            }
        });

        btnInfo.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The help dialog opens on top of the normalize dialog, which stays up underneath.
                showDialog(DIALOG_HELP_NORMALIZE);
            }
        });

        btnClose.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (btnStart.isEnabled()) {
                    dismissDialog(DIALOG_NORMALIZE);
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), "Betrieb in progress, bitte warten", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });

        //procent
        normalizeProgress = (ProgressBar) dialog.findViewById(R.id.normalizeProgress);
        // Reset here for the first showing; onPrepareDialog repeats it for later ones. The maximum
        // is the file count, so each track callback is one step.
        normalizeProgress.setProgress(0);
        normalizeProgress.setMax(TuneStar.normalizedList.getFilesNumber());

        return dialog;
    }

    /**
     * Same layout pattern as the recommend dialog, but with a single close button.
     */
    private final Dialog createInfoNormalizeDialog() {

        final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
        dialog.setContentView(R.layout.help_dialog);
        dialog.setCancelable(true);

        TextView title = (TextView) dialog.findViewById(R.id.dialogTitle);
        title.setText("Normalisierung");

        //info
        WebView webView = (WebView) dialog.findViewById(R.id.infoWebView);
        webView.loadUrl("file:///android_asset/normalizehelp.html");

        Button btnClose = (Button) dialog.findViewById(R.id.btnDialog);

        btnClose.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dismissDialog(DIALOG_HELP_NORMALIZE);
            }
        });
        return dialog;
    }

    /**
     * TranslateAnimation(0, 0, 0, d) moves a view d pixels on the y axis over its duration:
     * positive d moves down, negative d moves up. The distance is 100 on high-density screens and
     * 60 otherwise. The two search slides report to this activity's onAnimationEnd.
     */
    private void setAnimations() {
        // animacje
        if (Util.isHighDensity(TuneStar.getApp())) {
            this.animationTranslate = new TranslateAnimation( 0 , 0 , 0 , 100 );
        } else{
            this.animationTranslate = new TranslateAnimation( 0 , 0 , 0 , 60 );
        }

        this.animationTranslate.setDuration ( 1000 ); // 1 second
        // Fill-after keeps the view at its end position. onItemSelected turns it off before each
        // search slide, because onAnimationEnd swaps the widgets instead.
        this.animationTranslate.setFillAfter ( true );
        this.animationTranslate.setAnimationListener ( this );

        if (Util.isHighDensity(TuneStar.getApp()))
            this.animationReverse = new TranslateAnimation ( 0 , 0 , 0 , -100 );
        else
            this.animationReverse = new TranslateAnimation ( 0 , 0 , 0 , -60 );

        this.animationReverse.setDuration ( 1000 ); // 1 second
        this.animationReverse.setFillAfter ( true );
        this.animationReverse.setAnimationListener ( this );

        if (Util.isHighDensity(TuneStar.getApp()))
            this.animationUpdate = new TranslateAnimation ( 0 , 0 , 0 , -100 );
        else
            this.animationUpdate = new TranslateAnimation ( 0 , 0 , 0 , -60 );

        this.animationUpdate.setDuration (1000); // 1 seconds
        this.animationUpdate.setFillAfter (true);
    }

    /**
     * Every search widget is built in code rather than inflated, and all of them are handed to the
     * player for layout.
     */
    private void setSearchLayout(int itemsLength) {

        textSearch = new EditText(this);

        textSearch.setSingleLine(true);
        textSearch.setHint("Interpret, Song, Album");
        // Sets the label of the keyboard's action key. The Enter key itself is caught in onKey
        // through the listener set below.
        textSearch.setImeOptions(EditorInfo.IME_ACTION_GO);
        textSearch.setRawInputType(262144);
        textSearch.setOnKeyListener(this);

        btnSearch = new Button(this);
        btnSearch.setText("Go !");

        // On screens that are not high density, both texts shrink to 10 scaled pixels.
        if (!Util.isHighDensity(this)) {
            textSearch.setTextSize(10.0f);
            btnSearch.setTextSize(10.0f);
        }
        btnSearch.setOnClickListener(this);

        separator = new ImageView(this);
        separator.setBackgroundResource(R.drawable.separator);

        separatorAnim = new ImageView(this);
        separatorAnim.setBackgroundResource(R.drawable.separator);

        mic = new ImageButton(this);
        mic.setBackgroundResource(R.drawable.micro);
        mic.setOnClickListener(this);

        textUpdate = new TextView(this);
        textUpdate.setOnClickListener(this);
        // Height of 50 pixels, white text on a grey background with alpha 90 of 255.
        textUpdate.setHeight(50);
        textUpdate.setBackgroundColor(Color.argb(90, 95, 95, 98));
        textUpdate.setTextColor(Color.WHITE);
        textUpdate.setGravity(Gravity.CENTER);
        textUpdate.setPadding(0, 10, 0, 0);

        // Only the LAST and UPDATE statuses set text. onResume hides the banner for every other
        // status.
        if (TuneStar.updateController.getAppStatus() == UpdateStatus.LAST)
            textUpdate.setText("Die App ist auf dem neuesten Stand");

        if (TuneStar.updateController.getAppStatus() == UpdateStatus.UPDATE)
            textUpdate.setText("Jetzt aktualisieren");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resets the menu selection to -1, the same value onAnimationEnd sets after the search bar
        // closes.
        menu.setSelected(-1);
        // Re-registers for player events each time the activity comes to the front.
        player.listenToPlayerEvents();

        // The status can change while the activity is away. For example, a status of LAST at
        // creation starts the timer; onPause then stops it and sets CLOSED, so the next onResume
        // takes the else branch and hides the banner.
        if (TuneStar.updateController.getAppStatus() == UpdateStatus.LAST || TuneStar.updateController.getAppStatus() == UpdateStatus.UPDATE)
        {
            textUpdate.setVisibility(View.VISIBLE);

            if (TuneStar.updateController.getAppStatus() == UpdateStatus.LAST)
                textUpdate.setText("Die App ist auf dem neuesten Stand");

            if (TuneStar.updateController.getAppStatus() == UpdateStatus.UPDATE)
                textUpdate.setText("Jetzt aktualisieren");
        }
        else
        {
            textUpdate.setVisibility(View.INVISIBLE);
        }

        TuneStar.log("--- HomeActivity::onResume(), player: " + player);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opens an analytics session here and ends it in onStop, pairing the two lifecycle calls,
        // and records a "Home" event on each start.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.onEvent("Home");
    }

    public void onStop() {
        super.onStop();

        // If the search bar is open when the activity stops, it collapses at once without
        // animation: the static separator returns and both slides are reset. This leaves the
        // closed state that onItemSelected expects on return.
        if ( this.textSearch.getVisibility () == View.VISIBLE ) {
            this.textSearch.setVisibility(View.INVISIBLE);
            this.btnSearch.setVisibility(View.INVISIBLE);
            this.separator.setVisibility(View.VISIBLE);
            this.separatorAnim.setVisibility(View.INVISIBLE);
            this.animationReverse.reset();
            this.animationTranslate.reset();
        }

        TuneStar.log("--- HomeActivity::onStop()");
        FlurryAgent.onEndSession(this);
    }

    protected void onPause() {
        super.onPause();

        // Runs on every pause once a timer exists. Setting CLOSED keeps the banner hidden from
        // then on.
        if (timer != null) {
            timer.finish();
            TuneStar.updateController.setAppStatus(UpdateStatus.CLOSED);
        }

        TuneStar.log("--- HomeActivity::onPause()");
    }

    protected void onDestroy() {
        super.onDestroy();

        TuneStar.log("--- HomeActivity::onDestroy()");
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isKey = false;

        TuneStar.log("--- onKeyDown");

        // back button was pushed and it does not repeat
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            isKey = player.onKeyBack();
        }

        // the player did not handle the key, leave this activity
        if (!isKey) {
            TuneStar.releasePreview();

            if (TuneStar.isLoggedIn) {
                setResult (R.id.ACTION_CLOSE);
            }

            TuneStar.isVisible = false;

            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    /**
     * Callback for MenuView when an item is selected.
     *
     * @param id Selected item id.
     */
    public void onItemSelected(int id) {

        // The player is minimized and a pause is made before any item acts.
        player.minimize();

        Util.makeAPause();

        if (id == MENU_ITEM_MUSIC) {
            // Musik (MusicActivity)
            Intent intent = new Intent(this, MusicActivity.class);
            startActivityForResult(intent, 0);
        } else if (id == MENU_ITEM_SETTINGS) {
            // Einstellungen (SettingsActivity)
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivityForResult(intent, 0);
        } else if (id == MENU_ITEM_WISHLIST) {
            // Wishlist needs a login; without one, the login screen opens for result instead.
            if (TuneStar.isLoggedIn) {
                Intent intent = new Intent(this, WishlistActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivityForResult(intent, 0);
            }
        } else if (id == MENU_ITEM_DOWNLOADS) {
            if (TuneStar.isLoggedIn) {
                Intent intent = new Intent(this, DownloadsActivity.class);
                startActivity(intent);
            } else if (TuneStar.downloadedFiles) {
                Intent intent = new Intent(this, DownloadsDetailActivity.class);
                intent.putExtra("detail", TuneStar.downloadsFilterList[3]);
                startActivityForResult(intent, 0);
            } else {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivityForResult(intent, 0);
            }
        } else if (id == MENU_ITEM_SEARCH) {
            // Opening starts the downward slide on the static separator, and the fields appear
            // only in onAnimationEnd. Closing hides the fields at once, then slides the moving
            // separator up.
            if ( this.textSearch.getVisibility() == View.INVISIBLE ) {
                // With fill-after off, the animated view returns to its place when the slide ends,
                // and onAnimationEnd then shows the other separator instead.
                this.animationTranslate.setFillAfter ( false );
                this.separator.startAnimation ( this.animationTranslate );
            } else {
                this.textSearch.setVisibility ( View.INVISIBLE );
                this.btnSearch.setVisibility ( View.INVISIBLE );
                this.animationReverse.setFillAfter ( false );
                this.separatorAnim.startAnimation ( this.animationReverse );
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Rebuilt from scratch each time the menu opens, because the entries depend on the
        // player's state and on login. Items are told apart by their order, and the same order
        // means a different action depending on player.isClosed(), which onMenuItemClick checks
        // the same way.
        menu.clear();

        if (player.isClosed()) {
            // Menu tworzone, gdy player zamkniety

            // Musikerkennung
            menu.add(0, 1, 1, "Musikerkennung beta").setOnMenuItemClickListener(this);

            // Beenden
            menu.add(0, 2, 2, "Beenden").setOnMenuItemClickListener(this);

            // Feedback
            menu.add(0, 3, 3, "Feedback").setOnMenuItemClickListener(this);

            // Logout / Login
            if (TuneStar.isLoggedIn) {
                menu.add(0, 4, 4, "Logout").setOnMenuItemClickListener(this);
            } else {
                menu.add(0, 4, 4, "Login").setOnMenuItemClickListener(this);
            }

            // Bronzemitgliedschaft verwalten
            if (TuneStar.isLoggedIn && TuneStarUser.user.isBronze()) {
                menu.add(0, 5, 5, "Upgraden").setOnMenuItemClickListener(this);
            }
        } else {
            // Menu tworzone podczas grania
            // Normalisierung
            menu.add(0, 1, 1, "Normalisierung").setOnMenuItemClickListener(this);
            // Playlist löschen
            menu.add(0, 2, 2, "Playlist l\u00f6schen").setOnMenuItemClickListener(this);
        }

        return true;
    }

    /**
     * Returning false leaves the click to the framework's normal item handling.
     */
    public boolean onMenuItemClick(MenuItem item) {
        if (player.isClosed()) {
            if (item.getOrder() == 1) {
                // Musikerkennung (FingerprintActivity)
                Intent intent = new Intent(this, FingerprintActivity.class);
                startActivity(intent);
            } else if (item.getOrder() == 2) {
                // Beenden
                setResult(R.id.ACTION_CLOSE);
                TuneStar.releasePreview();
                finish();
            } else if (item.getOrder() == 3) {
                // Feedback
                showDialog(DIALOG_FEEDBACK);
            } else if (item.getOrder() == 4) {
                // Logout / Login
                if (TuneStar.isLoggedIn) {
                    // Logs out locally with the same steps as the ACTION_LOGOUT result in
                    // onActivityResult. menu here is the MenuView field, redrawn to reflect the
                    // new state.
                    TuneStar.isLoggedIn = false;
                    TuneStar.loadWishlist = true;
                    TuneStar.downloadsData.clear();
                    TuneStar app = TuneStar.getApp();
                    app.deleteDb();
                    menu.invalidate();

                    Toast toast = Toast.makeText(this, "Du wurdest erfolgreich ausgeloggt", Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivityForResult(intent, 0);
                }
            } else if (item.getOrder() == 5) {
                // Bronzemitgliedschaft verwalten
                Intent intent = new Intent(this, MembershipActivity.class);
                startActivityForResult(intent, 0);
            }
        } else {
            // While the player is open, both entries only show a toast when the playlist is empty.
            if (player.isEmpty()) {
                Toast toast = Toast.makeText(this, "Die Playlist ist leer", Toast.LENGTH_SHORT);
                toast.show();
            } else {
                if (item.getOrder() == 1) {
                    // Normalisierung
                    if (player.onlyStreaming()) {
                        Toast toast = Toast.makeText(this, "Streaming songs cannot be normalized", Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        showDialog(DIALOG_NORMALIZE);
                    }
                }
                if (item.getOrder() == 2) {
                    // Playlist löschen
                    player.deletePlaylist();
                }
            }
        }

        return false;
    }

    /**
     * A started activity has returned; handles logout, close and upgrade results.
     *
     * @param requestCode Used to distinguish between other requests send to this activity.
     * @param resultCode Used to distinguish request results.
     * @param data Result data of the returned activity.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every returning activity first invalidates the menu, since login state may have changed.
        // ACTION_CLOSE is passed on by setting the same result and finishing, so the close
        // continues back through the activity that started this one.
        menu.invalidate();

        if (resultCode == R.id.ACTION_LOGOUT) {
            TuneStar.isLoggedIn = false;
            TuneStar.loadWishlist = true;
            TuneStar.downloadsData.clear();

            TuneStar app = TuneStar.getApp();
            app.deleteDb();

            Toast toast = Toast.makeText(this, "Du wurdest erfolgreich ausgeloggt", Toast.LENGTH_SHORT);
            toast.show();
        } else if (resultCode == R.id.ACTION_CLOSE) {
            if (!TuneStar.isLoggedIn) {
                TuneStar.releasePreview();
            }

            TuneStar.isVisible = false;
            setResult(R.id.ACTION_CLOSE);

            finish();
        } else if (resultCode == PremiumActivity.RESULT_UPGRADED) {
            // An upgrade result is only logged.
            TuneStar.log("--- HomeActivity::upgrade ok, what about the menu?");
        }
    }

    public void onAnimationEnd(Animation animation) {
        // After the downward slide, the fields and the moving separator appear, the static
        // separator hides, and the menu selection becomes -2. After the upward slide, the static
        // separator returns and the selection goes back to -1.
        if ( animation.equals ( this.animationTranslate ) ) {
            this.textSearch.setVisibility ( View.VISIBLE );
            this.btnSearch.setVisibility ( View.VISIBLE );
            this.separator.setVisibility ( View.INVISIBLE );
            this.separatorAnim.setVisibility ( View.VISIBLE );

            menu.setSelected(-2);
        }
        if ( animation.equals ( this.animationReverse ) ) {
            this.separator.setVisibility ( View.VISIBLE );
            this.separatorAnim.setVisibility ( View.INVISIBLE );

            menu.setSelected(-1);
        }
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }

    public void onClick(View v) {
        // Shared by the search button, the microphone and the update banner. An empty query shows
        // a toast; otherwise the text goes to SearchActivity under request code REQUEST_SEARCH.
        if (v.equals(btnSearch)) {
            if (textSearch.getText().length() == 0)
            {
                Toast toast = Toast.makeText(getApplicationContext(), "Das Suchefeld ist leer", Toast.LENGTH_SHORT);
                toast.show();
            }
            else
            {
                Intent intent = new Intent(this, SearchActivity.class);
                intent.putExtra("search", textSearch.getText().toString());
                startActivityForResult(intent, R.id.REQUEST_SEARCH);
            }
        }

        if (v.equals(mic))
        {
            Intent intent = new Intent(this, FingerprintActivity.class);
            startActivity(intent);
        }

        if (v.equals(textUpdate))
        {
            // Banner taps act only in UPDATE status, opening the store page.
            if (TuneStar.updateController.getAppStatus() == UpdateStatus.UPDATE)
            {
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.prirolix.tunestar"));
                startActivity(goToMarket);
            }
        }
    }

    public void onTrackNormalized(boolean completed) {
        // Each callback adds one step. With a maximum equal to the file count, four files go 1/4
        // through 4/4. On completion the dialog is dismissed, and onPrepareDialog resets it for
        // the next opening.
        int progress = normalizeProgress.getProgress() + 1;
        normalizeProgress.setProgress(progress);
        if (completed) {
            dismissDialog(DIALOG_NORMALIZE);
        }
    }

    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // If the event is a key-down event on the "enter" button
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                (keyCode == KeyEvent.KEYCODE_ENTER)) {

            if (textSearch.getText().length() == 0)
            {
                Toast toast = Toast.makeText(getApplicationContext(), "Das Suchefeld ist leer", Toast.LENGTH_SHORT);
                toast.show();
            }
            else
            {
                Intent intent = new Intent(this, SearchActivity.class);
                intent.putExtra("search", textSearch.getText().toString());
                startActivityForResult(intent, R.id.REQUEST_SEARCH);
            }

            return true;
        }
        return false;
    }
}
