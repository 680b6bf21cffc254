package ru.obsaro.veyro

/**
 * Reads the account owner's entries from LocalFiles with the application context.
 */
internal suspend fun MusicViewModel.playReadyIndex(account: Account) = LocalFiles.read(getApplication(), account.owner)
