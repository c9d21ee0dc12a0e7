/*
 * Immutable data holder for an intro: its type, URL, seconds and skip flag.
 */
package com.galrilin.wuffyplayer

data class Intro(val type: String, val url: String, val seconds: Int, val skip: Boolean)
