/*
 * Wall-clock milliseconds, held as a function value instead of a direct call.
 */
package ru.obsaro.veyro

internal val currentTimeMillis: () -> Long = System::currentTimeMillis
