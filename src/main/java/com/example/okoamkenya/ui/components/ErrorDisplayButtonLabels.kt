/*
 * Turns the three label classes of ErrorDisplayLambdas into Compose lambda instances, built once
 * when the object is first used and then shared; each is ready for a button's RowScope content
 * slot.
 */
package com.example.okoamkenya.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Holds the shared composable lambdas used by the error display, created once with fixed keys.
object ErrorDisplayButtonLabels {

    /**
     * Each key identifies its lambda's group in composition, so keep the keys distinct and
     * unchanged; false means the instance does not track changes, since each block is a shared
     * singleton.
     */
    @Suppress("UNCHECKED_CAST")
    internal val retryLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1031196260,
        false, RetryLabel.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The cast lets the lambda serve as RowScope content taking the Composer and an Int of change
     * flags.
     */
    @Suppress("UNCHECKED_CAST")
    internal val dismissLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1925884235,
        false, DismissLabel.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * loginLabel wraps LoginLabel.INSTANCE the same way, and its key must differ from the retry
     * and dismiss keys above; a new label needs a new class with an INSTANCE and its own distinct
     * key here.
     */
    @Suppress("UNCHECKED_CAST")
    internal val loginLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1258412916,
        false, LoginLabel.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
}
