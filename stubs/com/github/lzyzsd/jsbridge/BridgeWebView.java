// Stand-in for JsBridge (com.github.lzyzsd.jsbridge.BridgeWebView): a small working replacement. A page's script calls
// WebViewJavascriptBridge.callHandler(name, data, callback) (or send(data, callback) for the default handler); the call
// reaches the registered Java handler through a JavaScript interface, and its answer goes back to the callback.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {

    /** Name of the Java object the bridge script calls. */
    public static final String NATIVE_NAME = "WebViewJavascriptBridgeNative";

    static final String BRIDGE_JS = "(function(){"
            + "if(window.WebViewJavascriptBridge){return;}"
            + "var callbacks={},seq=0;"
            + "function callHandler(name,data,cb){var id='';"
            + "if(cb){id='cb_'+(++seq)+'_'+new Date().getTime();callbacks[id]=cb;}"
            + "if(data===undefined||data===null){data='';}else if(typeof data!=='string'){data=JSON.stringify(data);}"
            + NATIVE_NAME + ".call(name||'',data,id);}"
            + "window.WebViewJavascriptBridge={"
            + "init:function(){},registerHandler:function(){},"
            + "send:function(data,cb){callHandler('',data,cb);},"
            + "callHandler:callHandler,"
            + "_handleResponse:function(id,data){var cb=callbacks[id];if(cb){delete callbacks[id];cb(data);}}};"
            + "var e=document.createEvent('Events');e.initEvent('WebViewJavascriptBridgeReady');"
            + "e.bridge=window.WebViewJavascriptBridge;document.dispatchEvent(e);"
            + "})();";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private BridgeHandler defaultHandler = new DefaultHandler();
    private final Handler main = new Handler(Looper.getMainLooper());

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new NativeBridge(), NATIVE_NAME);
        setWebViewClient(new BridgeWebViewClient(this));
    }

    public void setDefaultHandler(BridgeHandler handler) {
        this.defaultHandler = handler;
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) {
            handlers.put(handlerName, handler);
        }
    }

    void injectBridge() {
        evaluateJavascript(BRIDGE_JS, null);
    }

    /** Runs the handler the page named (the default handler for none) on the main thread. */
    void dispatch(String handlerName, final String data, final String callbackId) {
        final BridgeHandler handler = handlerName == null || handlerName.isEmpty()
                ? defaultHandler : handlers.get(handlerName);
        main.post(() -> {
            if (handler == null) {
                return;
            }
            handler.handler(data, response -> {
                if (callbackId == null || callbackId.isEmpty()) {
                    return;
                }
                final String js = "WebViewJavascriptBridge._handleResponse(" + JSONObject.quote(callbackId) + ","
                        + JSONObject.quote(response == null ? "" : response) + ");";
                main.post(() -> evaluateJavascript(js, null));
            });
        });
    }

    /** The object the page's script calls (on the page's thread). */
    public class NativeBridge {
        @JavascriptInterface
        public void call(String handlerName, String data, String callbackId) {
            dispatch(handlerName, data, callbackId);
        }
    }
}
