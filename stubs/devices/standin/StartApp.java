/*
 * The start command (README): runs the app in Robolectric with the stand-ins up (a renderer, a
 * set-top box, the update servers, the SD card): not part of the app. It launches the manifest's
 * launcher activity, or the one named by -Dactivity=com.obderix.hishare/.HiShareActivity through an
 * explicit intent, does the host's part, then prints what the screen shows and saves a PNG of it
 * to target/screen.png.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (Renderer tv = new Renderer("Living room TV"); SetTopBox box = new SetTopBox();
                UpdateServer updates = new UpdateServer(2)) {
            Host.prepare();
            Application app = RuntimeEnvironment.getApplication();
            String name = System.getProperty("activity");
            Intent intent = name == null || name.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                    : new Intent().setComponent(ComponentName.unflattenFromString(name));
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            System.out.println("START " + intent.getComponent().flattenToShortString());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            Host.runStartedServices();
            for (int i = 0; i < 60; i++) {
                Host.idle();
                Thread.sleep(100);
            }
            System.out.println("SCREEN " + activity.getTitle());
            print(activity.getWindow().getDecorView(), "  ");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("DIALOG");
                print(dialog.getWindow().getDecorView(), "  ");
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
            }
            View view = activity.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("PNG target/screen.png");
            System.out.println("UPDATE SERVER GOT " + updates.requests);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                System.out.println("NEXT " + next.getComponent().flattenToShortString() + " " + next.getExtras());
            }
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int id = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            System.out.println(indent + "ImageView: " + (id > 0 ? view.getResources().getResourceEntryName(id) : "picture"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
