/*
 * Plays the host's part around the app under Robolectric. It links the machine's ffmpeg where the
 * app runs its binary, makes short clips, and runs ffmpeg and ffprobe. It also opens
 * VideoConvertActivity the way a share would. share measures the clip with ffprobe and loads its
 * size, length and middle frame into ShadowMediaMetadataRetriever before the activity is built. It
 * then fires the player's prepared callback and waits for the thumbnail. await is how the tests
 * let the app's posted work run, because Robolectric's main looper runs queued tasks only when it
 * is idled.
 */
package dd.any.videoconverter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run, done as a phone does it: the ffmpeg that the app's package installs,
 * another app sharing a video, and the media framework's thumbnail and player.
 */
final class Host
{
  // Debian's ffmpeg, linked where the app runs its own.
  static void installFfmpeg(Context context) throws IOException
  {
    // This is the same path that BinaryUtils.getFFmpegPath gives the app.
    Path link = new File(context.getFilesDir(), "ffmpeg").toPath();
    Files.createDirectories(link.getParent());
    // createSymbolicLink fails if the name already exists, so any earlier link or file is removed
    // first.
    Files.deleteIfExists(link);
    Files.createSymbolicLink(link, Paths.get("/usr/bin/ffmpeg"));
  }

  // A 2 s clip, 160x120 H.264 with AAC sound, made by ffmpeg.
  static File makeClip(File folder, String name) throws IOException
  {
    File clip = new File(folder, name);
    // Two lavfi sources give a test picture and a sine tone; -y overwrites a clip left from an
    // earlier run.
    run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=2:size=160x120:rate=10", "-f", "lavfi", "-i", "sine=duration=2", "-c:v", "libx264", "-c:a", "aac", clip.getPath());
    return clip;
  }

  static String run(String... command) throws IOException
  {
    // ffmpeg writes its errors to stderr, so merging that stream keeps them in the exception
    // message.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    // Reading everything before waitFor keeps a full pipe from blocking the child process.
    String output = new String(process.getInputStream().readAllBytes()).trim();
    try
    {
      if (process.waitFor() != 0)
      {
        throw new IOException(String.join(" ", command) + ": " + output);
      }
    }
    catch (InterruptedException e)
    {
      throw new IOException(e);
    }
    return output;
  }

  // Codecs of a file's streams, video first, as "h264,aac".
  static String codecs(File file) throws IOException
  {
    // With csv=p=0 each stream's codec is one line, such as h264 then aac, and joining the trimmed
    // lines gives h264,aac.
    return run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name", "-of", "csv=p=0", file.getPath()).replace('\n', ',');
  }

  // Another app shares the video; the activity is the one that the manifest's filter gives.
  static ActivityController<VideoConvertActivity> share(Uri stream, File video) throws IOException
  {
    Intent intent = new Intent(Intent.ACTION_SEND).setType("video/*").putExtra(Intent.EXTRA_STREAM, stream);
    ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
    // Resolving the intent checks that the manifest really routes a shared video to this activity.
    if ((target == null) || (!target.activityInfo.name.equals(VideoConvertActivity.class.getName())))
    {
      throw new AssertionError("no activity takes a shared video");
    }
    // ffprobe gives the length in seconds as text, such as 2.000000, which becomes 2000 ms.
    int duration = (int) Math.round(Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", video.getPath())) * 1000);
    // The media framework gives the thumbnail the file's size, length and middle frame.
    String path = video.getAbsolutePath();
    // The output is width,height, such as 160,120.
    String[] size = run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height", "-of", "csv=p=0", path).split(",");
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, size[0]);
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, size[1]);
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
    File frame = File.createTempFile("frame", ".png");
    frame.deleteOnExit();
    // Seeks to half the length, so 2000 ms gives 2000 / 2000.0 = 1.0 s, and saves one frame as a
    // PNG.
    run("ffmpeg", "-v", "error", "-y", "-ss", String.valueOf(duration / 2000.0), "-i", path, "-frames:v", "1", frame.getPath());
    byte[] bytes = Files.readAllBytes(frame.toPath());
    // The frame is keyed in microseconds: 2000 ms * 1000 / 2 = 1,000,000 µs, the same middle
    // point; the long keeps long clips from overflowing int.
    ShadowMediaMetadataRetriever.addFrame(path, duration * 1000L / 2, BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
    ActivityController<VideoConvertActivity> controller = Robolectric.buildActivity(VideoConvertActivity.class, intent).setup();
    VideoConvertActivity activity = controller.get();
    // The player has opened the file: it knows the length and tells the prepared listener.
    shadowOf(activity.videoView).setDuration(duration);
    shadowOf(activity.videoView).getOnPreparedListener().onPrepared(null);
    // The thumbnail may be set by work posted to the main thread, so the looper is driven until it
    // appears.
    await(() -> activity.thumbnailView.getDrawable() != null);
    return controller;
  }

  // Runs the main thread's work until the condition holds, for up to 30 s.
  static void await(BooleanSupplier condition)
  {
    // The limit is wall time, not looper time, because work such as an ffmpeg run goes on outside
    // the looper.
    long end = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > end)
      {
        throw new AssertionError("timed out");
      }
      shadowOf(Looper.getMainLooper()).idle();
      try
      {
        // The short sleep gives background threads time between idles.
        Thread.sleep(20);
      }
      catch (InterruptedException e)
      {
        throw new AssertionError(e);
      }
    }
  }
}
