/*
 * Forwards both string arguments, in order, to the coordinator's local call.
 */
package ru.obsaro.veyro

internal class NativeAuthLocal(
    private val coordinator: NativeAuthCoordinator,
) : (String, String) -> Unit {

    override operator fun invoke(p1: String, p2: String) {
        this.coordinator.local(p1, p2)
    }
}
