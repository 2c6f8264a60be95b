/*
 * Bridges task callbacks to a plugin call: onSuccess casts the result to IntegrityResponse and
 * passes it with the stored call to resolvePlayIntegrity, while onError hands the exception to
 * rejectPlayIntegrity.
 */
package cm.drivo.secure;

import com.getcapacitor.PluginCall;

import integrity.IntegrityResponse;

import tasks.ErrorListener;
import tasks.SuccessListener;

/** Forwards a task's success or failure to the plugin call. */
public final class PluginResultForwarder implements SuccessListener, ErrorListener {
    public final PluginCall call;

    public PluginResultForwarder(PluginCall call) {
        this.call = call;
    }

    @Override
    public void onSuccess(Object response) {
        DrivoSecurePlugin.resolvePlayIntegrity(call, (IntegrityResponse) response);
    }

    @Override
    public void onError(Exception exception) {
        DrivoSecurePlugin.rejectPlayIntegrity(call, exception);
    }
}
