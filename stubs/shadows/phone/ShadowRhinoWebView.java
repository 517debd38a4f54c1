/*
 * Stand-in for the phone's WebView: a Robolectric shadow of android.webkit.WebView that runs a
 * page's script with Mozilla Rhino, so that PlayActivity and Play.html talk as on a phone. It has
 * no DOM and draws nothing. As on a phone, a URL is loaded after loadUrl returns (here on the main
 * looper); the page's objects live in a fresh scope, which is also its window, and setTimeout
 * posts to the main looper.
 */
package phone;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowRhinoWebView extends ShadowWebView {

	private static final String ASSET_URL = "file:///android_asset/";
	private static final String SCRIPT_URL = "javascript:";
	private static final Pattern SCRIPT = Pattern.compile("<script[^>]*>(.*?)</script>", Pattern.DOTALL);

	private static final ContextFactory RHINO = new ContextFactory() {
		/** Lets the page call public methods of non-public classes, such as a private inner interface. */
		@Override
		protected boolean hasFeature(Context cx, int feature) {
			return feature == Context.FEATURE_ENHANCED_JAVA_ACCESS || super.hasFeature(cx, feature);
		}

		/** Java strings come back as script strings, so that === compares them with the page's. */
		@Override
		protected Context makeContext() {
			Context cx = super.makeContext();
			cx.setLanguageVersion(Context.VERSION_ES6);
			cx.setOptimizationLevel(-1);
			cx.getWrapFactory().setJavaPrimitiveWrap(false);
			return cx;
		}
	};

	@RealObject
	private WebView realWebView;
	private final Map<String, Object> interfaces = new LinkedHashMap<>();
	private final Handler mainThread = new Handler(Looper.getMainLooper());
	private ScriptableObject page;

	@Implementation
	protected void addJavascriptInterface(Object object, String name) {
		super.addJavascriptInterface(object, name);
		interfaces.put(name, object);
	}

	@Implementation
	protected void loadUrl(String url) {
		super.loadUrl(url);
		mainThread.post(() -> open(url));
	}

	private void open(String url) {
		if(url.startsWith(SCRIPT_URL)) {
			run(page, url.substring(SCRIPT_URL.length()));
		} else if(url.startsWith(ASSET_URL)) {
			String html = readAsset(url.substring(ASSET_URL.length()));
			page = newPage();
			Matcher script = SCRIPT.matcher(html);
			while(script.find()) {
				run(page, script.group(1));
			}
		} else {
			throw new UnsupportedOperationException("the stand-in loads assets and javascript: URLs only: " + url);
		}
	}

	private String readAsset(String name) {
		try(InputStream in = realWebView.getContext().getAssets().open(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch(IOException e) {
			throw new IllegalStateException("cannot read asset " + name, e);
		}
	}

	private ScriptableObject newPage() {
		return RHINO.call(cx -> {
			ScriptableObject scope = cx.initStandardObjects();
			scope.put("window", scope, scope);
			for(Map.Entry<String, Object> javaObject : interfaces.entrySet()) {
				scope.put(javaObject.getKey(), scope, Context.javaToJS(javaObject.getValue(), scope));
			}
			scope.put("setTimeout", scope, new BaseFunction() {
				@Override
				public Object call(Context callCx, Scriptable callScope, Scriptable thisObj, Object[] args) {
					Function callback = (Function)args[0];
					long delay = args.length > 1 ? (long)Context.toNumber(args[1]) : 0;
					// A page that was reloaded in the meantime runs none of its timers.
					mainThread.postDelayed(() -> {
						if(page == scope) {
							RHINO.call(timerCx -> callback.call(timerCx, scope, scope, new Object[0]));
						}
					}, delay);
					return Undefined.instance;
				}
			});
			return scope;
		});
	}

	private static void run(Scriptable scope, String code) {
		RHINO.call(cx -> cx.evaluateString(scope, code, "page", 1, null));
	}
}
