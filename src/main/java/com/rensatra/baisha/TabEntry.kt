/*
 * Holds one bottom tab's title and the URL its tap loads.
 */
package com.rensatra.baisha

data class TabEntry(val Id: Int, val Title: String, val Url: String)
