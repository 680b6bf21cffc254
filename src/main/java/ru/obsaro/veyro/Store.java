/*
 * Keeps the offline music library and pending sync data in one SQLite database: downloaded songs,
 * the collections that reference them, per-owner JSON documents, and outboxes of play and favorite
 * events. Collection updates run through enqueue to create or reuse song rows, then write
 * membership rows, then drop songs no collection references, along with their files. The download
 * worker claims queued rows one at a time, reports progress, and ends with finishDownload, failed
 * or requeue; recover resets rows left in downloading. Most writers use a transaction and call
 * StoreInvalidation only after it ends, while helpers such as ready, delete and save skip their
 * own notification when a transaction is already open.
 */
package ru.obsaro.veyro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a SQLiteOpenHelper, the schema is created or migrated lazily on the first getReadableDatabase
 * or getWritableDatabase call, not in the constructor.
 */
final class Store extends SQLiteOpenHelper implements Closeable {
  /**
   * Raising this runs onUpgrade on existing databases, so every migration step must end with the
   * same schema that onCreate builds for a fresh install.
   */
  private static final int DATABASE_VERSION = 4;
  private final Context context;

  Store(Context c) {
    super(c, "offline.db", null, DATABASE_VERSION);
	// The application context is kept only to locate the files directory for downloads.
	context = c.getApplicationContext();
	// With write-ahead logging, reads through getReadableDatabase can proceed while another thread
	// holds a write transaction.
	setWriteAheadLoggingEnabled(true);
  }

  /**
   * For a new database the version is 0, so the first branch is the normal path: it builds the
   * full current schema, adding ref and cover by ALTER exactly as the version-3 migration does.
   * The other branches run only if this is reached with a nonzero version.
   */
  @Override public void onCreate(SQLiteDatabase db) {
	  int version = db.getVersion();
	  if (version == 0) {
		  db.execSQL("CREATE TABLE songs (id TEXT PRIMARY KEY,owner TEXT NOT NULL,base TEXT NOT NULL,sid TEXT NOT NULL,title TEXT NOT NULL,artist TEXT NOT NULL,state TEXT NOT NULL,file TEXT NOT NULL,mime TEXT,bytes INTEGER NOT NULL DEFAULT 0,progress INTEGER NOT NULL DEFAULT 0,error TEXT,added INTEGER NOT NULL,lyrics TEXT)");
		  db.execSQL("ALTER TABLE songs ADD COLUMN ref TEXT");
		  db.execSQL("ALTER TABLE songs ADD COLUMN cover TEXT");
		  createCollections(db);
		  return;
	  }
	  if (version < DATABASE_VERSION) {
		  onUpgrade(db, version, DATABASE_VERSION);
	  } else if (version > DATABASE_VERSION) {
		  onDowngrade(db, version, DATABASE_VERSION);
	  }
  }

  @Override public void onConfigure(SQLiteDatabase db) {
	  // Foreign keys are off by default on each connection; without this, the ON DELETE CASCADE
	  // clauses on membership would not remove rows when a song or collection is deleted.
	  db.setForeignKeyConstraintsEnabled(true);
  }

  /**
   * Every statement uses IF NOT EXISTS, so the same steps serve a fresh database and the version-3
   * migration. The unique index on songs(owner,id) is needed because membership's foreign key
   * references that column pair.
   */
  private void createCollections(SQLiteDatabase db) {
	  db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS songs_owner_id ON songs(owner,id)");
	  db.execSQL("CREATE TABLE IF NOT EXISTS collections (owner TEXT NOT NULL, cid TEXT NOT NULL, title TEXT NOT NULL, added INTEGER NOT NULL, PRIMARY KEY(owner,cid))");
	  // Membership is keyed by position, so a collection holds one row per slot, and a
	  // CONFLICT_REPLACE insert at an occupied position overwrites whatever track was there.
	  db.execSQL("CREATE TABLE IF NOT EXISTS membership (owner TEXT NOT NULL,cid TEXT NOT NULL,song_id TEXT NOT NULL,position INTEGER NOT NULL,track_json TEXT NOT NULL,PRIMARY KEY(owner,cid,position),FOREIGN KEY(owner,cid) REFERENCES collections(owner,cid) ON DELETE CASCADE,FOREIGN KEY(owner,song_id) REFERENCES songs(owner,id) ON DELETE CASCADE)");
	  db.execSQL("CREATE INDEX IF NOT EXISTS membership_song ON membership(owner,song_id)");
	  db.execSQL("CREATE TABLE IF NOT EXISTS native_state (owner TEXT NOT NULL,name TEXT NOT NULL,json TEXT NOT NULL,PRIMARY KEY(owner,name))");
	  // Outbox ids are event ids, so queueing the same event twice with CONFLICT_IGNORE keeps the
	  // first copy.
	  db.execSQL("CREATE TABLE IF NOT EXISTS favorite_outbox (id TEXT PRIMARY KEY,owner TEXT NOT NULL,json TEXT NOT NULL,added INTEGER NOT NULL)");
	  db.execSQL("CREATE TABLE IF NOT EXISTS play_outbox (id TEXT PRIMARY KEY,owner TEXT NOT NULL,json TEXT NOT NULL,added INTEGER NOT NULL)");
  }

