/*
 * Adapts the coordinator's discover call to a plain no-argument callback.
 */
package ru.obsaro.veyro

internal class NativeAuthDiscover(
    private val coordinator: NativeAuthCoordinator,
) : () -> Unit {

    override operator fun invoke() {
        coordinator.discover()
    }
}
