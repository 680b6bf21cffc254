/*
 * Declares an empty public final class with no fields or methods.
 */
package ru.obsaro.veyro;

public final class Api$$ExternalSyntheticBackport0 {}
