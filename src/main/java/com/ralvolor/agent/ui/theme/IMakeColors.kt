package com.ralvolor.agent.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The app's single dark palette. Plain values rather than composables, so enum initialisers
 * (MenuDestination's tints) can read them. Text colours are light enough to stay readable on
 * [background], [card] and [cardFill].
 */
object IMakeColors {
    // Surfaces
    val background = Color(0xFF0E0F13)
    val card = Color(0xFF1B1D24)
    val cardFill = Color(0xFF16181E)
    val cardStroke = Color(0xFF2C2F38)
    val hairline = Color(0x33FFFFFF)

    // Text
    val textPrimary = Color(0xFFF4F5F7)
    val textSecondary = Color(0xFFB3B7C2)
    val textTertiary = Color(0xFF8A8F9C)

    // Brand
    val accent = Color(0xFF7C5CFF)
    val primary = Color(0xFF4F8BFF)

    // Session states
    val failed = Color(0xFFFF5C5C)
    val done = Color(0xFF34C77B)
    val running = Color(0xFF4FA3FF)
    val waiting = Color(0xFFFFB020)
    val idle = Color(0xFF8A8F9C)

    // Semantic
    val info = Color(0xFF5AC8FA)
    val warn = Color(0xFFFFC043)
    val success = Color(0xFF34C77B)
    val danger = Color(0xFFFF453A)

    // Decorative
    val spark = Color(0xFFFF7AD9)
    val scopeBlue = Color(0xFF3D7CFF)
    val gold = Color(0xFFFFC94A)
    val chatTint = Color(0xFF3A7BFF)
    val faceTint = Color(0xFFE0568A)
}
