package flipboard.gui.item;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.flipboard.goldengate.a_2;
import com.flipboard.goldengate.d_2;

import java.util.HashMap;
import java.util.Map;

import flipboard.service.JsonCodecBridge;

/**
 * The GoldenGate bridge of {@link FlipmagDetailView.FlipmagPageBridge}, in the form GoldenGate's annotation processor
 * generates it (the processor is not part of this build): each method calls the page's JavaScript function of its
 * name with its arguments as JSON; a method given a callback gets the function's result back, as JSON, through the
 * bridge's JavaScript interface, on the main thread.
 */
public class FlipmagBridge implements FlipmagDetailView.FlipmagPageBridge {
    static final String RECEIVER = "GoldenGate$$FlipmagBridge";

    private final WebView webView;
    private final d_2 jsonSerializer = new JsonCodecBridge();
    private final Map<String, a_2<String>> callbacks = new HashMap<>();
    private long nextReceiverId;

    public FlipmagBridge(WebView webView) {
        this.webView = webView;
        webView.addJavascriptInterface(new ResultBridge(), RECEIVER);
    }

    @Override
    public void getScrollWidth(a_2<Integer> resultCallback) {
        evaluateWithResult("getScrollWidth()", Integer.class, resultCallback);
    }

    @Override
    public void getScrollWidthLegacy(a_2<Integer> resultCallback) {
        evaluateWithResult("getScrollWidthLegacy()", Integer.class, resultCallback);
    }

    @Override
    public void getScrollHeight(a_2<Integer> resultCallback) {
        evaluateWithResult("getScrollHeight()", Integer.class, resultCallback);
    }

    @Override
    public void getScrollHeightLegacy(a_2<Integer> resultCallback) {
        evaluateWithResult("getScrollHeightLegacy()", Integer.class, resultCallback);
    }

    @Override
    public void incrementPageCount() {
        evaluateJavascript("incrementPageCount();");
    }

    @Override
    public void didFlipToPageAtIndex(int page) {
        evaluateJavascript("didFlipToPageAtIndex(" + jsonSerializer.b(page) + ");");
    }

    private <T> void evaluateWithResult(String call, final Class<T> type, final a_2<T> callback) {
        String receiver;
        synchronized (callbacks) {
            receiver = String.valueOf(++nextReceiverId);
            callbacks.put(receiver, new a_2<String>() {
                @Override
                public void onResult(String result) {
                    callback.onResult(jsonSerializer.a(result, type));
                }
            });
        }
        evaluateJavascript(RECEIVER + ".onResult(" + jsonSerializer.b(receiver) + ", JSON.stringify(" + call + "));");
    }

    private void evaluateJavascript(final String javascript) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(javascript, null);
            }
        });
    }

    /** Where the page's results come back (on the web view's JavaScript thread). */
    class ResultBridge {
        @JavascriptInterface
        public void onResult(String receiver, final String result) {
            final a_2<String> callback;
            synchronized (callbacks) {
                callback = callbacks.remove(receiver);
            }
            if (callback == null || result == null) {
                return;
            }
            webView.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result);
                }
            });
        }
    }
}
