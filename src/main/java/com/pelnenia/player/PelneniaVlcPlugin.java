/*
 * Drives libVLC playback for a Capacitor page. Plugin methods are resolved at once, player
 * commands are queued on one worker thread, and view work runs on the UI thread. Each load or stop
 * writes a generation number to latestGen, and queued starts, delayed checks and event listeners
 * drop themselves once their generation is superseded. A crash guard in SharedPreferences marks
 * playback pending before play() and clears it on end, error, stop, leaving the app or ten seconds
 * of stable playing. A pending flag found at the next plugin load or on renderer loss raises the
 * safe level from hardware decoding to software decoding to off. Playback events become "event"
 * notifications for the page, and a diary of recent log lines plus a state dump feeds diagnostics.
 */
package com.pelnenia.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Native playback on libVLC.
 *
 * The video renders into a TextureView in a container behind the transparent WebView, so the player UI
 * stays in HTML. One player is built lazily and reused; only the media is swapped per load, and a
 * generation number fences out stale commands and events.
 */
@CapacitorPlugin(name = "PelneniaVlc")
public class PelneniaVlcPlugin extends Plugin {

  private static final String TAG = "PelneniaVlc";
  /**
   * SharedPreferences file and keys for the crash guard: pending marks a playback that has not yet
   * proved stable, safeLevel is the step reached, and safeVersion is the versionCode that level
   * belongs to.
   */
  private static final String PREFS = "pelnenia.vlc";
  private static final String KEY_PENDING = "pending";
  private static final String KEY_LEVEL = "safeLevel";
  private static final String KEY_VERSION = "safeVersion";

  /**
   * Safe levels: 0 uses hardware decoding, 1 uses software decoding, and LEVEL_OFF makes every
   * load reject; each raise is capped here by Math.min.
   */
  private static final int LEVEL_OFF = 2;
  /**
   * Delay after a Playing event before the pending flag clears, then the delay before the
   * video-output check runs.
   */
  private static final long STABLE_AFTER_MS = 10_000L;
  private static final long VIDEO_CHECK_MS = 5_000L;

  /**
   * Minimum spacing between forwarded TimeChanged events; LengthChanged and SeekableChanged bypass
   * it.
   */
  private static final long TIME_EVENT_INTERVAL_MS = 500L;

  /** The latest loaded plugin, for the diagnostics text. */
  private static volatile PelneniaVlcPlugin instance;

  /**
   * Main-thread handler whose queue holds only the stability timeout; setPending and the Playing
   * case clear it with removeCallbacksAndMessages(null), so anything else posted here would be
   * lost too.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A separate handler for the video check, so clearing the stability timeout does not cancel the
   * check, and the reverse.
   */
  private final Handler videoCheck = new Handler(Looper.getMainLooper());
  /**
   * A single thread, so every player command, start and release runs in submission order and never
   * concurrently.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Held in a field so every attachViews call gets the same listener instance.
   */
  private final IVLCVout.OnNewVideoLayoutListener layoutListener = this::onNewVideoLayout;
  /**
   * Restored as the WebView background while the native stage is inactive; while active the
   * WebView turns transparent so the video behind it shows.
   */
  private final int webViewBackground = Color.parseColor("#090d15");

  // container → frame → TextureView (video) and SurfaceView (subtitles, on top of it)
  private FrameLayout container;
  private FrameLayout frame;
  private View videoView;
  /**
   * Wraps the TextureView's SurfaceTexture; null while no texture exists, and released when the
   * texture is destroyed.
   */
  private Surface videoSurface;
  private SurfaceView subtitlesView;
  /**
   * Set by attach and cleared by detach; lets a recreated SurfaceTexture attach the player again
   * by itself.
   */
  private volatile boolean wantAttached;

  // Player state
  private LibVLC libVlc;
  /**
   * Volatile because the worker, the event listener and destroy read it from different threads;
   * null before the first load and after destroy.
   */
  private volatile MediaPlayer player;
  /**
   * Descriptor for a content: URL, kept open while libVLC reads the media and closed before the
   * next start or on stop.
   */
  private ParcelFileDescriptor openFile;
  private int safeLevel;
  /**
   * Set by handleOnStop so handleOnStart only re-enables video after a real stop.
   */
  private boolean inBackground;
  /**
   * Generation of the newest load or stop; queued and delayed tasks compare their own generation
   * with it and give up on a mismatch.
   */
  private volatile int latestGen = 0;
  /**
   * True while the native stage is shown; only setActive changes it.
   */
  private volatile boolean active;


  // ----- in-app diary --------------------------------------------------------------------------

  /** Recent player log lines, kept for diagnostics. */
  private static final ArrayDeque<String> diary = new ArrayDeque<>();
  /**
   * Cap on diary entries; the oldest lines are dropped first.
   */
  private static final int DIARY_LINES = 300;

