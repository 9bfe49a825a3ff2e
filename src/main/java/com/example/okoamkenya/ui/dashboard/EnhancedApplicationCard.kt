/*
 * Renders one dashboard card per loan application and decides which applications the dashboard
 * lists. buildDashboardAppList splits the input into active and history, each sorted newest first,
 * and caps how many are shown; the leftover count becomes the hiddenCount that
 * SeeAllApplicationsCard turns into its subtitle. EnhancedApplicationCard derives an
 * ApplicationUserStatus once for each change of its keyed fields. That one value drives the
 * header, the progress track, the description, the call-to-action and whether a timeline can be
 * opened. Timeline stages come from buildTimelineStages, which compares status names as strings,
 * and ApplicationTimeline draws them row by row.
 */
package com.example.okoamkenya.ui.dashboard

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.HowToVote
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.ListAlt
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.okoamkenya.model.loans.applications.LoanApplicationStatus
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme

import unnamed.LoanApplication
import unnamed.amountLabel
import unnamed.amountWasAdjusted
import unnamed.displayAmount

// ─── Cap constants ────────────────────────────────────────────────
private const val MAX_ACTIVE = 3
/**
 * MAX_ACTIVE limits active items inside the MAX_SHOWN total, so history gets whatever slots
 * remain. With 3 and 5, taking three active items leaves two history slots, and taking one active
 * item leaves four.
 */
private const val MAX_SHOWN = 5   // active + filler from history

// ─── View-model helper ────────────────────────────────────────────
fun buildDashboardAppList(all: List<LoanApplication>): DashboardAppList {
    // An empty input returns no items and a zero hidden count straight away; the general path
    // below would give the same result.
    if (all.isEmpty()) return DashboardAppList(emptyList(), 0)

    // Active means a non-null status outside CLOSED, CANCELLED and REJECTED, so an application
    // with a null status lands in history. Both lists are ordered newest first by createdAt.
    val active = all
        .filter {
            it.status != null && it.status !in listOf(
                LoanApplicationStatus.CLOSED,
                LoanApplicationStatus.CANCELLED,
                LoanApplicationStatus.REJECTED
            )
        }
        .sortedByDescending { it.createdAt }

    // History is every item that is not in active, tested with equals, so each input item ends up
    // in exactly one of the two lists.
    val history = all
        .filter { it !in active }
        .sortedByDescending { it.createdAt }

    // Active items fill the first slots, up to MAX_ACTIVE of them, and history fills what is left
    // of MAX_SHOWN. With 5 active and 4 history, 3 active are taken, remaining is 2, and 2 history
    // follow. With 1 active and 10 history, 4 history follow.
    val shown = buildList {
        addAll(active.take(MAX_ACTIVE))
        // size here is the size of the list being built, so it counts the active items just added.
        val remaining = MAX_SHOWN - size
        if (remaining > 0) addAll(history.take(remaining))
    }

    // hiddenCount covers active items beyond MAX_ACTIVE as well as history past the free slots.
    // For example, 5 active plus 4 history shows 5 items and reports 4 hidden.
    return DashboardAppList(
        items = shown,
        hiddenCount = all.size - shown.size
    )
}

