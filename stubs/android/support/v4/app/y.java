// Stand-in for the shrunk support library's notification helper: only the builder members that the
// app calls, handed on to the platform's Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class y
{
  public static class b_2
  {
    private final Notification.Builder builder;

    public b_2(Context context)
    {
      this.builder = new Notification.Builder(context);
    }

    public b_2 a(CharSequence title)
    {
      this.builder.setContentTitle(title);
      return this;
    }

    public b_2 b(CharSequence text)
    {
      this.builder.setContentText(text);
      return this;
    }

    public b_2 c(CharSequence ticker)
    {
      this.builder.setTicker(ticker);
      return this;
    }

    public b_2 a(long when)
    {
      this.builder.setWhen(when);
      return this;
    }

    public b_2 a(PendingIntent intent)
    {
      this.builder.setContentIntent(intent);
      return this;
    }

    public b_2 b(int defaults)
    {
      this.builder.setDefaults(defaults);
      return this;
    }

    public b_2 a(boolean autoCancel)
    {
      this.builder.setAutoCancel(autoCancel);
      return this;
    }

    public b_2 a(int icon)
    {
      this.builder.setSmallIcon(icon);
      return this;
    }

    public Notification a()
    {
      return this.builder.build();
    }
  }
}
