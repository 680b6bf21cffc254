/*
 * Turns a library category, which the view model also uses as its request key, into the label
 * shown for it. Keys without a string of their own are shown as they are.
 */
package ru.obsaro.veyro

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
fun categoryLabel(category: String): String = when (category) {
    "Мне нравится" -> stringResource(R.string.liked_songs)
    "Плейлисты" -> stringResource(R.string.playlists)
    "Альбомы" -> stringResource(R.string.albums)
    "Исполнители" -> stringResource(R.string.artists)
    "Скачано" -> stringResource(R.string.downloaded)
    "Часто слушаю" -> stringResource(R.string.frequent)
    "Чарты" -> stringResource(R.string.charts)
    "Жанры" -> stringResource(R.string.genres)
    else -> category
}

// The label of a category chip.
@Composable
fun FilterChipLabel(category: String) {
    Text(categoryLabel(category))
}
