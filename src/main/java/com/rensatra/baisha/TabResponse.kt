/*
 * Wraps the tab list; only code 200 fills the tabs.
 */
package com.rensatra.baisha

data class TabResponse(val code: Int, val data: ArrayList<TabEntry>?)
