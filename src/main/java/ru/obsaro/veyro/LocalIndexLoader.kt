/*
 * Reads the local file index for an account through LocalFiles.
 */
package ru.obsaro.veyro

internal suspend fun PlaybackService.localIndexLoader(account: String): LocalFiles.Index =
    LocalFiles.read(this, account)
