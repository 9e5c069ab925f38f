/*
 * Launches the app through the inherited launch(), prints the first activity's class and the texts
 * gathered from its window, saves the drawn window as target/first-screen.png, then checks for the
 * password input activity showing the new-PIN tip.
 */
package hk.com.lanberel.pchk.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import hk.com.lanberel.LanberelAuthenticator.LanberelInputPasswordActivity;

/** The start of the app on a clean device; also the README's start command (texts and a PNG). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void cleanDeviceShowsTheNewPinScreen() throws Exception {
        Activity activity = launch();
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("First screen: " + activity.getClass().getName());
        for (String text : texts) {
            System.out.println("  " + text);
        }
        // The bitmap takes the laid-out decor view's size; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // These checks come after printing and saving, so the texts and image are written even
        // when they fail.
        assertTrue(activity instanceof LanberelInputPasswordActivity);
        TextView tips = activity.findViewById(R.id.input_password_tips);
        assertEquals(activity.getString(R.string.input_pw_new), tips.getText().toString());
    }
}
