/*
 * Forwards both string arguments, in order, to the coordinator's local call.
 */
package ru.obsaro.veyro

internal class NativeAuthLocal(
    private val coordinator: NativeAuthCoordinator,
) : (String, String) -> Unit {

    override operator fun invoke(username: String, password: String) {
        coordinator.local(username, password)
    }
}
