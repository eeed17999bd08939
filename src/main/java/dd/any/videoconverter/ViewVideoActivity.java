/*
 * Inflates view_video_layout, hands the path from the intent to its VideoView and starts playback
 * at once in onCreate; a missing extra gives a null path.
 */
package dd.any.videoconverter;

import android.app.Activity;
import android.os.Bundle;
import android.widget.VideoView;

// Plays a converted video, whose path comes in the "videoPath" extra.
public class ViewVideoActivity extends Activity
{
  VideoView videoView;

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.view_video_layout);
    this.videoView = ((VideoView)findViewById(R.id.vvViewer));
    this.videoView.setVideoPath(getIntent().getStringExtra("videoPath"));
    this.videoView.start();
  }
}
