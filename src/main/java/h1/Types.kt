/*
 * Declares Dependency, an interface with no members.
 */
package h1

interface Dependency
