/*
 * Groups the document, partner and amount details of a post-sale handoff.
 */
package com.lanlavo.fastsale.ui.screens

/**
 * Being private, it is visible only within this file. The amount is held as a string, and both
 * trailing flags default to false.
 */
private data class PostSaleHandoffSource(
    val partnerId: Int,
    val docNo: Int,
    val amtStr: String,
    val docOpType: Int,
    val fromFreshHandoff: Boolean,
    val preferZeroPaidIfDeferred: Boolean = false,
    val fromReports: Boolean = false
)
