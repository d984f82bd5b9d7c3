package com.garvimex.theme

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Design-system colours: fixed palette values plus light/dark pairs chosen by `isDark`. */
object DS {
    val blue50 = Color(0xFFEFF6FF)
    val blue400 = Color(0xFF60A5FA)
    val blue600 = Color(0xFF2563EB)
    val blue700 = Color(0xFF1D4ED8)
    val green400 = Color(0xFF4ADE80)
    val green600 = Color(0xFF16A34A)
    val red100 = Color(0xFFFEE2E2)
    val red600 = Color(0xFFDC2626)
    val red900bg = Color(0xFF3B1219)
    val warningAmber = Color(0xFFD97706)
    val textPrimaryLight = Color(0xFF0F172A)

    private val textPrimaryDark = Color(0xFFF1F5F9)

    fun textPrimary(isDark: Boolean): Color = if (isDark) textPrimaryDark else textPrimaryLight
    fun textMuted(isDark: Boolean): Color = if (isDark) Color(0xFF94A3B8) else Color(0xFF64748B)
    fun textSub(isDark: Boolean): Color = if (isDark) Color(0xFFCBD5E1) else Color(0xFF334155)
    fun surface(isDark: Boolean): Color = if (isDark) Color(0xFF1E293B) else Color.White
    fun border(isDark: Boolean): Color = if (isDark) Color(0xFF334155) else Color(0xFFE2E8F0)
    fun buttonSecondaryBaseBg(isDark: Boolean): Color = if (isDark) Color(0xFF334155) else Color(0xFFF1F5F9)
    fun progressTrackColor(isDark: Boolean): Color = if (isDark) Color(0xFF334155) else Color(0xFFDBEAFE)
    fun dangerFg(isDark: Boolean): Color = if (isDark) Color(0xFFF87171) else red600
    fun dangerFill(isDark: Boolean): Color = if (isDark) red900bg else red100
    fun blue(isDark: Boolean): Color = if (isDark) blue400 else blue600

    /** Inner (nested) container background, one step off [surface]. */
    internal fun innerSurface(isDark: Boolean): Color = if (isDark) Color(0xFF0F172A) else Color(0xFFF8FAFC)
}

object Dimens {
    val xs: Dp = 4.dp
    val sm: Dp = 8.dp
}

object Radius {
    val controlShape: Shape = RoundedCornerShape(10.dp)
    val chipShape: Shape = RoundedCornerShape(8.dp)
    val microShape: Shape = RoundedCornerShape(4.dp)
}

/** Paddings for dropdown menus: around the item column and inside each item. */
object DsMenuDefaults {
    val contentPadding: PaddingValues = PaddingValues(vertical = 4.dp)
    val itemPadding: PaddingValues = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
}

/** Look of [DsCompactOutlinedField]: Threshold is the denser one used for min/max and preset fields. */
enum class DsTextFieldVariant { Default, Threshold }

/** Slate heading colour for section titles. */
fun AppSlate(isDark: Boolean): Color = if (isDark) Color(0xFFE2E8F0) else Color(0xFF334155)
