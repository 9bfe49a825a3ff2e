/*
 * Marks whether a calculation is loading, has a result, or is empty.
 */
package com.example.okoamkenya.ui.loans

enum class CalcState { LOADING, RESULT, EMPTY }
