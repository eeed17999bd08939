/*
 * Gives the path that ffmpeg is run from; nothing here checks that the file exists.
 */
package com.ffmpeg.util;

import android.content.Context;

import java.io.File;

public class BinaryUtils
{
  // The app's ffmpeg executable, installed in its files folder.
  public static String getFFmpegPath(Context context)
  {
    return new File(context.getFilesDir(), "ffmpeg").getAbsolutePath();
  }
}