// ─── Main card ────────────────────────────────────────────────────
@Composable
fun EnhancedApplicationCard(
    application: LoanApplication,
    onNavigate: (NavigationDestination) -> Unit,
    modifier: Modifier = Modifier
) {
    // The status is recomputed only when one of these five fields changes. If toUserStatus comes
    // to depend on another field, that field must be added to the keys, or the card keeps showing
    // the earlier status.
    val userStatus = remember(
        application.status,
        application.approvalConsentStatus,
        application.approvalConsentExpiresAt,
        application.agentId,
        application.agentReviewStatus
    ) { application.toUserStatus() }

    // The destination is cached on the action type and id, yet getNavigationDestination receives
    // the whole application. Changes to other fields therefore reuse the cached destination for as
    // long as the action type stays the same.
    val navDest = remember(userStatus.actionType, application.id) {
        getNavigationDestination(application)
    }

    // Expansion state is held with plain remember, so each new card starts collapsed and the state
    // is not restored after a configuration change.
    var timelineExpanded by remember { mutableStateOf(false) }

    // A tap anywhere on the card sends the same destination that the CTA button below sends.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .clickable { onNavigate(navDest) },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = OkoaMkenyaTheme.colors.cardBackground),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {

            // ── 1. Header row: product name + right amount column ────
            CardHeader(
                application = application,
                userStatus = userStatus
            )

            // ── 2. Single progress track + status label ──────────────
            ProgressTrack(userStatus = userStatus)

            // ── 3. Status description row ─────────────────────────────
            DescriptionRow(userStatus = userStatus)

            // ── 4. CTA / info pill ───────────────────────────────────
            when {
                // With a null nextStep neither branch matches, and no CTA or pill is drawn at
                // all.
                userStatus.isActionRequired && userStatus.nextStep != null -> {
                    // The button takes the status colour and an icon from actionIcon, which can
                    // differ from the icon that statusIcon shows in the description row for the
                    // same action type.
                    PrimaryCtaButton(
                        label    = userStatus.nextStep,
                        color    = statusColor(userStatus.color),
                        icon     = actionIcon(userStatus.actionType),
                        onClick  = { onNavigate(navDest) }
                    )
                }
                // A non-actionable status still shows its nextStep text, but as a passive pill
                // with no click handler of its own.
                !userStatus.isActionRequired && userStatus.nextStep != null -> {
                    InfoPill(
                        label = userStatus.nextStep,
                        color = statusColor(userStatus.color)
                    )
                }
            }

            // ── 5. Timeline toggle ───────────────────────────────────
            if (userStatus.progressPercent in 1..99) {
                // The toggle and the timeline appear only when progress is strictly between 0 and
                // 100. At 0% or 100% neither is drawn, and any earlier expanded state has no
                // visible effect.
                TimelineToggle(
                    expanded  = timelineExpanded,
                    onToggle  = { timelineExpanded = !timelineExpanded }
                )
                // Expanding animates over 200 ms and collapsing over 160 ms.
                AnimatedVisibility(
                    visible = timelineExpanded,
                    enter   = expandVertically(animationSpec = tween(200)),
                    exit    = shrinkVertically(animationSpec = tween(160))
                ) {
                    // The stages are rebuilt from the current application whenever this content
                    // composes, so they follow status changes without separate state.
                    ApplicationTimeline(stages = buildTimelineStages(application))
                }
            }
        }
    }
}

// ─── Header ───────────────────────────────────────────────────────
@Composable
private fun CardHeader(
    application: LoanApplication,
    userStatus: ApplicationUserStatus
) {
    // The left column has weight 1f, so the amount column is measured at its natural width first.
    // A long product name is then cut to one line with an ellipsis instead of pushing the amount
    // aside.
    Row(
        modifier              = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment     = Alignment.Top
    ) {
        // Left — product name + sub-label
        Column(
            modifier            = Modifier.weight(1f).padding(end = 12.dp),
            verticalArrangement = Arrangement.Top
        ) {
            // Falls back to a generic title when the application has no loan product or the
            // product has no name.
            Text(
                text       = application.loanProduct?.name ?: "Loan Application",
                style      = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                color      = OkoaMkenyaTheme.colors.textPrimary,
                overflow   = TextOverflow.Ellipsis,
                maxLines   = 1
            )
            Spacer(Modifier.height(2.dp))
            // A null application number is rendered as empty text rather than removing the line.
            Text(
                text  = application.applicationNumber ?: "",
                style = MaterialTheme.typography.bodySmall,
                color = OkoaMkenyaTheme.colors.textSecondary
            )
        }

        // Right — display amount + amount label
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.Top
        ) {
            // This shows displayAmount, which may differ from requestedAmount. The requested
            // figure is shown separately below only when the amount was adjusted.
            Text(
                text       = formatCurrency(application.displayAmount),
                style      = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.ExtraBold),
                color      = OkoaMkenyaTheme.colors.primary
            )
            // The label text comes from the application's amountLabel, so this card does not
            // decide what the figure above is called.
            Text(
                text  = application.amountLabel,
                style = MaterialTheme.typography.labelSmall,
                color = OkoaMkenyaTheme.colors.textSecondary
            )

            // Requested amount — shown as a tinted label beneath when the amount was adjusted
            if (application.amountWasAdjusted) {
                Spacer(Modifier.height(2.dp))
                // The tinted chip appears only when amountWasAdjusted holds, so the user sees both
                // the displayed figure and the one originally requested.
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = Color(0xFFFFF3E0)
                ) {
                    // Uses the same formatCurrency as the main amount, prefixed with "Req:".
                    Text(
                        text     = "Req: ${formatCurrency(application.requestedAmount)}",
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        style    = MaterialTheme.typography.labelSmall,
                        color    = Color(0xFFE65100)
                    )
                }
            }
        }
    }
}

