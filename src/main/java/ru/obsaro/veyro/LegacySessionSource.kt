package ru.obsaro.veyro

// Источник старой сессии: чтение и стирание значения для заданного base.
interface LegacySessionSource {
    fun read(base: String): String?
    fun erase(base: String)
}
