/*
 * Plays a chosen video behind a thumbnail, with a play/pause toggle and a seek bar, lets the user
 * pick a target container from a popup list, and converts the video by running the ffmpeg binary
 * as a child process. onCreate resolves the input path from a "videoPath" extra or from a shared
 * stream URI through getPathFromUri and getDataColumn, picks the output folder and wires the
 * player listeners. The convert menu item starts a background task that builds the ffmpeg command
 * and feeds each line of its error stream to parseProgress, which posts percentages to the
 * progress dialog on the main thread. On success the output is registered with the media store;
 * ViewVideoActivity is opened if the screen is visible, else a notification is posted, and then
 * the activity finishes and ends its own process.
 */
package dd.any.videoconverter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.custom.videogallery.Fonts;
import com.custom.videogallery.MyApplication;
import com.ffmpeg.util.BinaryUtils;
import com.ffmpeg.util.ProcessUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoConvertActivity extends Activity
  implements SeekBar.OnSeekBarChangeListener
{
  /**
   * Set in onCreate to the most recently created instance.
   */
  public static VideoConvertActivity instance;
  /**
   * True between onStart and onStop; static, so it is shared by every instance. onConversionDone
   * reads it to choose between opening the result screen and posting a notification.
   */
  private static boolean visible;
  File outputFolder;
  FrameLayout popupAnchor;
  ProgressDialog progressDialog;
  RelativeLayout videoContainer;
  /**
   * Video length in whole seconds, set by the conversion task before ffmpeg starts and used as the
   * divisor in parseProgress and updateProgress. The millisecond duration is divided as an int, so
   * 95,400 ms gives 95.0.
   */
  private float durationSeconds;
  TextView formatView;
  ImageButton playButton;
  SeekBar seekBar;
  TextView startTimeView;
  TextView endTimeView;
  VideoView videoView;
  ImageView thumbnailView;
  TextView videoNameView;
  /**
   * After onCreate this is never null: an unresolved source leaves it empty.
   */
  String videoPath = "";
  /**
   * Flipped by playClickListener and cleared on completion; onStopTrackingTouch resumes playback
   * only while it is true.
   */
  boolean isPlaying = false;
  /**
   * Length in milliseconds, set in onPrepared; it is also the seek bar's maximum, so seek bar
   * progress is in milliseconds too.
   */
  int videoDuration = 0;
  /**
   * Created with the activity on the main thread, so the runnables posted to it touch views on
   * that thread.
   */
  Handler handler = new Handler();
  /**
   * What parseProgress returns for log lines that carry no time field.
   */
  int lastProgress = 0;
  // Matches the "time=HH:MM:SS.xx" field of the converter's log output
  String timePattern = "\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d";
  String videoName;
  /**
   * Percentage shown in the dialog; only updateProgress writes it, and only on the main thread.
   */
  double convertProgress = 0.0D;
  /**
   * True while the thumbnail is shown instead of the video view; reset to true when playback
   * completes.
   */
  boolean firstPlay = true;
  /**
   * Shared by the video container and the play button, so a tap on either toggles between playing
   * and paused.
   */
  View.OnClickListener playClickListener = new View.OnClickListener()
  {
    public void onClick(View view)
    {
      // The thumbnail stays up until the first play.
      if (VideoConvertActivity.this.firstPlay)
      {
        VideoConvertActivity.this.thumbnailView.setVisibility(View.GONE);
        VideoConvertActivity.this.videoView.setVisibility(View.VISIBLE);
        VideoConvertActivity.this.firstPlay = false;
      }
      if (!VideoConvertActivity.this.isPlaying)
      {
        // Seek bar progress is in milliseconds, so playback resumes where the user left the bar.
        VideoConvertActivity.this.videoView.seekTo(VideoConvertActivity.this.seekBar.getProgress());
        VideoConvertActivity.this.videoView.start();
        // Starts the half-second polling loop that moves the seek bar while playing.
        VideoConvertActivity.this.handler.postDelayed(VideoConvertActivity.this.progressUpdater, 500L);
        VideoConvertActivity.this.playButton.setVisibility(View.GONE);
      }
      else
      {
        VideoConvertActivity.this.videoView.pause();
        // Stops the polling loop so the bar holds the paused position.
        VideoConvertActivity.this.handler.removeCallbacks(VideoConvertActivity.this.progressUpdater);
        VideoConvertActivity.this.playButton.setVisibility(View.VISIBLE);
      }
      VideoConvertActivity.this.isPlaying = (!VideoConvertActivity.this.isPlaying);
    }
  };
  Runnable stopRunnable = new Runnable()
  {
    public void run()
    {
      VideoConvertActivity.this.handler.removeCallbacks(VideoConvertActivity.this.stopRunnable);
    }
  };
  /**
   * While the view plays, copies its position into the seek bar and the time label and queues
   * itself again 500 ms later. At 12,345 ms the label reads "00:12". The loop ends when the
   * position equals videoDuration exactly, resetting the bar to 0, or when the view is not
   * playing, moving the bar to the end.
   */
  Runnable progressUpdater = new Runnable()
  {
    public void run()
    {
      if (VideoConvertActivity.this.videoView.isPlaying())
      {
        int position = VideoConvertActivity.this.videoView.getCurrentPosition();
        VideoConvertActivity.this.seekBar.setProgress(position);
        try
        {
          VideoConvertActivity.this.startTimeView.setText(VideoConvertActivity.formatTime(position));
        }
        catch (ParseException e)
        {
          e.printStackTrace();
        }
        if (position != VideoConvertActivity.this.videoDuration)
        {
          VideoConvertActivity.this.handler.postDelayed(VideoConvertActivity.this.progressUpdater, 500L);
          return;
        }
        VideoConvertActivity.this.seekBar.setProgress(0);
        VideoConvertActivity.this.startTimeView.setText("00:00");
      }
      else
      {
        VideoConvertActivity.this.seekBar.setProgress(VideoConvertActivity.this.videoDuration);
        try
        {
          VideoConvertActivity.this.startTimeView.setText(VideoConvertActivity.formatTime(VideoConvertActivity.this.videoDuration));
        }
        catch (ParseException e)
        {
          e.printStackTrace();
        }
      }
      // Reached only on the paths that do not re-post, and drops any queued copy of this runnable.
      VideoConvertActivity.this.handler.removeCallbacks(VideoConvertActivity.this.progressUpdater);
    }
  };

  @SuppressLint({"NewApi", "DefaultLocale"})
  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  public static String formatTime(long millis)
  {
    // Whole minutes, then the seconds left after removing them. For 125,700 ms that is 2 minutes
    // and 125 − 120 = 5 seconds, giving "02:05". Minutes are not wrapped into hours, so 3,900,000
    // ms gives "65:00", and fractions of a second are dropped.
    return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis), TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
  }

  /**
   * Called from the conversion thread through parseProgress; the work is posted to the main looper
   * because the dialog may only be changed there.
   */
  private void updateProgress(final float seconds)
  {
    new Handler(Looper.getMainLooper()).post(new Runnable()
    {
      public void run()
      {
        VideoConvertActivity.this.convertProgress = (seconds * 100.0F / VideoConvertActivity.this.durationSeconds);
        // Two points are added to the shown figure and it is capped at 100 once that would pass
        // it. With 30 of 120 seconds done, 25 becomes "27%"; with 119 of 120, 99.2 + 2 exceeds
        // 100, so "100%" is shown.
        if (VideoConvertActivity.this.convertProgress + 2.0D > 100.0D) {
          VideoConvertActivity.this.convertProgress = 100.0D;
        } else {
          VideoConvertActivity.this.convertProgress = (2.0D + VideoConvertActivity.this.convertProgress);
        }
        VideoConvertActivity.this.progressDialog.setMessage("Video Converting..." + String.format("%.0f", VideoConvertActivity.this.convertProgress) + "%");
      }
    });
  }

  public static void notifyMediaScanner(Context context, File file, String mimeType)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    {
      ContentValues values;
      if (mimeType.equals("video/*"))
      {
        values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("mime_type", mimeType);
        values.put("date_modified", System.currentTimeMillis());
        values.put("bucket_display_name", "Video Converter");
        context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        return;
      }
      if (!mimeType.equals("image/*")) {
        return;
      }
      values = new ContentValues();
      values.put("_data", file.getAbsolutePath());
      values.put("mime_type", mimeType);
      values.put("date_modified", System.currentTimeMillis());
      values.put("bucket_display_name", "Video Converter");
      context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      return;
    }
    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
  }

  /**
   * This check and the two like it below pick, by the URI's authority, how getPathFromUri decodes
   * a document id.
   */
  public static boolean isExternalStorageDocument(Uri uri)
  {
    return "com.android.externalstorage.documents".equals(uri.getAuthority());
  }

  // Reads the elapsed time from a log line and returns the conversion percentage
  private int parseProgress(String line)
  {
    // The pattern is compiled again on each call, once per log line.
    Matcher matcher = Pattern.compile(this.timePattern).matcher(line);
    // Lines without "time=" return the previous value, so the figure does not drop to 0 between
    // ffmpeg's status lines.
    if ((!TextUtils.isEmpty(line)) && (line.contains("time=")))
    {
      int progress = 0;
      // If a line holds several time fields, each updates the dialog and the last one sets the
      // result.
      while (matcher.find())
      {
        String match = matcher.group();
        String[] parts = match.substring(match.lastIndexOf('=') + 1).split(":");
        // For "time=00:01:30.50" the parts are "00", "01" and "30.50", giving 0 + 60 + 30.5 = 90.5
        // seconds; with durationSeconds at 181 the result is 50.
        float totalSeconds = Float.parseFloat(parts[0]) * 3600 + Float.parseFloat(parts[1]) * 60 + Float.parseFloat(parts[2]);
        Log.e("time", "totalSecond:" + totalSeconds);
        progress = (int)(100.0F * totalSeconds / this.durationSeconds);
        updateProgress(totalSeconds);
      }
      // A line that contains "time=" but no full HH:MM:SS.xx value leaves progress at 0 and stores
      // that.
      this.lastProgress = progress;
      return progress;
    }
    return this.lastProgress;
  }

  public static boolean isDownloadsDocument(Uri uri)
  {
    return "com.android.providers.downloads.documents".equals(uri.getAuthority());
  }

  public static boolean isMediaDocument(Uri uri)
  {
    return "com.android.providers.media.documents".equals(uri.getAuthority());
  }

  /**
   * A new popup is built on each tap of the anchor. Choosing a row writes that name into
   * formatView, and startConversion later reads the target format from there.
   */
  private PopupWindow createFormatPopup()
  {
    final PopupWindow popupWindow = new PopupWindow(this);
    final ArrayList<String> formats = new ArrayList<String>();
    formats.add("avi");
    formats.add("flv");
    formats.add("mp4");
    formats.add("mkv");
    formats.add("mov");
    // Each row is inflated from row_format_list, with the name placed in its textView1.
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.row_format_list, R.id.textView1, formats);
    ListView listView = new ListView(this);
    listView.setDivider(null);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        VideoConvertActivity.this.formatView.setText(formats.get(position));
        popupWindow.dismiss();
      }
    });
    // Focusable, so the list takes key events while it is shown.
    popupWindow.setFocusable(true);
    // The popup matches the anchor's width and wraps its content in height.
    popupWindow.setWidth(this.popupAnchor.getWidth());
    popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.videoplay_bg));
    popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    popupWindow.setContentView(listView);
    return popupWindow;
  }

  /**
   * Binds the views and their typeface, gives the container and the play button the same toggle
   * listener, and fills the name label from videoPath.
   */
  private void initViews()
  {
    this.videoView = ((VideoView)findViewById(R.id.vvScreen));
    this.thumbnailView = ((ImageView)findViewById(R.id.ivScreen));
    this.seekBar = ((SeekBar)findViewById(R.id.sbVideo));
    this.seekBar.setOnSeekBarChangeListener(this);
    this.startTimeView = ((TextView)findViewById(R.id.tvStartVideo));
    this.endTimeView = ((TextView)findViewById(R.id.tvEndVideo));
    this.startTimeView.setTypeface(Fonts.typeface);
    this.endTimeView.setTypeface(Fonts.typeface);
    this.videoContainer = ((RelativeLayout)findViewById(R.id.flVideoView));
    this.videoContainer.setOnClickListener(this.playClickListener);
    this.playButton = ((ImageButton)findViewById(R.id.btnPlayVideo));
    this.playButton.setOnClickListener(this.playClickListener);
    this.videoNameView = ((TextView)findViewById(R.id.tvVideoNAme));
    this.videoNameView.setTypeface(Fonts.typeface);
    File file = new File(this.videoPath);
    if (file.exists())
    {
      String name = file.getName();
      this.videoName = name;
      // A name without an extension is taken whole, with an empty extension.
      int dot = name.lastIndexOf(".") < 0 ? name.length() : name.lastIndexOf(".");
      String extension = name.substring(dot, name.length());
      // Names over 15 characters are cut and keep their extension: "my_long_video_recording.mp4"
      // shows as "my_long_video_r...mp4", as the extension already begins with a dot.
      String displayName = name.length() > 15 ? name.substring(0, 15) + ".." + extension : name;
      // videoName keeps the full base name, without the extension.
      this.videoName = this.videoName.substring(0, dot);
      this.videoNameView.setText(displayName);
      return;
    }
    // For a missing file the label is blank and videoName stays unset.
    this.videoNameView.setText("");
  }

  /**
   * Playback is paused before converting. The task runs on the thread-pool executor, so it runs
   * beside other tasks instead of waiting in the serial queue.
   */
  private void startConversion()
  {
    if (this.videoView.isPlaying()) {
      this.videoView.pause();
    }
    this.progressDialog = new ProgressDialog(this);
    new AsyncTask<Void, Void, String>()
    {
      // Runs on a worker thread and returns the output path, or null on any failure.
      protected String convertInBackground(Void... params)
      {
        String format = VideoConvertActivity.this.formatView.getText().toString();
        VideoConvertActivity.this.durationSeconds = VideoConvertActivity.this.videoView.getDuration() / 1000;
        // Formats with no branch below, such as mp4, mkv and flv, keep both streams as they are;
        // avi and mov re-encode to MPEG-4 video and MP3 audio.
        String audioCodec = "copy";
        String videoCodec = "copy";
        if ((format.equalsIgnoreCase("avi")) || (format.equalsIgnoreCase("mov")))
        {
          videoCodec = "mpeg4";
          audioCodec = "mp3";
        }
        if ((format.equalsIgnoreCase("mpg")) || (format.equalsIgnoreCase("mpeg")))
        {
          videoCodec = "mpeg2video";
          audioCodec = "mp2";
        }
        if (format.equalsIgnoreCase("wmv"))
        {
          videoCodec = "wmv2";
          audioCodec = "mp2";
        }
        // The folder chosen in onCreate: the saved one, or the default under external storage.
        String outputDir = VideoConvertActivity.this.outputFolder.getPath();
        if (!new File(outputDir).exists()) {
          new File(outputDir).mkdirs();
        }
        // Example: "clip.mp4" converted to avi is written as "clip_mp4_avi.avi" in the output
        // folder.
        String outputPath = outputDir + "/" + VideoConvertActivity.this.buildOutputName(format);
        // "-y" overwrites an existing file of the same name without asking, so converting again
        // replaces the earlier output; "-strict experimental" lets ffmpeg use encoders it marks as
        // experimental.
        String[] command = new String[] { BinaryUtils.getFFmpegPath(VideoConvertActivity.this), "-y", "-i", VideoConvertActivity.this.videoPath, "-vcodec", videoCodec, "-acodec", audioCodec, "-preset", "ultrafast", "-strict", "experimental", outputPath };
        System.gc();
        Process process = null;
        try
        {
          process = Runtime.getRuntime().exec(command);
          // ffmpeg writes its status lines to the error stream; the inner loop reads until that
          // stream ends, and the outer loop keeps reading while ProcessUtils.isCompleted returns
          // false.
          while (!ProcessUtils.isCompleted(process))
          {
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String line;
            while ((line = reader.readLine()) != null) {
              VideoConvertActivity.this.parseProgress(line);
            }
          }
          // A non-zero exit means that ffmpeg failed, so no converted file was written.
          if (process.exitValue() != 0) {
            return null;
          }
          // Registers the new file so that gallery apps list it.
          VideoConvertActivity.notifyMediaScanner(VideoConvertActivity.this.getApplicationContext(), new File(outputPath), "video/*");
          return outputPath;
        }
        catch (IOException e) {}
        finally
        {
          // Runs on every exit path, the early returns included.
          ProcessUtils.destroyProcess(process);
        }
        // ffmpeg could not be started or its output could not be read, so nothing was converted.
        return null;
      }

      // Runs on the main thread after the worker returns.
      protected void onConversionDone(String outputPath)
      {
        try
        {
          VideoConvertActivity.this.progressDialog.dismiss();
          // A failed conversion is told and the screen stays, so that it can be tried again.
          if (outputPath == null)
          {
            Toast.makeText(VideoConvertActivity.this, "Video conversion failed!", Toast.LENGTH_SHORT).show();
            return;
          }
          Toast.makeText(VideoConvertActivity.this, "Video converted!", Toast.LENGTH_SHORT).show();
          if (VideoConvertActivity.visible)
          {
            Intent intent = new Intent(VideoConvertActivity.this.getApplicationContext(), ViewVideoActivity.class);
            // CLEAR_TOP removes activities above an existing ViewVideoActivity in the task instead
            // of stacking another copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("videoPath", outputPath);
            VideoConvertActivity.this.startActivity(intent);
            MyApplication.getInstance().onConversionFinished(VideoConvertActivity.this.getApplicationContext());
          }
          else
          {
            // When the screen is not visible the result comes as a notification instead.
            VideoConvertActivity.this.showConvertedNotification(outputPath);
          }
          // Only success reaches here: the activity finishes and the app's own process is ended
          // right after.
          VideoConvertActivity.this.finish();
          android.os.Process.killProcess(android.os.Process.myPid());
        }
        catch (Exception e) {}
        super.onPostExecute(outputPath);
      }

      // Both overrides hand off to the named methods above.
      @Override
      protected String doInBackground(Void... params)
      {
        return convertInBackground(params);
      }

      @Override
      protected void onPostExecute(String outputPath)
      {
        onConversionDone(outputPath);
      }

      // Runs on the main thread before the worker starts; the dialog is made non-cancelable so
      // back cannot close it while ffmpeg runs.
      protected void onPreExecute()
      {
        super.onPreExecute();
        VideoConvertActivity.this.progressDialog.show();
        VideoConvertActivity.this.progressDialog.setCancelable(false);
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Maps a shared URI to a file path. A storage document id "primary:Movies/a.mp4" gives the
   * external storage directory plus "/Movies/a.mp4", while other volumes give null; a media id
   * "video:42" is looked up in the video table with _id 42.
   */
  @TargetApi(Build.VERSION_CODES.KITKAT)
  public String getPathFromUri(Uri uri)
  {
    // Document URIs have their id decoded; other URIs are queried directly when their scheme is
    // content or used as they are when it is file, and any other scheme gives null.
    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (DocumentsContract.isDocumentUri(getApplicationContext(), uri)))
    {
      if (isExternalStorageDocument(uri))
      {
        String[] parts = DocumentsContract.getDocumentId(uri).split(":");
        if ("primary".equalsIgnoreCase(parts[0])) {
          return Environment.getExternalStorageDirectory() + "/" + parts[1];
        }
      }
      else if (isDownloadsDocument(uri))
      {
        String documentId = DocumentsContract.getDocumentId(uri);
        // Downloads document ids are a number, or on recent platforms "raw:" and the file's path, or
        // another non-numeric id, which is not resolved.
        if (!TextUtils.isDigitsOnly(documentId)) {
          return documentId.startsWith("raw:") ? documentId.substring(4) : null;
        }
        // A numeric id is appended to the public downloads table and that row's path is read.
        Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(documentId));
        return getDataColumn(contentUri, null, null);
      }
      else if (isMediaDocument(uri))
      {
        String[] parts = DocumentsContract.getDocumentId(uri).split(":");
        String type = parts[0];
        Uri contentUri = null;
        if ("image".equals(type)) {
          contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if ("video".equals(type)) {
          contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if ("audio".equals(type)) {
          contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        return getDataColumn(contentUri, "_id=?", new String[] { parts[1] });
      }
    }
    else
    {
      if ("content".equalsIgnoreCase(uri.getScheme())) {
        return getDataColumn(uri, null, null);
      }
      if ("file".equalsIgnoreCase(uri.getScheme())) {
        return uri.getPath();
      }
    }
    return null;
  }

  /**
   * Queries only the _data column and returns the first row's value.
   */
  public String getDataColumn(Uri uri, String selection, String[] selectionArgs)
  {
    String[] projection = { "_data" };
    Cursor cursor = null;
    try
    {
      cursor = getContentResolver().query(uri, projection, selection, selectionArgs, null);
      // Returns null when the query gives no cursor, no rows or no _data column, as a provider that
      // shares files without exposing their paths does; the cursor is closed in every case.
      if ((cursor != null) && (cursor.moveToFirst()) && (cursor.getColumnIndex("_data") >= 0))
      {
        return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
      }
      return null;
    }
    finally
    {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Tapping the notification opens ViewVideoActivity with the converted file's path, and
   * auto-cancel removes the notification after that tap.
   */
  public void showConvertedNotification(String outputPath)
  {
    Intent intent = new Intent(getApplicationContext(), ViewVideoActivity.class);
    intent.putExtra("videoPath", outputPath);
    // FLAG_CANCEL_CURRENT drops any earlier pending intent, so the new videoPath extra is delivered.
    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    Notification notification = new Notification.Builder(getApplicationContext()).setContentTitle(getResources().getString(R.string.app_name)).setContentText("Your video is converted successfully").setTicker("Video Converted").setWhen(System.currentTimeMillis()).setContentIntent(pendingIntent).setDefaults(Notification.DEFAULT_SOUND).setAutoCancel(true).setSmallIcon(R.drawable.ic_launcher).build();
    ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, notification);
  }

  public String buildOutputName(String format)
  {
    // Splits only at the last dot, so "a.b.mp4" becomes "a.b" and "mp4". A name without an
    // extension has a single part, and "clip" converted to avi becomes "clip_avi.avi".
    String[] nameParts = new File(this.videoPath).getName().split("\\.(?=[^\\.]+$)");
    // "clip.mp4" converted to avi becomes "clip_mp4_avi.avi", so the source extension stays in the
    // name.
    return nameParts[0] + (nameParts.length > 1 ? "_" + nameParts[1] : "") + "_" + format + "." + format;
  }

  public void onBackPressed()
  {
    // The null check covers a back press before the views are bound.
    if ((this.videoView != null) && (this.videoView.isPlaying())) {
      this.videoView.pause();
    }
    super.onBackPressed();
  }

  /**
   * The output folder is the saved "folderPath", or the app-named folder under external storage if
   * none is saved or the saved one cannot be created.
   */
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.video_convert_layout);
    instance = this;
    this.formatView = ((TextView)findViewById(R.id.tvFormat));
    this.formatView.setTypeface(Fonts.typeface);
    getActionBar().setDisplayHomeAsUpEnabled(true);
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    this.outputFolder = new File(preferences.getString("folderPath", Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name)));
    if ((!this.outputFolder.exists()) && (!this.outputFolder.mkdirs()))
    {
      this.outputFolder = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name));
      if (!this.outputFolder.exists()) {
        this.outputFolder.mkdirs();
      }
    }
    Intent intent = getIntent();
    if (intent.hasExtra("videoPath")) {
      this.videoPath = intent.getStringExtra("videoPath");
    } else {
      // Without a "videoPath" extra, the path comes from the shared stream URI.
      this.videoPath = getPathFromUri((Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM));
    }
    // A URI that does not resolve to a path leaves it empty, as a missing file does.
    if (this.videoPath == null) {
      this.videoPath = "";
    }
    initViews();
    this.firstPlay = true;
    // The thumbnail task reads videoPath from the field, so it must start after the path has been
    // resolved above.
    new VideoThumbnailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    this.videoView.setVideoPath(this.videoPath);
    this.seekBar.setProgress(0);
    this.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
    {
      public boolean onError(MediaPlayer player, int what, int extra)
      {
        Toast.makeText(VideoConvertActivity.this.getApplicationContext(), "Video Player Not Supproting", Toast.LENGTH_SHORT).show();
        // Returning true marks the error as handled, so the player's own error handling does not
        // run.
        return true;
      }
    });
    this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
    {
      // Sets the seek bar maximum to the length in milliseconds and fills the end-time label.
      public void onPrepared(MediaPlayer player)
      {
        VideoConvertActivity.this.videoDuration = VideoConvertActivity.this.videoView.getDuration();
        VideoConvertActivity.this.seekBar.setMax(VideoConvertActivity.this.videoDuration);
        VideoConvertActivity.this.startTimeView.setText("00:00");
        try
        {
          VideoConvertActivity.this.endTimeView.setText(VideoConvertActivity.formatTime(VideoConvertActivity.this.videoDuration));
        }
        catch (ParseException e)
        {
          e.printStackTrace();
        }
      }
    });
    this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
    {
      // Puts the screen back to its first state: thumbnail shown, bar at 0, polling stopped and
      // not playing.
      public void onCompletion(MediaPlayer player)
      {
        VideoConvertActivity.this.playButton.setVisibility(View.VISIBLE);
        VideoConvertActivity.this.seekBar.setProgress(0);
        VideoConvertActivity.this.startTimeView.setText("00:00");
        VideoConvertActivity.this.handler.removeCallbacks(VideoConvertActivity.this.progressUpdater);
        VideoConvertActivity.this.isPlaying = false;
        VideoConvertActivity.this.thumbnailView.setVisibility(View.VISIBLE);
        VideoConvertActivity.this.videoView.setVisibility(View.GONE);
        VideoConvertActivity.this.firstPlay = true;
      }
    });
    this.popupAnchor = ((FrameLayout)findViewById(R.id.flPopup));
    this.popupAnchor.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        // The list opens 550 pixels above the anchor's bottom edge.
        VideoConvertActivity.this.createFormatPopup().showAsDropDown(view, 0, -550);
      }
    });
  }

  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.video_convert, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @SuppressLint({"NewApi"})
  protected void onDestroy()
  {
    // The view is suspended only when its activated state is set.
    if (this.videoView.isActivated())
    {
      this.videoView.suspend();
      this.videoView.destroyDrawingCache();
    }
    super.onDestroy();
  }

  /**
   * The home arrow behaves as back, pausing playback first; the convert item starts the
   * conversion.
   */
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId != android.R.id.home)
    {
      if (itemId == R.id.action_convert) {
        startConversion();
      }
    }
    else
    {
      onBackPressed();
    }
    return super.onOptionsItemSelected(item);
  }

  public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {}

  protected void onStart()
  {
    visible = true;
    super.onStart();
  }

  public void onStartTrackingTouch(SeekBar bar) {}

  protected void onStop()
  {
    visible = false;
    super.onStop();
  }

  /**
   * Seeks only when the user lets go of the bar, not while dragging, and resumes if playback was
   * on.
   */
  public void onStopTrackingTouch(SeekBar bar)
  {
    int progress = bar.getProgress();
    this.videoView.seekTo(progress);
    try
    {
      this.startTimeView.setText(formatTime(progress));
    }
    catch (ParseException e)
    {
      e.printStackTrace();
    }
    if (this.isPlaying) {
      this.videoView.start();
    }
  }

  /**
   * Makes a small frame from videoPath on a worker thread and shows it in thumbnailView on the
   * main thread; its parameters are not used, and a null bitmap clears the image.
   */
  public class VideoThumbnailTask
    extends AsyncTask<String, Void, Bitmap>
  {
    public VideoThumbnailTask() {}

    protected Bitmap createThumbnail(String... params)
    {
      return ThumbnailUtils.createVideoThumbnail(VideoConvertActivity.this.videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
    }

    protected void showThumbnail(Bitmap bitmap)
    {
      VideoConvertActivity.this.thumbnailView.setImageBitmap(bitmap);
    }

    @Override
    protected Bitmap doInBackground(String... params)
    {
      return createThumbnail(params);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap)
    {
      showThumbnail(bitmap);
    }
  }
}
