/*
 * Sorts the server results for the account screen by the "action" number in each message and hands
 * them to the AccountActivity it was built with. A message carrying a "reason" key counts as a
 * failure, is shown as a toast and is logged. Otherwise its "xml" text is parsed and the parsed
 * string goes to the matching activity callback, which treats an empty string as success.
 */
package com.prirolix.tunestar;

import android.os.Bundle;
import android.widget.Toast;

import com.prirolix.tunestar.util.TuneStarXmlParser;

public class AccountEventHandler extends BaseHandler {
   private AccountActivity activity;

   public AccountEventHandler(AccountActivity activity) {
      super();
      this.activity = activity;
   }
   
   @Override
   public void onMessageReceived(Bundle data) {
     if (data.getInt("action") == R.id.ACTION_UPDATE_NICKNAME) {
        if (data.containsKey("reason")) {
           updateNickNameFailed(data.getString("reason"));
         } else {
           updateNickNameOk(data.getString("xml"));
         }
       } else if (data.getInt("action") == R.id.ACTION_UPDATE_PASSWORD) {
           if (data.containsKey("reason")) {
              updatePasswordFailed(data.getString("reason"));
            } else {
              updatePasswordOk(data.getString("xml"));
            }
       } else if (data.getInt("action") == R.id.ACTION_DELETE_ABO) {
         if (data.containsKey("reason")) {
            deleteAboFailed(data.getString("reason"));
          } else {
            deleteAboOk(data.getString("xml"));
          }
      } 
   }
   
   private void updateNickNameOk(String response) {
     activity.setResponse(TuneStarXmlParser.parseXmlFromNickName(response));
     
     TuneStar.log("--- updateNickNameOk: " + response);
   }

   /**
    * The failure handlers only show a toast and log, and never call the activity.
    */
   private void updateNickNameFailed(String reason) {
     Toast toast = Toast.makeText(activity.getContext(), "Failed to update NickName : " + reason, Toast.LENGTH_SHORT);
     toast.show();
     TuneStar.logError("--- getAlbumFailed: " + reason);
   }

   private void updatePasswordOk(String response) {
     activity.setPassword(TuneStarXmlParser.parseXmlFromPassword(response));
     
     TuneStar.log("--- updatePasswordOk: " + response);
   }

   private void updatePasswordFailed(String reason) {
     Toast toast = Toast.makeText(activity.getContext(), "Failed to update password : " + reason, Toast.LENGTH_SHORT);
     toast.show();
     TuneStar.logError("--- updatePasswordFailed: " + reason);
   }

   /**
    * The parsed cancel reply goes to setAboResponse, which logs the user out when the string is
    * empty.
    */
   private void deleteAboOk(String response) {
     activity.setAboResponse(TuneStarXmlParser.parseXmlFromNickName(response));
     
     TuneStar.log("--- deleteAboOk: " + response);
 }
  
  private void deleteAboFailed(String reason) {
    Toast toast = Toast.makeText(activity.getContext(), "Failed to cancel the subscription : " + reason, Toast.LENGTH_SHORT);
    toast.show();
    TuneStar.logError("--- deleteAboFailed: " + reason);
}
}