// ─── Progress track ───────────────────────────────────────────────
@Composable
private fun ProgressTrack(userStatus: ApplicationUserStatus) {
    // One resolved colour drives the label chip, the chip's 10% background, the bar and the bar's
    // 12% track, so all four stay matched.
    val sc = statusColor(userStatus.color)

    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Row(
            modifier              = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment     = Alignment.CenterVertically
        ) {
            // Status label (non-clickable)
            Surface(
                shape = RoundedCornerShape(20.dp),
                color = sc.copy(alpha = 0.10f)
            ) {
                Text(
                    text     = userStatus.label,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                    color    = sc,
                    style    = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold)
                )
            }

            // Progress percentage
            Text(
                text  = "${userStatus.progressPercent}%",
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Medium),
                color = OkoaMkenyaTheme.colors.textSecondary
            )
        }

        // progressPercent is an integer that is scaled to the fraction the indicator takes, so 40
        // gives 0.4. The value is passed on without clamping.
        LinearProgressIndicator(
            progress   = userStatus.progressPercent / 100f,
            modifier   = Modifier
                .fillMaxWidth()
                .height(5.dp)
                .clip(RoundedCornerShape(3.dp)),
            color      = sc,
            trackColor = sc.copy(alpha = 0.12f)
        )
    }
}

// ─── Description row ──────────────────────────────────────────────
@Composable
private fun DescriptionRow(userStatus: ApplicationUserStatus) {
    Row(
        verticalAlignment     = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The icon is decorative, with no content description, and is tinted with the status
        // colour at 70% opacity. statusIcon maps every action type, NONE included.
        Icon(
            imageVector        = statusIcon(userStatus.actionType),
            contentDescription = null,
            modifier           = Modifier.size(15.dp),
            tint               = statusColor(userStatus.color).copy(alpha = 0.7f)
        )
        // Long descriptions are cut after two lines with an ellipsis.
        Text(
            text     = userStatus.description,
            style    = MaterialTheme.typography.bodySmall,
            color    = OkoaMkenyaTheme.colors.textSecondary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
    }
}

// ─── CTA button ───────────────────────────────────────────────────
@Composable
private fun PrimaryCtaButton(
    label:      String,
    color:      Color,
    icon:       ImageVector,
    onClick:    () -> Unit
) {
    // The button has a fixed 44 dp height and no elevation. Its container takes the colour passed
    // in, which is the same status colour used by the progress bar above it.
    Button(
        onClick  = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp),
        shape  = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color),
        elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp)
    ) {
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(
            text  = label,
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold)
        )
    }
}

// ─── Info pill ────────────────────────────────────────────────────
@Composable
private fun InfoPill(label: String, color: Color) {
    // The pill uses the same status colour as the CTA but fills its background at 7% alpha and
    // offers no click handler of its own.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape    = RoundedCornerShape(8.dp),
        color    = color.copy(alpha = 0.07f)
    ) {
        Text(
            text     = label,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color    = color,
            style    = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium)
        )
    }
}

// ─── Timeline toggle ──────────────────────────────────────────────
@Composable
private fun TimelineToggle(expanded: Boolean, onToggle: () -> Unit) {
    // The button is centred, and its label and chevron switch together each time onToggle flips
    // the state.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        TextButton(
            onClick  = onToggle,
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
        ) {
            Text(
                text  = if (expanded) "Hide timeline" else "Show timeline",
                style = MaterialTheme.typography.labelMedium,
                color = OkoaMkenyaTheme.colors.textSecondary
            )
            Icon(
                imageVector = if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = OkoaMkenyaTheme.colors.textSecondary
            )
        }
    }
}

