/*
 * Holds a single static typeface, shared by every caller that reads it.
 */
package com.custom.videogallery;

import android.graphics.Typeface;

public class Fonts
{
  // The typeface of the app's labels; no font file is shipped, so it is the platform's default.
  public static Typeface typeface = Typeface.DEFAULT;
}
