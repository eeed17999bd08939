// Stand-in for the shrunk support library's action bar: only what the app calls, handed on to the
// platform's ActionBar.
package android.support.v7.app;

import android.app.ActionBar;

public class a
{
  private final ActionBar actionBar;

  a(ActionBar actionBar)
  {
    this.actionBar = actionBar;
  }

  // Shows the up arrow on the action bar's home button.
  public void a(boolean enabled)
  {
    this.actionBar.setDisplayHomeAsUpEnabled(enabled);
  }
}
