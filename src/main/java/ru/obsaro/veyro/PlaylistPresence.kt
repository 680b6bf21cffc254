package ru.obsaro.veyro

/**
 * States of a track in a playlist, including in-progress adding and removing.
 */
enum class PlaylistPresence { ABSENT, PRESENT, PENDING, UNKNOWN, ADDING, REMOVING }
