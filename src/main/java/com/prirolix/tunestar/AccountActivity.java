/*
 * Shows and edits the signed-in user's account screen: local settings checkboxes, the nickname,
 * membership tier, remaining free days, password change and ending the subscription. onCreate
 * fills every widget from the TuneStarSettings and TuneStarUser singletons. Changes that need the
 * server go through the Transceiver, which is built with this activity as its listener. Replies
 * come back through AccountEventHandler into setResponse, setPassword or setAboResponse. While a
 * request is pending, setButtonInfo(false) swaps the info button for a progress bar, and each
 * reply callback swaps it back.
 */
package com.prirolix.tunestar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prirolix.tunestar.gui.SearchViewManager;
import com.prirolix.tunestar.http.Transceiver;
import com.prirolix.tunestar.http.TuneStarHttpClientListener;
import com.flurry.android.FlurryAgent;

public class AccountActivity extends Activity implements View.OnClickListener, TuneStarHttpClientListener, DialogInterface.OnDismissListener, CompoundButton.OnCheckedChangeListener {
  private AccountEventHandler handler;
  private Transceiver transceiver;
  /**
   * Filled by the password dialog's send button; password is kept afterwards so setPassword can
   * store it once the server accepts it.
   */
  private String confirmation;
  private String password;
  /**
   * Set only after a valid password entry; onDismiss reads it to decide whether to send the
   * request, so closing the dialog any other way sends nothing.
   */
  private boolean updatePassword;
  private Button btnUpdate;
  private Button btnDelete;
  private Button btnInfo;	
  private TextView membership;
  private TextView textDays;
  private TextView valueDays;
  private ProgressBar progressBar;
  private CheckBox cbNotification;
  private CheckBox cbHeadPhone;
  private CheckBox cbSplash;
  private ImageButton rbPopup;
  private ImageButton rbMessage;
  /**
   * The chosen notification style, true for popup and false for message; onSaveClick writes it to
   * settings.
   */
  private boolean popupSelected;
  private View btnHome;
  private View btnSearch;
  private EditText textSearch;
  private SearchViewManager searchView;
  private EditText nickName;
  /**
   * Holds the nickname sent to the server so that setResponse can store it locally only after a
   * successful reply.
   */
  private String newNickName;
  /**
   * Shared with the send button's listener, which reads the two password fields from it.
   */
  private Dialog dialog;

  /**
   * The request code for PremiumActivity.
   */
  private static final int REQUEST_CODE_UPGRADE = 13;

