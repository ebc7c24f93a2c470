/*
 * Serves the WebView's GET requests for allowed URLs from assets under shell/, guessing the MIME
 * type from the file name. Returning null lets the request go to the network instead.
 */
package app.talrilin.messenger;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.net.URLConnection;

/**
 * Answers the page's requests for files bundled under the shell/ assets; anything else goes to the
 * network.
 */
final class BundledShell {
    static WebResourceResponse load(Context context, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (!"GET".equals(request.getMethod()) || !MainActivity.allowed(uri)) return null;
        // Example: an empty path or "/" reads shell/index.html, and /js/app.js reads
        // shell/js/app.js.
        String path = uri.getPath() == null || uri.getPath().isEmpty() || uri.getPath().equals("/") ? "/index.html" : uri.getPath();
        String type = URLConnection.guessContentTypeFromName(path);
        try {
            return new WebResourceResponse(type == null ? "application/octet-stream" : type, "UTF-8",
                    context.getAssets().open("shell" + path));
        } catch (IOException missing) {
            // A path with no bundled asset falls through to the network.
            return null;
        }
    }
}
