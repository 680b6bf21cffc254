package ru.obsaro.veyro

import org.junit.Test

class PlaybackProbeTest : AppTest() {
    @Test
    fun probe() {
        val screen = launch()
        screen.signIn()
        screen.wait(2.0)
        val model = MainActivity::class.java.getDeclaredField("model").apply { isAccessible = true }.get(screen.activity) as MusicViewModel
        println("STATE " + model.ui.value.serviceState + " controller=" + model.controller)
        screen.tap("Северное сияние")
        screen.wait(3.0)
        println("STATE " + model.ui.value.serviceState + " controller=" + model.controller + " player=" + model.player.value)
        println("AFTER: " + screen.texts().joinToString(" | "))
        hub.requestLog().forEach { println("REQ " + it) }
    }
}
