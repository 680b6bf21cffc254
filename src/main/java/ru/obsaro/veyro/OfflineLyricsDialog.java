/*
 * Shows the lyrics of the player's current track in a dialog, either as plain text or as
 * time-synced lines that highlight and scroll with playback. A main-thread tick every 250 ms and
 * track-transition events both call refresh. When the media id changes, refresh reloads the song
 * and any saved lyrics from Store; otherwise it only updates the play label, sync availability and
 * highlight. Lyrics are fetched on a background executor and posted back to the main handler,
 * where a generation counter, the media id and an account check drop replies for an earlier track
 * or a closed dialog. Activity lifecycle events pause, restart or end the tick, and dismissal
 * tears everything down.
 */
package ru.obsaro.veyro;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class OfflineLyricsDialog extends Dialog {

    /**
     * Returns the raw lyrics JSON for a song and runs on the network executor; any exception goes
     * to the error path, where Api.LoginRequired closes the dialog and runs loginRequired.
     */
    interface Fetcher {
        String load(Store.Song song) throws Exception;
    }

    private final Runnable loginRequired;
    private final Activity activity;
    private final Player controller;
    private final String owner;
    private final Fetcher fetcher;
    private final TextView title;
    private final Switch sync;
    private final Button follow;
    private final Button retry;
    private final Button play;
    private final TextView source;
    private final ScrollView scroll;
    private final LinearLayout words;
    private final ExecutorService network;
    /**
     * Registered in show and removed on dismiss, so a track change is picked up at once instead of
     * on the next tick.
     */
    private final Player.Listener trackListener = new Player.Listener() {
        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason) {
            refresh();
        }
    };
    /**
     * Executor results are posted here, so data, loading and the views change on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds one row per synced line in document.lines order, so an index from document.active maps
     * straight to a row; it is empty in plain or message mode, which makes highlight do nothing.
     */
    private final ArrayList<TextView> lineViews = new ArrayList<>();
    private final int ink = Color.rgb(245, 243, 250);
    private final int muted = Color.rgb(167, 162, 180);
    private Store.Song song;
    private JSONObject data;
    private LyricsText document;
    // Bumped on track change and dismissal so stale async callbacks are ignored.
    private long generation;
    /**
     * Starts empty, so the first refresh with a differing media id loads that track.
     */
    private String currentId = "";
    /**
     * True while the list auto-scrolls to the active line; a drag clears it, and the follow
     * button, a line tap, the sync switch and a track change set it again.
     */
    private boolean following = true;
    private boolean loading = false;
    private boolean closed = false;
    /**
     * Index of the highlighted line; -1 makes the next highlight repaint unless the position also
     * maps to -1.
     */
    private int active = -1;
    private Lifecycle lifecycle;
    /**
     * Reposts itself every 250 ms until the dialog closes or the callbacks are removed on stop or
     * dismiss.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (closed) return;
            refresh();
            handler.postDelayed(this, 250);
        }
    };
    private final LifecycleEventObserver visibility = (lifecycleOwner, event) -> {
        if (event == Lifecycle.Event.ON_STOP) {
            handler.removeCallbacks(tick);
        } else if (event == Lifecycle.Event.ON_START && !closed) {
            // Removing first keeps a repeated start from running two tick chains at once.
            handler.removeCallbacks(tick);
            handler.post(tick);
        } else if (event == Lifecycle.Event.ON_DESTROY) {
            dismiss();
        }
    };

    OfflineLyricsDialog(Activity activity, Player controller, String owner,
                        Runnable loginRequired) {
        // Uses its own single-thread executor and a fetcher that calls Api.lyrics with the song's
        // base and the owner.
        this(activity, controller, owner, loginRequired, Executors.newSingleThreadExecutor(),
                song -> Api.lyrics(song.base, owner, song));
    }

    OfflineLyricsDialog(Activity activity, Player controller, String owner,
                        Runnable loginRequired, ExecutorService network, Fetcher fetcher) {
        super(activity);
        this.activity = activity;
        this.controller = controller;
        this.owner = owner;
        this.network = network;
        this.fetcher = fetcher;
        this.loginRequired = loginRequired;
        // A window feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(12), dp(16), dp(12));
        root.setBackgroundColor(Color.rgb(18, 17, 27));
        title = text(activity.getString(R.string.lyrics), 18);
        root.addView(title);
        sync = new Switch(activity);
        sync.setText(activity.getString(R.string.lyrics_timed));
        sync.setTextColor(ink);
        sync.setMinHeight(dp(48));
        sync.setChecked(true);
        // Switching rebuilds the content between line rows and plain text, and turns auto-scroll
        // back on.
        sync.setOnCheckedChangeListener((view, checked) -> {
            following = true;
            render();
        });
        root.addView(sync);
        follow = button(activity.getString(R.string.lyrics_follow), view -> {
            following = true;
            // Clearing the cached index makes highlight treat the current line as new, so it
            // recolours and scrolls back to it.
            active = -1;
            highlight();
        });
        follow.setVisibility(android.view.View.GONE);
        root.addView(follow);
        scroll = new ScrollView(activity) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // A drag means the user is reading elsewhere, so auto-scroll stops and the follow
                // button shows, but only while sync mode is on and usable.
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    following = false;
                    follow.setVisibility(sync.isChecked() && sync.isEnabled() ? android.view.View.VISIBLE : android.view.View.GONE);
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // Routing the up event through performClick keeps click handling and
                    // accessibility in line with the overridden touch handler.
                    performClick();
                }
                return super.onTouchEvent(event);
            }

            @Override
            public boolean performClick() {
                return super.performClick();
            }
        };
        words = new LinearLayout(activity);
        words.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(words);
        // Zero height with weight 1 lets the scroll area take all vertical space left after the
        // fixed rows.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        source = text("", 12);
        root.addView(source);
        retry = button(activity.getString(R.string.lyrics_load), view -> fetch());
        root.addView(retry);
        LinearLayout actions = new LinearLayout(activity);
        play = button(activity.getString(R.string.pause), view -> {
            if (controller.isPlaying()) controller.pause();
            else controller.play();
        });
        actions.addView(play, new LinearLayout.LayoutParams(0, dp(48), 1));
        actions.addView(button(activity.getString(R.string.close), view -> dismiss()), new LinearLayout.LayoutParams(0, dp(48), 1));
        root.addView(actions);
        setContentView(root);
        // Bumping generation invalidates pending posts and scroll callbacks, and shutdownNow
        // interrupts a running fetch; since closed stays true and the executor is gone, a
        // dismissed dialog is not reused.
        setOnDismissListener(dialog -> {
            closed = true;
            generation++;
            controller.removeListener(trackListener);
            handler.removeCallbacks(tick);
            if (lifecycle != null) {
                lifecycle.removeObserver(visibility);
                lifecycle = null;
            }
            network.shutdownNow();
        });
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        if (window != null) {
            // Sized after super.show so the window exists; a 2400 px tall display gives a 2040 px
            // dialog.
            window.setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.85));
        }
        controller.addListener(trackListener);
        refresh();
        if (activity instanceof LifecycleOwner) {
            lifecycle = ((LifecycleOwner) activity).getLifecycle();
            lifecycle.addObserver(visibility);
        }
        handler.removeCallbacks(tick);
        // Without a lifecycle the tick always starts; with one it starts only when the activity is
        // at least started, otherwise the ON_START event posts it.
        if (lifecycle == null || lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            handler.post(tick);
        }
    }

    private int dp(int value) {
        // Converts dp to pixels; at density 2.75, dp(16) gives round(44.0) = 44 and dp(12) gives
        // 33.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int sp) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(ink);
        view.setPadding(dp(4), dp(8), dp(4), dp(8));
        return view;
    }

    private Button button(String value, android.view.View.OnClickListener click) {
        Button view = new Button(activity);
        view.setText(value);
        view.setAllCaps(false);
        view.setMinHeight(dp(48));
        view.setOnClickListener(click);
        return view;
    }

    /**
     * Compares the dialog's owner with the owner stored in the "app" preferences; a mismatch makes
     * refresh close the dialog and fetch skip saving.
     */
    private boolean sameAccount() {
        return owner.equals(activity.getSharedPreferences("app", android.content.Context.MODE_PRIVATE).getString("owner", ""));
    }

    /**
     * An async result or tap applies only if the dialog is open, no track change or dismissal
     * bumped generation, the account still matches and the player is still on the same media id.
     */
    private boolean current(long value, String id) {
        return !closed && value == generation && sameAccount()
                && controller.getCurrentMediaItem() != null
                && id.equals(controller.getCurrentMediaItem().mediaId);
    }

    private void refresh() {
        if (closed) return;
        if (!sameAccount()) {
            dismiss();
            return;
        }
        MediaItem item = controller.getCurrentMediaItem();
        String id = item == null ? "" : item.mediaId;
        if (item == null) {
            dismiss();
            return;
        }
        // A new track bumps generation so old fetches and scroll posts are dropped, and clears
        // loading so the old in-flight request cannot block the fetch for this track.
        if (!id.equals(currentId)) {
            generation++;
            currentId = id;
            loading = false;
            data = null;
            document = null;
            following = true;
            try (Store store = new Store(activity)) {
                MusicTrack meta = MusicTrack.Companion.from(item);
                // With track metadata the song is found by file key and ref, otherwise by media
                // id; ref and seconds from the metadata then replace the stored values.
                song = meta == null ? store.song(id, owner) : store.find(owner, MusicPolicy.INSTANCE.fileKey(owner, meta), meta.getRef());
                if (song != null && meta != null) {
                    song.ref = meta.getRef();
                    song.seconds = meta.getSeconds();
                }
                // A track missing from the store is built from its metadata so its lyrics can
                // still be fetched.
                if (song == null && meta != null) {
                    song = new Store.Song();
                    song.id = id;
                    song.owner = owner;
                    song.base = BuildConfig.SERVER_URL;
                    song.sid = meta.getSong();
                    song.ref = meta.getRef();
                    song.title = meta.getTitle();
                    song.artist = meta.getArtist();
                    song.seconds = meta.getSeconds();
                }
                if (song != null) {
                    song.base = BuildConfig.SERVER_URL;
                    // Songs without a ref get one made from their sid, which also names the
                    // saved-lyrics key read on the next line.
                    if (song.ref == null || song.ref.isEmpty()) song.ref = "nd:" + song.sid;
                    String saved = store.load(owner, "lyrics:" + song.ref);
                    if (!saved.isBlank()) song.lyrics = saved;
                }
            }
            // No metadata and no stored song leaves nothing to show, so the dialog closes.
            if (song == null) {
                dismiss();
                return;
            }
            title.setText(activity.getString(R.string.artist_track, song.artist, song.title));
            try {
                // Parsing validates the saved JSON; any failure leaves data null, so the fetch
                // below runs.
                if (song.lyrics != null) {
                    JSONObject saved = new JSONObject(song.lyrics);
                    LyricsText.parse(saved);
                    data = saved;
                }
            } catch (Exception ignored) { }
            render();
            // Fetches when no usable lyrics are saved, and also whenever the hub reports online,
            // to replace the saved copy.
            if (data == null || HubConnection.INSTANCE.getOnline().getValue()) fetch();
        }
        play.setText(activity.getString(controller.isPlaying() ? R.string.pause : R.string.play));
        // Sync depends on the player duration, which can change after the track starts, so it is
        // rechecked each refresh and the content is rebuilt only when it flips.
        boolean available = canSync();
        if (sync.isEnabled() != available) {
            sync.setEnabled(available);
            render();
        }
        highlight();
    }

    private boolean canSync() {
        return document != null && document.canSync(controller.getDuration());
    }

    /**
     * Replaces the content with one text view and clears lineViews, so highlight stops until the
     * next render.
     */
    private void message(String value) {
        words.removeAllViews();
        lineViews.clear();
        words.addView(text(value, 18));
    }

    private void render() {
        // Reset so the rebuilt rows get coloured on the highlight call at the end.
        active = -1;
        document = data == null ? null : LyricsText.parse(data);
        source.setText(document != null && !document.source.isBlank()
                ? activity.getString(R.string.lyrics_source, document.source) : "");
        boolean available = canSync();
        sync.setEnabled(available);
        follow.setVisibility(android.view.View.GONE);
        retry.setEnabled(!loading);
        // Retry shows for every status except found, and is disabled while a request is running.
        retry.setVisibility(document == null || !document.status.equals("found") ? android.view.View.VISIBLE : android.view.View.GONE);
        if (data == null) {
            message(activity.getString(loading ? R.string.lyrics_loading : R.string.lyrics_offline));
            return;
        }
        // Statuses other than these two fall through to line or plain rendering.
        switch (document.status) {
            case "instrumental":
                message(activity.getString(R.string.lyrics_instrumental));
                return;
            case "not_found":
                message(activity.getString(R.string.lyrics_missing));
                return;
        }
        words.removeAllViews();
        lineViews.clear();
        if (sync.isChecked() && available) {
            // Captured per render so a tap on a row built for an earlier track cannot seek the new
            // one.
            long expectedGeneration = generation;
            String expectedId = currentId;
            for (LyricsText.Line line : document.lines) {
                String value = line.text;
                boolean interlude = value.trim().isEmpty();
                TextView row = text(interlude ? "♪" : value, 22);
                row.setMinHeight(dp(48));
                row.setTextColor(muted);
                row.setOnClickListener(view -> {
                    if (sameAccount() && canSync() && current(expectedGeneration, expectedId)) {
                        // After seeking, clearing the index makes highlight repaint right away
                        // instead of on the next tick.
                        controller.seekTo(line.time);
                        following = true;
                        active = -1;
                        highlight();
                    }
                });
                row.setFocusable(true);
                row.setContentDescription(interlude
                        ? activity.getString(R.string.lyrics_interlude)
                        : activity.getString(R.string.lyrics_seek, value));
                // Blank lines show a note symbol and are disabled, so tapping them does not seek.
                row.setEnabled(!interlude);
                words.addView(row);
                lineViews.add(row);
            }
        } else {
            // Plain mode shows the missing message when the document's plain text is blank.
            if (document.plain.trim().isEmpty()) {
                message(activity.getString(R.string.lyrics_missing));
                return;
            }
            TextView row = text(document.plain, 20);
            row.setTextIsSelectable(true);
            words.addView(row);
        }
        highlight();
    }

    private void highlight() {
        if (!sync.isChecked() || !canSync() || lineViews.isEmpty()) return;
        // Maps the playback position to a line index; when it matches the current one only the
        // follow button is updated.
        int next = document.active(controller.getCurrentPosition());
        if (active == next) {
            follow.setVisibility(following ? android.view.View.GONE : android.view.View.VISIBLE);
            return;
        }
        active = next;
        for (int index = 0; index < lineViews.size(); index++) {
            TextView view = lineViews.get(index);
            view.setTextColor(index == active ? ink : muted);
            view.setTypeface(null, index == active ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
            view.setBackgroundColor(index == active ? Color.rgb(49, 29, 72) : Color.TRANSPARENT);
        }
        if (following && active >= 0 && active < lineViews.size()) {
            TextView view = lineViews.get(active);
            long expectedGeneration = generation;
            String expectedId = currentId;
            // Posted so row positions come from a finished layout; the active line sits a third of
            // the way down, e.g. top 900 in a 1200 px view scrolls to 500, clamped at 0 for early
            // lines.
            scroll.post(() -> {
                if (current(expectedGeneration, expectedId) && following) {
                    scroll.scrollTo(0, Math.max(0, view.getTop() - scroll.getHeight() / 3));
                }
            });
        }
        follow.setVisibility(following ? android.view.View.GONE : android.view.View.VISIBLE);
    }

    private void fetch() {
        // Only one request runs at a time; the song, id and generation are captured so a later
        // refresh cannot change what this request is for.
        if (loading || song == null || closed) return;
        long expectedGeneration = generation;
        String expectedId = currentId;
        Store.Song expected = song;
        loading = true;
        // Rendering with loading set shows the loading message when nothing is shown yet and
        // disables retry.
        render();
        network.execute(() -> {
            try {
                String raw = fetcher.load(expected);
                JSONObject saved = new JSONObject(raw);
                // Parsing before storing keeps invalid JSON out of the store; a parse failure goes
                // to the catch block.
                LyricsText.parse(saved);
                // Saving is skipped if the account changed meanwhile; the result is still posted
                // and then dropped by current.
                if (sameAccount()) {
                    try (Store store = new Store(activity)) {
                        store.lyrics(expected, raw);
                        // Stored under the same "lyrics:" + ref key that refresh reads back for
                        // this song.
                        store.save(owner, "lyrics:" + expected.ref, raw);
                    }
                }
                handler.post(() -> {
                    if (!current(expectedGeneration, expectedId)) return;
                    loading = false;
                    data = saved;
                    render();
                });
            } catch (Exception e) {
                // A login error closes the dialog before running the callback; other errors show
                // the network message only when no lyrics are already on screen.
                handler.post(() -> {
                    if (!current(expectedGeneration, expectedId)) return;
                    loading = false;
                    render();
                    if (e instanceof Api.LoginRequired) {
                        dismiss();
                        loginRequired.run();
                    } else if (data == null) {
                        message(activity.getString(R.string.lyrics_network));
                    }
                });
            }
        });
    }
}
