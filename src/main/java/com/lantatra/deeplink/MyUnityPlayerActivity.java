/*
 * Hosts the Unity player and checks the launch intent in onCreate and each later intent in
 * onNewIntent. VIEW intents carrying a data URI are added to the static deeplinks list and sent to
 * Unity through UnitySendMessage, using the static gameObject and deeplinkMethod values current at
 * that moment.
 */
package com.lantatra.deeplink;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

/*
  Collects VIEW deep links received on launch and on new intents, and forwards each one
  to the configured Unity game object.
*/
public class MyUnityPlayerActivity extends UnityPlayerActivity {
    /**
     * Static, so links build up across activity instances for the life of the process; nothing
     * here clears it.
     */
    public static final List<String> deeplinks = new ArrayList<>();
    public static String gameObject = "gsUnitySystemServices";
    public static String deeplinkMethod = "DeeplinkCalled";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        onDeeplink(getIntent());
    }

    protected void onDeeplink(Intent intent) {
        // Intents with other actions, and VIEW intents with no data URI, are ignored.
        if("android.intent.action.VIEW".equals(intent.getAction())) {
            String dataString = intent.getDataString();

            if(dataString != null) {
                MyUnityPlayerActivity.deeplinks.add(dataString);

                UnityPlayer.UnitySendMessage(MyUnityPlayerActivity.gameObject, MyUnityPlayerActivity.deeplinkMethod, dataString);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        onDeeplink(intent);
    }
}
