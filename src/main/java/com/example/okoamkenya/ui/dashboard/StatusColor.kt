package com.example.okoamkenya.ui.dashboard

// ── STATUS COLOR ──────────────────────────────────────────────────────────────
enum class StatusColor { SUCCESS, WARNING, INFO, ERROR, NEUTRAL }
