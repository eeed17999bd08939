/*
 * Runs whole conversions in VideoConvertActivity against the host's ffmpeg. Each test shares a
 * freshly made clip through Host and may change the preview or the format first. It then taps
 * Convert and drives the main looper until a toast appears, which marks the end of a run. ffprobe
 * then checks the output, and the tests look at the progress dialog and the media store insert.
 * They also check whether the viewer or a notification follows, which depends on whether the
 * screen is visible.
 */
package dd.any.videoconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ConversionTest
{
  /**
   * Each test gets its own folder for clips, which JUnit removes when the test ends.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private Context context = RuntimeEnvironment.getApplication();

  @Before
  public void installFfmpeg() throws Exception
  {
    // This runs before every test, so a test that deletes the ffmpeg link leaves the next one
    // unaffected.
    Host.installFfmpeg(this.context);
  }

  /**
   * Returns the controller rather than the activity, so a test can move the screen through pause
   * and stop.
   */
  private ActivityController<VideoConvertActivity> open(String name) throws Exception
  {
    File clip = Host.makeClip(this.folder.getRoot(), name);
    return Host.share(Uri.fromFile(clip), clip);
  }

  // Taps Convert in the action bar and runs the app until the conversion's toast shows.
  private void convert(VideoConvertActivity activity)
  {
    // Clearing the last toast matters when a test converts twice, because the first run's toast
    // would otherwise end the wait at once.
    ShadowToast.reset();
    activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.action_convert));
    Host.await(() -> ShadowToast.getLatestToast() != null);
  }

  private File output(String name)
  {
    return new File(Environment.getExternalStorageDirectory(), "Video Converter/" + name);
  }

  @Test
  public void convertWritesReencodedFileAndEntersIt() throws Exception
  {
    VideoConvertActivity activity = open("clip.mp4").get();
    // Starting the preview first lets the test check that converting pauses it.
    activity.playButton.performClick();
    convert(activity);
    assertEquals(ShadowVideoView.PAUSE, shadowOf(activity.videoView).getCurrentVideoState());
    // The expected name is the clip's base name, its old extension and the new format: clip.mp4
    // converted to avi gives clip_mp4_avi.avi.
    File output = output("clip_mp4_avi.avi");
    // Converting to avi re-encodes, so the test expects mpeg4 video and mp3 sound in place of the
    // clip's h264 and aac.
    assertEquals("mpeg4,mp3", Host.codecs(output));
    ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
    assertEquals("Video Converting...100%", shadowOf(dialog).getMessage().toString());
    assertEquals("Video converted!", ShadowToast.getTextOfLatestToast());
    // The first insert registers the output in the media store by its file path and a generic
    // video type.
    ShadowContentResolver.InsertStatement insert = shadowOf(this.context.getContentResolver()).getInsertStatements().get(0);
    assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, insert.getUri());
    assertEquals(output.getPath(), insert.getContentValues().getAsString("_data"));
    assertEquals("video/*", insert.getContentValues().getAsString("mime_type"));
  }

  @Test
  public void copiedFormatKeepsCodecsAndNameKeepsInnerDots() throws Exception
  {
    VideoConvertActivity activity = open("my.clip.mp4").get();
    activity.popupAnchor.performClick();
    ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    // Position 3 of the format list is mkv.
    list.performItemClick(null, 3, 3);
    convert(activity);
    // Only the last dot is replaced, so my.clip.mp4 gives my.clip_mp4_mkv.mkv, and mkv keeps the
    // clip's h264 and aac streams.
    assertEquals("h264,aac", Host.codecs(output("my.clip_mp4_mkv.mkv")));
  }

  @Test
  public void onScreenResultOpensViewer() throws Exception
  {
    VideoConvertActivity activity = open("clip.mp4").get();
    convert(activity);
    // While the screen is resumed, the result opens the viewer on the output file.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(ViewVideoActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals(output("clip_mp4_avi.avi").getPath(), intent.getStringExtra("videoPath"));
    assertEquals("Conversion finished", ShadowLog.getLogsForTag("MyApplication").get(0).msg);
    // The run also kills the app's own process id, which ShadowProcess records.
    assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    NotificationManager manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    // No notification is posted while the result is shown on screen.
    assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
  }

  @Test
  public void offScreenResultIsNotified() throws Exception
  {
    ActivityController<VideoConvertActivity> controller = open("clip.mp4");
    // Pausing and stopping takes the screen out of view before converting, so the result goes to a
    // notification instead of the viewer.
    controller.pause().stop();
    convert(controller.get());
    assertNull(shadowOf(controller.get()).getNextStartedActivity());
    NotificationManager manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notification = shadowOf(manager).getAllNotifications().get(0);
    assertEquals("Video Converter", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Your video is converted successfully", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals("Video Converted", notification.tickerText.toString());
    // The notification's pending intent holds the same viewer intent that an on-screen result
    // would start.
    Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(ViewVideoActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals(output("clip_mp4_avi.avi").getPath(), intent.getStringExtra("videoPath"));
  }

  @Test
  public void failedConversionIsToldAndScreenStays() throws Exception
  {
    // ffmpeg runs but cannot read the file, then ffmpeg cannot be started at all.
    Intent intent = new Intent().putExtra("videoPath", this.folder.newFile("broken.mp4").getPath());
    // This activity is built from a plain videoPath extra and an empty file, without Host.share,
    // so no metadata or thumbnail is prepared.
    VideoConvertActivity activity = Robolectric.buildActivity(VideoConvertActivity.class, intent).setup().get();
    convert(activity);
    assertEquals("Video conversion failed!", ShadowToast.getTextOfLatestToast());
    // Removing the link makes the second run fail when ffmpeg is started.
    new File(this.context.getFilesDir(), "ffmpeg").delete();
    convert(activity);
    assertEquals("Video conversion failed!", ShadowToast.getTextOfLatestToast());
    assertFalse(activity.isFinishing());
    // A failed run registers nothing in the media store.
    assertTrue(shadowOf(this.context.getContentResolver()).getInsertStatements().isEmpty());
  }

  @Test
  public void viewerPlaysGivenPath()
  {
    // The path need not exist: the viewer only hands it to the VideoView, whose shadow records it.
    Intent intent = new Intent(this.context, ViewVideoActivity.class).putExtra("videoPath", "/sdcard/a.avi");
    ViewVideoActivity viewer = Robolectric.buildActivity(ViewVideoActivity.class, intent).setup().get();
    assertEquals("/sdcard/a.avi", shadowOf(viewer.videoView).getVideoPath());
    assertEquals(ShadowVideoView.START, shadowOf(viewer.videoView).getCurrentVideoState());
  }
}
