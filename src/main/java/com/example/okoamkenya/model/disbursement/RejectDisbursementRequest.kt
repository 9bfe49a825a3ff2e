/*
 * Body for rejecting a disbursement. It has no annotation, so the property name reason is the key.
 */
package com.example.okoamkenya.model.disbursement

data class RejectDisbursementRequest(
    val reason: String
)
