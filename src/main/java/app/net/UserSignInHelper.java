/*
 * Registers the signed-in user with a second account service once. A background thread skips the
 * call if a third-party account id is already stored. Otherwise it sends the stored account fields
 * and avatar URL in a PUT, and when the reply's "code" is 200 it stores the "accountId" from
 * "data". Any failure, including a null reply, is ignored and leaves the stored id unchanged.
 */
package app.net;

import app.database.SettingsStore;
import app.database.SportDataDao;

import org.json.JSONObject;

import app.util.DebugLog;

/**
 * 第三方登陆
 */
public class UserSignInHelper {
    public static void signInUser() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                if (!SettingsStore.getInstance().getThirdAccountID().equals("")) return;

                try {

                    JSONObject obj = new JSONObject();
                    obj.put("openId", SettingsStore.getInstance().getAccountId());
                    obj.put("phone", SettingsStore.getInstance().getUserName());
                    obj.put("userName", SettingsStore.getInstance().getNickname());
                    obj.put("avatar", "https://cdn.example/" + new SportDataDao().getUserField("imageUrl"));

                    String results = ApiClient.putJson("https://apis.example/sport/account/userSignIn",obj);

                    DebugLog.log("WWWWWWW2222222  "+results);

                    if (results!=null && results.length()>0) {

                        if (new JSONObject(results).optInt("code")==200){

                            // optString turns "data" into text, which is parsed again to read
                            // accountId.
                            SettingsStore.getInstance().setThirdAccountID(new JSONObject(new JSONObject(results).optString("data")).optString("accountId"));
                        }



                        DebugLog.log("WWWWWWW2222222 ...   "+ SettingsStore.getInstance().getThirdAccountID());
                    }

                } catch (Exception e) {

                }
            }
        }).start();
    }
}
