/*
 * Immutable holder of push data; every field except the important flag is nullable.
 */
package com.tech.neurostore.data.model

data class PushFridge(
        val action:String?,
        val important:Boolean,
        val title:String?,
        val message:String?,
        val additional:String?,
        val image:String?
)
