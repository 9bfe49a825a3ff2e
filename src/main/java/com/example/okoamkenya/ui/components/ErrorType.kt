/*
 * Defines three severity levels, ordered by ordinal from ERROR through INFO.
 */
package com.example.okoamkenya.ui.components

enum class ErrorType {
    ERROR,
    WARNING,
    INFO
}
