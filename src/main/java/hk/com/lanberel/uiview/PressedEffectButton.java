/*
 * Button that attaches a PressedEffectTouchListener in both of its constructors and seeds the
 * listener's alpha with the button's own alpha.
 */
package hk.com.lanberel.uiview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import touch.PressedEffectTouchListener;

public class PressedEffectButton extends Button {

	public PressedEffectButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		PressedEffectTouchListener touchListener = new PressedEffectTouchListener();
		touchListener.alpha = 1.0f;
		// This overwrites the 1.0f set on the line above, so the listener ends up holding the
		// alpha the view has once the superclass constructor has run.
		touchListener.alpha = getAlpha();
		setOnTouchListener(touchListener);
	}

	public PressedEffectButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		PressedEffectTouchListener touchListener = new PressedEffectTouchListener();
		touchListener.alpha = 1.0f;
		touchListener.alpha = getAlpha();
		setOnTouchListener(touchListener);
	}
}
