/*
 * Each label class ignores its RowScope and forwards the Composer and change flags to label, which
 * invokes a Text lambda with them, so the Text is emitted inside whatever group the calling
 * composer has open. The INSTANCE fields are the single objects that ErrorDisplayButtonLabels
 * passes to composableLambdaInstance.
 */
package com.example.okoamkenya.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/*
 * The three button-row contents that ErrorDisplayButtonLabels wraps, a class per lambda with an INSTANCE:
 * the labels of an error display's retry, dismiss and sign-in buttons.
 */

internal class RetryLabel : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) = label("Retry", composer, changed)
    companion object { @JvmField val INSTANCE = RetryLabel() }
}

internal class DismissLabel : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) = label("Dismiss", composer, changed)
    companion object { @JvmField val INSTANCE = DismissLabel() }
}

internal class LoginLabel : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) = label("Login", composer, changed)
    companion object { @JvmField val INSTANCE = LoginLabel() }
}

/** Runs a composable Text in the caller's composer, as the compiled lambdas do. */
@Suppress("UNCHECKED_CAST")
private fun label(text: String, composer: Composer, changed: Int) {
    // A new lambda is made on each call; the cast lets it be called with the caller's composer and
    // changed bits as plain arguments.
    val content: @Composable () -> Unit = { Text(text) }
    (content as (Composer, Int) -> Unit)(composer, changed)
}
