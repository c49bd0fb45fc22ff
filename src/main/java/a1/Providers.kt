/*
 * Declares Source, a single-method Provider, so a lambda can serve as one.
 */
package a1

fun interface Source : c1.Provider
