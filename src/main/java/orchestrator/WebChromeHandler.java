/*
 * Chrome client for one SdkOrchestrator: window requests are parked on it, console messages
 * dropped.
 */
package orchestrator;

import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class WebChromeHandler extends WebChromeClient {
	public final SdkOrchestrator host;
	
	public WebChromeHandler(SdkOrchestrator orchestrator) {
		host = orchestrator;
	}
	
	@Override
    public final boolean onCreateWindow(final WebView webView, final boolean isDialog, final boolean isUserGesture, final Message resultMsg) {
    	host.pendingMessage = resultMsg;
    	// True accepts the request, leaving host to send resultMsg later.
    	return true;
    }
	
	@Override
    public final boolean onConsoleMessage(final ConsoleMessage message) {
    	// True marks it handled, skipping WebView's default console logging.
    	return true;
    }
}
