/*
 * Gives a manual look at the app on a real file. It shares the video through Host, reports the
 * screen, and can also convert. During a conversion it steps the main looper one task at a time,
 * so each new progress message is printed before the next one replaces it. It stops at the first
 * toast, and unlike Host.await it has no time limit.
 */
package dd.any.videoconverter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * Starts the app on a video, as another app shares it: mvn test -Dtest=StartApp -Dvideo=PATH, and
 * -Dformat=FORMAT to convert it too. Robolectric is the Android host; external storage is
 * target/storage. It prints what the screen shows and writes target/screen.png; with a format it
 * picks it, taps Convert, prints the dialog's messages and the toast, and when the viewer opens,
 * prints its intent and writes its screen to target/viewer.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
  @Test
  public void start() throws Exception
  {
    // The video property is required, because without it the File constructor gets null and
    // throws.
    File video = new File(System.getProperty("video")).getAbsoluteFile();
    // External storage is set before the activity opens, so its output folder lands under
    // target/storage.
    ShadowEnvironment.setExternalStorageDirectory(Paths.get("target/storage").toAbsolutePath());
    Host.installFfmpeg(RuntimeEnvironment.getApplication());
    VideoConvertActivity activity = Host.share(Uri.fromFile(video), video).get();
    System.out.println("name: " + activity.videoNameView.getText() + "; time: " + activity.startTimeView.getText() + " / " + activity.endTimeView.getText() + "; format: " + activity.formatView.getText());
    screenshot(activity, "target/screen.png");
    String format = System.getProperty("format");
    // Without a format, the run ends after the first screenshot.
    if (format == null)
    {
      return;
    }
    activity.popupAnchor.performClick();
    ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    // The list is searched by its text; a format that matches no item leaves the current one,
    // which the next line prints.
    for (int i = 0; i < list.getAdapter().getCount(); i++)
    {
      if (format.equals(list.getAdapter().getItem(i)))
      {
        list.performItemClick(null, i, i);
      }
    }
    System.out.println("format: " + activity.formatView.getText());
    activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.action_convert));
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    CharSequence shown = null;
    while (ShadowToast.getLatestToast() == null)
    {
      // While the looper is idle the conversion is still working elsewhere, so the loop waits
      // briefly instead of spinning.
      if (looper.isIdle())
      {
        Thread.sleep(10);
        continue;
      }
      looper.runOneTask();
      // The latest dialog is taken as the progress dialog, and only a message that is non-empty
      // and differs from the last one printed is shown.
      CharSequence message = shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage();
      if ((!TextUtils.isEmpty(message)) && (!message.equals(shown)))
      {
        System.out.println("dialog: " + message);
        shown = message;
      }
    }
    System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    // No started activity means the run did not open the viewer, as after a failure, so there is
    // nothing more to show.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    if (intent == null)
    {
      return;
    }
    System.out.println("started: " + intent.getComponent().getClassName() + " videoPath=" + intent.getStringExtra("videoPath"));
    // The viewer is built from the captured intent, because Robolectric does not launch started
    // activities by itself.
    screenshot(Robolectric.buildActivity(ViewVideoActivity.class, intent).setup().get(), "target/viewer.png");
  }

  private static void screenshot(Activity activity, String path) throws IOException
  {
    // A frame passes, so that the screen is laid out as it shows.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    View screen = activity.getWindow().getDecorView();
    // The bitmap takes the decor view's laid-out size; native graphics mode makes draw render real
    // pixels.
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream(path))
    {
      // PNG is lossless, so the quality argument of 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screen: " + path);
  }
}