// ─── Timeline ─────────────────────────────────────────────────────
fun buildTimelineStages(application: LoanApplication): List<TimelineStage> = buildList {
    // The first stage is built with its first flag true and its second flag false on every call.
    add(TimelineStage("Application Submitted", true, false))
    // The agent stage is listed only when an agent is assigned. Its first flag is set when
    // agentReviewStatus equals the string APPROVED, and its second when the status name contains
    // AGENT.
    if (application.agentId != null) {
        add(TimelineStage(
            "Agent Review",
            application.agentReviewStatus == "APPROVED",
            application.status?.name?.contains("AGENT") == true
        ))
    }
    // Status checks compare enum names as strings, so renaming a LoanApplicationStatus constant
    // changes these results without any compile error. Here the first flag is set for APPROVED or
    // DISBURSED, and the second for any status name containing REVIEW or DOCUMENTS.
    add(TimelineStage(
        "Admin Review",
        application.status?.name in listOf("APPROVED", "DISBURSED"),
        application.status?.name?.contains("REVIEW") == true || application.status?.name?.contains("DOCUMENTS") == true
    ))
    // Traced example: status APPROVED with consent PENDING gives Loan Approval false then true,
    // and Disbursement false and false. Once consent is ACCEPTED, the first flag of Loan Approval
    // and the second flag of Disbursement turn true, and they stay so until the status becomes
    // DISBURSED.
    add(TimelineStage(
        "Loan Approval",
        application.approvalConsentStatus?.name == "ACCEPTED" || application.status?.name == "DISBURSED",
        application.status?.name == "APPROVED" && application.approvalConsentStatus?.name == "PENDING"
    ))
    add(TimelineStage(
        "Disbursement",
        application.status?.name == "DISBURSED",
        application.approvalConsentStatus?.name == "ACCEPTED" && application.status?.name != "DISBURSED"
    ))
}

/**
 * Rows are stacked with no spacing, because the connector drawn inside each row bridges the gap to
 * the next node.
 */
@Composable
internal fun ApplicationTimeline(stages: List<TimelineStage>, modifier: Modifier = Modifier) {
    Column(
        modifier            = modifier.padding(start = 4.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        // Only the row at lastIndex omits its connector, and an empty list draws nothing.
        stages.forEachIndexed { index, stage ->
            TimelineRow(stage = stage, isLast = index == stages.lastIndex)
        }
    }
}

@Composable
private fun TimelineRow(stage: TimelineStage, isLast: Boolean) {
    // Complete is checked before current in both colour choices, so a stage flagged as both is
    // drawn as complete. A stage with neither flag is greyed out, at 25% alpha for the node and
    // 50% for the text.
    val nodeColor = when {
        stage.isComplete -> OkoaMkenyaTheme.colors.success
        stage.isCurrent  -> OkoaMkenyaTheme.colors.primary
        else             -> OkoaMkenyaTheme.colors.textSecondary.copy(alpha = 0.25f)
    }
    val textColor = when {
        stage.isComplete -> OkoaMkenyaTheme.colors.success
        stage.isCurrent  -> OkoaMkenyaTheme.colors.primary
        else             -> OkoaMkenyaTheme.colors.textSecondary.copy(alpha = 0.5f)
    }

    Row(verticalAlignment = Alignment.Top) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                modifier         = Modifier.size(20.dp).background(nodeColor, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // A complete node shows a white check and a current node shows a small white dot.
                // Any other node stays an empty circle.
                when {
                    stage.isComplete -> Icon(Icons.Default.Check, null,
                        modifier = Modifier.size(12.dp), tint = Color.White)
                    stage.isCurrent  -> Box(Modifier.size(7.dp).background(Color.White, CircleShape))
                }
            }
            // The 22 dp connector keeps full opacity below a complete node and drops to 20% of the
            // node colour otherwise.
            if (!isLast) {
                Box(Modifier.width(2.dp).height(22.dp).background(
                    nodeColor.copy(alpha = if (stage.isComplete) 1f else 0.2f)
                ))
            }
        }
        Spacer(Modifier.width(10.dp))
        // SemiBold weight marks the current stage; the 2 dp top padding moves the label down
        // beside its 20 dp node.
        Text(
            text     = stage.name,
            modifier = Modifier.align(Alignment.Top).padding(top = 2.dp),
            style    = MaterialTheme.typography.bodySmall.copy(
                fontWeight = if (stage.isCurrent) FontWeight.SemiBold else FontWeight.Normal
            ),
            color = textColor
        )
    }
}