  /**
   * The steps are cumulative: a version-1 database runs all three blocks in order, adding lyrics,
   * then ref, cover and the collection tables, then backfilling favorite timestamps. The starting
   * version is read from the database itself rather than from oldVersion.
   */
  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	  int version = db.getVersion();
	  if (version < newVersion) {
		  if (version < 2) db.execSQL("ALTER TABLE songs ADD COLUMN lyrics TEXT");
		  if (version < 3) {
			  db.execSQL("ALTER TABLE songs ADD COLUMN ref TEXT");
			  db.execSQL("ALTER TABLE songs ADD COLUMN cover TEXT");
			  createCollections(db);
			  // Each owner with songs gets a singles collection, and every song becomes a member
			  // whose position is its added time, so existing songs stay referenced and
			  // deleteUnreferenced keeps them. track_json starts as an empty object, and
			  // collectionTracks fills the missing fields from the songs row.
			  db.execSQL("INSERT OR IGNORE INTO collections SELECT DISTINCT owner,'singles','Отдельные треки',0 FROM songs");
			  db.execSQL("INSERT OR IGNORE INTO membership SELECT owner,'singles',id,added,'{}' FROM songs");
		  }
		  if (version < 4) {
			  // Queued favorites get a timestamp taken from the time they were queued.
			  try (Cursor cursor = db.rawQuery("SELECT id,json,added FROM favorite_outbox", null)) {
				  while (cursor.moveToNext()) {
					  try {
						  // A row whose JSON fails to parse is logged and left unchanged rather
						  // than deleted, so it stays in the outbox.
						  JSONObject event = new JSONObject(cursor.getString(1));
						  if (event.isNull("ts")) {
							  // The added column holds epoch milliseconds, which Instant.toString
							  // renders as an ISO-8601 instant string.
							  event.put("ts", Instant.ofEpochMilli(cursor.getLong(2)).toString());
							  ContentValues values = new ContentValues();
							  values.put("json", event.toString());
							  db.update("favorite_outbox", values, "id=?", new String[] {cursor.getString(0)});
						  }
					  } catch (JSONException ignored) {
						  Log.w("VeyroStore", "Preserving malformed queued favorite during migration");
					  }
				  }
			  }
		  }
	  }
	}

  /**
   * Columns 0 to 11 are read by position, which relies on the CREATE TABLE column order and on
   * queries that select every column. lyrics, ref and cover are looked up by name because they
   * were appended later by ALTER TABLE. The seconds field is not set here.
   */
  static Song read(Cursor cursor) {
	Song song = new Song();
	song.id = cursor.getString(0);
	song.owner = cursor.getString(1);
	song.base = cursor.getString(2);
	song.sid = cursor.getString(3);
	song.title = cursor.getString(4);
	song.artist = cursor.getString(5);
	song.state = cursor.getString(6);
	song.file = cursor.getString(7);
	song.mime = cursor.getString(8);
	song.bytes = cursor.getLong(9);
	song.progress = cursor.getInt(10);
	song.error = cursor.getString(11);
	song.lyrics = cursor.getString(cursor.getColumnIndexOrThrow("lyrics"));
	song.ref = cursor.getString(cursor.getColumnIndexOrThrow("ref"));
	song.cover = cursor.getString(cursor.getColumnIndexOrThrow("cover"));
	return song;
  }

  List<Song> songs(String owner) {
	List<Song> out = new ArrayList<>();
	// Ordered by insertion time with id as a tie-breaker, so rows that share an added value still
	// come back in a stable order.
	try (Cursor c = getReadableDatabase().query("songs", null, "owner=?", new String[] {owner}, null, null, "added ASC,id ASC")) {
	  while (c.moveToNext()) out.add(read(c));
	}
	return out;
  }

  Song song(String id, String owner) {
	try (Cursor c = getReadableDatabase().query("songs", null, "id=? AND owner=?", new String[] {id, owner}, null, null, null)) {
	  // Returns null when no row matches both id and owner.
	  return c.moveToFirst() ? read(c) : null;
	}
  }

  /**
   * Resolves a track to an existing song row of this owner that matches either the provider id in
   * sid or a non-empty ref. When several rows match, a ready one sorts first. With no match, an id
   * is built by Identity.key from owner and provider id joined by a newline. The ref<>'' guard
   * keeps an empty ref from matching every row whose ref is empty.
   */
  String existingId(String owner, String providerId, String ref) {
	try (Cursor c = getReadableDatabase().rawQuery(
		"SELECT id FROM songs WHERE owner=? AND (sid=? OR (ref=? AND ref<>'')) ORDER BY (state='ready') DESC LIMIT 1",
		new String[] {owner, providerId, ref})) {
	  return c.moveToFirst() ? c.getString(0) : Identity.key(owner + "\n" + providerId);
	}
  }

  /**
   * Tries the exact id first and then falls back to ref matching. A ref such as nd:42 is stripped
   * to 42 so it can also match the sid column. If the fallback produces a fresh id there is no
   * row, and null is returned.
   */
  Song find(String owner, String id, String ref) {
	Song exact = song(id, owner);
	if (exact != null) return exact;
	String sid = ref.startsWith("nd:") ? ref.substring(3) : ref;
	return song(existingId(owner, sid, ref), owner);
  }

  void lyrics(Song song, String value) {
	ContentValues values = new ContentValues();
	values.put("lyrics", value);
	getWritableDatabase().update("songs", values, "id=? AND owner=?", new String[] {song.id, song.owner});
  }

  /**
   * Creates or refreshes a song row for each track in one transaction, which nests inside the
   * caller's transaction in collection. For example, {"nd_song_id":"7"} gives ref nd:7 and sid 7,
   * while {"ref":"x:1"} gives sid x:1. A track with neither field is skipped.
   */
  private void enqueue(String owner, JSONArray tracks) throws JSONException {
	SQLiteDatabase db = getWritableDatabase();
	db.beginTransaction();
	try {
	  for (int index = 0; index < tracks.length(); index++) {
		JSONObject track = tracks.getJSONObject(index);
		String providerId = track.optString("nd_song_id", "");
		// optString returns the text null for a JSON null, so that value is treated as no provider
		// id.
		if (providerId.equals("null")) providerId = "";
		String ref = track.optString("ref", "");
		if (ref.isEmpty() && !providerId.isEmpty()) ref = "nd:" + providerId;
		String sid = providerId.isEmpty() ? ref : providerId;
		if (sid.trim().isEmpty()) continue;
		String songId = existingId(owner, sid, ref);
		// Tracks that are already downloaded or downloading are left alone.
		try (Cursor existing = db.query("songs", new String[] {"state", "file"}, "id=?", new String[] {songId}, null, null, null)) {
		  // A ready row whose file has gone missing is queued again instead of skipped.
		  if (existing.moveToFirst() && ((existing.getString(0).equals("ready") && new File(existing.getString(1)).isFile()) || existing.getString(0).equals("downloading"))) continue;
		}
		File directory = new File(context.getFilesDir(), "music");
		// The music directory is created on demand; if that fails, the exception aborts the whole
		// transaction.
		if (!directory.isDirectory() && !directory.mkdirs()) throw new IllegalStateException("Application storage is unavailable");
		ContentValues values = new ContentValues();
		values.put("id", songId);
		values.put("owner", owner);
		values.put("base", BuildConfig.SERVER_URL);
		values.put("sid", sid);
		values.put("ref", ref);
		values.put("cover", track.optString("cover_url", ""));
		values.put("title", track.optString("title", "Без названия"));
		values.put("artist", track.optString("artist", ""));
		values.put("state", "queued");
		values.put("file", new File(directory, songId + ".audio").getAbsolutePath());
		values.put("bytes", 0);
		values.put("progress", 0);
		// Adding the loop index keeps added values distinct and ascending within one batch, so
		// claim downloads tracks in list order even when the clock does not advance between rows.
		values.put("added", System.currentTimeMillis() + index);
		// Updating first and inserting only when no row changed resets an existing failed or
		// queued row to queued with zero progress under the same id, so membership rows that point
		// to it remain valid.
		if (db.update("songs", values, "id=?", new String[] {songId}) == 0) db.insertOrThrow("songs", null, values);
	  }
	  db.setTransactionSuccessful();
	} finally {
	  db.endTransaction();
	}
  }

  /**
   * Takes the oldest queued song of the owner and marks it downloading in one transaction;
   * synchronized keeps two callers in this process from claiming the same row. Returns null when
   * nothing is queued. The returned object still holds the state that was read before the update.
   * The error column is cleared so a retried song stops showing its old message.
   */
  synchronized Song claim(String owner) {
	SQLiteDatabase db = getWritableDatabase();
	Song next;
	db.beginTransaction();
	try {
	  try (Cursor pending = db.query("songs", null, "state='queued' AND owner=?", new String[] {owner}, null, null, "added ASC", "1")) {
		next = pending.moveToFirst() ? read(pending) : null;
	  }
	  if (next != null) {
		ContentValues values = new ContentValues();
		values.put("state", "downloading");
		values.putNull("error");
		db.update("songs", values, "id=?", new String[] {next.id});
	  }
	  db.setTransactionSuccessful();
	} finally {
	  db.endTransaction();
	}
	// Notifying after endTransaction means listeners read the committed state.
	if (next != null) StoreInvalidation.downloads(next.owner, false);
	return next;
  }

  /**
   * Moves every row left in downloading back to queued with zero progress, for example after the
   * process died mid-download. Owners are collected first because the UPDATE does not report which
   * rows it changed.
   */
  synchronized void recover() {
	List<String> owners = new ArrayList<>();
	try (Cursor cursor = getReadableDatabase().rawQuery("SELECT DISTINCT owner FROM songs WHERE state='downloading'", null)) {
	  while (cursor.moveToNext()) owners.add(cursor.getString(0));
	}
	getWritableDatabase().execSQL("UPDATE songs SET state='queued',progress=0 WHERE state='downloading'");
	for (String owner : owners) StoreInvalidation.downloads(owner, false);
  }

  void progress(Song song, int progress) {
	ContentValues values = new ContentValues();
	values.put("progress", progress);
	// The progress<>? condition turns a repeated report of the same percentage into a no-op, so
	// listeners are notified only when the stored value changes.
	if (getWritableDatabase().update("songs", values, "id=? AND owner=? AND progress<>?", new String[] {song.id, song.owner, String.valueOf(progress)}) > 0) {
	  StoreInvalidation.downloads(song.owner, false);
	}
  }

  /**
   * When called inside finishDownload's transaction, this skips its notification and leaves it to
   * finishDownload after commit.
   */
  void ready(Song song, String mime, long bytes) {
	ContentValues values = new ContentValues();
	values.put("state", "ready");
	values.put("mime", mime);
	values.put("bytes", bytes);
	values.put("progress", 100);
	values.putNull("error");
	getWritableDatabase().update("songs", values, "id=?", new String[] {song.id});
	if (!getWritableDatabase().inTransaction()) StoreInvalidation.downloads(song.owner, true);
  }

  /**
   * Inside a transaction, checks whether any collection still references the song. If one does,
   * the temporary file replaces the target file and the row becomes ready. Otherwise the temporary
   * file and the song are removed. Returns true only in the first case. A failed move or delete
   * throws before setTransactionSuccessful, so the database changes are rolled back.
   */
  synchronized boolean finishDownload(Song song, File temporary, String mime, long bytes) throws IOException {
	SQLiteDatabase database = getWritableDatabase();
	boolean ready = false;
	database.beginTransaction();
	try {
	  if (referenced(song.owner, song.id)) {
		Files.move(temporary.toPath(), new File(song.file).toPath(), StandardCopyOption.REPLACE_EXISTING);
		ready(song, mime, bytes);
		ready = true;
	  } else {
		if (temporary.exists() && !temporary.delete()) throw new IOException("Unable to delete the canceled download");
		delete(song);
	  }
	  database.setTransactionSuccessful();
	} finally {
	  database.endTransaction();
	}
	StoreInvalidation.downloads(song.owner, true);
	return ready;
  }

  /**
   * Puts the song back in the queue with zero progress and leaves its error text as it was.
   */
  void requeue(Song song) {
	ContentValues values = new ContentValues();
	values.put("state", "queued");
	values.put("progress", 0);
	getWritableDatabase().update("songs", values, "id=? AND owner=?", new String[] {song.id, song.owner});
	StoreInvalidation.downloads(song.owner, false);
  }

  /**
   * Progress is left as it was when the song is marked failed.
   */
  void failed(Song song, String message) {
	ContentValues values = new ContentValues();
	values.put("state", "failed");
	values.put("error", message);
	getWritableDatabase().update("songs", values, "id=? AND owner=?", new String[] {song.id, song.owner});
	StoreInvalidation.downloads(song.owner, false);
  }

  /**
   * Marks every queued or downloading song of the owner as failed with one shared message, and
   * notifies only when at least one row changed.
   */
  void failQueued(String owner, String message) {
	ContentValues values = new ContentValues();
	values.put("state", "failed");
	values.put("error", message);
	if (getWritableDatabase().update("songs", values, "owner=? AND state IN ('queued','downloading')", new String[] {owner}) > 0) {
	  StoreInvalidation.downloads(owner, false);
	}
  }

  /**
   * Requeues songs in both the failed and error states, error being the state that unavailable
   * sets. Progress is not reset here.
   */
  void retry(String owner) {
	ContentValues values = new ContentValues();
	values.put("state", "queued");
	values.putNull("error");
	if (getWritableDatabase().update("songs", values, "owner=? AND state IN ('failed','error')", new String[] {owner}) > 0) {
	  StoreInvalidation.downloads(owner, false);
	}
  }

  /**
   * The file is removed before the row, so a failed file deletion throws and leaves the row in
   * place. Deleting the song row cascades to its membership rows through the foreign key.
   */
  void delete(Song song) throws IOException {
	File file = new File(song.file);
	if (file.exists() && !file.delete()) throw new IOException("Unable to delete the downloaded file");
	getWritableDatabase().delete("songs", "id=?", new String[] {song.id});
	if (!getWritableDatabase().inTransaction()) StoreInvalidation.downloads(song.owner, true);
  }

  /**
   * Replaces the whole JSON document for this owner and name. Inside an open transaction the
   * notification is skipped, so callers such as mergeRecent notify after commit. savePlayback
   * calls this inside its transaction and sends no notification at all.
   */
  synchronized void save(String owner, String name, String json) {
	ContentValues values = new ContentValues();
	values.put("owner", owner);
	values.put("name", name);
	values.put("json", json);
	getWritableDatabase().insertWithOnConflict("native_state", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	if (!getWritableDatabase().inTransaction()) StoreInvalidation.nativeState(owner, name);
  }

  /**
   * Removes leftover state rows by name prefix or exact name across all owners.
   */
  void discardObsoleteState() {
	getWritableDatabase().execSQL(
		"DELETE FROM native_state WHERE name LIKE 'rejected-event:%' OR name LIKE 'rejected-favorite:%' OR name LIKE 'unsupported:%' OR name='recent_unsupported'");
  }

  /**
   * Loading and rewriting recent happen in one transaction under the same monitor as event, so an
   * event recorded concurrently cannot be lost between the load and the save.
   */
  synchronized void mergeRecent(String owner, JSONArray authoritative) throws JSONException {
	SQLiteDatabase database = getWritableDatabase();
	database.beginTransaction();
	try {
	  save(owner, "recent", RecentHistory.merge(authoritative, RecentHistory.parse(load(owner, "recent"))).toString());
	  database.setTransactionSuccessful();
	} finally {
	  database.endTransaction();
	}
	StoreInvalidation.nativeState(owner, "recent");
  }

  /**
   * Clears the pending flag on recent entries whose event_id was acknowledged, then deletes those
   * events from the play outbox, all in one transaction. recent is rewritten only when a flag
   * changed. An input event without event_id throws JSONException, and nothing is committed.
   */
  synchronized void acknowledgeEvents(String owner, JSONArray events) throws JSONException {
	SQLiteDatabase database = getWritableDatabase();
	database.beginTransaction();
	boolean changed = false;
	try {
	  Set<String> ids = new HashSet<>();
	  for (int index = 0; index < events.length(); index++) {
		ids.add(events.getJSONObject(index).getString("event_id"));
	  }
	  JSONArray recent = RecentHistory.parse(load(owner, "recent"));
	  for (int index = 0; index < recent.length(); index++) {
		if (ids.contains(recent.getJSONObject(index).optString("event_id"))
			&& recent.getJSONObject(index).optBoolean("pending")) {
		  recent.getJSONObject(index).put("pending", false);
		  changed = true;
		}
	  }
	  if (changed) save(owner, "recent", recent.toString());
	  ackEvents(owner, events);
	  database.setTransactionSuccessful();
	} finally {
	  database.endTransaction();
	}
	if (changed) StoreInvalidation.nativeState(owner, "recent");
  }

  /**
   * Writes only when the new snapshot differs from the stored one. Dirty flags are set to true in
   * the same transaction and are never cleared here. Returns whether the snapshot changed. This
   * method sends no invalidation.
   */
  synchronized boolean savePlayback(String owner, String snapshot, boolean queueDirty, boolean progressDirty) {
	SQLiteDatabase database = getWritableDatabase();
	database.beginTransaction();
	boolean changed;
	try {
	  changed = !snapshot.equals(load(owner, "playback"));
	  if (changed) {
		save(owner, "playback", snapshot);
		if (queueDirty) save(owner, "queue_dirty", "true");
		if (progressDirty) save(owner, "progress_dirty", "true");
	  }
	  database.setTransactionSuccessful();
	} finally {
	  database.endTransaction();
	}
	return changed;
  }

  boolean acknowledgePlayback(String owner, String snapshot, boolean queue, boolean progress) {
	SQLiteDatabase database = getWritableDatabase();
	// When queue is false, only progress_dirty is targeted, whatever the value of progress.
	String names = queue ? (progress ? "('queue_dirty','progress_dirty')" : "('queue_dirty')") : "('progress_dirty')";
	// Only clears the dirty flags if the saved playback still matches the acknowledged snapshot.
	String sql = "UPDATE native_state SET json='false' WHERE owner=? AND name IN " + names
		+ " AND EXISTS(SELECT 1 FROM native_state saved WHERE saved.owner=native_state.owner"
		+ " AND saved.name='playback' AND saved.json=?)";
	// Owner and snapshot are bound as parameters, and the concatenated IN list comes only from the
	// fixed literals above. Returns true when at least one flag row was updated.
	try (SQLiteStatement statement = database.compileStatement(sql)) {
	  statement.bindString(1, owner);
	  statement.bindString(2, snapshot);
	  return statement.executeUpdateDelete() > 0;
	}
  }

  String load(String owner, String name) {
	try (Cursor c = getReadableDatabase().rawQuery("SELECT json FROM native_state WHERE owner=? AND name=?", new String[] {owner, name})) {
	  // Returns an empty string when no row exists, which callers such as favorite treat as no
	  // stored document.
	  return c.moveToFirst() ? c.getString(0) : "";
	}
  }

  /**
   * Replaces a collection's contents with the given tracks in one transaction. The collection row
   * is created or renamed, an ordinary collection loses all its previous members, enqueue makes
   * sure each track has a song row, and each track is then linked at its list index. The singles
   * collection is never cleared, so tracks accumulate there. Songs left unreferenced are deleted
   * at the end, and the invalidation reports whether any were.
   */
  synchronized void collection(String owner, String id, String name, JSONArray tracks) throws JSONException, IOException {
	SQLiteDatabase db = getWritableDatabase();
	db.beginTransaction();
	boolean unreferenced;
	try {
	  ContentValues collectionValues = new ContentValues();
	  collectionValues.put("owner", owner);
	  collectionValues.put("cid", id);
	  collectionValues.put("title", name);
	  collectionValues.put("added", System.currentTimeMillis());
	  // Ignoring the conflict keeps the original added time, which orders collections in
	  // collections(); the update that follows still applies the new title.
	  db.insertWithOnConflict("collections", null, collectionValues, SQLiteDatabase.CONFLICT_IGNORE);
	  ContentValues rename = new ContentValues();
	  rename.put("title", name);
	  db.update("collections", rename, "owner=? AND cid=?", new String[] {owner, id});
	  if (!id.equals("singles")) db.delete("membership", "owner=? AND cid=?", new String[] {owner, id});
	  enqueue(owner, tracks);
	  for (int i = 0; i < tracks.length(); i++) {
		JSONObject track = tracks.getJSONObject(i);
		String sid = track.optString("nd_song_id", "");
		// Uses the same fallback from nd_song_id to ref as enqueue, so existingId resolves to the
		// row enqueue has just written.
		if (sid.isEmpty() || sid.equals("null")) sid = track.optString("ref", "");
		if (sid.isEmpty()) continue;
		ContentValues membership = new ContentValues();
		membership.put("owner", owner);
		membership.put("cid", id);
		membership.put("song_id", existingId(owner, sid, track.optString("ref", "")));
		long position = i;
		// Singles keep their existing position or are appended at the end.
		if (id.equals("singles")) {
		  try (Cursor existing = db.rawQuery("SELECT position FROM membership WHERE owner=? AND cid=? AND song_id=?", new String[] {owner, id, membership.getAsString("song_id")})) {
			if (existing.moveToFirst()) position = existing.getLong(0);
			else try (Cursor max = db.rawQuery("SELECT COALESCE(MAX(position),-1)+1 FROM membership WHERE owner=? AND cid=?", new String[] {owner, id})) {
			  max.moveToFirst();
			  position = max.getLong(0);
			}
		  }
		}
		membership.put("position", position);
		membership.put("track_json", track.toString());
		// REPLACE overwrites whichever member held this owner, cid and position slot.
		db.insertWithOnConflict("membership", null, membership, SQLiteDatabase.CONFLICT_REPLACE);
	  }
	  unreferenced = deleteUnreferenced(owner);
	  db.setTransactionSuccessful();
	} finally {
	  db.endTransaction();
	}
	StoreInvalidation.downloads(owner, unreferenced);
  }

  /**
   * Summarises each of the owner's collections, newest first: members, ready members, bytes of its
   * songs, and average progress with ready songs counted as 100. With one ready member and one at
   * 40, progress is (100+40)/2 = 70 by integer division. NULLIF makes an empty collection's
   * division null, which COALESCE turns into 0. Bytes come from a subquery, so a song listed twice
   * is counted once.
   */
  JSONArray collections(String owner) throws JSONException {
	JSONArray out = new JSONArray();
	String sql = "SELECT c.cid,c.title,COUNT(m.song_id),SUM(CASE WHEN s.state='ready' THEN 1 ELSE 0 END),"
		+ "(SELECT COALESCE(SUM(ss.bytes),0) FROM songs ss WHERE ss.owner=c.owner AND ss.id IN("
		+ "SELECT mm.song_id FROM membership mm WHERE mm.owner=c.owner AND mm.cid=c.cid)),"
		+ "COALESCE(SUM(CASE WHEN s.state='ready' THEN 100 ELSE s.progress END)/NULLIF(COUNT(m.song_id),0),0) "
		+ "FROM collections c LEFT JOIN membership m ON m.owner=c.owner AND m.cid=c.cid "
		+ "LEFT JOIN songs s ON s.id=m.song_id AND s.owner=m.owner WHERE c.owner=? "
		+ "GROUP BY c.cid,c.title ORDER BY c.added DESC";
	try (Cursor c = getReadableDatabase().rawQuery(sql, new String[] {owner})) {
	  while (c.moveToNext()) {
		out.put(new JSONObject().put("id", c.getString(0)).put("name", c.getString(1)).put("total", c.getInt(2)).put("ready", c.getInt(3)).put("bytes", c.getLong(4)).put("progress", c.getInt(5)));
	  }
	}
	return out;
  }

  /**
   * Returns the stored track JSON in position order, replacing title and artist with the song
   * row's values and adding offline_state. Missing ref, nd_song_id and cover_url are filled from
   * the row. nd_song_id is filled only when the sid, after dropping an nd: prefix, contains no
   * colon. The inner join drops members that have no song row.
   */
  JSONArray collectionTracks(String owner, String id) throws JSONException {
	JSONArray out = new JSONArray();
	String sql = "SELECT m.track_json,s.id,s.sid,s.title,s.artist,s.state,s.cover "
		+ "FROM membership m JOIN songs s ON s.id=m.song_id AND s.owner=m.owner "
		+ "WHERE m.owner=? AND m.cid=? ORDER BY m.position";
	try (Cursor c = getReadableDatabase().rawQuery(sql, new String[] {owner, id})) {
	  while (c.moveToNext()) {
		JSONObject track = new JSONObject(c.getString(0));
		if (track.optString("ref").isEmpty()) track.put("ref", "nd:" + c.getString(2));
		track.put("title", c.getString(3)).put("artist", c.getString(4)).put("offline_state", c.getString(5));
		if (track.optString("nd_song_id").isEmpty()) {
		  String sid = c.getString(2);
		  if (sid.startsWith("nd:")) sid = sid.substring(3);
		  if (!sid.contains(":")) track.put("nd_song_id", sid);
		}
		if (track.optString("cover_url").isEmpty()) track.put("cover_url", c.getString(6));
		out.put(track);
	  }
	}
	return out;
  }

  boolean referenced(String owner, String songId) {
	try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM membership WHERE owner=? AND song_id=? LIMIT 1", new String[] {owner, songId})) {
	  // True when any collection, singles included, still links the song.
	  return c.moveToFirst();
	}
  }

  /**
   * Returns quietly for an unknown id and refuses a song in downloading with an IOException whose
   * message is meant for the user. Membership rows are removed first, then delete removes the file
   * and the row.
   */
  synchronized void removeTrack(String owner, String songId) throws IOException {
	Song song = song(songId, owner);
	if (song == null) return;
	if (song.state.equals("downloading")) throw new IOException("Дождитесь завершения загрузки");
	getWritableDatabase().delete("membership", "owner=? AND song_id=?", new String[] {owner, songId});
	delete(song);
  }

  /**
   * The invalidation always reports a removal, even when no song was deleted.
   */
  synchronized void deleteCollection(String owner, String id) throws IOException {
	SQLiteDatabase db = getWritableDatabase();
	db.beginTransaction();
	try {
	  db.delete("membership", "owner=? AND cid=?", new String[] {owner, id});
	  db.delete("collections", "owner=? AND cid=?", new String[] {owner, id});
	  deleteUnreferenced(owner);
	  db.setTransactionSuccessful();
	} finally {
	  db.endTransaction();
	}
	StoreInvalidation.downloads(owner, true);
  }

  /**
   * Songs in downloading are kept even when unreferenced; finishDownload checks references again
   * when the download ends and discards the result then. Callers run this inside a transaction, so
   * delete skips its own notification.
   */
  private boolean deleteUnreferenced(String owner) throws IOException {
	boolean changed = false;
	for (Song song : songs(owner)) {
	  if (!song.state.equals("downloading") && !referenced(owner, song.id)) {
		delete(song);
		changed = true;
	  }
	}
	return changed;
  }

  /**
   * Queues a play event keyed by its event_id; a duplicate makes the insert return -1, and then
   * nothing else is written. For a context such as smart:mix_1, a copy is stored under
   * smart-event:mix_1:<event_id> unless the kind is progress, interrupted or error. If
   * RecentHistory.fromEvent yields an entry, it is merged into recent.
   */
  synchronized void event(String owner, JSONObject event) throws JSONException {
	ContentValues values = new ContentValues();
	values.put("id", event.getString("event_id"));
	values.put("owner", owner);
	values.put("json", event.toString());
	values.put("added", System.currentTimeMillis());
	SQLiteDatabase database = getWritableDatabase();
	database.beginTransaction();
	boolean changed = false;
	try {
	  long queued = database.insertWithOnConflict("play_outbox", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	  String context = event.optString("context");
	  String kind = event.optString("kind");
	  // The pattern limits the part after smart: to 1 to 64 letters, digits, underscores or
	  // hyphens, so that part cannot add another colon to the state name.
	  if (queued != -1 && context.matches("smart:[A-Za-z0-9_-]{1,64}") && !Arrays.asList("progress", "interrupted", "error").contains(kind)) {
		save(owner, "smart-event:" + context.substring(6) + ":" + event.getString("event_id"), event.toString());
	  }
	  JSONObject recent = RecentHistory.fromEvent(event);
	  if (queued != -1 && recent != null) {
		save(owner, "recent", RecentHistory.merge(
			new JSONArray().put(recent), RecentHistory.parse(load(owner, "recent"))).toString());
		changed = true;
	  }
	  database.setTransactionSuccessful();
	} finally {
	  database.endTransaction();
	}
	if (changed) StoreInvalidation.nativeState(owner, "recent");
  }

  JSONArray events(String owner) throws JSONException {
	JSONArray out = new JSONArray();
	// Returns at most the 100 oldest events, so a batch has to be acknowledged before later events
	// are returned.
	try (Cursor c = getReadableDatabase().rawQuery("SELECT json FROM play_outbox WHERE owner=? ORDER BY added LIMIT 100", new String[] {owner})) {
	  while (c.moveToNext()) out.put(new JSONObject(c.getString(0)));
	}
	return out;
  }

  JSONArray waveEvents(String owner, String waveId) throws JSONException {
	JSONArray out = new JSONArray();
	// Filters in Java because the context is inside the JSON. Rows are scanned newest first and
	// parsed one by one until 500 matches are found.
	try (Cursor c = getReadableDatabase().rawQuery("SELECT json FROM play_outbox WHERE owner=? ORDER BY added DESC", new String[] {owner})) {
	  while (c.moveToNext() && out.length() < 500) {
		JSONObject event = new JSONObject(c.getString(0));
		if (event.optString("context").equals("wave:" + waveId)) out.put(event);
	  }
	}
	return out;
  }

  JSONArray smartEvents(String owner, String contextId) throws JSONException {
	String prefix = "smart-event:" + contextId + ":";
	JSONArray out = new JSONArray();
	// Compares substr against the prefix length instead of using LIKE, so underscores or percent
	// signs in contextId match literally. Rows come back in rowid order, capped at 500.
	try (Cursor c = getReadableDatabase().rawQuery(
		"SELECT json FROM native_state WHERE owner=? AND substr(name,1,?)=? ORDER BY rowid LIMIT 500",
		new String[] {owner, String.valueOf(prefix.length()), prefix})) {
	  while (c.moveToNext()) out.put(new JSONObject(c.getString(0)));
	}
	return out;
  }

  /**
   * Deletes each acknowledged copy with its own statement and no transaction of its own; ids that
   * are already gone are ignored.
   */
  void ackSmartEvents(String owner, String contextId, JSONArray events) throws JSONException {
	for (int i = 0; i < events.length(); i++) {
	  String name = "smart-event:" + contextId + ":" + events.getJSONObject(i).getString("event_id");
	  getWritableDatabase().delete("native_state", "owner=? AND name=?", new String[] {owner, name});
	}
  }

  /**
   * Called within acknowledgeEvents' transaction there; on its own, each delete commits
   * separately.
   */
  void ackEvents(String owner, JSONArray events) throws JSONException {
	for (int i = 0; i < events.length(); i++) {
	  getWritableDatabase().delete("play_outbox", "owner=? AND id=?", new String[] {owner, events.getJSONObject(i).getString("event_id")});
	}
  }

  /**
   * Queues a favorite change and rewrites the cached liked list so it already reflects every
   * pending change. The event is copied so that adding ts leaves the caller's object unchanged.
   * Locking on StoreInvalidation.INSTANCE, which ackFavorite also uses, keeps the outbox and the
   * rebuilt list in step; both take the store's monitor first, as its other writers do, so no
   * transaction waits on it. A duplicate event_id keeps the first queued copy, but the list is still
   * rebuilt.
   */
  synchronized void favorite(String owner, JSONObject event) throws JSONException {
	long added = System.currentTimeMillis();
	JSONObject stored = new JSONObject(event.toString());
	if (stored.isNull("ts")) {
	  stored.put("ts", Instant.ofEpochMilli(added).toString());
	}
	ContentValues values = new ContentValues();
	values.put("id", stored.getString("event_id"));
	values.put("owner", owner);
	values.put("json", stored.toString());
	values.put("added", added);
	synchronized (StoreInvalidation.INSTANCE) {
	  SQLiteDatabase db = getWritableDatabase();
	  db.beginTransaction();
	  try {
		db.insertWithOnConflict("favorite_outbox", null, values, SQLiteDatabase.CONFLICT_IGNORE);
		String current = load(owner, "http:/api/nd/liked");
		JSONObject liked;
		try {
		  // An unparseable cached document is replaced by an empty object, which drops any other
		  // fields it held; a liked list never loaded stays unloaded.
		  liked = current.trim().isEmpty() ? new JSONObject() : new JSONObject(current);
		} catch (JSONException corrupted) {
		  liked = new JSONObject();
		}
		// The cached liked list is rewritten with the pending favorite changes applied.
		List<MusicTrack> visible = LikedSongs.INSTANCE.pending(
		    MusicTrack.Companion.list(liked.optJSONArray("songs")),
		    favoriteChanges(owner));
		JSONArray songs = new JSONArray();
		for (MusicTrack track : visible) songs.put(track.json());
		liked.put("songs", songs);
		if (!current.trim().isEmpty()) save(owner, "http:/api/nd/liked", liked.toString());
		db.setTransactionSuccessful();
	  } finally {
		db.endTransaction();
	  }
	  StoreInvalidation.favorites(owner);
	}
  }

  JSONArray favorites(String owner) throws JSONException {
	JSONArray out = new JSONArray();
	// Returns up to 100 of the oldest changes; rowid breaks ties between changes queued in the
	// same millisecond.
	try (Cursor c = getReadableDatabase().rawQuery("SELECT json FROM favorite_outbox WHERE owner=? ORDER BY added,rowid LIMIT 100", new String[] {owner})) {
	  while (c.moveToNext()) out.put(new JSONObject(c.getString(0)));
	}
	return out;
  }

  JSONArray favoriteChanges(String owner) throws JSONException {
	JSONArray out = new JSONArray();
	// Same order with no limit, because rebuilding the liked list needs every pending change.
	try (Cursor c = getReadableDatabase().rawQuery("SELECT json FROM favorite_outbox WHERE owner=? ORDER BY added,rowid", new String[] {owner})) {
	  while (c.moveToNext()) out.put(new JSONObject(c.getString(0)));
	}
	return out;
  }

  synchronized void ackFavorite(String owner, String id) {
	synchronized (StoreInvalidation.INSTANCE) {
	  // Notifies only when a queued change was actually removed.
	  if (getWritableDatabase().delete("favorite_outbox", "owner=? AND id=?", new String[] {owner, id}) > 0) {
		StoreInvalidation.favorites(owner);
	  }
	}
  }

  /**
   * Passes an empty id so the lookup goes through ref matching, then marks the song error so that
   * retry can queue it again. The notification reports a removal even though no row is deleted.
   */
  void unavailable(String owner, String ref) {
	Song song = find(owner, "", ref);
	if (song == null) return;
	ContentValues values = new ContentValues();
	values.put("state", "error");
	values.put("error", "Локальный файл недоступен. Скачайте трек повторно.");
	getWritableDatabase().update("songs", values, "owner=? AND id=?", new String[] {owner, song.id});
	StoreInvalidation.downloads(owner, true);
  }

  /**
   * Row holder filled by read. The state values set in this class are queued, downloading, ready,
   * failed and error. seconds has no column and is not set by read.
   */
  final static class Song {
	String id, owner, base, sid, title, artist, state, file, mime, error, lyrics, ref, cover;
	long bytes, seconds;
	int progress;
  }
}
