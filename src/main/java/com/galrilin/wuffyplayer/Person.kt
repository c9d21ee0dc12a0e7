/*
 * Immutable value pairing a name and role with a photo string.
 */
package com.galrilin.wuffyplayer

data class Person(val name: String, val role: String, val photo: String)
