/*
 * Keeps the running application in a static field set in onCreate, so getInstance gives null
 * before then; the end of a conversion is only logged.
 */
package com.custom.videogallery;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class MyApplication extends Application
{
  private static MyApplication instance;

  public static MyApplication getInstance()
  {
    return instance;
  }

  public void onCreate()
  {
    super.onCreate();
    instance = this;
  }

  public void onConversionFinished(Context context)
  {
    Log.i("MyApplication", "Conversion finished");
  }
}
