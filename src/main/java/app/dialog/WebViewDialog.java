package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import app.net.ApiUrls;
import app.util.DebugLog;

import com.android.dk.simple.R;

/**
 * Music dialog of the 3D screens: the app's H5 music library in a WebView. The dialog is hidden,
 * not dismissed, so the page keeps playing between opens. Bar: home page, hide (music goes on),
 * exit (music stops and the callback tells the scene to use its own music again).
 */
public class WebViewDialog extends Dialog {

    public interface Callback {
        void onClose();
    }

    private WebView webView;
    private Callback callback;

    @SuppressLint("SetJavaScriptEnabled")
    public WebViewDialog(Context context, int theme) {
        super(context, theme);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        bar.addView(barButton(context, R.string.music_home_page, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPage();
            }
        }));
        bar.addView(barButton(context, R.string.music_hide, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        }));
        bar.addView(barButton(context, R.string.music_exit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseWebView();
                hide();
                if (callback != null) {
                    callback.onClose();
                }
            }
        }));
        root.addView(bar);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(new WebViewClient());
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loadPage();
    }

    private static Button barButton(Context context, int text, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** (Re)loads the music library's home page. */
    public void loadPage() {
        webView.loadUrl(ApiUrls.MUSIC_PAGE_URL);
    }

    /** The page's audio plays again. */
    public void resumeWebView() {
        webView.onResume();
    }

    /** The page's audio stops while the dialog is away. */
    public void pauseWebView() {
        webView.onPause();
    }

    public void logFocusGain() {
        DebugLog.log("music dialog has the focus");
        webView.requestFocus();
    }

    public void destroyWebView() {
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.destroy();
    }
}
