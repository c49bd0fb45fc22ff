/*
 * Declares m_2, an interface with no members.
 */
package z0

interface m_2
