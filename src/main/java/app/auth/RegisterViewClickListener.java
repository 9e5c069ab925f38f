/*
 * Handles the register fragment's two buttons by action code. Action 0 clears both inputs; any
 * other action swaps the input view for a frame that shows a new info fragment.
 */
package app.auth;

import android.app.FragmentTransaction;
import android.view.View;

import hk.com.lanberel.pchk.token.R;

public final class RegisterViewClickListener implements View.OnClickListener {
    public final UobsRegisterFragment fragment;
    public final int action;

    public RegisterViewClickListener(UobsRegisterFragment uobsRegisterFragment, int action) {
        this.action = action;
        this.fragment = uobsRegisterFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.fragment.firstInput.setText("");
                this.fragment.secondInput.setText("");
                return;
            default:
                // The input view is hidden and the frame shown before
                // the fragment is placed into it.
                this.fragment.registerInputView.setVisibility(View.GONE);
                this.fragment.frameLayout.setVisibility(View.VISIBLE);
                // A new instance is made on each click rather than using UobsInfoFragment's shared
                // INSTANCE.
                UobsInfoFragment infoFragment = new UobsInfoFragment();
                FragmentTransaction beginTransaction = this.fragment.getFragmentManager().beginTransaction();
                // Replacing into uobSgTokenView and adding to the back stack under "uobRegister"
                // lets Back pop this transaction.
                beginTransaction.replace(R.id.uobSgTokenView, infoFragment);
                beginTransaction.addToBackStack("uobRegister");
                beginTransaction.commit();
                return;
        }
    }
}
