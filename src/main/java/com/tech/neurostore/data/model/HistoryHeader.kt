/*
 * Plain data class wrapping a single header string, with no JSON mapping annotations.
 */
package com.tech.neurostore.data.model

data class HistoryHeader(
    val header: String
)
