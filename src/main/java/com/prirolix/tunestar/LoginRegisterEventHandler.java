/*
 * Routes result bundles from login and registration requests to the activity that made them.
 * onMessageReceived reads the "action" int, casts the stored Activity to RegisterActivity for a
 * registration or to LoginActivity for the sign-in, Facebook and credit actions, and treats a
 * "reason" key as failure. On failure the progress dialog is dismissed and the reason is shown as
 * a toast. On success the "xml" payload goes through TuneStarXmlParser and the parsed value is
 * handed to a setter on the activity. The register and login fields are set just before the
 * helpers that read them, so those helpers depend on onMessageReceived running first.
 */
package com.prirolix.tunestar;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.prirolix.tunestar.util.TuneStarXmlParser;

public class LoginRegisterEventHandler extends BaseHandler
{
  /**
   * Must be a RegisterActivity for register results and a LoginActivity for the other handled
   * actions, because onMessageReceived casts it by action on every message.
   */
  private Activity activity;
  private LoginActivity login;
  private RegisterActivity register;

  public LoginRegisterEventHandler( Activity activity )
  {
    this.activity = activity;
  }

  /**
   * Actions outside the three branches are ignored. For ACTION_GET_CREDITS a "reason" is not a
   * failure: its text is shown as the credit value instead.
   */
  public void onMessageReceived( Bundle data )
  {
    if (data.getInt( "action" ) == R.id.ACTION_REGISTER)
    {
      register = (RegisterActivity) activity;
      if (data.containsKey( "reason" ))
      {
        registerFailed( data.getString( "reason" ) );
      }
      else
      {
        registerOk( data.getString( "xml" ), R.id.ACTION_REGISTER );
      }
    }
    else if (
           data.getInt( "action" ) == R.id.ACTION_SIGN_IN
        || data.getInt( "action" ) == R.id.ACTION_GET_SECRET
        || data.getInt( "action" ) == R.id.ACTION_AUTH_TOKEN
        || data.getInt( "action" ) == R.id.ACTION_SET_FACEBOOK_ID
        || data.getInt( "action" ) == R.id.ACTION_FACEBOOK_LOGIN
        || data.getInt( "action" ) == R.id.ACTION_REGISTER_FROM_FACEBOOK
      )
    {
      login = (LoginActivity) activity;
      // These defaults are used when the bundle has no user or cookie key. facebookToken gets no
      // default and is passed as whatever getString returns, which is null when the key is absent.
      String user = "";
      String cookie = "";
      if (data.containsKey( "user" )){
        user = data.getString( "user" );
      }
      if (data.containsKey( "cookie" )){
        cookie = data.getString( "cookie" );
      }
      if (data.containsKey( "reason" )){
        loginFailed( data.getString( "reason" ) );
      }
      else{
        loginOk( data.getString( "xml" ), data.getInt( "action" ), user, cookie, data.getString( "facebookToken" ) );
      }
    }
    else if( data.getInt( "action" ) == R.id.ACTION_GET_CREDITS )
    {
      login = (LoginActivity) activity;
      if( data.containsKey( "reason" ) ){
        login.setCredit( data.getString( "reason" ) );
        TuneStar.log( "--- loginOk: " + data.getString( "reason" ) );
      }
      else{
        // The parser is called with null user, cookie and result holder, and its returned string
        // becomes the credit text.
        login.setCredit( TuneStarXmlParser.parseXmlFromLoginRegister( data.getString( "xml" ), R.id.ACTION_GET_CREDITS, null, null, null ) );
        TuneStar.log( "--- loginOk: " + data.getString( "xml" ) );
      }
    }
  }

  private void registerFailed( String answer )
  {
    register.dismissDialog();
    Toast toast = Toast.makeText( register.getContext(), answer, Toast.LENGTH_SHORT );
    toast.show();
    TuneStar.log( "--- registerFailed: " + answer );
  }

  private void registerOk( String xml, int action )
  {
    // The wrapper carries a second, integer result out of the parser, and setResponse receives it
    // together with the message.
    TuneStarXmlParser.ResultWrapper res = new TuneStarXmlParser.ResultWrapper();
    String response = TuneStarXmlParser.parseXmlFromLoginRegister( xml, action, null, null, res );
    register.setResponse( response, res.intValue );
    TuneStar.log( "--- registerOk: " + xml );
  }

  private void loginFailed( String answer )
  {
    login.dismissDialog();
    Toast toast = Toast.makeText( login.getContext(), answer, Toast.LENGTH_SHORT );
    toast.show();
    TuneStar.log( "--- loginFailed: " + answer );
  }

  /**
   * Exactly one setter runs per action. Plain sign-in and Facebook login fall to the else branch,
   * which gives user and cookie to the parser and passes the Facebook token on to setResponse.
   */
  private void loginOk( String xml, int action, String user, String cookie, String facebookToken )
  {
    if( action == R.id.ACTION_GET_SECRET )
    {
      login.setFacebookSecret( TuneStarXmlParser.parseXmlSecret( xml ) );
    }
    else if( action == R.id.ACTION_AUTH_TOKEN )
    {
      login.setFacebookId( TuneStarXmlParser.parseXmlToken( xml ) );
    }
    else if( action == R.id.ACTION_SET_FACEBOOK_ID )
    {
      login.setFacebookActivation( TuneStarXmlParser.parseXmlFacebookId( xml ) );
    }
    else if( action == R.id.ACTION_REGISTER_FROM_FACEBOOK )
    {
      TuneStarXmlParser.ResultWrapper res = new TuneStarXmlParser.ResultWrapper();
      String message = TuneStarXmlParser.parseXmlFacebookRegistration( xml, res );
      // The message is stored in the same wrapper, so setFacebookRegistration gets the parser's
      // other results and the text in one object.
      res.stringValue = message;
      login.setFacebookRegistration( res );
    }
    else
    {
      login.setResponse( TuneStarXmlParser.parseXmlFromLoginRegister( xml, action, user, cookie, null ), action, facebookToken );
    }
    // This runs only for ACTION_FACEBOOK_LOGIN, after setResponse has already received the result.
    if( action == R.id.ACTION_FACEBOOK_LOGIN )
    {
      login.facebookLogout();
    }
    // The response may carry secrets or tokens, so only the action is logged
    TuneStar.log( "--- loginOk: " + action );
  }
}
