/*
 * Keeps one device token string in the private "user" shared preferences file, where it can be
 * stored, read back or removed. The constructor keeps a preferences handle for reading. Each write
 * opens its own editor and commits synchronously, so getToken sees the new value at once.
 */
package priletix.co.kr.ism;

import android.content.Context;
import android.content.SharedPreferences;

public class UserSessionManager {
    public Context context;

    SharedPreferences sharePre;
    SharedPreferences.Editor editor;

    public static final int PRIVATE_MODE = Context.MODE_PRIVATE;
    public static final String SHARED_PREF_NAME = "user";

    public static final String TAG_TOKEN_DEVICE = "token_device";
    public UserSessionManager(Context context) {
        this.context = context;
        sharePre = context.getSharedPreferences(SHARED_PREF_NAME, PRIVATE_MODE);
        editor = sharePre.edit();
    }


    public void storeToken(String token) {
        SharedPreferences pre = context.getSharedPreferences(SHARED_PREF_NAME, PRIVATE_MODE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putString(TAG_TOKEN_DEVICE, token);
        editor.commit();
    }

    public void clearAll() {
        SharedPreferences pre = context.getSharedPreferences(SHARED_PREF_NAME, PRIVATE_MODE);
        SharedPreferences.Editor editor = pre.edit();
        editor.remove(TAG_TOKEN_DEVICE);
        editor.commit();
    }

    /**
     * Returns null when no token has been stored or after clearAll has removed it.
     */
    public String getToken() {
        if (sharePre.contains(TAG_TOKEN_DEVICE)) {
            return sharePre.getString(TAG_TOKEN_DEVICE, null);
        } else {
            return null;
        }
    }
}
