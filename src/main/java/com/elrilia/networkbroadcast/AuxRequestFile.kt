/*
 * Pairs a url string with a file string as an immutable value that is equal to another only when
 * both fields match.
 */
package com.elrilia.networkbroadcast

data class AuxRequestFile(val url: String, val file:String) {
}
