package start;

import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import app.fragments.AuthFragment;
import app.fragments.WebTermsDialogFragment;

import com.fennero.dev.fwd.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import testutil.AppHarness;

/**
 * The start: the stand-in server, then MyApplication and MainActivity with the permissions granted.
 * Prints the first screen's texts and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHarness.server();
        MainActivity activity = AppHarness.launch().get();
        assertNotNull(AppHarness.waitForFragment(activity, AuthFragment.class));
        DialogFragment terms = AppHarness.waitForFragment(activity, WebTermsDialogFragment.class);
        System.out.println("First screen: " + AppHarness.texts(activity));
        System.out.println("Terms dialog shown: " + terms.getDialog().isShowing());
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
