package com.example.okoamkenya

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Extension function to queries for [Application] object and returns an instance of
 * [OkoaMkenyaApplication].
 */
fun CreationExtras.okoaApplication(): OkoaMkenyaApplication =
    (this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as OkoaMkenyaApplication)
