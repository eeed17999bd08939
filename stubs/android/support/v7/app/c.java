// Stand-in for the shrunk support library's activity base: only what the app calls, handed on to
// the platform's Activity and its action bar.
package android.support.v7.app;

import android.app.Activity;

public class c extends Activity
{
  public a g()
  {
    return new a(getActionBar());
  }
}
