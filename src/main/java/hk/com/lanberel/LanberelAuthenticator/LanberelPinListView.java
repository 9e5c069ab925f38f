package hk.com.lanberel.LanberelAuthenticator;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import app.auth.PinListFragment;

import hk.com.lanberel.pchk.token.R;

import config.AppConfig;

/**
 * PIN Code 清單容器 View，載入 PinListFragment。
 */
public class LanberelPinListView extends FrameLayout {

    public LanberelPinListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LanberelPinListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public final void initView() {

        // getContext() is cast to Activity, so this view only works when it is inflated directly
        // inside an Activity.
        View.inflate(getContext(), R.layout.lanberel_view_pinlist, this);
        // set language
        int language;
        language = AppConfig.getInstance().readInt(getContext(), AppConfig.languageKey);

        // The language is resolved before applyLanguage so the list is prepared in that language
        // before the fragment is added.
        AppConfig.getInstance().applyLanguage((Activity) getContext(), language);
        // load PinListFragment
        PinListFragment fragment = new PinListFragment();
        FragmentTransaction transaction = ((Activity) getContext()).getFragmentManager().beginTransaction();
        // Add the fragment to the 'pinlist_main' FrameLayout
        transaction.replace(R.id.pinlist_main, fragment);
        // Add this transaction to the back stack
        transaction.addToBackStack(null);
        // Commit the transaction
        transaction.commit();
    }
}
