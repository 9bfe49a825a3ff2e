/*
 * Exercises the admin loan-product screens, listing, creating, editing and deleting, against
 * `TestBackend` with real ViewModels. Products are seeded and checked through the loan repository
 * as admin. Each name carries `tag` and goes into `made`, and `removeOwnProducts` deletes exactly
 * those names after every test. Navigation callbacks only write a route string into `went`, which
 * tests assert directly or wait on through `waitForRoute`. One test wires the list, form and
 * borrower catalogue into a real `NavHost` to follow a product from creation to the borrower's
 * view.
 */
package com.example.okoamkenya.ui.admin

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.core.os.bundleOf
import androidx.lifecycle.DEFAULT_ARGS_KEY
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.example.okoamkenya.AppViewModelProvider
import com.example.okoamkenya.OkoaMkenyaApplication
import com.example.okoamkenya.TestBackend
import com.example.okoamkenya.model.loans.InterestRateType
import com.example.okoamkenya.model.loans.products.InterestRatePeriod
import com.example.okoamkenya.model.loans.products.LoanProduct
import com.example.okoamkenya.model.loans.products.RepaymentFrequency
import com.example.okoamkenya.ui.loans.products.LoanProductsScreen
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The admin product jobs through their screens, real ViewModels and the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class AdminProductJobsTest {
    @get:Rule val compose = createComposeRule()
    private val container = ApplicationProvider.getApplicationContext<OkoaMkenyaApplication>().container
    private val products = container.loanRepository
    /**
     * The last six digits of `System.nanoTime()` make product names differ between runs. A value
     * ending in 123456 gives "Paused 123456".
     */
    private val tag = System.nanoTime().toString().takeLast(6)
    /**
     * Names are added before creation, so cleanup also covers a product whose screen-side save
     * succeeded after an assertion failed.
     */
    private val made = mutableListOf<String>()
    /**
     * The admin's bearer token, kept for the raw HTTP request that sets a product's status.
     */
    private var token = ""
    /**
     * The route the last navigation callback reported. It stays empty when no callback has fired.
     */
    private var went = ""

    @Before fun signInAsAdmin() {
        token = runBlocking { container.authRepository.login("admin@example.com", "Admin123!").getOrThrow().accessToken }
    }

    /** Deletes the products this test made (never the seed ones). */
    @After fun removeOwnProducts() = runBlocking {
        // Signs in as admin again because some tests end logged in as a borrower, and deletion
        // needs admin rights.
        signInAsAdmin()
        serverProducts().filter { it.name in made }.forEach { products.deleteLoanProduct(it.id) }
    }

    private fun serverProducts(): List<LoanProduct> = runBlocking { products.getAllLoanProducts(true).getOrThrow() }
    /**
     * `single` throws if the name matches zero products or more than one, which the unique `tag`
     * guards against.
     */
    private fun serverProduct(name: String) = serverProducts().single { it.name == name }

    private fun newProduct(name: String): LoanProduct = runBlocking {
        made += name
        products.createLoanProduct(
            name, "A product made by the tests", null, 1000.0, 10000.0, 3.0, 100.0, InterestRatePeriod.PER_MONTH,
            RepaymentFrequency.MONTHLY, InterestRateType.FLAT, 1, 3, null, null, null, null, null, false, false, "account_balance"
        ).getOrThrow()
    }

    /**
     * Exact-text match with no clock advance. It is used for headings and messages that need no
     * scrolling.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Lazy lists only compose rows near the viewport, so the scrollable container is scrolled to
     * the row. The scroll throws until the row exists, and `runCatching` turns that into a retry.
     * This needs exactly one scrollable node on screen.
     */
    private fun waitForListItem(text: String) = compose.waitUntil(10_000) {
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    /** Idles the main looper too, where the ViewModels' results arrive. */
    private fun waitForRoute(route: String) = compose.waitUntil(15_000) {
        // Advancing the clock as well as idling lets delayed save results reach the callback that
        // sets `went`.
        compose.waitForIdle(); compose.mainClock.advanceTimeBy(200); went == route
    }

    private fun show(content: @Composable () -> Unit) = compose.setContent { OkoaMkenyaTheme { content() } }

    /** The form as the edit route builds it: the ViewModel gets productId from the arguments. */
    private fun showForm(productId: Int? = null) = show {
        // The default owner in a compose test also supplies default creation extras, which are
        // copied here so the factory keeps what it normally receives.
        val owner = LocalViewModelStoreOwner.current as HasDefaultViewModelProviderFactory
        val extras = MutableCreationExtras(owner.defaultViewModelCreationExtras)
        // With no `productId` there are no arguments, and the form opens empty in create mode.
        if (productId != null) extras[DEFAULT_ARGS_KEY] = bundleOf("productId" to productId)
        LoanProductFormScreen(
            onNavigateToLogin = { went = "login" }, onNavigateBack = { went = "back" },
            viewModel = viewModel(factory = AppViewModelProvider.Factory, extras = extras)
        )
    }

    private fun type(label: String, text: String) =
        compose.onNodeWithText(label).performScrollTo().performTextReplacement(text)

    /**
     * Description and rate are fixed. Amounts and durations are strings so that inverted ranges
     * can be typed.
     */
    private fun fillForm(name: String, min: String, max: String, minMonths: String, maxMonths: String) {
        type("Product Name *", name)
        type("Description *", "Short loans for market traders")
        type("Minimum Amount *", min)
        type("Maximum Amount *", max)
        type("Rate *", "4")
        type("Min Duration (months) *", minMonths)
        type("Max Duration (months) *", maxMonths)
    }

    /**
     * The click action tells the button apart from other "Create Product" text such as a heading.
     */
    private fun clickCreate() = compose.onNode(hasText("Create Product") and hasClickAction()).performScrollTo().performClick()

    @Test
    fun manageListShowsInactiveOnRequestDeletesAndOpensProducts() {
        val inactive = newProduct("Paused $tag")
        val doomed = newProduct("Doomed $tag")
        // The status is changed by a raw PUT to the base URL read from the `okoa.baseUrl` system
        // property, with the admin token. The response code must be 200.
        val put = Request.Builder().url(System.getProperty("okoa.baseUrl") + "loan-products/${inactive.id}")
            .header("Authorization", "Bearer $token")
            .put("""{"status":"INACTIVE"}""".toRequestBody("application/json".toMediaType())).build()
        assertEquals(200, OkHttpClient().newCall(put).execute().use { it.code })

        show {
            ManageLoanProductsScreen(
                upPress = { went = "back" }, onCreateProductClick = { went = "create" },
                onViewProductDetails = { went = "edit/$it" }, onNavigateToLogin = { went = "login" }
            )
        }
        waitForListItem(doomed.name)
        // A freshly opened list hides inactive products until the toggle is switched on.
        assertTrue(compose.onAllNodes(hasText(inactive.name)).fetchSemanticsNodes().isEmpty())
        // `onNode` requires the inactive-products switch to be the only toggleable node on the
        // list screen.
        compose.onNode(isToggleable()).performClick()
        waitForListItem(inactive.name)
        waitFor("INACTIVE")

        waitForListItem(doomed.name)
        // The delete icon is found by its per-product content description, and the dialog's
        // "Delete" button then confirms it.
        compose.onNodeWithContentDescription("Delete ${doomed.name}").performClick()
        compose.onNodeWithText("Delete").performClick()
        // The row must leave the list before the server is checked, so the check does not race the
        // deletion.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(doomed.name)).fetchSemanticsNodes().isEmpty() }
        assertTrue(serverProducts().none { it.id == doomed.id })

        waitForListItem(inactive.name)
        // Tapping a row reports `edit/<id>` and the create button reports `create`; these route
        // strings are what the callbacks write.
        compose.onNodeWithText(inactive.name).performClick()
        assertEquals("edit/${inactive.id}", went)
        compose.onNodeWithText("Create Product").performClick()
        assertEquals("create", went)
    }

    @Test
    fun createFormSendsTheProductAndTheListShowsItOnReturn() {
        val name = "Market Days $tag".also { made += it }
        // Assigned during composition and used afterwards to move to the borrower route.
        lateinit var nav: NavHostController
        show {
            nav = rememberNavController()
            NavHost(nav, "list") {
                composable("list") {
                    ManageLoanProductsScreen(upPress = {}, onCreateProductClick = { nav.navigate("form") },
                        onViewProductDetails = {}, onNavigateToLogin = { went = "login" })
                }
                composable("form") { LoanProductFormScreen(onNavigateToLogin = { went = "login" }, onNavigateBack = { nav.popBackStack() }) }
                // The borrower catalogue is registered up front so the same `NavHost` can show the
                // new product as a borrower sees it.
                composable("borrower") { LoanProductsScreen(onNavigateToProductDetails = {}, onNavigateToMyApplications = {}, onNavigateToLogin = {}) }
            }
        }
        // A seed product appearing means the list has finished its first load.
        waitForListItem("Salary Advance")
        compose.onNodeWithText("Create Product").performClick()
        fillForm(name, "2000", "20000", "1", "4")
        // An empty flat fee must be saved as 0.0, as the assertion further down checks.
        type("Flat Interest Fee (KES)", "") // left empty, as its placeholder "0" invites
        // The dropdown is opened by its content description, and the "WEEKLY" option then appears
        // in the menu.
        compose.onNodeWithContentDescription("Repayment Frequency *").performScrollTo().performClick()
        compose.onNodeWithText("WEEKLY").performClick()
        compose.onNodeWithText("Requires guarantor").performScrollTo()
        // Scrolling to the guarantor label composes its switch, which is then the last toggleable
        // node. It starts on, and the click turns it off, so `requiresGuarantor` is saved as
        // false.
        compose.onAllNodes(isToggleable()).onLast().assertIsOn().performClick() // the last switch, beside its label
        clickCreate()
        // The list's "Show inactive products" label shows that the form popped back after saving.
        compose.waitUntil(15_000) {
            compose.mainClock.advanceTimeBy(200); compose.onAllNodes(hasText("Show inactive products")).fetchSemanticsNodes().isNotEmpty()
        }
        waitForListItem(name)
        val saved = serverProduct(name)
        assertEquals(listOf(2000.0, 20000.0, 4.0), listOf(saved.minAmount, saved.maxAmount, saved.interestRate))
        assertEquals(listOf(1, 4), listOf(saved.minDurationMonths, saved.maxDurationMonths))
        assertEquals(RepaymentFrequency.WEEKLY, saved.repaymentFrequency)
        assertEquals(false, saved.requiresGuarantor)
        assertEquals(0.0, saved.interestFeeFlat, 0.0)

        runBlocking { container.authRepository.login("borrower@example.com", "Borrower123!").getOrThrow() }
        // `runOnIdle` runs the navigation on the UI thread once composition is idle.
        compose.runOnIdle { nav.navigate("borrower") }
        waitForListItem(name)
        // The new product has no guarantor badge. The seed product checked next shows the badge,
        // which proves the label renders at all.
        assertTrue(compose.onAllNodes(hasText(name) and hasText("Guarantor required")).fetchSemanticsNodes().isEmpty())
        waitForListItem("Biashara Boost")
        compose.onNode(hasText("Biashara Boost") and hasText("Guarantor required")).assertExists()
    }

    @Test
    fun editFormLoadsTheProductAndUpdatesIt() {
        val product = newProduct("Edit Me $tag")
        showForm(product.id)
        waitFor("Edit Product")
        waitFor(product.name)
        type("Maximum Amount *", "30000")
        compose.onNodeWithText("Update Product").performScrollTo().performClick()
        // Reaching "back" means the update returned and the form called `onNavigateBack`.
        waitForRoute("back")
        val saved = serverProduct(product.name)
        assertEquals(30000.0, saved.maxAmount, 0.0)
        // The minimum amount was never touched, so it must keep its original 1000.0 after the
        // partial edit.
        assertEquals(1000.0, saved.minAmount, 0.0)
    }

    @Test
    fun formRefusesMinAboveMaxAndShowsTheServerRefusingANonAdmin() {
        showForm()
        // Both pairs are inverted: amounts 5000 > 1000 and months 13 > 12. Each pair shows its own
        // validation message, and nothing is sent.
        fillForm("Upside Down $tag", "5000", "1000", "13", "12")
        clickCreate()
        waitFor("Maximum must be greater than minimum")
        waitFor("Maximum must be greater than or equal to minimum")
        assertTrue(serverProducts().none { it.name == "Upside Down $tag" })

        // Logging in as a borrower after the form is built makes the next save go out with
        // non-admin rights.
        runBlocking { container.authRepository.login("borrower@example.com", "Borrower123!").getOrThrow() }
        type("Maximum Amount *", "9000")
        // Raising the maxima to 9000 and 14 clears local validation, so the request reaches the
        // server and is refused.
        type("Max Duration (months) *", "14")
        clickCreate()
        waitFor("You don't have permission to access this resource")
        // No navigation happens after a refusal, so `went` keeps its empty start value.
        assertEquals("", went)
        assertTrue(serverProducts().none { it.name == "Upside Down $tag" })
    }

    companion object {
        @BeforeClass @JvmStatic fun backend() = TestBackend.start()
    }
}
