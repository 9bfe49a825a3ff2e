package com.example.okoamkenya.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Holds the shared composable lambdas used by the error display, created once with fixed keys.
object `ComposableSingletons$ErrorDisplayKt` {

    /**
     * Each key identifies its lambda's group in composition, so keep the keys distinct and
     * unchanged; false means the instance does not track changes, since each block is a shared
     * singleton.
     */
    @Suppress("UNCHECKED_CAST")
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1031196260,
        false, `ComposableSingletons$ErrorDisplayKt$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The cast lets the lambda serve as RowScope content taking the Composer and an Int of change
     * flags.
     */
    @Suppress("UNCHECKED_CAST")
    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1925884235,
        false, `ComposableSingletons$ErrorDisplayKt$2`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    @Suppress("UNCHECKED_CAST")
    internal val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1258412916,
        false, `ComposableSingletons$ErrorDisplayKt$3`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
}
