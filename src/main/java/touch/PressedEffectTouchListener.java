package touch;

import android.view.MotionEvent;
import android.view.View;

/**
 * Dims the view while it is pressed and gives it back its own alpha when released; the touch is
 * not consumed, so the click still happens.
 */
public final class PressedEffectTouchListener implements View.OnTouchListener {
    /** The view's alpha when not pressed. */
    public float alpha;

    /**
     * alpha defaults to 0, so it must be set to the view's resting alpha before the first touch,
     * or the view turns invisible on release.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Example: a resting alpha of 1.0 dims to 0.5.
                view.setAlpha(alpha * 0.5f);
                break;
            case MotionEvent.ACTION_UP:
            // CANCEL also restores, so a touch taken over by a parent (for example a scroll) does
            // not leave the view dimmed.
            case MotionEvent.ACTION_CANCEL:
                view.setAlpha(alpha);
                break;
        }
        // false leaves the event to the view, so the click still fires.
        return false;
    }
}
