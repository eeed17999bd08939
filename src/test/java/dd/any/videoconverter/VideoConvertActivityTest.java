/*
 * Checks VideoConvertActivity's screen before any conversion. It covers what opening a shared clip
 * shows, the preview player, the format drop-down, the up arrow and time formatting. It also
 * checks how the video's path and name are found from the different forms a shared stream can
 * take. Clips go through Host.share, which prepares the metadata and the player. The path tests
 * build the activity directly from an intent, with two providers, declared at the end, that answer
 * queries with a _data path or with only a display name.
 */
package dd.any.videoconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoConvertActivityTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Makes a real 2 s clip in the test's folder and opens the activity on it as a share would.
   */
  private VideoConvertActivity open(String name) throws Exception
  {
    File clip = Host.makeClip(this.folder.getRoot(), name);
    return Host.share(Uri.fromFile(clip), clip).get();
  }

  @Test
  public void openShowsNameThumbnailTimesAndFormat() throws Exception
  {
    VideoConvertActivity activity = open("holiday_at_the_sea.mp4");
    // Long names keep their first 15 characters, then three dots, then the extension, so
    // holiday_at_the_sea.mp4 gives holiday_at_the_...mp4.
    assertEquals("holiday_at_the_...mp4", activity.videoNameView.getText().toString());
    assertNotNull(activity.thumbnailView.getDrawable());
    assertEquals("00:00", activity.startTimeView.getText().toString());
    // The end time comes from the clip's length of 2000 ms.
    assertEquals("00:02", activity.endTimeView.getText().toString());
    assertEquals("avi", activity.formatView.getText().toString());
    // Opening the screen creates the output folder on external storage.
    assertTrue(new File(Environment.getExternalStorageDirectory(), "Video Converter").isDirectory());
  }

  @Test
  public void previewPlaysPausesSeeksAndEnds() throws Exception
  {
    VideoConvertActivity activity = open("clip.mp4");
    ShadowVideoView video = shadowOf(activity.videoView);
    // A tap on the container starts the preview: the thumbnail and play button hide and the video
    // shows.
    activity.videoContainer.performClick();
    assertEquals(View.GONE, activity.thumbnailView.getVisibility());
    assertEquals(View.VISIBLE, activity.videoView.getVisibility());
    assertEquals(View.GONE, activity.playButton.getVisibility());
    assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    activity.videoContainer.performClick();
    assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
    assertEquals(View.VISIBLE, activity.playButton.getVisibility());
    // The test makes the listener's stop-tracking call by hand, as a lifted finger would, to seek
    // to 1500 ms.
    activity.seekBar.setProgress(1500);
    shadowOf(activity.seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(activity.seekBar);
    assertEquals(1500, activity.videoView.getCurrentPosition());
    // 1500 ms shows as 00:01, because seconds are cut down, not rounded.
    assertEquals("00:01", activity.startTimeView.getText().toString());
    activity.playButton.performClick();
    // When playback ends, the time and the bar go back to zero and the thumbnail and play button
    // return.
    video.getOnCompletionListener().onCompletion(null);
    assertEquals("00:00", activity.startTimeView.getText().toString());
    assertEquals(0, activity.seekBar.getProgress());
    assertEquals(View.VISIBLE, activity.thumbnailView.getVisibility());
    assertEquals(View.VISIBLE, activity.playButton.getVisibility());
    activity.playButton.performClick();
    assertEquals(View.GONE, activity.thumbnailView.getVisibility());
  }

  @Test
  public void formatFieldDropsListAndTakesPick() throws Exception
  {
    VideoConvertActivity activity = open("clip.mp4");
    activity.popupAnchor.performClick();
    PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    assertTrue(popup.isShowing());
    ListView list = (ListView) popup.getContentView();
    StringBuilder formats = new StringBuilder();
    for (int i = 0; i < list.getAdapter().getCount(); i++)
    {
      formats.append(list.getAdapter().getItem(i)).append(' ');
    }
    // The list holds five formats in this order, so index 3 picks mkv.
    assertEquals("avi flv mp4 mkv mov ", formats.toString());
    list.performItemClick(null, 3, 3);
    assertEquals("mkv", activity.formatView.getText().toString());
    // Picking an item also dismisses the popup.
    assertFalse(popup.isShowing());
  }

  @Test
  public void upArrowPausesPreviewAndCloses() throws Exception
  {
    VideoConvertActivity activity = open("clip.mp4");
    // The display options are a bit mask, so the home-as-up bit is tested on its own.
    assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    activity.playButton.performClick();
    // Choosing home pauses a playing preview and finishes the activity.
    shadowOf(activity).clickMenuItem(android.R.id.home);
    assertEquals(ShadowVideoView.PAUSE, shadowOf(activity.videoView).getCurrentVideoState());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void formatTimeGivesMinutesAndSeconds()
  {
    // Seconds are truncated, so 999 ms gives 00:00; 61000 ms is 61 s, giving 01:01; 3700000 ms is
    // 3700 s, giving 61:40, because minutes are not carried into hours.
    assertEquals("00:00", VideoConvertActivity.formatTime(999));
    assertEquals("01:01", VideoConvertActivity.formatTime(61000));
    assertEquals("61:40", VideoConvertActivity.formatTime(3700000));
  }

  @Test
  public void shortNameStandsWholeAndMissingFileLeavesItEmpty() throws Exception
  {
    // An empty file is enough here, because only the name is shown; short.mp4 is short enough to
    // stand whole.
    File shortName = this.folder.newFile("short.mp4");
    VideoConvertActivity activity = Robolectric.buildActivity(VideoConvertActivity.class, new Intent().putExtra("videoPath", shortName.getPath())).setup().get();
    assertEquals("short.mp4", activity.videoNameView.getText().toString());
    // A path with no file behind it gives an empty name rather than its last segment.
    activity = Robolectric.buildActivity(VideoConvertActivity.class, new Intent().putExtra("videoPath", "/no/such/video.mp4")).setup().get();
    assertEquals("", activity.videoNameView.getText().toString());
  }

  @Test
  public void contentUriIsResolvedThroughItsDataColumn() throws Exception
  {
    File clip = Host.makeClip(this.folder.getRoot(), "shared.mp4");
    // Registers SharingProvider under the authority sharing, so the uri's path, which is the
    // clip's absolute path, comes back in _data and becomes videoPath.
    Robolectric.setupContentProvider(SharingProvider.class, "sharing");
    VideoConvertActivity activity = Host.share(Uri.parse("content://sharing" + clip.getAbsolutePath()), clip).get();
    assertEquals(clip.getAbsolutePath(), activity.videoPath);
    assertEquals("shared.mp4", activity.videoNameView.getText().toString());
  }

  @Test
  public void uriWithoutPathLeavesNameEmptyAndRawDownloadIdIsPath() throws Exception
  {
    // NamedProvider returns only a display name, so with no file path the name stays empty.
    Robolectric.setupContentProvider(NamedProvider.class, "named");
    Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://named/shared.mp4"));
    VideoConvertActivity activity = Robolectric.buildActivity(VideoConvertActivity.class, intent).setup().get();
    assertEquals("", activity.videoNameView.getText().toString());
    // Downloads on recent platforms gives document ids such as "raw:/storage/.../a.mp4".
    ComponentName downloads = new ComponentName("com.android.providers.downloads", "DownloadStorageProvider");
    ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    // DocumentsContract treats a uri as a document only when its authority belongs to a provider
    // with the documents interface filter, so both the authority and the filter are registered.
    packageManager.addProviderIfNotPresent(downloads).authority = "com.android.providers.downloads.documents";
    packageManager.addIntentFilterForProvider(downloads, new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
    File download = this.folder.newFile("download.mp4");
    // The document id is raw: followed by the file's path, and the expected name comes from that
    // path.
    intent.putExtra(Intent.EXTRA_STREAM, DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "raw:" + download.getPath()));
    activity = Robolectric.buildActivity(VideoConvertActivity.class, intent).setup().get();
    assertEquals("download.mp4", activity.videoNameView.getText().toString());
  }

  // A provider whose rows give only a display name, with no _data column.
  public static class NamedProvider extends SharingProvider
  {
    /**
     * Answers every query with one row that holds the uri's last segment, such as shared.mp4.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
      MatrixCursor cursor = new MatrixCursor(new String[] { "_display_name" });
      cursor.addRow(new Object[] { uri.getLastPathSegment() });
      return cursor;
    }
  }

  // Another app's provider, whose rows hold a file's path in _data.
  public static class SharingProvider extends ContentProvider
  {
    public boolean onCreate()
    {
      return true;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
      MatrixCursor cursor = new MatrixCursor(new String[] { "_data" });
      cursor.addRow(new Object[] { uri.getPath() });
      return cursor;
    }

    public String getType(Uri uri)
    {
      return "video/mp4";
    }

    /**
     * Writes are not stored: insert gives no uri, and delete and update report zero rows.
     */
    public Uri insert(Uri uri, ContentValues values)
    {
      return null;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
      return 0;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
      return 0;
    }
  }
}
