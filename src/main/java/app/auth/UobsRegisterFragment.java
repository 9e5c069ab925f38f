/*
 * Inflates the register layout, then, once the activity is created, binds two text inputs, the
 * input and frame containers and two buttons. The clear button gets RegisterViewClickListener
 * action 0 and the submit button action 1. That listener reads these public fields, so they must
 * be bound before either button is clicked. getInstance returns a static INSTANCE.
 */
package app.auth;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import hk.com.lanberel.pchk.token.R;
import hk.com.lanberel.uiview.PressedEffectButton;

public final class UobsRegisterFragment extends Fragment {
    public static final UobsRegisterFragment INSTANCE = new UobsRegisterFragment(0);
    public EditText firstInput;
    public EditText secondInput;
    public FrameLayout frameLayout;
    public RelativeLayout registerInputView;
    public PressedEffectButton clearButton;
    public PressedEffectButton submitButton;

    /**
     * The framework uses the public no-argument constructor when it recreates the fragment.
     */
    public UobsRegisterFragment() {}

    public static UobsRegisterFragment getInstance() {
        return INSTANCE;
    }

    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        this.clearButton = (PressedEffectButton) getView().findViewById(R.id.clearButton);
        this.submitButton = (PressedEffectButton) getView().findViewById(R.id.submitButton);
        this.firstInput = (EditText) getView().findViewById(R.id.uob_first_page_edittext_1);
        this.secondInput = (EditText) getView().findViewById(R.id.uob_first_page_edittext_2);
        this.registerInputView = (RelativeLayout) getView().findViewById(R.id.registerInputView);
        this.frameLayout = (FrameLayout) getView().findViewById(R.id.uobSgFrameLayout);
        // These codes must match RegisterViewClickListener: 0 clears both inputs, and any other
        // code opens the info fragment.
        this.clearButton.setOnClickListener(new RegisterViewClickListener(this, 0));
        this.submitButton.setOnClickListener(new RegisterViewClickListener(this, 1));
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.uobs_register_view, viewGroup, false);
    }

    public UobsRegisterFragment(int i) {}
}
