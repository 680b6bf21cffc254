/*
 * Shows lyrics for the player's current item as a follow button, a scrolling column of lines, a
 * status row with source and a timed/plain toggle, and a load button. start hooks a track listener
 * and a 250 ms tick to refresh. refresh notices a new media id, resolves the song through Store,
 * reads cached lyrics and calls fetch. fetch loads on a single background executor and posts back
 * to the main thread. A generation counter, plus media id and account checks, discards stale work;
 * close ends everything permanently.
 */
package ru.obsaro.veyro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class PlayerLyricsView extends LinearLayout {
  interface Fetcher {
    String load(Store.Song song) throws Exception;
  }

  private final Activity activity;
  private final Player controller;
  private final String owner;
  private final Runnable loginRequired;
  private final ExecutorService network;
  private final Fetcher fetcher;
  private final Player.Listener trackListener =
      new Player.Listener() {
        @Override
        public void onMediaItemTransition(MediaItem item, int reason) {
          refresh();
        }
      };
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final ArrayList<TextView> lineViews = new ArrayList<>();
  private final TextView source;
  private final ScrollView scroll;
  private final LinearLayout words;
  private final Button retry;
  private final Button followButton;
  private final ToggleButton sync;
  private final int ink = Color.rgb(245, 243, 250);
  private final int muted = Color.argb(110, 245, 243, 250);
  private Lifecycle lifecycle;
  private JSONObject data;
  private LyricsText document;
  private Store.Song song;
  private String currentId = "";
  /**
   * Incremented on every track change and on close; async callbacks capture it and current()
   * rejects them once it moves on.
   */
  private long generation;
  /**
   * True while the view auto-scrolls to the active line; a drag clears it and the follow button or
   * a line tap restores it.
   */
  private boolean following = true;
  /**
   * Set while a fetch is in flight; it blocks a second fetch and switches the empty-state text to
   * loading.
   */
  private boolean loading = false;
  private boolean closed = false;
  /**
   * Index into lineViews of the highlighted line, -1 for none; resetting it forces highlight to
   * recolor and rescroll.
   */
  private int active = -1;
  /**
   * Re-posts itself every 250 ms until closed, so highlighting follows playback even without
   * player callbacks.
   */
  private final Runnable tick =
      new Runnable() {
        public void run() {
          if (closed) return;
          refresh();
          handler.postDelayed(this, 250);
        }
      };
  private final LifecycleEventObserver visibility =
      (lifecycleOwner, event) -> {
        if (event == Lifecycle.Event.ON_STOP) handler.removeCallbacks(tick);
        else if (event == Lifecycle.Event.ON_START && !closed) {
          // Removing before posting keeps a repeated ON_START from starting a second tick chain.
          handler.removeCallbacks(tick);
          handler.post(tick);
        } else if (event == Lifecycle.Event.ON_DESTROY) close();
      };

  /**
   * Production setup: one background thread and Api.lyrics for the song's base and this owner.
   */
  PlayerLyricsView(
      Activity activity, Player controller, String owner, Runnable loginRequired) {
    this(
        activity,
        controller,
        owner,
        loginRequired,
        Executors.newSingleThreadExecutor(),
        item -> Api.lyrics(item.base, owner, item));
  }

  PlayerLyricsView(
      Activity activity,
      Player controller,
      String owner,
      Runnable loginRequired,
      ExecutorService network,
      Fetcher fetcher) {
    super(activity);
    this.activity = activity;
    this.controller = controller;
    this.owner = owner;
    this.network = network;
    this.fetcher = fetcher;
    this.loginRequired = loginRequired;
    setOrientation(VERTICAL);
    setPadding(0, dp(8), 0, dp(8));
    setBackgroundColor(0);
    sync = new ToggleButton(activity);
    sync.setTextOn(activity.getString(R.string.lyrics_timed));
    sync.setTextOff(activity.getString(R.string.lyrics_plain));
    sync.setBackgroundTintList(ColorStateList.valueOf(0));
    sync.setTextColor(ink);
    sync.setMinHeight(dp(48));
    sync.setChecked(true);
    sync.setOnCheckedChangeListener((button, value) -> {
      following = true;
      render();
    });
    sync.setAllCaps(false);
    sync.setTextSize(12);
    followButton =
        button(
            activity.getString(R.string.lyrics_follow),
            view -> {
              following = true;
              active = -1;
              highlight();
            });
    followButton.setVisibility(GONE);
    addView(followButton);
    scroll =
        new ScrollView(activity) {
          @Override
          public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
              following = false;
              // Shown only when timed mode is on and usable, since following has no effect in
              // plain mode.
              followButton.setVisibility(
                  sync.isChecked() && sync.isEnabled() ? VISIBLE : GONE);
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
            return super.onTouchEvent(event);
          }

          @Override
          public boolean performClick() {
            return super.performClick();
          }
        };
    scroll.setVerticalFadingEdgeEnabled(true);
    scroll.setFadingEdgeLength(dp(40));
    scroll.setClipToPadding(false);
    words = new LinearLayout(activity);
    words.setOrientation(VERTICAL);
    scroll.addView(words);
    addView(scroll, new LayoutParams(-1, 0, 1));
    source = text("", 11);
    LinearLayout status = new LinearLayout(activity);
    status.setGravity(Gravity.CENTER_VERTICAL);
    status.addView(source, new LayoutParams(0, -2, 1));
    status.addView(sync);
    addView(status);
    retry = button(activity.getString(R.string.lyrics_load), view -> fetch());
    addView(retry);
  }

  /**
   * Idempotent; bumping generation makes every queued callback fail current(), and shutdownNow
   * interrupts a running fetch.
   */
  void close() {
    if (closed) return;
    closed = true;
    generation++;
    controller.removeListener(trackListener);
    handler.removeCallbacks(tick);
    if (lifecycle != null) {
      lifecycle.removeObserver(visibility);
      lifecycle = null;
    }
    network.shutdownNow();
  }

  void start() {
    if (closed) return;
    controller.addListener(trackListener);
    refresh();
    // refresh may already have closed the view (no item or another account), so no observer is
    // registered in that case.
    if (closed) return;
    if (activity instanceof LifecycleOwner) {
      lifecycle = ((LifecycleOwner) activity).getLifecycle();
      lifecycle.addObserver(visibility);
    }
    handler.removeCallbacks(tick);
    // Without a lifecycle the tick starts at once; otherwise it waits for ON_START if the activity
    // is not yet started.
    if (lifecycle == null || lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED))
      handler.post(tick);
  }

  /**
   * Converts dp to pixels with rounding, e.g. 8 at density 2.75 gives 22.
   */
  private int dp(int value) {
    return Math.round(
        value * activity.getResources().getDisplayMetrics().density);
  }

  private TextView text(String value, int size) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(ink);
    view.setPadding(dp(4), dp(8), dp(4), dp(8));
    return view;
  }

  private Button button(String label, View.OnClickListener listener) {
    Button button = new Button(activity);
    button.setText(label);
    button.setAllCaps(false);
    button.setMinHeight(dp(48));
    button.setTextColor(muted);
    button.setTextSize(12);
    button.setBackgroundTintList(ColorStateList.valueOf(0));
    button.setOnClickListener(listener);
    return button;
  }

  private boolean sameAccount() {
    SharedPreferences state =
        activity.getSharedPreferences("app", Activity.MODE_PRIVATE);
    // The view belongs to one owner; once the stored owner differs, refresh closes it and late
    // results are dropped.
    return owner.equals(state.getString("owner", ""));
  }

  // Rejects results that arrive after the track, account or view state has changed.
  private boolean current(long expectedGeneration, String expectedId) {
    return !closed
        && expectedGeneration == generation
        && sameAccount()
        && controller.getCurrentMediaItem() != null
        && expectedId.equals(controller.getCurrentMediaItem().mediaId);
  }

  /**
   * Called by the tick and on track transitions; heavy work runs only when the media id changes,
   * otherwise it just updates the toggle and highlight.
   */
  private void refresh() {
    if (closed) return;
    if (!sameAccount()) {
      close();
      return;
    }
    MediaItem item = controller.getCurrentMediaItem();
    String id = item == null ? "" : item.mediaId;
    if (item == null) {
      close();
      return;
    }
    if (!id.equals(currentId)) {
      // A new track invalidates pending loads and clears the previous lyrics before anything is
      // rendered.
      generation++;
      currentId = id;
      loading = false;
      data = null;
      document = null;
      following = true;
      try (Store store = new Store(activity)) {
        MusicTrack track = item == null ? null : MusicTrack.Companion.from(item);
        song =
            track == null
                ? store.song(id, owner)
                : store.find(
                    owner,
                    MusicPolicy.INSTANCE.fileKey(owner, track),
                    track.getRef());
        // A stored song takes the player track's ref and length, so cache keys and duration follow
        // what is playing.
        if (song != null && track != null) {
          song.ref = track.getRef();
          song.seconds = track.getSeconds();
        }
        if (song == null && track != null) {
          song = new Store.Song();
          song.id = id;
          song.owner = owner;
          song.base = BuildConfig.SERVER_URL;
          song.sid = track.getSong();
          song.ref = track.getRef();
          song.title = track.getTitle();
          song.artist = track.getArtist();
          song.seconds = track.getSeconds();
        }
        if (song != null) {
          song.base = BuildConfig.SERVER_URL;
          // Without a ref the key falls back to "nd:" plus sid, which also names the cache entry
          // below.
          if (song.ref == null || song.ref.isEmpty()) song.ref = "nd:" + song.sid;
          String cached = store.load(owner, "lyrics:" + song.ref);
          // A non-blank cache entry overrides whatever lyrics the song record held.
          if (!cached.isBlank()) song.lyrics = cached;
        }
      }
      if (song == null) {
        close();
        return;
      }
      try {
        if (song.lyrics != null) {
          JSONObject value = new JSONObject(song.lyrics);
          // Parsing here only validates: on any exception data stays null and the view behaves as
          // if nothing were cached.
          LyricsText.parse(value);
          data = value;
        }
      } catch (Exception ignored) {
      }
      render();
      // Fetches when nothing is cached, or when the hub is online so cached lyrics can be
      // replaced.
      if (data == null || HubConnection.INSTANCE.getOnline().getValue()) fetch();
    }
    // The duration can become known after the track starts, so the toggle is rechecked on every
    // tick and the view rebuilt when it flips.
    boolean enabled = canSync();
    if (sync.isEnabled() != enabled) {
      sync.setEnabled(enabled);
      render();
    }
    highlight();
  }

  private boolean canSync() {
    return document != null && document.canSync(controller.getDuration());
  }

  private void message(String shown) {
    words.removeAllViews();
    lineViews.clear();
    words.addView(text(shown, 18));
  }

  /**
   * Rebuilds the whole view from data, so it must run after any change to data, loading or the
   * toggle.
   */
  private void render() {
    active = -1;
    document = data == null ? null : LyricsText.parse(data);
    source.setText(
        document == null || document.source.isBlank()
            ? ""
            : activity.getString(R.string.lyrics_source, document.source));
    sync.setEnabled(canSync());
    sync.setVisibility(canSync() ? VISIBLE : GONE);
    source.setVisibility(
        document == null || document.source.isBlank() ? GONE : VISIBLE);
    followButton.setVisibility(GONE);
    retry.setEnabled(!loading);
    retry.setVisibility(
        document == null || !document.status.equals("found") ? VISIBLE : GONE);
    if (data == null) {
      message(
          activity.getString(
              loading ? R.string.lyrics_loading : R.string.lyrics_offline));
      return;
    }
    String mode = document.status;
    if ("instrumental".equals(mode)) {
      message(activity.getString(R.string.lyrics_instrumental));
      return;
    }
    if ("not_found".equals(mode)) {
      message(activity.getString(R.string.lyrics_missing));
      return;
    }
    words.removeAllViews();
    lineViews.clear();
    if (sync.isChecked() && canSync()) {
      long expectedGeneration = generation;
      String expectedId = currentId;
      for (LyricsText.Line line : document.lines) {
        String shown = line.text;
        // Blank lines appear as a note symbol, are disabled, and are announced as an interlude.
        boolean interlude = shown.trim().isEmpty();
        TextView lineView = text(interlude ? "♪" : shown, 24);
        lineView.setTypeface(null, Typeface.BOLD);
        lineView.setLineSpacing(dp(4), 1);
        lineView.setMinHeight(dp(48));
        lineView.setTextColor(muted);
        lineView.setOnClickListener(
            value -> {
              // The line view can outlive its track, so the tap is ignored unless the captured
              // generation and id are still current.
              if (!sameAccount() || !canSync() || !current(expectedGeneration, expectedId))
                return;
              // Seeks to the offset-adjusted time that parse stored for this line.
              controller.seekTo(line.time);
              following = true;
              active = -1;
              highlight();
            });
        lineView.setFocusable(true);
        lineView.setContentDescription(
            interlude
                ? activity.getString(R.string.lyrics_interlude)
                : activity.getString(R.string.lyrics_seek, shown));
        lineView.setEnabled(!interlude);
        words.addView(lineView);
        lineViews.add(lineView);
      }
    } else {
      if (document.plain.trim().isEmpty()) {
        message(activity.getString(R.string.lyrics_missing));
        return;
      }
      TextView plain = text(document.plain, 24);
      plain.setTypeface(null, Typeface.BOLD);
      plain.setLineSpacing(dp(10), 1);
      plain.setTextIsSelectable(true);
      words.addView(plain);
    }
    highlight();
  }

  /**
   * Recolors only when the active index changes; the scroll is posted so it runs after layout and
   * puts the line a third down, e.g. top 900 in a 1200-pixel view scrolls to 500.
   */
  private void highlight() {
    if (!sync.isChecked() || !canSync() || lineViews.isEmpty()) return;
    int next = document.active(controller.getCurrentPosition());
    if (active != next) {
      if (active >= 0 && active < lineViews.size())
        lineViews.get(active).setTextColor(muted);
      active = next;
      if (active >= 0 && active < lineViews.size())
        lineViews.get(active).setTextColor(ink);
      if (following && active >= 0 && active < lineViews.size()) {
        TextView activeView = lineViews.get(active);
        long expectedGeneration = generation;
        String expectedId = currentId;
        scroll.post(
            () -> {
              if (current(expectedGeneration, expectedId) && following)
                scroll.scrollTo(
                    0,
                    Math.max(
                        0, activeView.getTop() - scroll.getHeight() / 3));
            });
      }
    }
    followButton.setVisibility(following ? GONE : VISIBLE);
  }

  private void fetch() {
    // The loading flag allows only one request at a time; render then shows the loading state
    // before the background work starts.
    if (loading || song == null || closed) return;
    Store.Song selected = song;
    long expectedGeneration = generation;
    String expectedId = currentId;
    loading = true;
    render();
    network.execute(() -> {
      try {
        String fresh = fetcher.load(selected);
        JSONObject parsed = new JSONObject(fresh);
        // The response is parsed before caching, so malformed JSON reaches the catch and is never
        // saved.
        LyricsText.parse(parsed);
        // Caching is skipped when the account changed during the request; the UI update below is
        // also dropped by current().
        if (sameAccount()) {
          try (Store store = new Store(activity)) {
            store.lyrics(selected, fresh);
            store.save(owner, "lyrics:" + selected.ref, fresh);
          }
        }
        handler.post(() -> {
          if (!current(expectedGeneration, expectedId)) return;
          loading = false;
          data = parsed;
          render();
        });
      } catch (Exception error) {
        handler.post(() -> {
          if (!current(expectedGeneration, expectedId)) return;
          loading = false;
          render();
          // A login failure closes the view before handing control to the callback; other failures
          // show a network message only when no lyrics are already displayed.
          if (error instanceof Api.LoginRequired) {
            close();
            loginRequired.run();
          } else if (data == null) {
            message(activity.getString(R.string.lyrics_network));
          }
        });
      }
    });
  }
}
