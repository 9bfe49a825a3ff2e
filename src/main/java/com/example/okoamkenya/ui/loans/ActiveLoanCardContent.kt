/*
 * Renders the body of an active-loan card: a details row with the next payment's urgency heading,
 * due date, days-remaining note and amount, then a full-width payment button. The caller
 * precomputes all urgency state (isOverdue, isDueSoon, daysUntil, urgencyColor), and this
 * composable only picks icons and text from it, holding no state of its own. The single
 * urgencyColor tints the icon, heading, days note, amount and button background, so the card reads
 * as one urgency level. Tapping the button only calls onMakePayment.
 */
package com.example.okoamkenya.ui.loans

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.okoamkenya.model.loans.Loan
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme

@Composable
fun ActiveLoanCardContent(
    loan: Loan,
    daysUntil: Int,
    isDueSoon: Boolean,
    isOverdue: Boolean,
    urgencyColor: Color,
    onMakePayment: () -> Unit,
) {

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // ── Row 1: Next payment details ─────
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Left: urgency icon + text
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Overdue swaps the clock icon for the error icon. The description is null because
                // the heading text beside it carries the same meaning for screen readers.
                Icon(
                    if (isOverdue) Icons.Default.Error else Icons.Outlined.Schedule,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = urgencyColor,
                )
                Column {
                    Text(
                        text = when {
                            // Branch order gives overdue priority. If both isOverdue and isDueSoon
                            // are true, the heading reads "Payment Overdue".
                            isOverdue -> "Payment Overdue"
                            isDueSoon -> "Payment Due Soon"
                            else -> "Next Payment"
                        },
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = urgencyColor,
                            fontWeight = FontWeight.Bold,
                        ),
                    )
                    Text(
                        text = loan.nextPaymentDate.fmtDate(),
                        style = MaterialTheme.typography.bodySmall.copy(
                            color = OkoaMkenyaTheme.colors.textPrimary,
                            fontWeight = FontWeight.Medium,
                        ),
                    )
                    // Days remaining note
                    Text(
                        text = when {
                            // This note is driven by loan.daysOverdue and daysUntil, not by the
                            // isOverdue and isDueSoon flags that choose the heading and icon, so
                            // both should come from the same data. For example, daysOverdue 3
                            // gives "3 days overdue" whatever daysUntil is. With daysOverdue 0 and
                            // a negative daysUntil, the else branch yields an empty string.
                            loan.daysOverdue > 0 -> "${loan.daysOverdue} days overdue"
                            // Zero and one get their own wording ahead of the general case. For
                            // example, daysUntil 1 gives "Due tomorrow", not "Due in 1 days".
                            daysUntil == 0 -> "Due today"
                            daysUntil == 1 -> "Due tomorrow"
                            daysUntil > 0 -> "Due in $daysUntil days"
                            else -> ""
                        },
                        color = urgencyColor,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // Right: amount + split
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    "Amount",
                    color = OkoaMkenyaTheme.colors.textSecondary,
                    style = MaterialTheme.typography.labelSmall,
                )
                // Without a payment breakdown, the card shows the whole outstanding balance as the
                // amount. For example, a null breakdown with currentBalance 5000 displays 5000
                // formatted as currency.
                Text(
                    (loan.nextPaymentBreakdown?.totalAmount ?: loan.currentBalance).fmtCurrency(),
                    style = MaterialTheme.typography.titleMedium.copy(
                        color = urgencyColor,
                        fontWeight = FontWeight.ExtraBold,
                    ),
                )
                // The principal and interest lines appear only when a breakdown exists, so this
                // column is shorter without one.
                loan.nextPaymentBreakdown?.let { bd ->
                    Text(
                        "P: ${bd.principalPortion.fmtCurrency()}",
                        color = OkoaMkenyaTheme.colors.textSecondary,
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
                    )
                    Text(
                        "I: ${bd.interestPortion.fmtCurrency()}",
                        color = OkoaMkenyaTheme.colors.textSecondary,
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
                    )
                }
            }
        }

        // ── Row 2: Make Payment button ────────────────────────────────────────
        Button(
            onClick = onMakePayment,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = urgencyColor),
            elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp),
        ) {
            // The button label is delegated to ActiveLoanPayLabel, which receives only isOverdue.
            // The due-soon state does not reach it.
            ActiveLoanPayLabel(isOverdue)
        }
    }
}
