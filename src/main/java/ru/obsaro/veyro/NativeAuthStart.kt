/*
 * Adapts the coordinator's start call to a plain no-argument callback.
 */
package ru.obsaro.veyro

internal class NativeAuthStart(
    private val coordinator: NativeAuthCoordinator,
) : () -> Unit {

    override operator fun invoke() {
        coordinator.start()
    }
}
