// Stand-in for Capacitor's bridge (see README): not the published library.
package com.getcapacitor;

/** One call of the web layer: its options, and where its outcome goes. */
public class PluginCall {
    private final JSObject data;
    private final Bridge.Outcome outcome;

    PluginCall(JSObject data, Bridge.Outcome outcome) {
        this.data = data;
        this.outcome = outcome;
    }

    /** Null when the key is absent. */
    public String getString(String key) {
        return data.isNull(key) ? null : data.optString(key);
    }

    /** Null when the key is absent or not a boolean. */
    public Boolean getBoolean(String key) {
        Object v = data.opt(key);
        return v instanceof Boolean ? (Boolean) v : null;
    }

    public Integer getInt(String key, Integer defaultValue) {
        Object v = data.opt(key);
        return v instanceof Number ? ((Number) v).intValue() : defaultValue;
    }

    public void resolve() { resolve(new JSObject()); }

    public void resolve(JSObject result) { outcome.done(result, null); }

    public void reject(String message) { outcome.done(null, message); }
}
