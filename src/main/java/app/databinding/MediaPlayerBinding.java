/*
 * Gathers a layout's views into public final fields: status and time text, a camera PreviewView,
 * layout containers, seven image views, five video views, five web views, a CameraSourcePreview
 * and a GraphicOverlay. It also holds two variables, a MediaPlayerAuxDisplay and a
 * MediaPlayerActivity, whose abstract setters a subclass implements.
 */
package app.databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.camera.view.PreviewView;
import androidx.databinding.ViewDataBinding;

import net.pelrevex.display4.activities.MediaPlayerActivity;
import net.pelrevex.display4.core.CameraSourcePreview;
import net.pelrevex.display4.core.GraphicOverlay;
import net.pelrevex.display4.util.MediaPlayerAuxDisplay;

public abstract class MediaPlayerBinding extends ViewDataBinding {
  public final TextView statusText;

  public final PreviewView previewView;

  public final RelativeLayout contentLayout;

  public final LinearLayout controlsLayout;

  public final LinearLayout overlayLayout;

  /**
   * imageView1 to imageView6 are declared together, while imageView7 is declared with the camera
   * views further down; all seven are plain ImageView references.
   */
  public final ImageView imageView1;

  public final ImageView imageView2;

  public final ImageView imageView3;

  public final ImageView imageView4;

  public final ImageView imageView5;

  public final ImageView imageView6;

  public final TextView timeText;

  public final VideoView videoView1;

  public final VideoView videoView2;

  public final VideoView videoView3;

  public final VideoView videoView4;

  public final VideoView videoView5;

  public final CameraSourcePreview cameraPreview;

  public final GraphicOverlay graphicOverlay;

  public final ImageView imageView7;

  public final WebView webView1;

  public final WebView webView2;

  public final WebView webView3;

  public final WebView webView4;

  public final WebView webView5;

  /**
   * Set only through setDisplay and setActivity in a subclass; this class never reads either.
   */
  protected MediaPlayerAuxDisplay display;

  protected MediaPlayerActivity activity;

  /**
   * Parameters are positional and many share a type: five VideoView, five WebView and seven
   * ImageView parameters, plus the two TextViews statusText and timeText. imageView7 comes after
   * graphicOverlay rather than after imageView6, so it is easy to misplace. Any swap among
   * same-typed parameters compiles but binds the wrong view.
   */
  protected MediaPlayerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView statusText, PreviewView previewView, RelativeLayout contentLayout,
      LinearLayout controlsLayout, LinearLayout overlayLayout, ImageView imageView1,
      ImageView imageView2, ImageView imageView3, ImageView imageView4, ImageView imageView5,
      ImageView imageView6, TextView timeText, VideoView videoView1, VideoView videoView2,
      VideoView videoView3, VideoView videoView4, VideoView videoView5,
      CameraSourcePreview cameraPreview, GraphicOverlay graphicOverlay, ImageView imageView7,
      WebView webView1, WebView webView2, WebView webView3, WebView webView4, WebView webView5) {
    // The local field count passed through is the number of observable fields the subclass tracks.
    super(_bindingComponent, _root, _localFieldCount);
    this.statusText = statusText;
    this.previewView = previewView;
    this.contentLayout = contentLayout;
    this.controlsLayout = controlsLayout;
    this.overlayLayout = overlayLayout;
    this.imageView1 = imageView1;
    this.imageView2 = imageView2;
    this.imageView3 = imageView3;
    this.imageView4 = imageView4;
    this.imageView5 = imageView5;
    this.imageView6 = imageView6;
    this.timeText = timeText;
    this.videoView1 = videoView1;
    this.videoView2 = videoView2;
    this.videoView3 = videoView3;
    this.videoView4 = videoView4;
    this.videoView5 = videoView5;
    this.cameraPreview = cameraPreview;
    this.graphicOverlay = graphicOverlay;
    this.imageView7 = imageView7;
    this.webView1 = webView1;
    this.webView2 = webView2;
    this.webView3 = webView3;
    this.webView4 = webView4;
    this.webView5 = webView5;
  }

  public abstract void setDisplay(MediaPlayerAuxDisplay display);

  public abstract void setActivity(MediaPlayerActivity activity);
}
