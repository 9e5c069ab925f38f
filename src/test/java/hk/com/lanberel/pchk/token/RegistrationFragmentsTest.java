/*
 * Mounts the uo_bs registration fragments by hand in the registration screen's uobSgTokenView and
 * walks their pages: the clear button on the input page, submit to the account-type page, the
 * chooser dialog there, and cancel back to the input page. Each fragment transaction is executed
 * immediately so the next findFragmentById sees the new page.
 */
package hk.com.lanberel.pchk.token;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.FragmentManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import app.auth.UobsInfoFragment;
import app.auth.UobsRegisterFragment;
import hk.com.lanberel.LanberelAuthenticator.LanberelFragmentMainActivity;

/**
 * The registration fragments that the registration screen hosts in its uobSgTokenView (for the
 * uo_bs package): the input page (clear, submit) and the account-type page (choice, cancel).
 */
public class RegistrationFragmentsTest extends AppTest {

    @Test
    public void inputPageLeadsToTheAccountTypeChoiceAndBack() {
        // launch sets the app up so the main activity opens on its screens rather than the
        // first-run flow.
        launch();
        LanberelFragmentMainActivity main = Robolectric.buildActivity(LanberelFragmentMainActivity.class).setup().get();
        main.findViewById(R.id.action_qrscanner).performClick();
        idle();
        // As showRegistration does for the uo_bs package (Robolectric runs this app under its own name).
        main.findViewById(R.id.uobSgTokenView).setVisibility(View.VISIBLE);
        FragmentManager fragments = main.getFragmentManager();
        // The transaction goes on the back stack, and executePendingTransactions runs it now
        // rather than on a later looper turn.
        fragments.beginTransaction().replace(R.id.uobSgTokenView, new UobsRegisterFragment(0)).addToBackStack(null).commit();
        fragments.executePendingTransactions();
        idle();

        UobsRegisterFragment input = (UobsRegisterFragment) fragments.findFragmentById(R.id.uobSgTokenView);
        input.firstInput.setText("12345678");
        input.secondInput.setText("A1234567");
        input.clearButton.performClick();
        // Concatenating the two texts to "" proves both fields were emptied.
        assertEquals("", input.firstInput.getText().toString() + input.secondInput.getText());

        // Submit is pressed with both fields already cleared, and it still leads to the
        // account-type page.
        input.submitButton.performClick();
        fragments.executePendingTransactions();
        idle();
        UobsInfoFragment info = (UobsInfoFragment) fragments.findFragmentById(R.id.uobSgTokenView);
        String[] captions = {main.getString(R.string.uobs_registration_info_caption1),
                main.getString(R.string.uobs_registration_info_caption2)};
        info.uobsChoiceList.performClick();
        ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(captions, choice.getItems());
        // Item 1 is the second caption, which the choice field then displays.
        choice.clickOnItem(1);
        assertEquals(captions[1], info.uobsChoiceList.getText().toString());

        info.cancelButton.performClick();
        fragments.executePendingTransactions();
        idle();
        // Cancel leaves the input fragment in the container again.
        assertTrue(fragments.findFragmentById(R.id.uobSgTokenView) instanceof UobsRegisterFragment);
    }
}
