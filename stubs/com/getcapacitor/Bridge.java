// Stand-in for Capacitor's bridge (see README): not the published library.
package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Takes the web layer's calls to plugins and hands their outcomes back. */
public class Bridge {
    /** The outcome of a call: the resolved data, or else the rejection message. */
    public interface Outcome { void done(JSObject data, String error); }

    private final Activity activity;
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<Integer, Runnable> permissionAnswers = new HashMap<>();
    private int nextRequestCode = 1;

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        for (Class<? extends Plugin> c : pluginClasses) {
            try {
                Plugin p = c.getDeclaredConstructor().newInstance();
                p.bridge = this;
                plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot make plugin " + c.getName(), e);
            }
        }
    }

    public Activity getActivity() { return activity; }

    public Plugin getPlugin(String name) { return plugins.get(name); }

    /** Runs the plugin's {@link PluginMethod} named by the web layer, with options as JSON. */
    public void call(String pluginName, String methodName, String options, Outcome outcome) {
        Plugin p = plugins.get(pluginName);
        if (p == null) { outcome.done(null, "plugin not found: " + pluginName); return; }
        JSObject data;
        try { data = new JSObject(options == null ? "{}" : options); }
        catch (Exception e) { outcome.done(null, "bad options: " + e.getMessage()); return; }
        PluginCall call = new PluginCall(data, outcome);
        Method m;
        try { m = p.getClass().getMethod(methodName, PluginCall.class); } catch (NoSuchMethodException e) { m = null; }
        if (m == null || !m.isAnnotationPresent(PluginMethod.class)) { call.reject("method not found: " + pluginName + "." + methodName); return; }
        invoke(p, m, call);
    }

    /** Runs the plugin's method of that name, private ones included: a permission callback. */
    void run(Plugin p, String methodName, PluginCall call) {
        try {
            Method m = p.getClass().getDeclaredMethod(methodName, PluginCall.class);
            m.setAccessible(true);
            invoke(p, m, call);
        } catch (NoSuchMethodException e) {
            call.reject(e.toString());
        }
    }

    private static void invoke(Plugin p, Method m, PluginCall call) {
        try {
            m.invoke(p, call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()));
        } catch (IllegalAccessException e) {
            call.reject(e.toString());
        }
    }

    void requestPermissions(String[] permissions, Runnable whenAnswered) {
        int code = nextRequestCode++;
        permissionAnswers.put(code, whenAnswered);
        activity.requestPermissions(permissions, code);
    }

    /** The activity's permission answer: runs what waited for it. */
    public void onRequestPermissionsResult(int requestCode) {
        Runnable r = permissionAnswers.remove(requestCode);
        if (r != null) r.run();
    }
}
