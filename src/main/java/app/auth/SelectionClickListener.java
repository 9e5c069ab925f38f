/*
 * Click handler bound to an info fragment, with its behaviour fixed by the id given at
 * construction.
 */
package app.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * id 0 opens a list of captions, id 1 does nothing, and any other id goes back one
 * fragment.
 */
public final class SelectionClickListener implements View.OnClickListener {
    public final int id;
    public final UobsInfoFragment fragment;

    public SelectionClickListener(UobsInfoFragment fragment, int id) {
        this.id = id;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        switch (id) {
            case 0:
                Activity activity = (Activity) fragment.getContext();
                // Item picks go to a DialogActionListener built with id 3 for the same fragment.
                DialogInterface.OnClickListener listener = new DialogActionListener(3, this.fragment);
                // The captions are copied into a fresh array of equal length, so the dialog lists
                // them in fragment order.
                String items[] = new String[fragment.captions.length];
                for (int i = 0; i < fragment.captions.length; i++) {
                    items[i] = fragment.captions[i];
                }
                final AlertDialog.Builder b = new AlertDialog.Builder(activity, android.R.style.Theme_Holo_Dialog);
                b.setItems(items, listener);
                b.show();
                break;

            case 1:
                break;

            default:
                // Returns to the previous fragment; with nothing on the back stack this has no
                // effect.
                fragment.getFragmentManager().popBackStack();

        }
    }
}
