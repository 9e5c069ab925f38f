/*
 * Handles three buttons of the main screen, selected by mode. Mode 0 acts as back. Mode 1 flips
 * the shared edit button between its edit and tick icons, then broadcasts "mainEditBtnClick" for
 * any receivers. Any other mode opens a full-screen, non-cancelable help dialog whose WebView
 * loads a help page chosen on a background thread from the stored language setting. For each
 * language the thread tries the configured URL, then a fixed URL, then a bundled offline page.
 * Every page load is posted back to the WebView.
 */
package app.auth;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import config.AppConfig;
import appcontext.AppContextHolder;
import hk.com.lanberel.LanberelAuthenticator.LanberelFragmentMainActivity;
import hk.com.lanberel.pchk.token.R;

import java.io.IOException;

public final class MainActivityClickListener implements View.OnClickListener {
    public final int mode;
    public final LanberelFragmentMainActivity activity;

    public MainActivityClickListener(LanberelFragmentMainActivity lanberelFragmentMainActivity, int mode) {
        this.mode = mode;
        this.activity = lanberelFragmentMainActivity;
    }

    @Override
    public void onClick(View v) {
        LanberelFragmentMainActivity activity = this.activity;
        switch (mode) {
            case 0:
                activity.onBackPressed();
                break;
            case 1:
                // The button's tag holds the drawable id it currently shows and must already be an
                // Integer. A null tag fails on unboxing. A tag that is neither edit nor tick
                // leaves the icon as it is.
                if (((Integer) LanberelFragmentMainActivity.editButton.getTag()).intValue() == R.drawable.edit) {
                    LanberelFragmentMainActivity.editButton.setTag(Integer.valueOf(R.drawable.tick));
                    LanberelFragmentMainActivity.editButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.tick));
                } else if (((Integer) LanberelFragmentMainActivity.editButton.getTag()).intValue() == R.drawable.tick) {
                    LanberelFragmentMainActivity.editButton.setTag(Integer.valueOf(R.drawable.edit));
                    LanberelFragmentMainActivity.editButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.edit));
                }
                // The broadcast goes out whichever way the icon flipped, so receivers cannot tell
                // the new state from the intent alone.
                Intent intent = new Intent();
                intent.setAction("mainEditBtnClick");
                intent.putExtra("mainEditBtnClick", "mainEditBtnClick");
                activity.sendBroadcast(intent);
                break;
            default:
                Dialog dialog = new Dialog(activity);
                // Feature 1 is Window.FEATURE_NO_TITLE.
                dialog.requestWindowFeature(1);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.help_dialog);
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(dialog.getWindow().getAttributes());
                // Width and height of -1 mean MATCH_PARENT. These params are applied only after
                // show(), at the end of this case, so the dialog fills the screen.
                layoutParams.width = -1;
                layoutParams.height = -1;
                WebView webView = (WebView) dialog.findViewById(R.id.webView_dialog);
                webView.getSettings().setJavaScriptEnabled(true);
                // Mode 0 makes the handler cast its listener back to this class to reach the
                // activity for dial and mail links.
                webView.setWebViewClient(new WebViewUrlHandler(this, 0));

                Button button = (Button) dialog.findViewById(R.id.btn_dialog);
                // The page checks reach the network: off the main thread, each page loads on it.
                new Thread(() -> {
                    if (AppConfig.getInstance().getClass() == null) {
                        throw null;
                    } else if (AppConfig.readInt(AppContextHolder.getContext(), AppConfig.languageKey) == 2) {
                        try {
                            if (AppConfig.getInstance().getClass() == null) {
                                throw null;
                            } else if (AppConfig.checkUrl(AppConfig.big5HelpUrl)) {
                                webView.post(() -> webView.loadUrl(AppConfig.big5HelpUrl));
                            }
                        } catch (IOException e) {
                            try {
                                if (AppConfig.getInstance().getClass() == null) {
                                    throw null;
                                } else if (AppConfig.checkUrl("https://help.example/st_doc/common/help.html?lang=big5&webViewMode=Y")) {
                                    webView.post(() -> webView.loadUrl("https://help.example/st_doc/common/help.html?lang=big5&webViewMode=Y"));
                                }
                            } catch (IOException e2) {
                                webView.post(() -> webView.loadUrl("file:///android_asset/network_problem_big5.html"));
                            }
                        }
                    } else if (AppConfig.getInstance().getClass() == null) {
                        throw null;
                    } else if (AppConfig.readInt(AppContextHolder.getContext(), AppConfig.languageKey) == 3) {
                        try {
                            if (AppConfig.getInstance().getClass() == null) {
                                throw null;
                            } else if (AppConfig.checkUrl(AppConfig.gbHelpUrl)) {
                                webView.post(() -> webView.loadUrl(AppConfig.gbHelpUrl));
                            }
                        } catch (IOException e3) {
                            try {
                                if (AppConfig.getInstance().getClass() == null) {
                                    throw null;
                                } else if (AppConfig.checkUrl("https://help.example/st_doc/common/help.html?lang=gb&webViewMode=Y")) {
                                    webView.post(() -> webView.loadUrl("https://help.example/st_doc/common/help.html?lang=gb&webViewMode=Y"));
                                }
                            } catch (IOException e4) {
                                webView.post(() -> webView.loadUrl("file:///android_asset/network_problem_gb.html"));
                            }
                        }
                    } else if (AppConfig.getInstance().getClass() == null) {
                        throw null;
                    } else if (AppConfig.readInt(AppContextHolder.getContext(), AppConfig.languageKey) == 1) {
                        try {
                            if (AppConfig.getInstance().getClass() == null) {
                                throw null;
                            } else if (AppConfig.checkUrl(AppConfig.englishHelpUrl)) {
                                webView.post(() -> webView.loadUrl(AppConfig.englishHelpUrl));
                            }
                        } catch (IOException e5) {
                            try {
                                if (AppConfig.getInstance().getClass() == null) {
                                    throw null;
                                } else if (AppConfig.checkUrl("https://help.example/st_doc/common/help.html?lang=eng&webViewMode=Y")) {
                                    webView.post(() -> webView.loadUrl("https://help.example/st_doc/common/help.html?lang=eng&webViewMode=Y"));
                                }
                            } catch (IOException e6) {
                                webView.post(() -> webView.loadUrl("file:///android_asset/network_problem_en.html"));
                            }
                        }
                    }
                }).start();
                // The dialog was made non-cancelable, so this close button is the way to dismiss
                // it.
                button.setOnClickListener(new DialogCloseListener(dialog, 1));
                dialog.show();
                dialog.getWindow().setAttributes(layoutParams);
                break;
        }
    }
}
