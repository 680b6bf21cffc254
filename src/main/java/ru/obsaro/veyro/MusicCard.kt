/*
 * Plain value describing a music card: its text, cover, kind, ready and total counts, progress,
 * and edit and sharing flags.
 */
package ru.obsaro.veyro

data class MusicCard(
    val id: String,
    val title: String,
    val detail: String,
    val cover: String,
    val kind: String,
    val ready: Int = 0,
    val total: Int = 0,
    val progress: Int = 0,
    val canEdit: Boolean = false,
    val shared: Boolean = false,
    val ownerName: String = ""
)
