/*
 * Launches MainActivity on a 360×640 dp screen after Device.setUp has put MediaStore and the
 * sample media in place. It then walks the window's views to print their text and draws the whole
 * window into a PNG. The view must be laid out before drawing, since the bitmap takes its size
 * from the decor view.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renberen.videoeditor.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): launches MainActivity on the host with the stand-ins and sample
 * media, prints what the home screen shows and saves it to target/home.png. Left out of the
 * test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Must run before the activity is built, so MediaStore and the sample media are in place
        // when it loads.
        Device.setUp();
        // setup() takes the activity through create, start and resume; visible() attaches its
        // window, so the decor view is laid out and has a size for the bitmap below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("Home screen of " + activity.getTitle() + ":");
        print(root);
        // The bitmap takes the decor view's laid-out width and height; native graphics mode makes
        // draw produce real pixels for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/home.png");
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // This also matches TextView subclasses such as Button, which are printed under their own
        // class name; views with empty text are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Children are visited in order, depth first, so the printed lines follow the view
            // tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