// ─── See All Applications card ────────────────────────────────────
@Composable
fun SeeAllApplicationsCard(
    hiddenCount: Int,
    onSeeAll: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The whole surface is clickable. Its fill and border are both the primary colour at low
    // alpha.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onSeeAll),
        shape  = RoundedCornerShape(14.dp),
        color  = OkoaMkenyaTheme.colors.primary.copy(alpha = 0.05f),
        border = BorderStroke(1.dp, OkoaMkenyaTheme.colors.primary.copy(alpha = 0.20f))
    ) {
        Row(
            modifier              = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment     = Alignment.CenterVertically
        ) {
            Row(
                verticalAlignment     = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Box(
                    modifier         = Modifier
                        .size(36.dp)
                        .background(OkoaMkenyaTheme.colors.primary.copy(alpha = 0.10f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.ListAlt,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = OkoaMkenyaTheme.colors.primary
                    )
                }
                Column(verticalArrangement = Arrangement.Top) {
                    Text(
                        text  = "View All Applications",
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                        color = OkoaMkenyaTheme.colors.primary
                    )
                    // The subtitle appears only for a positive count and is pluralised: 1 gives
                    // "+1 more application in history", while 4 gives "+4 more applications in
                    // history".
                    if (hiddenCount > 0) {
                        Text(
                            text  = "+$hiddenCount more application${if (hiddenCount > 1) "s" else ""} in history",
                            style = MaterialTheme.typography.bodySmall,
                            color = OkoaMkenyaTheme.colors.textSecondary
                        )
                    }
                }
            }
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = OkoaMkenyaTheme.colors.primary
            )
        }
    }
}

// ─── Helpers ──────────────────────────────────────────────────────
@Composable
private fun statusColor(statusColor: StatusColor): Color = when (statusColor) {
    // This is a when expression without an else branch, so a new StatusColor constant will not
    // compile until it is mapped here. WARNING uses a fixed colour instead of a theme colour.
    StatusColor.SUCCESS -> OkoaMkenyaTheme.colors.success
    StatusColor.WARNING -> Color(0xFFFFA000)
    StatusColor.INFO    -> OkoaMkenyaTheme.colors.primary
    StatusColor.ERROR   -> OkoaMkenyaTheme.colors.error
    StatusColor.NEUTRAL -> OkoaMkenyaTheme.colors.textSecondary
}

/**
 * Covers every action type without an else branch, so it has to be extended whenever
 * ApplicationActionType grows. Its result feeds the description row.
 */
private fun statusIcon(actionType: ApplicationActionType): ImageVector = when (actionType) {
    ApplicationActionType.GIVE_CONSENT       -> Icons.Default.HowToVote
    ApplicationActionType.WAIT_AGENT_REVIEW  -> Icons.Default.PersonSearch
    ApplicationActionType.WAIT_ADMIN_REVIEW  -> Icons.Default.AdminPanelSettings
    ApplicationActionType.WAIT_DISBURSEMENT  -> Icons.Default.AccountBalance
    ApplicationActionType.TRACK_LOAN         -> Icons.Default.TrendingUp
    ApplicationActionType.VIEW_DETAILS       -> Icons.Default.Visibility
    ApplicationActionType.NONE               -> Icons.Default.Cancel
}

/**
 * Only GIVE_CONSENT, TRACK_LOAN and VIEW_DETAILS get their own button icon. Every other type,
 * including the waiting states, falls back to Info.
 */
private fun actionIcon(actionType: ApplicationActionType): ImageVector = when (actionType) {
    ApplicationActionType.GIVE_CONSENT -> Icons.Default.CheckCircle
    ApplicationActionType.TRACK_LOAN   -> Icons.Default.TrendingUp
    ApplicationActionType.VIEW_DETAILS -> Icons.Default.ArrowForward
    else                               -> Icons.Default.Info
}

/**
 * Creates a new formatter on every call, fixed to the en-KE locale and the KES currency whatever
 * the device locale is, so amounts render the same on every device.
 */
private fun formatCurrency(amount: Double): String {
    val fmt = java.text.NumberFormat.getCurrencyInstance(java.util.Locale("en", "KE"))
    fmt.currency = java.util.Currency.getInstance("KES")
    return fmt.format(amount)
}
