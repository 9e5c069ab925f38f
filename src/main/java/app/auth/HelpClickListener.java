/*
 * Handles a click on the password screen according to mode. Mode 0 opens the main fragment
 * activity. Any other mode shows a full-screen help dialog that cannot be cancelled. Its web view
 * is filled by a worker thread that tries the configured help URL for the stored language, then a
 * fixed second address, then a local asset page. The dialog's button closes it through
 * DialogCloseListener.
 */
package app.auth;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import hk.com.lanberel.LanberelAuthenticator.LanberelFragmentMainActivity;
import hk.com.lanberel.LanberelAuthenticator.LanberelInputPasswordActivity;
import hk.com.lanberel.pchk.token.R;
import config.AppConfig;
import appcontext.AppContextHolder;

import java.io.IOException;

public final class HelpClickListener implements View.OnClickListener {
    /**
     * Only 0 navigates; every other value shows the help dialog.
     */
    public final int mode;
    public final LanberelInputPasswordActivity activity;

    public HelpClickListener(LanberelInputPasswordActivity activity, int mode){
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (mode){
            case 0:
                activity.startActivity(new Intent(activity.getApplication(), LanberelFragmentMainActivity.class));
                break;
            default:
                //显示帮助网页
                final Dialog dialog = new Dialog(activity.currentActivity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Back presses and outside taps do not close the dialog; only the button does.
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.help_dialog);

                // The current window attributes are copied first, so that setting width and height
                // leaves the other attributes as they were.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;

                WebView webView = dialog.findViewById(R.id.webView_dialog);
                // JavaScript is turned on so the help pages can run scripts.
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new WebViewUrlHandler(this,1));
                Button btn_ok = dialog.findViewById(R.id.btn_dialog);
                // Language code 2 picks the Big5 help page, 3 the GB page and 1 the English page;
                // any other code leaves the web view empty.
                // The page checks reach the network: off the main thread, each page loads on it.
                new Thread(() -> {
                    // The language is read anew for each branch test, so up to three reads happen
                    // per click.
                    if(AppConfig.getInstance().readInt(AppContextHolder.getContext(), AppConfig.languageKey)==2){
                        // Only an IOException moves on to the next address; checkUrl returning
                        // false loads nothing.
                        try {
                            //可以获取网页版的繁体界面。
                            if(AppConfig.getInstance().checkUrl(AppConfig.big5HelpUrl))
                                webView.post(() -> webView.loadUrl(AppConfig.big5HelpUrl));
                        } catch (IOException e) {
                            try {

                                // This fixed address is tried only after the configured Big5 URL
                                // throws, and the local asset is used only if this one throws too.
                                if(AppConfig.getInstance().checkUrl("https://server2.example/st_doc/common/help.html?lang=big5&webViewMode=Y"))
                                    webView.post(() -> webView.loadUrl("https://server2.example/st_doc/common/help.html?lang=big5&webViewMode=Y"));
                            } catch (IOException e1) {
                                // 连接失败时显示本地页面
                                webView.post(() -> webView.loadUrl("file:///android_asset/network_problem_big5.html"));
                            }
                        }
                    }else if(AppConfig.getInstance().readInt(AppContextHolder.getContext(), AppConfig.languageKey)==3) {
                        try {
                            // Same order for GB: configured URL, then the fixed address, then the
                            // local asset.
                            if(AppConfig.getInstance().checkUrl(AppConfig.gbHelpUrl))
                                webView.post(() -> webView.loadUrl(AppConfig.gbHelpUrl));
                        } catch (IOException e) {
                            try {
                                if(AppConfig.getInstance().checkUrl("https://server2.example/st_doc/common/help.html?lang=gb&webViewMode=Y"))
                                    webView.post(() -> webView.loadUrl("https://server2.example/st_doc/common/help.html?lang=gb&webViewMode=Y"));
                            } catch (IOException e1) {
                                // 连接失败时显示本地页面
                                webView.post(() -> webView.loadUrl("file:///android_asset/network_problem_gb.html"));
                            }
                        }
                    }else if(AppConfig.getInstance().readInt(AppContextHolder.getContext(), AppConfig.languageKey)==1){
                        try {
                            // Same order for English: configured URL, then the fixed address, then
                            // the local asset.
                            if(AppConfig.getInstance().checkUrl(AppConfig.englishHelpUrl))
                                webView.post(() -> webView.loadUrl(AppConfig.englishHelpUrl));
                        } catch (IOException e) {
                            try {
                                if(AppConfig.getInstance().checkUrl("https://server2.example/st_doc/common/help.html?lang=eng&webViewMode=Y"))
                                    webView.post(() -> webView.loadUrl("https://server2.example/st_doc/common/help.html?lang=eng&webViewMode=Y"));
                            } catch (IOException e1) {
                                // 连接失败时显示本地页面
                                webView.post(() -> webView.loadUrl("file:///android_asset/network_problem_en.html"));
                            }
                        }
                    }
                }).start();
                btn_ok.setOnClickListener(new DialogCloseListener(dialog,2));

                dialog.show();
                // The size is applied after show(), once the dialog's window is displayed.
                dialog.getWindow().setAttributes(lp);
        }
    }
}