  /**
   * Logs to logcat and appends a time-stamped line to the shared diary; callable from any thread
   * because the deque is guarded by its own lock.
   */
  static void note(String text) {
    Log.i(TAG, text);
    // A fresh formatter on each call, since SimpleDateFormat instances are not thread-safe and
    // note runs on several threads.
    String line = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT)
      .format(new Date()) + " " + text;
    synchronized (diary) {
      diary.addLast(line);
      while (diary.size() > DIARY_LINES) diary.removeFirst();
    }
  }

  /** The diary plus the current state, for the diagnostics screen. */
  static String diagnostics() {
    StringBuilder out = new StringBuilder("--- player diary ---\n");
    // Iterated under the diary lock so a concurrent note cannot change the deque mid-loop.
    synchronized (diary) {
      for (String line : diary) out.append(line).append('\n');
    }
    // Read once into a local because the field is volatile; no state section follows when no
    // plugin has loaded.
    PelneniaVlcPlugin current = instance;
    out.append("--- player now ---\n");
    if (current != null) out.append(current.describe()).append('\n');
    return out.toString();
  }

  private static String box(View view) {
    if (view == null) return "none";
    return view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
      + " @" + Math.round(view.getX()) + "," + Math.round(view.getY())
      + " vis=" + view.getVisibility()
      + (view.isAttachedToWindow() ? "" : " DETACHED");
  }

  /**
   * Builds the state part of diagnostics and of the video-check log line from the player, surface,
   * video layout, page stage and view placement.
   */
  private String describe() {
    StringBuilder out = new StringBuilder();
    MediaPlayer current = player;
    String state = current == null ? "no player"
      : current.isReleased() ? "released"
      : "playing=" + current.isPlaying() + " videoTracks=" + current.getVideoTracksCount();
    View surface = videoView;
    String surfaceState;
    // Reports whether the video view has a usable surface: holder validity for a SurfaceView,
    // texture availability for a TextureView, "?" otherwise.
    if (surface instanceof SurfaceView) {
      surfaceState = String.valueOf(((SurfaceView) surface).getHolder().getSurface().isValid());
    } else if (surface instanceof TextureView) {
      surfaceState = String.valueOf(((TextureView) surface).isAvailable());
    } else {
      surfaceState = "?";
    }
    out.append("safeLevel=").append(safeLevel)
      .append(" hw=").append(currentHardware).append(" active=").append(active)
      .append(" ").append(state).append(" vout=").append(voutCount).append('\n')
      .append("video=").append(videoWidth).append('x').append(videoHeight)
      .append(" visible=").append(visibleWidth).append('x').append(visibleHeight)
      .append(" sar=").append(sarNum).append('/').append(sarDen)
      .append(" aspect=").append(aspectMode).append('\n')
      .append("web stage visible=").append(surfaceVisible).append(" css=")
      .append(Math.round(surfaceX)).append(',').append(Math.round(surfaceY)).append(' ')
      .append(Math.round(surfaceWidth)).append('x').append(Math.round(surfaceHeight))
      .append(" viewport=").append(Math.round(surfaceViewportWidth)).append('\n')
      .append("container=").append(box(container)).append('\n')
      .append("frame=").append(box(frame)).append('\n')
      .append("videoView=").append(box(videoView)).append(" surfaceValid=").append(surfaceState).append('\n')
      .append("subtitles=").append(box(subtitlesView)).append('\n')
      .append("webView=").append(box(bridge == null ? null : bridge.getWebView()));
    return out.toString();
  }

  // Stage placement from the page, and the current playback
  private boolean surfaceVisible;
  /**
   * Stage rectangle and viewport width as the page reports them in CSS pixels; applySurface
   * converts them to device pixels.
   */
  private double surfaceX, surfaceY, surfaceWidth, surfaceHeight, surfaceViewportWidth;
  private String surfaceBackground;
  /**
   * Parameters of the current start, kept so the video check can restart the same URL in software.
   */
  private String currentUrl;
  private int currentCachingMs;
  private boolean currentHardware;
  /**
   * Frames drawn since the last start, counted in the texture callback.
   */
  private volatile int frames;
  /**
   * Video output count from the latest Vout event; start resets it to zero until libVLC reports an
   * output.
   */
  private volatile int voutCount;
  /**
   * Latest layout from libVLC: the full buffer size, the visible part of it and the sample aspect
   * ratio.
   */
  private int videoWidth, videoHeight;
  private int visibleWidth, visibleHeight;
  private int sarNum, sarDen;

  /**
   * The field is cleared before closing, so it never points at a closed descriptor; close errors
   * are ignored.
   */
  private void closeOpenFile() {
    ParcelFileDescriptor file = openFile;
    openFile = null;
    if (file == null) return;
    try {
      file.close();
    } catch (Exception ignored) {
    }
  }

  @Override
  public void load() {
    // The safe level only counts for the app version that earned it.
    SharedPreferences prefs = prefs(getContext());
    // Example: a stored safeVersion of 7 with level 1 and a current versionCode of 8 gives level
    // 0; the same version keeps level 1.
    int version = appVersion(getContext());
    int level = prefs.getInt(KEY_VERSION, -1) == version ? prefs.getInt(KEY_LEVEL, 0) : 0;
    // A flag still pending means the last playback neither ended, failed, stopped nor stayed
    // stable before the process went away, so it counts as a crash; e.g. level 0 becomes 1, and 1
    // becomes LEVEL_OFF.
    if (prefs.getBoolean(KEY_PENDING, false)) {
      level = Math.min(LEVEL_OFF, level + 1);
      Log.w(TAG, "Playback did not survive last time; safe level " + level);
    }
    safeLevel = level;
    // Published for diagnostics only after safeLevel is set.
    instance = this;
    note("plugin loaded, safeLevel=" + level);
    // Committed synchronously.
    prefs.edit()
      .putBoolean(KEY_PENDING, false)
      .putInt(KEY_LEVEL, level).putInt(KEY_VERSION, version).commit();
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Returns the versionCode, or 0 if the package lookup fails; the stored level is kept only while
   * this matches safeVersion.
   */
  private static int appVersion(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      return 0;
    }
  }

  /**
   * A renderer lost while playback was pending counts as a crash: the safe level moves one step up.
   * Steps only move up.
   */
  static void noteRendererLost(Context context) {
    // Does nothing unless a playback was pending; e.g. level 1 becomes 2, which is LEVEL_OFF, and
    // level 2 stays 2.
    SharedPreferences prefs = prefs(context);
    if (!prefs.getBoolean(KEY_PENDING, false)) return;
    int level = Math.min(LEVEL_OFF, prefs.getInt(KEY_LEVEL, 0) + 1);
    prefs.edit().putBoolean(KEY_PENDING, false).putInt(KEY_LEVEL, level).commit();
  }

  private void setPending(boolean pending) {
    main.removeCallbacksAndMessages(null); // a superseded play's timeout must not stabilise the crash guard
    // commit rather than apply, so the flag is on disk before play() is called and a native crash
    // right after still finds it.
    prefs(getContext()).edit().putBoolean(KEY_PENDING, pending).commit();
  }

  /** Lazily builds the player and its views; runs on the UI thread. */
  private void ensurePlayer() {
    // Only the first call builds anything; later loads reuse the player and views and only swap
    // the media.
    if (player != null) return;
    ArrayList<String> options = new ArrayList<>();
    options.add("--http-reconnect");
    options.add("--audio-time-stretch"); // keeps the pitch when the rate changes
    options.add("-v");
    libVlc = new LibVLC(getContext(), options);
    VlcLogin.install(libVlc);
    MediaPlayer newPlayer = new MediaPlayer(libVlc);
    container = new FrameLayout(getContext());
    // The video views must never take focus from the WebView's controls.
    container.setFocusable(false);
    container.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    frame = new FrameLayout(getContext());
    frame.setFocusable(false);
    // Clips the video view when layoutVideo makes it larger than the frame, as in fill mode or
    // with a fixed aspect.
    frame.setClipChildren(true);
    frame.setBackgroundColor(Color.BLACK);

    createViews();
    // Re-size the video whenever the frame's width or height changes.
    frame.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      // Only size changes matter; a move alone keeps the current video layout.
      if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
        updateWindowSize();
        layoutVideo();
      }
    });

    // The frame starts as the 1x1 hidden stage until setActive and setSurface place it.
    container.addView(frame, hiddenParams());
    // Behind the WebView, in the same parent.
    ((ViewGroup) bridge.getWebView().getParent()).addView(container, 0,
      new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // Assigned before attach, because the texture callback attaches only a non-null player.
    player = newPlayer;
    // Usually only records wantAttached, since the new TextureView has no texture until it is laid
    // out; onSurfaceTextureAvailable finishes the attach.
    attach(newPlayer);
  }

  /** Shrinks the stage to one pixel in the top-left corner. */
  private FrameLayout.LayoutParams hiddenParams() {
    // At 1x1 the frame and its views stay in the hierarchy while almost nothing of them shows.
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1, 1);
    params.gravity = Gravity.TOP | Gravity.START;
    return params;
  }

  private void setActive(boolean active) {
    // A no-op when the state is unchanged, or before ensurePlayer has built the container.
    if (this.active == active || container == null) return;
    this.active = active;
    note("active=" + active);
    container.setVisibility(active ? View.VISIBLE : View.GONE);
    if (active) {
      // When active, the stored page placement is applied at once; when inactive, the frame
      // shrinks and the WebView gets its opaque background back.
      applySurface();
    } else {
      frame.setLayoutParams(hiddenParams());
    }
    bridge.getWebView().setBackgroundColor(active ? Color.TRANSPARENT : webViewBackground);
  }

  @PluginMethod
  public void load(PluginCall call) {
    String url = call.getString("url");
    // gen defaults to 0; caching defaults to 2000 ms and reaches libVLC as network-caching.
    int gen = call.getInt("gen", 0);
    int caching = call.getInt("cachingMs", 2000);
    String vlcUser = call.getString("user");
    String vlcPass = call.getString("pass");
    if (url == null) { call.reject("url is required"); return; }

    // Recorded before any check, so even a rejected load supersedes earlier queued loads and their
    // events.
    latestGen = gen;
    if (safeLevel >= LEVEL_OFF) {
      call.reject("libVLC is off after crashes on this device");
      return;
    }
    boolean hardware = safeLevel == 0; // 0 = hardware decoding, 1 = software decoding

    note("load gen=" + gen + " hw=" + hardware + " caching=" + caching);
    // LibVLC construction and view attachment are main-thread operations.
    getActivity().runOnUiThread(() -> {
      try {
        // Any throwable from building the player rejects the call; the pending flag has not been
        // set yet at this point.
        ensurePlayer();
        setActive(true);
      } catch (Throwable t) {
        note("libVLC unavailable: " + t);
        call.reject("libVLC is unavailable on this device");
        return;
      }
      // start polls for the views to attach, which needs a free UI thread, so it runs on the
      // worker.
      worker.execute(() -> {
        if (gen != latestGen) { call.resolve(); return; } // superseded before it reached the worker
        try {
          VlcLogin.prepare(vlcUser, vlcPass);
          start(gen, url, caching, hardware);
          // Resolves once play() is issued, not when video appears; later progress reaches the
          // page as events.
          call.resolve();
        } catch (Throwable t) {
          note("start failed: " + t);
          // A failed start clears the pending flag, so it is not taken for a crash at the next
          // launch.
          setPending(false);
          call.reject("Could not start playback");
        }
      });
    });
  }

  /** The video goes into a TextureView; subtitles into a translucent SurfaceView on top of it. */
  private void createViews() {
    videoView = new TextureView(getContext());
    videoView.setFocusable(false);
    ((TextureView) videoView).setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
      @Override
      public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // Wraps the new texture and attaches the player if an attach was requested while no
        // texture existed, or before the texture was recreated.
        videoSurface = new Surface(texture);
        note("video texture ready " + width + "x" + height);
        MediaPlayer current = player;
        if (wantAttached && current != null && !current.isReleased()) attach(current);
      }

      @Override
      public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        note("video texture destroyed");
        MediaPlayer current = player;
        boolean wanted = wantAttached;
        // detach clears wantAttached as a side effect.
        if (current != null && !current.isReleased()) detach(current);
        wantAttached = wanted; // it must come back when the texture does
        if (videoSurface != null) videoSurface.release();
        videoSurface = null;
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
      }

      @Override
      public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        // Logged only at the 1st, 30th and 300th frame to keep the diary small.
        frames++;
        if (frames == 1 || frames == 30 || frames == 300) {
          note("frames on screen: " + frames);
        }
      }

      @Override
      public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
      }
    });
    subtitlesView = new SurfaceView(getContext());
    // setZOrderOnTop places the subtitle surface above the window, over the WebView too; the
    // translucent format keeps its empty areas see-through.
    subtitlesView.setZOrderOnTop(true);
    subtitlesView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
    // Video first and subtitles second, so the subtitles also come later in child order.
    frame.addView(videoView, fullParams());
    frame.addView(subtitlesView, fullParams());
  }

  private static FrameLayout.LayoutParams fullParams() {
    return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
  }

  private void attach(MediaPlayer target) {
    wantAttached = true; // remembered so a new texture attaches again
    IVLCVout vout = target.getVLCVout();
    // Returns early when already attached, but wantAttached is set either way.
    if (vout.areViewsAttached()) return;
    if (videoSurface == null || !videoSurface.isValid()) {
      note("waiting for the video texture");
      return; // onSurfaceTextureAvailable() attaches when it exists
    }
    // The surfaces are set before attachViews; from then on, layout changes reach onNewVideoLayout
    // through layoutListener.
    vout.setVideoSurface(videoSurface, null);
    vout.setSubtitlesView(subtitlesView);
    vout.attachViews(layoutListener);
    note("views attached=" + vout.areViewsAttached());
    updateWindowSize();
  }

  private void detach(MediaPlayer target) {
    wantAttached = false;
    IVLCVout vout = target.getVLCVout();
    if (vout.areViewsAttached()) vout.detachViews();
  }

  /** Tells libVLC the size of its video window: the frame's, or the container's or screen's while the
   *  frame is still tiny. */
  private void updateWindowSize() {
    MediaPlayer target = player;
    if (target == null || target.isReleased() || frame == null) return;
    int width = frame.getWidth();
    int height = frame.getHeight();
    // Below 16 pixels the frame is still the hidden stage or not laid out, so the container, or
    // else the screen, supplies the size; e.g. a 1x1 frame in a 1920x1080 container gives
    // 1920x1080.
    if (width < 16 || height < 16) {
      width = container.getWidth() > 0 ? container.getWidth()
        : getContext().getResources().getDisplayMetrics().widthPixels;
      height = container.getHeight() > 0 ? container.getHeight()
        : getContext().getResources().getDisplayMetrics().heightPixels;
    }
    target.getVLCVout().setWindowSize(width, height);
    note("window size " + width + "x" + height + " (frame " + frame.getWidth() + "x" + frame.getHeight() + ")");
  }

  /**
   * Stores the new layout, then posts layoutVideo to the UI thread, where view sizes may be
   * changed.
   */
  private void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight,
                                int sarNumerator, int sarDenominator) {
    videoWidth = width;
    videoHeight = height;
    this.visibleWidth = visibleWidth;
    this.visibleHeight = visibleHeight;
    sarNum = sarNumerator;
    sarDen = sarDenominator;
    note("video layout " + width + "x" + height + " visible " + visibleWidth + "x" + visibleHeight
      + " sar " + sarNumerator + "/" + sarDenominator);
    getActivity().runOnUiThread(this::layoutVideo);
  }

  /**
   * "fit" by default, "fill" to cover, or a fixed "16:9", "4:3" or "21:9"; any other string
   * behaves like fit. Written only on the UI thread.
   */
  private String aspectMode = "fit";

  /** Sizes and centres the video for the chosen aspect mode; without a known layout it fills the frame. */
  private void layoutVideo() {
    if (frame == null || videoView == null) return;
    int frameWidth = frame.getWidth();
    int frameHeight = frame.getHeight();
    // This is also the case right after start, which zeroes videoWidth and videoHeight.
    if (frameWidth < 2 || frameHeight < 2 || videoWidth < 1 || videoHeight < 1
      || visibleWidth < 1 || visibleHeight < 1) {
      videoView.setLayoutParams(fullParams());
      if (subtitlesView != null) subtitlesView.setLayoutParams(fullParams());
      return;
    }
    // SAR stretches the visible window; contain/cover use the displayed aspect.
    double sar = sarNum > 0 && sarDen > 0 ? (double) sarNum / sarDen : 1.0;
    double displayAspect;
    switch (aspectMode) {
      case "16:9": displayAspect = 16.0 / 9.0; break;
      case "4:3": displayAspect = 4.0 / 3.0; break;
      case "21:9": displayAspect = 21.0 / 9.0; break;
      default: displayAspect = visibleWidth * sar / visibleHeight; break;
    }
    double canvasAspect = frameWidth / (double) frameHeight;
    boolean cover = "fill".equals(aspectMode);
    // contain is true when the frame is narrower than the picture; fit then takes the frame width,
    // while fill takes the frame height.
    boolean contain = canvasAspect < displayAspect;
    double width;
    double height;
    // Example: a 1000x1000 frame at aspect 16/9 gives 1000x562.5 under fit and 1777.8x1000 under
    // fill, which the frame clips.
    if (contain != cover) {
      width = frameWidth;
      height = width / displayAspect;
    } else {
      height = frameHeight;
      width = height * displayAspect;
    }
    // The view holds the whole buffer, scaled so that its visible part covers the computed rect.
    int bufferWidth = (int) Math.ceil(videoWidth * width / visibleWidth);
    int bufferHeight = (int) Math.ceil(videoHeight * height / visibleHeight);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bufferWidth, bufferHeight);
    params.gravity = Gravity.TOP | Gravity.START;
    // Centring margins; under fill they turn negative, e.g. (1000-1777.8)/2 rounds to -389, and
    // the frame clips both sides.
    params.leftMargin = (int) Math.round((frameWidth - width) / 2.0);
    params.topMargin = (int) Math.round((frameHeight - height) / 2.0);
    videoView.setLayoutParams(params);
    // Subtitles get a copy of the same params so they line up with the picture.
    if (subtitlesView != null) subtitlesView.setLayoutParams(new FrameLayout.LayoutParams(params));
    note("picture " + bufferWidth + "x" + bufferHeight + " at " + params.leftMargin + "," + params.topMargin + " in " + frameWidth + "x" + frameHeight);
  }

  /** Detaches and re-attaches the surface views on the UI thread and waits for it. */
  private void reattachViews() {
    // Waits at most two seconds; on timeout the worker carries on, and the poll in start covers
    // the rest.
    CountDownLatch done = new CountDownLatch(1);
    getActivity().runOnUiThread(() -> {
      try {
        MediaPlayer current = player;
        if (current != null && !current.isReleased()) {
          detach(current);
          attach(current);
        }
      } catch (Throwable t) {
        note("re-attach failed: " + t);
      } finally {
        done.countDown();
      }
    });
    try {
      done.await(2, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Runs any task on the UI thread and blocks the caller; failures are noted rather than thrown,
   * and the wait ends after two seconds even if the task has not run.
   */
  private void runOnUiAndWait(Runnable task) {
    CountDownLatch done = new CountDownLatch(1);
    getActivity().runOnUiThread(() -> {
      try {
        task.run();
      } catch (Throwable t) {
        note("UI step failed: " + t);
      } finally {
        done.countDown();
      }
    });
    try {
      done.await(2, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Worker-only flag; false only until the first start.
   */
  private boolean startedBefore;
  private volatile boolean firstFrameNoted;

  /**
   * Runs on the worker. Order: cancel the old video check, stop, prepare the views, install this
   * generation's listener, build and set the media, mark pending, play.
   */
  private void start(int gen, String url, int caching, boolean hardware) {
    videoCheck.removeCallbacksAndMessages(null);
    note("start gen=" + gen + " hw=" + hardware + " first=" + !startedBefore);
    player.stop();
    // Every start after the first re-attaches the views; the first one only sets the window size.
    if (startedBefore) {
      reattachViews();
    } else {
      runOnUiAndWait(this::updateWindowSize);
    }
    startedBefore = true;
    firstFrameNoted = false;
    frames = 0;
    // Waits up to two seconds for the views to be attached.
    for (int i = 0; i < 40 && !player.getVLCVout().areViewsAttached(); i++) {
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        break;
      }
    }
    if (!player.getVLCVout().areViewsAttached()) note("starting without video views");
    // Each start installs a new listener carrying its gen; it replaces the old media's listener,
    // and events after any later load or stop fail the gen check.
    player.setEventListener(new Listener(gen));
    // The previous descriptor is closed only after player.stop(), so the old media has stopped
    // before its file goes.
    closeOpenFile();
    Media media;
    // content: URLs are opened through the ContentResolver and passed as a file descriptor; any
    // other URL goes to libVLC as parsed.
    if (url.startsWith("content:")) {
      ParcelFileDescriptor file;
      try {
        file = getContext().getContentResolver().openFileDescriptor(Uri.parse(url), "r");
      } catch (FileNotFoundException e) {
        throw new IllegalStateException("file is gone", e);
      }
      // Both a missing file and a null descriptor throw; load turns that into a rejection and a
      // cleared pending flag.
      if (file == null) throw new IllegalStateException("file is gone");
      openFile = file;
      media = new Media(libVlc, file.getFileDescriptor());
    } else {
      media = new Media(libVlc, Uri.parse(url));
    }
    // Hardware decoding is enabled or disabled as chosen, without forcing it.
    media.setHWDecoderEnabled(hardware, false);
    media.addOption(":network-caching=" + caching);
    player.setMedia(media);
    // setMedia holds its own reference, so the local one is released right away.
    media.release();
    currentUrl = url;
    currentCachingMs = caching;
    currentHardware = hardware;
    // Reset so the video check and layoutVideo do not use values from the previous media.
    voutCount = 0;
    videoWidth = videoHeight = 0;
    getActivity().runOnUiThread(this::layoutVideo); // full-size views until the new layout arrives
    // Marked pending just before play(): if the process dies before the flag clears, the next load
    // raises the safe level.
    setPending(true);
    player.play();
    requestAudioFocus();
  }

  /**
   * Checks for video output VIDEO_CHECK_MS after playback of the given generation starts: without it,
   * retries once in software, then tells the page "novideo".
   */
  private void scheduleVideoCheck(int gen) {
    // Only one check is outstanding at a time; each Playing event replaces it.
    videoCheck.removeCallbacksAndMessages(null);
    videoCheck.postDelayed(() -> {
      MediaPlayer current = player;
      // Skipped if superseded, released or not playing at that moment, e.g. paused.
      if (gen != latestGen || current == null || current.isReleased() || !current.isPlaying()) return;
      note("video check: tracks=" + current.getVideoTracksCount() + " vout=" + voutCount + '\n' + describe());
      // Nothing to do for media without a video track, or when a video output exists.
      if (current.getVideoTracksCount() < 1 || voutCount > 0) return;
      if (currentHardware) {
        // A decoder that writes no frames looks like a black screen and produces no error.
        note("no video output with hardware decoding; retrying in software");
        String url = currentUrl;
        int caching = currentCachingMs;
        // Restarts on the worker with the same generation in software; currentHardware is then
        // false, so a second failed check sends novideo instead of retrying again.
        runOnWorker(() -> { if (gen == latestGen) start(gen, url, caching, false); });
      } else {
        note("no video output; handing over to the web player");
        JSObject event = new JSObject();
        event.put("gen", gen);
        event.put("type", "novideo");
        notifyListeners("event", event);
      }
    }, VIDEO_CHECK_MS);
  }

  @PluginMethod
  public void stop(PluginCall call) {
    int gen = call.getInt("gen", 0);
    latestGen = gen; // fence out queued loads/events immediately
    note("stop gen=" + gen);
    // Resolved before the cleanup, which queues behind earlier worker commands.
    call.resolve();
    runOnWorker(() -> {
      // A load made after this stop changes latestGen and skips this cleanup.
      if (gen != latestGen) return;
      videoCheck.removeCallbacksAndMessages(null);
      player.setEventListener(null);
      player.stop();
      closeOpenFile();
      // Clears pending and, through setPending, the stability timeout, because a deliberate stop
      // is no crash.
      setPending(false);
      abandonAudioFocus();
    });
    getActivity().runOnUiThread(() -> {
      // The stage hides only if no load has come in since.
      if (gen == latestGen) setActive(false);
    });
  }

  @PluginMethod
  public void play(PluginCall call) {
    run(call, () -> {
      // An explicit play clears the resume-on-gain mark, because playback resumes here anyway.
      pausedForFocus = false;
      requestAudioFocus();
      player.play();
    });
  }

  @PluginMethod
  public void pause(PluginCall call) {
    run(call, () -> player.pause());
  }

  @PluginMethod
  public void seek(PluginCall call) {
    // Seconds to milliseconds, e.g. 12.3456 becomes 12346.
    long millis = Math.round(call.getDouble("seconds", 0.0) * 1000);
    run(call, () -> {
      note("seek to " + millis / 1000 + "s from " + player.getTime() / 1000 + "s");
      player.setTime(millis);
    });
  }

  @PluginMethod
  public void setVolume(PluginCall call) {
    // Clamped to 0..200; e.g. 250 becomes 200 and -5 becomes 0.
    int volume = Math.max(0, Math.min(200, call.getInt("volume", 100)));
    run(call, () -> player.setVolume(volume));
  }

  @PluginMethod
  public void setRate(PluginCall call) {
    float rate = call.getFloat("rate", 1f);
    run(call, () -> player.setRate(rate));
  }

  @PluginMethod
  public void setAudioTrack(PluginCall call) {
    // Ids as sent in the tracks event; a missing id gives -1.
    int id = call.getInt("id", -1);
    run(call, () -> player.setAudioTrack(id));
  }

  @PluginMethod
  public void setSubtitleTrack(PluginCall call) {
    int id = call.getInt("id", -1);
    run(call, () -> player.setSpuTrack(id));
  }

  @PluginMethod
  public void setSubtitleDelay(PluginCall call) {
    // Page milliseconds to the microseconds setSpuDelay takes; the long multiplier keeps large
    // values from overflowing int.
    long microseconds = call.getInt("ms", 0) * 1000L;
    run(call, () -> player.setSpuDelay(microseconds));
  }

  @PluginMethod
  public void addSubtitle(PluginCall call) {
    String text = call.getString("text", "");
    boolean select = Boolean.TRUE.equals(call.getBoolean("select", true));
    // libVLC takes external subtitles as a file.
    String extension = text.trim().startsWith("WEBVTT") ? ".vtt" : ".srt";
    run(call, () -> {
      try {
        // Each call writes a new temporary file in the cache directory; the UTF-8 text is written
        // and closed before libVLC gets its file: URI.
        File temp = File.createTempFile("pelnenia-sub", extension, getContext().getCacheDir());
        temp.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(temp)) {
          out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // Slave type 0 is libVLC's subtitle type.
        if (!player.addSlave(0, Uri.fromFile(temp), select)) note("subtitle refused");
      } catch (Exception e) {
        // A broken external caption must not break playback.
        note("subtitle failed: " + e.getClass().getSimpleName());
      }
    });
  }

  @PluginMethod
  public void setAspect(PluginCall call) {
    String mode = call.getString("mode", "fit");
    call.resolve();
    getActivity().runOnUiThread(() -> {
      // A null mode becomes fit; unknown modes also fall to fit inside layoutVideo.
      aspectMode = mode == null ? "fit" : mode;
      layoutVideo();
    });
  }

  @PluginMethod
  public void setSurface(PluginCall call) {
    // A missing visible flag counts as false, which hides the stage.
    boolean visible = Boolean.TRUE.equals(call.getBoolean("visible", false));
    double x = call.getDouble("x", 0.0);
    double y = call.getDouble("y", 0.0);
    double width = call.getDouble("width", 0.0);
    double height = call.getDouble("height", 0.0);
    String background = call.getString("background");
    double viewportWidth = call.getDouble("viewportWidth", 0.0);
    // Resolved at once; the placement happens on the UI thread.
    call.resolve();
    getActivity().runOnUiThread(() -> {
      surfaceVisible = visible;
      surfaceX = x;
      surfaceY = y;
      surfaceWidth = width;
      surfaceHeight = height;
      surfaceBackground = background;
      surfaceViewportWidth = viewportWidth;
      // While inactive only the values are stored; setActive(true) applies them later.
      if (active) applySurface();
    });
  }

  /**
   * Last logged placement, so repeated identical placements are not written to the diary.
   */
  private String lastPlaced = "";

  /** Places the video stage in device pixels where the page's player box is. */
  private void applySurface() {
    // A null background keeps the container's current colour; an unparsable one falls back to
    // black.
    if (surfaceBackground != null) {
      try {
        container.setBackgroundColor(Color.parseColor(surfaceBackground));
      } catch (IllegalArgumentException ignored) {
        container.setBackgroundColor(Color.BLACK);
      }
    }
    if (!surfaceVisible || surfaceWidth < 1 || surfaceHeight < 1) {
      // Shrunk rather than removed, so the video views survive.
      frame.setLayoutParams(hiddenParams());
      if (!"hidden".equals(lastPlaced)) { lastPlaced = "hidden"; note("stage hidden"); }
      return;
    }
    WebView webView = bridge.getWebView();
    // CSS pixels to device pixels: from the page's viewport width, else the screen density.
    float density;
    // Example: a 1080-pixel-wide WebView with a 360 CSS-pixel viewport gives density 3, so a
    // 320x180 box becomes 960x540.
    if (surfaceViewportWidth >= 1 && webView.getWidth() > 0) {
      density = (float) (webView.getWidth() / surfaceViewportWidth);
    } else {
      density = getContext().getResources().getDisplayMetrics().density;
    }
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
      Math.round((float) surfaceWidth * density),
      Math.round((float) surfaceHeight * density));
    params.gravity = Gravity.TOP | Gravity.START;
    // The margins add the WebView's own offset, because the container fills the shared parent
    // rather than the WebView.
    params.leftMargin = webView.getLeft() + Math.round((float) surfaceX * density);
    params.topMargin = webView.getTop() + Math.round((float) surfaceY * density);
    frame.setLayoutParams(params);
    String placement = params.width + "x" + params.height + "@" + params.leftMargin + "," + params.topMargin;
    if (!placement.equals(lastPlaced)) {
      lastPlaced = placement;
      note("stage " + placement + " (density " + density + ")");
    }
  }

  /**
   * Resolves at once; the command runs later on the worker, and a failure is only logged, never
   * reported to the page.
   */
  private void run(PluginCall call, Runnable command) {
    call.resolve();
    runOnWorker(command);
  }

  private void runOnWorker(Runnable command) {
    worker.execute(() -> {
      // Dropped while no player exists, so commands before the first load or after destroy do
      // nothing.
      if (player == null) return;
      try {
        command.run();
      } catch (Throwable t) {
        Log.w(TAG, "libVLC command failed: " + t.getClass().getSimpleName());
      }
    });
  }

  @Override
  protected void handleOnStop() {
    inBackground = true;
    // Leaving the app is not a crash.
    setPending(false);
    runOnWorker(() -> {
      // Nothing to do while the stage is inactive.
      if (!active) return;
      // On TV playback pauses; elsewhere only the video track is switched off.
      boolean leanback = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
      if (leanback) {
        player.pause();
      }
      player.setVideoTrackEnabled(false);
    });
  }

  @Override
  protected void handleOnStart() {
    // Ignores a start that did not follow a stop, such as the first one.
    if (!inBackground) return;
    inBackground = false;
    // Turns the video track back on.
    runOnWorker(() -> {
      if (active) player.setVideoTrackEnabled(true);
    });
  }

  @Override
  protected void handleOnDestroy() {
    // Views are detached here; the release runs on the worker after the pending commands.
    latestGen = -1;
    // Locals keep the objects for the queued release after the fields are cleared; with latestGen
    // at -1, no generation check passes any more.
    MediaPlayer current = player;
    LibVLC vlc = libVlc;
    player = null; // runOnWorker drops commands from now on
    libVlc = null;
    if (current != null) {
      try {
        // Views are detached right away; stopping and releasing wait for the worker queue.
        detach(current);
      } catch (RuntimeException e) {
        Log.w(TAG, "Could not detach the video: " + e.getClass().getSimpleName());
      }
    }
    // Queued behind every pending command, which then sees a null player and skips; this task
    // releases the player, then libVLC.
    worker.execute(() -> {
      try {
        if (current != null) {
          current.setEventListener(null);
          current.stop();
          current.release();
        }
        if (vlc != null) vlc.release();
        abandonAudioFocus();
      } catch (RuntimeException e) {
        Log.w(TAG, "libVLC shutdown failed: " + e.getClass().getSimpleName());
      }
    });
    // Accepts no new tasks, but the release already queued still runs.
    worker.shutdown();
  }

  /**
   * Bound to one generation; libVLC calls onEvent, and each event is checked against latestGen
   * before anything reaches the page.
   */
  private final class Listener implements MediaPlayer.EventListener {
    private final int gen;
    /**
     * Kept per listener, so each new start forwards its first TimeChanged at once.
     */
    private long lastTimeSentAt;
    Listener(int gen) { this.gen = gen; }

    @Override
    public void onEvent(MediaPlayer.Event event) {
      // Events of superseded playbacks are dropped.
      if (gen != latestGen || player == null || player.isReleased()) return;
      try {
        dispatch(event);
      } catch (Throwable t) {
        Log.w(TAG, "libVLC event failed: " + t.getClass().getSimpleName());
      }
    }

    private void dispatch(MediaPlayer.Event event) {
      // High-frequency events stay out of the diary.
      if (event.type != MediaPlayer.Event.TimeChanged
        && event.type != MediaPlayer.Event.PositionChanged
        && event.type != MediaPlayer.Event.Buffering) {
        note("event " + event.type + " gen=" + gen
          + (event.type == MediaPlayer.Event.Vout ? " vout=" + event.getVoutCount() : ""));
      }
      switch (event.type) {
        case MediaPlayer.Event.Opening:
          send("opening");
          break;
        case MediaPlayer.Event.Playing:
          // Playback counts as stable after STABLE_AFTER_MS of the same generation.
          main.removeCallbacksAndMessages(null);
          // Only the same generation may clear pending; a stop or new load in between turns this
          // task into a no-op.
          main.postDelayed(() -> { if (gen == latestGen) setPending(false); }, STABLE_AFTER_MS);
          scheduleVideoCheck(gen);
          send("playing");
          sendTracks();
          sendVideoSize();
          break;
        case MediaPlayer.Event.Paused:
          send("paused");
          break;
        case MediaPlayer.Event.EndReached:
          // End and error both close the pending window without raising the level.
          setPending(false);
          send("ended");
          break;
        case MediaPlayer.Event.EncounteredError:
          setPending(false);
          send("error");
          break;
        case MediaPlayer.Event.TimeChanged:
          // Forwarded at most every TIME_EVENT_INTERVAL_MS.
          long now = System.currentTimeMillis();
          // lastTimeSentAt starts at 0, so the first event passes; after a send at t, an event at
          // t+250 is skipped and one at t+520 is sent.
          if (now - lastTimeSentAt >= TIME_EVENT_INTERVAL_MS) {
            lastTimeSentAt = now;
            sendTime();
          }
          break;
        case MediaPlayer.Event.LengthChanged:
        case MediaPlayer.Event.SeekableChanged:
          sendTime();
          break;
        case MediaPlayer.Event.Buffering:
          JSObject buffering = base("buffering");
          buffering.put("percent", event.getBuffering());
          notifyListeners("event", buffering);
          break;
        case MediaPlayer.Event.ESAdded:
        case MediaPlayer.Event.ESDeleted:
        case MediaPlayer.Event.ESSelected:
          sendTracks();
          break;
        case MediaPlayer.Event.Vout:
          // Only writes the field; scheduleVideoCheck runs the code that interprets it.
          voutCount = event.getVoutCount();
          sendVideoSize();
          break;
        default:
      }
    }

    private JSObject base(String type) {
      JSObject object = new JSObject();
      object.put("gen", gen);
      object.put("type", type);
      return object;
    }

    private void send(String type) {
      notifyListeners("event", base(type));
    }

    private void sendTime() {
      JSObject object = base("time");
      // Negative values from libVLC are clamped to 0; time and duration go out in seconds.
      object.put("time", Math.max(0, player.getTime()) / 1000.0);
      object.put("duration", Math.max(0, player.getLength()) / 1000.0);
      object.put("seekable", player.isSeekable());
      notifyListeners("event", object);
    }

    private void sendVideoSize() {
      // No event when no video track is current, e.g. for audio-only media.
      IMedia.VideoTrack track = player.getCurrentVideoTrack();
      if (track == null) return;
      JSObject object = base("video");
      object.put("width", track.width);
      object.put("height", track.height);
      notifyListeners("event", object);
    }

    private void sendTracks() {
      JSObject object = base("tracks");
      object.put("audio", describe(player.getAudioTracks()));
      object.put("audioTrack", player.getAudioTrack());
      object.put("subtitles", describe(player.getSpuTracks()));
      object.put("subtitleTrack", player.getSpuTrack());
      notifyListeners("event", object);
    }

    /** Skips entries with negative ids, such as libVLC's "Disable" entry. */
    private JSArray describe(MediaPlayer.TrackDescription[] tracks) {
      JSArray list = new JSArray();
      // A null array gives an empty list.
      if (tracks == null) return list;
      for (MediaPlayer.TrackDescription track : tracks) {
        if (track.id < 0) continue;
        JSObject entry = new JSObject();
        entry.put("id", track.id);
        entry.put("label", track.name);
        list.put(entry);
      }
      return list;
    }
  }

  // Audio focus state, used on the worker
  private AudioManager audioManager;
  private boolean focusHeld;
  private boolean pausedForFocus;

  private void requestAudioFocus() {
    // Requested once and held until abandoned or lost; a denied request leaves focusHeld false, so
    // the next play asks again.
    if (focusHeld) return;
    if (audioManager == null) {
      audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }
    focusHeld = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
      == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
  }

  private void abandonAudioFocus() {
    // Also clears pausedForFocus, so a focus gain after stop does not resume playback.
    if (audioManager != null) audioManager.abandonAudioFocus(focusListener);
    focusHeld = false;
    pausedForFocus = false;
  }

  // Handled on the worker, in order with every other player command. Only a transient loss resumes
  // on regain.
  private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
        // Runs through the worker, so it is ordered with play and pause and dropped once the
        // player is gone.
        runOnWorker(() -> {
          switch (focusChange) {
            // Falls through: a permanent loss also clears focusHeld and pauses, but leaves
            // pausedForFocus false, so a later gain does not resume.
            case AudioManager.AUDIOFOCUS_LOSS:
              focusHeld = false;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
              // Only a transient loss that interrupted actual playback marks it for resuming.
              pausedForFocus = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && player.isPlaying();
              player.pause();
              break;
            case AudioManager.AUDIOFOCUS_GAIN:
              if (pausedForFocus) {
                pausedForFocus = false;
                player.play();
              }
              break;
            default:
              // Ducking is ignored.
          }
        });
  };
}
