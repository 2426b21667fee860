/*
 * Stand-in for the JavaScript side of a React Native app, which does not run on the JVM: a host
 * context (react-android's BridgeReactContext) whose device event emitter hands every event to a
 * listener, and the promise that a JavaScript call gets back.
 */
package io.calrizo.stubs;

import android.content.Context;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.function.BiConsumer;

public class JsHost extends BridgeReactContext {
    private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter;

    public JsHost(Context base, BiConsumer<String, Object> listener) {
        super(base);
        emitter = listener::accept;
    }

    /** Creates the package's first module on this context, as an app's host does. */
    public NativeModule load(ReactPackage reactPackage) {
        return reactPackage.createNativeModules(this).get(0);
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(emitter);
    }

    /** What the JavaScript caller sees: a value, or a rejection code and message; the first outcome holds. */
    public static class JsPromise implements Promise {
        public boolean settled;
        public Object value;
        public String code;
        public String message;

        private void settle(Object value, String code, String message) {
            if (settled) return;
            this.settled = true;
            this.value = value;
            this.code = code;
            this.message = message;
        }

        @Override public void resolve(Object value) { settle(value, null, null); }
        @Override public void reject(String code, String message) { settle(null, code, message); }
        @Override public void reject(String code, Throwable throwable) { settle(null, code, throwable.getMessage()); }
        @Override public void reject(String code, String message, Throwable throwable) { settle(null, code, message); }
        @Override public void reject(Throwable throwable) { settle(null, null, throwable.getMessage()); }
        @Override public void reject(Throwable throwable, WritableMap userInfo) { settle(null, null, throwable.getMessage()); }
        @Override public void reject(String code, WritableMap userInfo) { settle(null, code, null); }
        @Override public void reject(String code, Throwable throwable, WritableMap userInfo) { settle(null, code, throwable.getMessage()); }
        @Override public void reject(String code, String message, WritableMap userInfo) { settle(null, code, message); }
        @Override public void reject(String code, String message, Throwable throwable, WritableMap userInfo) { settle(null, code, message); }
        @Override public void reject(String message) { settle(null, null, message); }
    }
}
