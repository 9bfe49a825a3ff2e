/*
 * Three-valued tag for where employment data came from, NONE included.
 */
package com.example.okoamkenya.ui.loans.applications

enum class EmploymentSource { NONE, FROM_PROFILE, FROM_APPLICATION }
