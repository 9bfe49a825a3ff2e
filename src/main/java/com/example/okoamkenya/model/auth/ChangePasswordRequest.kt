/*
 * Request body holding the current and new passwords, keyed by their SerializedName names.
 */
package com.example.okoamkenya.model.auth

import com.google.gson.annotations.SerializedName

data class ChangePasswordRequest(
    @SerializedName("currentPassword") val currentPassword: String,
    @SerializedName("newPassword") val newPassword: String
)
