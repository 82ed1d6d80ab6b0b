/*
 * Reads the ANDROID_ID secure setting through the content resolver of the context the engine
 * activity holds, and returns it as the device id.
 */
package com.pridelor.commonlib;

import android.provider.Settings;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Device helpers for the common library.
 */
public class PluginMisc {
    /**
     * The device id (Settings.Secure ANDROID_ID), read through the engine's current context.
     */
    public static String getUDID() {
        return Settings.Secure.getString(Cocos2dxActivity.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
