/*
 * Shared Compose colours, given as ARGB longs with alpha in the top byte. The first six are
 * opaque, while glass and stroke are white with partial alpha.
 */
package com.torrolio.vpn.ui.theme

import androidx.compose.ui.graphics.Color

val ink = Color(0xFFF2F6F8)
val muted = Color(0xFFA9BAC4)
val teal = Color(0xFF2EC4B6)
val amber = Color(0xFFF2A522)
val connected = Color(0xFF3DDC84)
val disconnected = Color(0xFFE5484D)
val glass = Color(0x33FFFFFF)
val stroke = Color(0x4DFFFFFF)