  // Dialog ids
  private static final int DIALOG_CLOSE = 0;
  private static final int DIALOG_INFO = 1;
  private static final int DIALOG_PASSWORD = 4;

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.account);
    handler = new AccountEventHandler(this);
    transceiver = new Transceiver(this);
    btnInfo = (Button) findViewById(R.id.btnInfo);
    progressBar = (ProgressBar) findViewById(R.id.progressBar);
    btnHome = findViewById(R.id.btnHome);
    btnHome.setOnClickListener(this);
    btnSearch = findViewById(R.id.btnSearch);
    btnSearch.setOnClickListener(this);
    textSearch = (EditText) findViewById(R.id.searchText);
    rbPopup = (ImageButton) findViewById(R.id.rbPopup);
    rbMessage = (ImageButton) findViewById(R.id.rbMessage);
    searchView = new SearchViewManager((RelativeLayout) findViewById(R.id.searchLayout), btnHome, findViewById(R.id.accountTitle), findViewById(R.id.sep1));
    nickName = (EditText) findViewById(R.id.nickName);
    // The nickname can be edited only while logged in; otherwise the field stays disabled.
    if (TuneStar.isLoggedIn) {
      nickName.setText(TuneStarUser.user.getNickName());
    }
    if (TuneStar.isLoggedIn) {
      nickName.setEnabled(true);
    } else {
      nickName.setEnabled(false);
    }
    cbNotification = (CheckBox) findViewById(R.id.cbNotifications);
    cbHeadPhone = (CheckBox) findViewById(R.id.cbHeadPhone);
    cbSplash = (CheckBox) findViewById(R.id.cbSplash);

    membership = (TextView) findViewById(R.id.membership);
    // The listener is registered before the setChecked calls below, so a change of checked state
    // there runs onCheckedChanged, which sets popupSelected and both icons. The popup branches
    // below then set the choice and the icons from the stored setting.
    cbNotification.setOnCheckedChangeListener(this);
    popupSelected = false;

    // Settings are stored as "yes" strings, so any other value counts as off.
    if (TuneStarSettings.settings.getNotifications().equals("yes")) {
      cbNotification.setChecked(true);

      if (TuneStarSettings.settings.getPopup().equals("yes")) {
        popupSelected = true;
        rbPopup.setImageResource(android.R.drawable.presence_online);
        rbMessage.setImageResource(android.R.drawable.presence_invisible);
      } else {
        popupSelected = false;
        rbPopup.setImageResource(android.R.drawable.presence_invisible);
        rbMessage.setImageResource(android.R.drawable.presence_online);
      }

    } else {
      cbNotification.setChecked(false);
      rbPopup.setImageResource(android.R.drawable.presence_invisible);
      rbMessage.setImageResource(android.R.drawable.presence_invisible);
    }

    if (TuneStarSettings.settings.getHeadPhone().equals("yes")) {
      cbHeadPhone.setChecked(true);
    } else {
      cbHeadPhone.setChecked(false);
    }

    if (TuneStarSettings.settings.getSplashScreen().equals("yes")) {
      cbSplash.setChecked(true);
    } else {
      cbSplash.setChecked(false);
    }

    // Tier labels are checked in order: bronze first, then platin, and any other logged-in user
    // falls to "Starter".
    if (TuneStar.isLoggedIn) {
      if (TuneStarUser.user.isBronze()) {
        membership.setText("Free");
      } else if (TuneStarUser.user.isPlatin()) {
        membership.setText("Flatrate");
      } else {
        membership.setText("Starter");
      }
    } else {
      membership.setText("Nicht verfügbar");
    }
    btnUpdate = (Button) findViewById(R.id.btnUpdate);
    btnDelete = (Button) findViewById(R.id.btnDelete);

    // Ending the subscription needs a login; upgrading is offered further only to users who are
    // not gold or platin.
    if (!TuneStar.isLoggedIn) {
      btnUpdate.setClickable(false);
      btnUpdate.setVisibility(View.INVISIBLE);
      btnDelete.setClickable(false);
      btnDelete.setVisibility(View.INVISIBLE);
    } else {
      btnDelete.setClickable(true);
      btnDelete.setVisibility(View.VISIBLE);

      if (TuneStarUser.user.isGoldOrPlatin()) {
        btnUpdate.setClickable(false);
        btnUpdate.setVisibility(View.INVISIBLE);
      } else {
        btnUpdate.setClickable(true);
        btnUpdate.setVisibility(View.VISIBLE);
      }
    }

    textDays = (TextView) findViewById(R.id.daysLabel);
    valueDays = (TextView) findViewById(R.id.days);

    // Unlike the blocks above, this tier check runs whether or not the user is logged in.
    if (TuneStarUser.user.isBronze()) {
      textDays.setVisibility(View.VISIBLE);
      valueDays.setVisibility(View.VISIBLE);
      int days = TuneStarUser.user.getDays();

      // A negative day count shows as zero, for example -3 displays "0".
      if (days < 0) {
        days = 0;
      }
      valueDays.setText(new Integer(days).toString());
    } else {
      textDays.setVisibility(View.INVISIBLE);
      valueDays.setVisibility(View.INVISIBLE);
    }

    updatePassword = false;
  }

  @Override
  protected void onStart() {
    super.onStart();
    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
  }

  @Override
  protected void onStop() {
    super.onStop();
    FlurryAgent.onEndSession(this);
  }


  protected void onResume() {
    super.onResume();
    // Restores the info button in case the activity came back while a request was still showing
    // the progress bar.
    setButtonInfo(true);
    searchView.hideSearchView();
    textSearch.setText("");
  }

  /**
   * Passing true shows the clickable info button; passing false hides it and shows the progress
   * bar in its place, so the two are never visible together.
   */
  private void setButtonInfo(boolean isActive) {

    if (isActive) {
      progressBar.setVisibility(ProgressBar.INVISIBLE);
      btnInfo.setVisibility(Button.VISIBLE);
      btnInfo.setClickable(true);
    } else {
      progressBar.setVisibility(ProgressBar.VISIBLE);
      btnInfo.setVisibility(Button.INVISIBLE);
      btnInfo.setClickable(false);
    }
  }

  public void onClick(View v) {

    if (v.getId() == R.id.btnHome) {
      setResult(R.id.RESULT_CODE_HOME);
      finish();
    } else if (v.getId() == R.id.btnSearch) {
      onSearchClick(v);
    }

  }

  /**
   * Clicks on either label are ignored unless notifications are on; a message click leaves
   * popupSelected false from the reset above.
   */
  public void onRadioClick(View v) {
    popupSelected = false;

    if (cbNotification.isChecked()) {

      if (v.getId() == R.id.popupLabel) {
        popupSelected = true;
        rbPopup.setImageResource(android.R.drawable.presence_online);
        rbMessage.setImageResource(android.R.drawable.presence_invisible);
      }

      if (v.getId() == R.id.messageLabel) {
        rbPopup.setImageResource(android.R.drawable.presence_invisible);
        rbMessage.setImageResource(android.R.drawable.presence_online);
      }
    }
  }

  public void onUpdateClick(View v) {
    FlurryAgent.onEvent("Click Upgrade");
    Intent intent = new Intent(this, PremiumActivity.class);
    // The result is handled in onActivityResult under REQUEST_CODE_UPGRADE.
    startActivityForResult(intent, REQUEST_CODE_UPGRADE);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Home pressed in a search started here goes on to the home screen.
    if (resultCode == R.id.RESULT_CODE_HOME) {
      setResult(R.id.RESULT_CODE_HOME);
      finish();
    }

    // An upgrade was bought and the user has left the bronze tier, so the label is refreshed,
    // the days counter is hidden and upgrading is no longer offered.
    if (requestCode == REQUEST_CODE_UPGRADE && resultCode == PremiumActivity.RESULT_UPGRADED) {
      membership = (TextView) findViewById(R.id.membership);

      if (TuneStarUser.user.isPlatin()) {
        membership.setText("Flatrate");
      } else {
        membership.setText("Starter");
      }
      textDays = (TextView) findViewById(R.id.daysLabel);
      valueDays = (TextView) findViewById(R.id.days);
      textDays.setVisibility(View.INVISIBLE);
      valueDays.setVisibility(View.INVISIBLE);
      btnUpdate.setClickable(false);
      btnUpdate.setVisibility(View.INVISIBLE);
    }
  }

  public void onPasswordClick(View v) {
    showDialog(DIALOG_PASSWORD);
  }
  
  public void onDeleteClick(View v) {
    FlurryAgent.onEvent("Click Kündigen");
    showDialog(DIALOG_CLOSE);
  }

  public void onInfoClick(View v) {
    showDialog(DIALOG_INFO);
  }

  /**
   * Activity.showDialog calls this only the first time each id is shown and then reuses the
   * dialog, so each builder below runs once per activity instance.
   */
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case DIALOG_CLOSE:
        dialog = createYesNoDialog();
        break;
      case DIALOG_PASSWORD:            
            dialog = createPasswordDialog();
        break;
      case DIALOG_INFO:
        dialog = createInfoDialog();
        break;
    }
    return dialog;
  }

  private final Dialog createYesNoDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Bestätigung");
    builder.setIcon(R.drawable.icon);
    builder.setMessage("Das aktive Abo beenden ?");

    // Ending the subscription is only requested after the user confirms here; the "Nein!" button
    // just closes the dialog.
    builder.setPositiveButton("Ja!", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        deleteConfirmed();
      }
    });

    builder.setNegativeButton("Nein!", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        // NO-OP
      }
    });
    return builder.create();
  }

  private final Dialog createPasswordDialog() {
    // The dismiss listener set below is the only one in this class, so onDismiss runs only for
    // this dialog.
    updatePassword = false;
    dialog = new Dialog(this, R.style.FullHeightDialog);
    dialog.setOnDismissListener(this);
    dialog.setContentView(R.layout.password_dialog);
    dialog.setCancelable(true);
    Button btnSend = (Button) dialog.findViewById(R.id.btnPwdLeft);
    Button btnClose = (Button) dialog.findViewById(R.id.btnPwdRight);

    btnSend.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        password = ((EditText) dialog.findViewById(R.id.newPassword)).getText().toString();
        confirmation = ((EditText) dialog.findViewById(R.id.passwordConfirmation)).getText().toString();

        // Requires matching entries of at least five characters; "abcd" twice fails on length,
        // while "abcde" and "abcdf" fail as a mismatch.
        if (password.equals(confirmation) && password.length() > 4) {
          updatePassword = true;
          // Closing the dialog triggers onDismiss, which sends the request because of the flag
          // just set.
          dismissDialog(DIALOG_PASSWORD);
        } else {
          String message;

          // When the entry is too short, the length message takes priority even if the two entries
          // also differ.
          if (password.length() < 5) {
            message = "Das passwort muss mindestens 5 zeichen lang sein";
          } else {
            message = "Die Passwörter stimmen nicht überein";
          }
          Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
          toast.show();
        }
      }
    });

    btnClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissDialog(DIALOG_PASSWORD);
      }
    });

    return dialog;
  }

  private final Dialog createInfoDialog() {
    Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
    dialog.setContentView(R.layout.help_dialog);
    dialog.setCancelable(true);
    TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialogTitle);
    dialogTitle.setText("User Account");
    WebView infoWebView = (WebView) dialog.findViewById(R.id.infoWebView);
    // The help page is loaded from a file bundled in the app's assets.
    infoWebView.loadUrl("file:///android_asset/accounthelp.html");
    Button btnClose = (Button) dialog.findViewById(R.id.btnDialog);

    btnClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissDialog(DIALOG_INFO);
      }
    });

    return dialog;
  }

  public void onSearchClick(View view) {

    // A non-empty search text opens SearchActivity with it; an empty one only opens the search
    // field. Home pressed there comes back through onActivityResult.
    if (textSearch.length() > 0) {
      Intent intent = new Intent(this, SearchActivity.class);
      intent.putExtra("search", textSearch.getText().toString());
      startActivityForResult(intent, R.id.REQUEST_SEARCH);
    } else {
      searchView.setSearchView();
    }
  }

  public void setResponse(String response) {
    setButtonInfo(true);
    Toast toast;

    // The parsed server reply is empty on success; any other text is the reason for failure and is
    // shown with it.
    if (response.equals("")) {
      TuneStar.getApp().updateNickName(newNickName);
      toast = Toast.makeText(getApplicationContext(), "Erfolgreich gespeichert", Toast.LENGTH_SHORT);
      toast.show();
    } else {
      toast = Toast.makeText(getApplicationContext(), response + " : Nickname wurde nicht gespeichert ", Toast.LENGTH_SHORT);
      toast.show();
    }
  }

  public void setPassword(String response) {
    setButtonInfo(true);
    Toast toast;

    // An empty parsed reply means the server accepted the password.
    if (response.equals("")) {
      // The stored login follows the new password.
      TuneStarUser.user.setPassword(password);
      TuneStar.getApp().writeDb(false);
      toast = Toast.makeText(getApplicationContext(), "Neues Passwort erfolgreich gespeichert", Toast.LENGTH_SHORT);
      toast.show();
    } else {
      toast = Toast.makeText(getApplicationContext(), response, Toast.LENGTH_SHORT);
      toast.show();
    }
  }

  public void setAboResponse(String response) {
    setButtonInfo(true);
    Toast toast;

    // On success the user is marked as logged out, and the ACTION_LOGOUT result tells the caller
    // before this screen closes.
    if (response.equals("")) {
      TuneStar.isLoggedIn = false;
      setResult(R.id.ACTION_LOGOUT);
      toast = Toast.makeText(getApplicationContext(), "Abo wurde erfolgreich beendet ", Toast.LENGTH_LONG);
      toast.show();
      finish();
    } else {
      toast = Toast.makeText(getApplicationContext(), response + " : Abo könnte nicht beendet werden ", Toast.LENGTH_SHORT);
      toast.show();
    }
  }

  /**
   * The four local settings are saved every time. The nickname goes to the server only when logged
   * in and changed, and its result toast comes later from setResponse.
   */
  public void onSaveClick(View view) {
    TuneStar.getApp().updateSplash(cbSplash.isChecked());
    TuneStar.getApp().updateHeadPhone(cbHeadPhone.isChecked());
    TuneStar.getApp().updateNotifications(cbNotification.isChecked());
    TuneStar.getApp().updatePopup(popupSelected);
    Toast toast;

    if (TuneStar.isLoggedIn) {

      if (!nickName.getText().toString().equals(TuneStarUser.user.getNickName())) {
        // The nickname request is asynchronous; the progress bar stays until setResponse is
        // called.
        setButtonInfo(false);
        newNickName = nickName.getText().toString();
        transceiver.updateNickName(newNickName);
      } else {
        toast = Toast.makeText(getApplicationContext(), "Erfolgreich gespeichert", Toast.LENGTH_SHORT);
        toast.show();
      }
    } else {
      toast = Toast.makeText(getApplicationContext(), "Erfolgreich gespeichert", Toast.LENGTH_SHORT);
      toast.show();
    }
  }

  /**
   * Shows the progress bar and sends the cancellation; setAboResponse handles the reply.
   */
  private void deleteConfirmed() {
    setButtonInfo(false);
    transceiver.deleteAbo();
  }

  public void onCancelClick(View view) {
    finish();
  }

  @Override
  public Handler getHandler() {
    return handler;
  }

  @Override
  public Context getContext() {
    return this;
  }

  @Override
  public void onDismiss(DialogInterface arg0) {

    // The flag is cleared after sending, so a later dismissal without a new valid entry sends
    // nothing.
    if (updatePassword) {
      setButtonInfo(false);
      transceiver.updatePassword(password);
      updatePassword = false;
    }
  }

  /**
   * Only cbNotification uses this listener. Turning it on selects popup by default; turning it off
   * clears both icons and the choice.
   */
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    popupSelected = false;

    if (isChecked) {
      popupSelected = true;
      rbPopup.setImageResource(android.R.drawable.presence_online);
      rbMessage.setImageResource(android.R.drawable.presence_invisible);
    } else {
      rbPopup.setImageResource(android.R.drawable.presence_invisible);
      rbMessage.setImageResource(android.R.drawable.presence_invisible);
    }
  }
}
