/*
 * Status predicates for payments and schedule items. Each one compares the status string with one
 * fixed word and ignores case, so each status makes at most one of the checks true.
 */
package com.example.okoamkenya.model.payments

/**
 * Extension functions for easier status checking
 */
fun PaymentInfo.isCompleted(): Boolean = status.equals("COMPLETED", ignoreCase = true)

/**
 * Matching ignores case. A status outside these four makes every check false.
 */
fun PaymentInfo.isPending(): Boolean = status.equals("PENDING", ignoreCase = true)

/**
 * For example, "failed", "Failed" and "FAILED" all count as failed.
 */
fun PaymentInfo.isFailed(): Boolean = status.equals("FAILED", ignoreCase = true)

fun PaymentInfo.isProcessing(): Boolean = status.equals("PROCESSING", ignoreCase = true)

/**
 * These checks also ignore case, unlike the exact-match checks on PaymentSchedule.
 */
fun PaymentScheduleItem.isOverdue(): Boolean = status.equals("OVERDUE", ignoreCase = true)

/**
 * Only the word PAID matches, so a partly paid status or any other text gives false.
 */
fun PaymentScheduleItem.isPaid(): Boolean = status.equals("PAID", ignoreCase = true)

fun PaymentScheduleItem.isUpcoming(): Boolean = status.equals("UPCOMING", ignoreCase = true)

/**
 * DUE and OVERDUE are separate words, so an item whose status is OVERDUE gives false here and true
 * only for isOverdue.
 */
fun PaymentScheduleItem.isDue(): Boolean = status.equals("DUE", ignoreCase = true)
