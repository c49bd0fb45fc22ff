/*
 * Declares Service, which carries only an integer kind.
 */
package n4

class Service(@JvmField val kind: Int)
