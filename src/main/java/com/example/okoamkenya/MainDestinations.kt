/*
 * Groups route prefixes and argument keys as string constants. Several of them hold the same
 * literals that AppState's navigate calls build inline, such as loans/products, admin/agent and
 * agent/review. Changing a value here therefore does not change those calls, and the two must be
 * kept in step by hand.
 */
package com.example.okoamkenya

object MainDestinations {
    const val HOME_ROUTE = "home"
    const val LOAN_PRODUCT_ROUTE = "loans/products"
    const val MY_LOANS_ROUTE = "loans/my-loans"
    const val MY_APPLICATIONS_ROUTE = "loans/my-applications"
    const val LOAN_DETAIL_ROUTE = "loans/details"
    const val APPLY_LOAN_ROUTE = "loans/apply"
    const val DOCUMENTS_ROUTE = "documents"
    const val NOTIFICATIONS_ROUTE = "notifications"
    const val SECURITY_ROUTE = "security"
    const val HELP_ROUTE = "help"
    const val ABOUT_ROUTE = "about"
    const val VERIFY_RESET_CODE = "verify_reset_code/email"
    const val RESET_PASSWORD = "reset_password/email/code"
    const val COMPLETE_PROFILE_ROUTE = "complete_profile"
    const val EMAIL_VERIFICATION_ROUTE = "auth/email-verification"
    const val PAYMENT_HISTORY = "payment_history"


    const val ADMIN_AGENT_ROUTE = "admin/agent"
    const val ADMIN_AGENT_DETAIL_ROUTE = "admin/agent/detail"
    const val ADMIN_COMMISSIONS_ROUTE = "admin/commissions"
    const val ADMIN_APPLICATIONS_ROUTE = "admin/applications"
    const val ADMIN_APPLICATION_DETAIL_ROUTE = "admin/applications/details"

    const val CREATE_AGENT = "create/agent"

    const val AGENT_DASHBOARD_ROUTE = "agent/dashboard"
    const val AGENT_REFERRAL_ROUTE = "agent/referral"
    const val AGENT_COMMISSION_ROUTE = "agent/commission"


    //change your password route
    const val CHANGE_PASSWORD_ROUTE = "change_password"

    //forgot password
    const val FORGOT_PASSWORD = "forgot_password"

    //agent review
    const val AGENT_REVIEW_ROUTE = "agent/review"
    const val AGENT_REVIEW_DETAIL_ROUTE = "agent/review/detail"

    const val CONSENTS = "consents"


    //Loan Payment route
    const val LOAN_PAYMENT_ROUTE = "loan/payment"


    //admin route to manage products
    const val ADMIN_MANAGE_PRODUCTS_ROUTE = "admin/products/manage"
    //admin route to create a product
    const val ADMIN_CREATE_PRODUCT_ROUTE = "admin/products/create"

    const val ADMIN_EDIT_PRODUCT_ROUTE = "admin/products/edit"

    //camera route
    const val CAMERA_ROUTE = "camera"

    //necessary arguments
    const val AGENT_ID = "agentId"
    const val LOAN_ID = "loanId"

    /**
     * Holds the same string as LOAN_ID, so a lookup through either constant reads the same
     * argument.
     */
    const val LOAN_PRODUCT_ID_KEY = "loanId"

    /**
     * Same names as the query keys navigateToApplyLoan writes, e.g. loanAmount=5000.0.
     */
    const val LOAN_AMOUNT_KEY = "loanAmount"
    const val LOAN_DURATION_KEY = "loanDuration"

    const val DOCUMENT_SIDE_KEY = "documentSide"
    const val DOCUMENT_TYPE_KEY = "documentType"

    const val APPLICATION_DETAILS_ROUTE ="applications/details"
    /**
     * Same name as the query key navigateToReapplyLoan adds after the apply route.
     */
    const val APPLICATION_ID_KEY ="applicationId"

    /**
     * Prefix of the route navigateApplyToCamera builds, followed by the document type name.
     */
    const val APPLY_CAMERA = "apply_camera"
    /**
     * Same name as the frequency query key navigateToApplyLoan writes.
     */
    const val REPAYMENT_FREQUENCY_KEY = "repayment_frequency_key"

    const val PRODUCT_ID_KEY = "productId"

    const val EMAIL_KEY = "email"

    const val REFERRAL_USER_ID = "referralUserId"


}
