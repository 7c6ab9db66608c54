// Stand-in for Capacitor's bridge (see README): not the published library.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/** Base of a plugin: the bridge makes one of each registered class. */
public class Plugin {
    Bridge bridge;

    public Context getContext() { return bridge.getActivity(); }

    public Activity getActivity() { return bridge.getActivity(); }

    /**
     * Asks for the Android permissions of the alias in this plugin's {@link CapacitorPlugin}, then
     * runs the method named callbackName with the same call once the answer is back.
     */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        for (Permission p : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (p.alias().equals(alias)) {
                bridge.requestPermissions(p.strings(), () -> bridge.run(this, callbackName, call));
                return;
            }
        }
        call.reject("unknown permission alias: " + alias);
    }
}
