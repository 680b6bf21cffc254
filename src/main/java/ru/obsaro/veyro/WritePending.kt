package ru.obsaro.veyro

// Persists the pending authorization only while it is still the current one.
internal suspend fun NativeAuthCoordinator.writePending(value: PendingAuth): Boolean =
    secrets.writeIfCurrent("pending", value.json().toString()) { valid(value) }
