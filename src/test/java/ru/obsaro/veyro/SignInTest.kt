package ru.obsaro.veyro

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : AppTest() {
    @Test
    fun signInWithPasswordShowsTheUserInTheProfile() {
        val screen = launch()
        screen.signIn()
        screen.tap("Профиль")
        assertTrue(screen.sees("Анна Смирнова"))
    }

    @Test
    fun wrongPasswordShowsTheLocalSignInErrorAndNoAccount() {
        val screen = launch()
        screen.signIn(password = "wrong")
        assertTrue(screen.sees("Неверный логин или пароль"))
        screen.tap("Отмена")
        assertTrue(screen.sees("Войти в Veyro"))
    }
}
