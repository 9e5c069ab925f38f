package hk.com.lanberel.LanberelAuthenticator.wizard;

import android.widget.Button;
import android.widget.LinearLayout;

import hk.com.lanberel.LanberelAuthenticator.testability.TestableActivity;

import java.io.Serializable;

/**
 * One page of a wizard: the page's own layout above a "next" button that submits the page.
 */
public abstract class WizardPageActivity<T extends Serializable> extends TestableActivity {
    public Button nextButton;

    /** Shows the page layout with the next button below it. */
    public void setPageContentView(int layoutId) {
        // Vertical, so the inflated layout sits above the button added after it.
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        // With a non-null root, inflate attaches the layout to page directly.
        getLayoutInflater().inflate(layoutId, page);
        nextButton = new Button(this);
        // Each click calls onSubmit; repeat presses submit again.
        nextButton.setOnClickListener(view -> onSubmit());
        page.addView(nextButton);
        setContentView(page);
    }

    /** Called when the next button is pressed. */
    public abstract void onSubmit();
}
