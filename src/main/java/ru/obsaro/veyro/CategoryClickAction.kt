/*
 * Callable that asks the view model for its fixed library category each time it is invoked.
 */
package ru.obsaro.veyro

internal class CategoryClickAction(private val model: MusicViewModel, private val category: String) : () -> Unit {
    override fun invoke() {
        model.library(category)
    }
}
