package com.example.okoamkenya.ui.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.okoamkenya.AppViewModelProvider
import com.example.okoamkenya.model.loans.products.LoanProduct
import com.example.okoamkenya.model.loans.products.LoanProductStatus
import com.example.okoamkenya.ui.admin.applications.OnResume
import com.example.okoamkenya.ui.profile.ProfileTopBar
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import unnamed.AppScaffold
import unnamed.rememberAppScaffoldState

/**
 * Admin list of loan products: a switch adds the inactive ones, a card opens the product for
 * editing, its bin asks before deleting. Without a session onNavigateToLogin leads to login.
 */
@Composable
fun ManageLoanProductsScreen(
    upPress: () -> Unit,
    onCreateProductClick: () -> Unit,
    onViewProductDetails: (Int) -> Unit,
    onNavigateToLogin: () -> Unit,
    viewModel: ManageLoanProductsViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    val uiState by viewModel.uiState.collectAsState()
    val scaffoldState = rememberAppScaffoldState()
    var toDelete by remember { mutableStateOf<LoanProduct?>(null) }

    LaunchedEffect(Unit) { viewModel.checkAuthentication() }
    // Back from the product form, the list shows what the server holds; the first load is init's.
    OnResume { if (!viewModel.uiState.value.isLoading) viewModel.refresh() }

    LaunchedEffect(uiState.sessionExpired) {
        if (uiState.sessionExpired) {
            viewModel.onSessionExpiredHandled()
            onNavigateToLogin()
        }
    }

    toDelete?.let { product ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            title = { Text("Delete product?") },
            text = { Text("Delete ${product.name}?") },
            confirmButton = {
                TextButton(onClick = { toDelete = null; viewModel.deleteProduct(product.id) }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { toDelete = null }) { Text("Cancel") } }
        )
    }

    AppScaffold(
        snackbarHostState = scaffoldState.snackbarHostState,
        topBar = { ProfileTopBar("Loan Products", upPress) },
        containerColor = OkoaMkenyaTheme.colors.background
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Show inactive products", modifier = Modifier.weight(1f))
                Switch(checked = uiState.showInactive, onCheckedChange = { viewModel.toggleShowInactive() })
            }
            Button(onClick = onCreateProductClick, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Default.Add, contentDescription = null)
                Text("Create Product")
            }
            if (uiState.isRefreshing) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            uiState.error?.let { error ->
                Text(error, color = OkoaMkenyaTheme.colors.error)
                TextButton(onClick = viewModel::refresh) { Text("Retry") }
            }
            when {
                uiState.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                uiState.products.isEmpty() -> Text("No loan products yet")
                else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(uiState.products, key = { it.id }) { product ->
                        ProductCard(product, { onViewProductDetails(product.id) }, { toDelete = product })
                    }
                }
            }
        }
    }
}

@Composable
private fun ProductCard(product: LoanProduct, onClick: () -> Unit, onDelete: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = OkoaMkenyaTheme.colors.surface)
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(product.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                if (product.status != LoanProductStatus.ACTIVE) {
                    Text(product.status.name, color = OkoaMkenyaTheme.colors.error)
                }
                Text(
                    "KES ${"%,.0f".format(product.minAmount)} - ${"%,.0f".format(product.maxAmount)}",
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    "${product.getInterestRateDisplay()} · ${product.minDurationMonths}-${product.maxDurationMonths} months",
                    style = MaterialTheme.typography.bodySmall,
                    color = OkoaMkenyaTheme.colors.textSecondary
                )
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, contentDescription = "Delete ${product.name}", tint = OkoaMkenyaTheme.colors.error)
            }
        }
    }
}
