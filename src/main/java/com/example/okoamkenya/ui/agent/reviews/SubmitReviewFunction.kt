/*
 * Lets review submission be passed as a plain () -> Unit callback.
 */
package com.example.okoamkenya.ui.agent.reviews

class SubmitReviewFunction(
    private val viewModel: AgentReviewDetailViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.submitReview()
    }
}
