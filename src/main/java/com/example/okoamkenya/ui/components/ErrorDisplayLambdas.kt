package com.example.okoamkenya.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/*
 * The three button-row contents that `ComposableSingletons$ErrorDisplayKt` wraps, in the compiled form that
 * file names them by (a class per lambda, with an INSTANCE): the labels of an error display's retry, dismiss
 * and sign-in buttons.
 */

internal class `ComposableSingletons$ErrorDisplayKt$1` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) = label("Retry", composer, changed)
    companion object { @JvmField val INSTANCE = `ComposableSingletons$ErrorDisplayKt$1`() }
}

internal class `ComposableSingletons$ErrorDisplayKt$2` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) = label("Dismiss", composer, changed)
    companion object { @JvmField val INSTANCE = `ComposableSingletons$ErrorDisplayKt$2`() }
}

internal class `ComposableSingletons$ErrorDisplayKt$3` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) = label("Login", composer, changed)
    companion object { @JvmField val INSTANCE = `ComposableSingletons$ErrorDisplayKt$3`() }
}

/** Runs a composable Text in the caller's composer, as the compiled lambdas do. */
@Suppress("UNCHECKED_CAST")
private fun label(text: String, composer: Composer, changed: Int) {
    val content: @Composable () -> Unit = { Text(text) }
    (content as (Composer, Int) -> Unit)(composer, changed)
}
