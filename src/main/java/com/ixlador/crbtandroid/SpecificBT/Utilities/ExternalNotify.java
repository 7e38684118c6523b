package com.ixlador.crbtandroid.SpecificBT.Utilities;

import android.content.Context;
import android.content.Intent;

// Sends the plug-in's notifications to the app as broadcasts: the action is the name
public class ExternalNotify {
    private static Context mContext;

    public static void initialize(Context context) {
        mContext = context.getApplicationContext();
    }

    public static void sendMessage(String name, String message) {
        Intent intent = new Intent(name);
        intent.putExtra("message", message);
        mContext.sendBroadcast(intent);
    }
}
