/*
 * Defines custom media-session commands and the handler that applies a queue-edit command to a
 * player. The handler first rejects calls whose owner or generation does not match. It then tries,
 * in order: undo, removal or selection of an entry, a move in playback order, and finally
 * insertion of a track parsed from JSON. Each branch returns success directly, and any thrown
 * exception becomes a bad-value result.
 */
package ru.obsaro.veyro

import android.os.Bundle
import android.util.Log
import androidx.media3.common.Player
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import org.json.JSONObject
import java.util.UUID

object PlaybackCommands {
    /**
     * Each command carries an empty extras bundle, so it is identified only by its action string.
     */
    val SMART = SessionCommand("ru.obsaro.veyro.SMART", Bundle.EMPTY)
    val SNAPSHOT = SessionCommand("ru.obsaro.veyro.QUEUE_SNAPSHOT", Bundle.EMPTY)
    val EDIT = SessionCommand("ru.obsaro.veyro.QUEUE_EDIT", Bundle.EMPTY)
    val RESUME = SessionCommand("ru.obsaro.veyro.RESUME_REFRESH", Bundle.EMPTY)
    val SLEEP = SessionCommand("ru.obsaro.veyro.SLEEP", Bundle.EMPTY)

    fun edit(
        player: Player,
        args: Bundle,
        owner: String,
        base: String,
        generation: Long,
    ): SessionResult { return try {
        // A missing generation reads as -1, so a command without one fails unless the caller also
        // passes -1.
        require(owner.isNotBlank() && args.getString("owner") == owner && args.getLong("generation", -1L) == generation) { "Stale queue command" }
        // Undo, and the remove and select branch below, run only for AvailablePlayer. Other
        // players fall through to the generic index lookup.
        if (args.containsKey("undo_entry") && player is AvailablePlayer) {
            player.undoEntry(args.getString("undo_entry").orEmpty())
            return SessionResult(SessionResult.RESULT_SUCCESS)
        }
        if ((args.containsKey("remove_entry") || args.containsKey("select_entry")) &&
            player is AvailablePlayer
        ) {
            if (args.containsKey("remove_entry")) {
                player.removeEntry(args.getString("remove_entry").orEmpty())
            } else {
                player.selectEntry(args.getString("select_entry").orEmpty())
            }
            return SessionResult(SessionResult.RESULT_SUCCESS)
        }
        // If both keys are present, removal wins. The entry is found by a linear scan over the
        // queue's media items, and an unknown entry throws.
        if (args.containsKey("remove_entry") || args.containsKey("select_entry")) {
            val entry =
                args.getString("remove_entry")
                    ?: args.getString("select_entry")
            val index =
                (0 until player.mediaItemCount).firstOrNull {
                    AvailablePlayer.entry(player.getMediaItemAt(it)) == entry
                } ?: throw IllegalArgumentException("Queue entry is unavailable")
            if (args.containsKey("remove_entry")) {
                player.removeMediaItem(index)
            } else {
                player.seekTo(index, 0L)
                player.prepare()
                player.play()
            }
            return SessionResult(SessionResult.RESULT_SUCCESS)
        }
        // Moves are rejected for any other player type because the require throws, which ends as a
        // bad-value result.
        if (args.containsKey("move_from")) {
            require(player is AvailablePlayer) { "Queue order must be changed by its owner" }
            player.moveInPlaybackOrder(
                args.getString("move_from").orEmpty(),
                args.getString("move_to").orEmpty(),
            )
            Log.d("VeyroPlayback", "Queue move acknowledged")
            return SessionResult(SessionResult.RESULT_SUCCESS)
        }
        // The smart data is cleared and the entry is blanked, so the item carries only the new tag
        // assigned below.
        val track =
            MusicTrack.parse(JSONObject(args.getString("track").orEmpty())).copy(smart = null, entryId = "")
        require(track.ref.isNotBlank()) { "Missing track reference" }
        // Context is taken from the first source that yields one. These are the current item's
        // smart data, then its metadata extras, then the AvailablePlayer source at logicalIndex,
        // and finally the literal "queue".
        val context =
            player.currentMediaItem?.let(MusicTrack::from)?.smart?.context
                ?: player.currentMediaItem?.mediaMetadata?.extras?.getString("context")
                ?: (player as? AvailablePlayer)?.source?.getOrNull(player.logicalIndex)?.mediaMetadata?.extras?.getString("context")
                ?: "queue"
        val item =
            track.item(owner, base, context).let {
                it.buildUpon().setMediaMetadata(
                    it.mediaMetadata.buildUpon().setExtras(
                        Bundle(it.mediaMetadata.extras).apply {
                            putBoolean("queue_manual", true)
                            putBoolean("queue_next", args.getBoolean("next"))
                        },
                    ).build(),
                ).build()
            }
        val next = args.getBoolean("next")
        val tagged = AvailablePlayer.tagged(item, UUID.randomUUID().toString())
        // For an AvailablePlayer, an empty media list counts as empty only if its source is also
        // empty. Otherwise an insertion goes after the current item (current index 2 gives 3) or
        // at the end.
        if (player.mediaItemCount == 0 && (player !is AvailablePlayer || player.source.isEmpty())) {
            player.setMediaItem(tagged)
            player.prepare()
            player.play()
        } else {
            player.addMediaItem(
                if (next) {
                    player.currentMediaItemIndex + 1
                } else {
                    player.mediaItemCount
                },
                tagged,
            )
        }
        // Success depends on finding the new tag in the queue again, not on the add call having
        // returned.
        val added =
            if (player is AvailablePlayer) {
                player.source.any { AvailablePlayer.entry(it) == AvailablePlayer.entry(tagged) }
            } else {
                (0 until player.mediaItemCount).any {
                    AvailablePlayer.entry(player.getMediaItemAt(it)) == AvailablePlayer.entry(tagged)
                }
            }
        require(added) { "Queue mutation was rejected" }
        Log.d(
            "VeyroPlayback",
            "Queue insertion acknowledged: next=${args.getBoolean("next")}",
        )
        SessionResult(SessionResult.RESULT_SUCCESS)
    } catch (e: Exception) {
        SessionResult(SessionResult.RESULT_ERROR_BAD_VALUE)
    } }
}
