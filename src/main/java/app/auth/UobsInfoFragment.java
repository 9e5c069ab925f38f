/*
 * Shows the info step: it inflates its layout, loads two caption strings once the activity exists,
 * finds three buttons and gives each a SelectionClickListener with codes 0 to 2.
 * DialogActionListener's action 3 later writes one of these captions onto the choice button.
 * onAttach stores the context that onActivityCreated reads. A static INSTANCE is returned by
 * getInstance.
 */
package app.auth;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hk.com.lanberel.pchk.token.R;
import hk.com.lanberel.uiview.PressedEffectButton;

public final class UobsInfoFragment extends Fragment {
    public Context context;
    public PressedEffectButton submitButton;
    public PressedEffectButton uobsChoiceList;
    public PressedEffectButton cancelButton;
    /**
     * Fixed at two entries that are filled in onActivityCreated, so both are null before then.
     */
    public final String[] captions = new String[2];
    public static final UobsInfoFragment INSTANCE = new UobsInfoFragment();

    public static UobsInfoFragment getInstance() {
        return INSTANCE;
    }

    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Uses the context set in onAttach, which runs before onActivityCreated.
        this.captions[0] = this.context.getResources().getString(R.string.uobs_registration_info_caption1);
        this.captions[1] = this.context.getResources().getString(R.string.uobs_registration_info_caption2);
        // getView is non-null here because onCreateView has already returned the inflated layout.
        this.uobsChoiceList = (PressedEffectButton) getView().findViewById(R.id.uobs_choice_list);
        this.submitButton = (PressedEffectButton) getView().findViewById(R.id.submitButton);
        this.cancelButton = (PressedEffectButton) getView().findViewById(R.id.cancelButton);
        // The codes 0, 1 and 2 tell the shared listener class which button was pressed.
        this.uobsChoiceList.setOnClickListener(new SelectionClickListener(this, 0));
        this.submitButton.setOnClickListener(new SelectionClickListener(this, 1));
        this.cancelButton.setOnClickListener(new SelectionClickListener(this, 2));
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.uobs_info_view, viewGroup, false);
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // The context and the views are cleared on detach so the shared instance does not hold them
        // past the fragment's attachment.
        this.context = null;
        this.submitButton = this.uobsChoiceList = this.cancelButton = null;
    }

}
