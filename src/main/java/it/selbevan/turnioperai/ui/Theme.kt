/*
 * Defines the app's fixed color palette and builds the Material 3 theme that every screen is
 * wrapped in. TurniOperaiTheme picks a dark or light color scheme from the chosen AppThemeMode. It
 * also multiplies the system font scale by a user percentage through LocalDensity, so every sp
 * size below it grows or shrinks together. The ShiftType extensions map each shift to a pale fill
 * and a strong text color taken from the palette.
 */
package it.selbevan.turnioperai.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import it.selbevan.turnioperai.data.AppStore
import it.selbevan.turnioperai.model.AppThemeMode
import it.selbevan.turnioperai.model.ShiftType

/**
 * Brand and base colors that the light scheme below draws on.
 */
val Navy = Color(0xFF15366A)
val ActionBlue = Color(0xFF245CCD)
val AppBg = Color(0xFFF3F6FC)
val CardBg = Color(0xFFFFFFFF)
val Border = Color(0xFFD9DDE6)
val Ink = Color(0xFF20242C)

/**
 * Each pair gives a pale fill (the Bg name) and a strong color readable on that fill, for the
 * ShiftType mappings at the end; Purple and PurpleBg also serve as the light scheme's secondary
 * colors.
 */
val MorningBg = Color(0xFFFFD6D5)
val Morning = Color(0xFFB72D35)
val AfternoonBg = Color(0xFFFFE0AE)
val Afternoon = Color(0xFFA34800)
val NightBg = Color(0xFFC8DBFA)
val Night = Color(0xFF173E7A)
val RestBg = Color(0xFFE9EDF3)
val Rest = Color(0xFF46566E)
val PurpleBg = Color(0xFFE7D6FB)
val Purple = Color(0xFF6832A7)
val AquaBg = Color(0xFFC8EFE7)
val Aqua = Color(0xFF076B61)
val SickBg = Color(0xFFFFDADD)
val Sick = Color(0xFFB42335)
val PermissionBg = Color(0xFFFFE3C8)
val Permission = Color(0xFF9B4E00)
val OtherBg = Color(0xFFE8E8EC)
val Other = Color(0xFF55515D)

/**
 * Corner shapes of cards (Round) and of chips, cells and small surfaces (SmallRound).
 */
val Round = RoundedCornerShape(24.dp)
val SmallRound = RoundedCornerShape(14.dp)

/**
 * Used as surfaceVariant in the light scheme.
 */
val SoftLavender = Color(0xFFEBF0F8)

/**
 * Every text style in appTypography reads this family, so changing it here changes all text styles
 * at once.
 */
val AppFont = FontFamily.Default

/**
 * Starts from the Material 3 default styles and replaces only fontFamily in each of the fifteen,
 * so sizes, weights and spacing stay the defaults; it is rebuilt on each recomposition of the
 * theme.
 */
private fun appTypography(): Typography {
    val base = Typography()
    return Typography(
        displayLarge    = base.displayLarge.copy(fontFamily = AppFont),
        displayMedium   = base.displayMedium.copy(fontFamily = AppFont),
        displaySmall    = base.displaySmall.copy(fontFamily = AppFont),
        headlineLarge   = base.headlineLarge.copy(fontFamily = AppFont),
        headlineMedium  = base.headlineMedium.copy(fontFamily = AppFont),
        headlineSmall   = base.headlineSmall.copy(fontFamily = AppFont),
        titleLarge      = base.titleLarge.copy(fontFamily = AppFont),
        titleMedium     = base.titleMedium.copy(fontFamily = AppFont),
        titleSmall      = base.titleSmall.copy(fontFamily = AppFont),
        bodyLarge       = base.bodyLarge.copy(fontFamily = AppFont),
        bodyMedium      = base.bodyMedium.copy(fontFamily = AppFont),
        bodySmall       = base.bodySmall.copy(fontFamily = AppFont),
        labelLarge      = base.labelLarge.copy(fontFamily = AppFont),
        labelMedium     = base.labelMedium.copy(fontFamily = AppFont),
        labelSmall      = base.labelSmall.copy(fontFamily = AppFont)
    )
}

@Composable
fun TurniOperaiTheme(
    mode: AppThemeMode,
    fontScalePercent: Int = 100,
    content: @Composable () -> Unit
) {
    // SYSTEM is read during composition, so the theme recomposes when the device's dark setting
    // changes.
    val dark = when (mode) {
        AppThemeMode.DARK   -> true
        AppThemeMode.LIGHT  -> false
        AppThemeMode.SYSTEM -> isSystemInDarkTheme()
    }

    // Material roles not listed here keep the darkColorScheme defaults; the shift colors below
    // ignore the scheme and look the same in dark mode.
    val scheme = if (dark) {
        darkColorScheme(
            primary = Color(0xFFA9C5FF),
            onPrimary = Color(0xFF082B72),
            primaryContainer = Color(0xFF213C68),
            onPrimaryContainer = Color(0xFFE0EBFF),
            secondary = Color(0xFFCBB7F0),
            secondaryContainer = Color(0xFF39304F),
            onSecondaryContainer = Color(0xFFEBDEFF),
            background = Color(0xFF121318),
            onBackground = Color(0xFFE8ECF4),
            surface = Color(0xFF1C1D23),
            onSurface = Color(0xFFE8ECF4),
            surfaceVariant = Color(0xFF292A31),
            onSurfaceVariant = Color(0xFFC1CBDA),
            outlineVariant = Color(0xFF3C475B)
        )
    } else {
        lightColorScheme(
            primary = ActionBlue,
            onPrimary = Color.White,
            primaryContainer = Color(0xFFE0EBFF),
            onPrimaryContainer = Navy,
            secondary = Purple,
            secondaryContainer = PurpleBg,
            onSecondaryContainer = Purple,
            background = AppBg,
            onBackground = Ink,
            surface = CardBg,
            onSurface = Ink,
            surfaceVariant = SoftLavender,
            onSurfaceVariant = Color(0xFF52627A),
            outlineVariant = Border
        )
    }

    // The app font scale (clamped to 80–130%) is applied on top of the system font scale.
    val systemDensity = LocalDensity.current
    // For example, 150 is clamped to 130, giving 1.3; with a system fontScale of 1.15 the result
    // is 1.495.
    val appScale = fontScalePercent.coerceIn(AppStore.MIN_FONT_SCALE, AppStore.MAX_FONT_SCALE) / 100f
    // Only fontScale changes, so dp sizes stay the same and only sp-based text is resized.
    val adjustedDensity = Density(
        density = systemDensity.density,
        fontScale = systemDensity.fontScale * appScale
    )
    // The provider must wrap MaterialTheme so that all content below it sees the adjusted density.
    CompositionLocalProvider(LocalDensity provides adjustedDensity) {
        MaterialTheme(
            colorScheme = scheme,
            shapes = Shapes(
                small = SmallRound,
                medium = SmallRound,
                large = Round,
                extraLarge = Round
            ),
            typography = appTypography(),
            content = content
        )
    }
}

/**
 * The when is an expression with no else branch, so a new ShiftType constant fails to compile
 * until it is mapped here and in foregroundColor; ROL uses an inline light blue rather than a
 * named palette color.
 */
fun ShiftType.backgroundColor(): Color = when (this) {
    ShiftType.MORNING -> MorningBg
    ShiftType.AFTERNOON -> AfternoonBg
    ShiftType.NIGHT -> NightBg
    ShiftType.DAILY -> AquaBg
    ShiftType.REST -> RestBg
    ShiftType.HOLIDAY -> PurpleBg
    ShiftType.PERMISSION -> PermissionBg
    ShiftType.ROL -> Color(0xFFD7E7FF)
    ShiftType.SICK -> SickBg
    ShiftType.OTHER -> OtherBg
}

fun ShiftType.foregroundColor(): Color = when (this) {
    ShiftType.MORNING -> Morning
    ShiftType.AFTERNOON -> Afternoon
    ShiftType.NIGHT -> Night
    ShiftType.DAILY -> Aqua
    ShiftType.REST -> Rest
    ShiftType.HOLIDAY -> Purple
    ShiftType.PERMISSION -> Permission
    // ROL shares NIGHT's text color, so the two differ only by their background.
    ShiftType.ROL -> Night
    ShiftType.SICK -> Sick
    ShiftType.OTHER -> Other
}

/**
 * Calendar cell colour, one per shift kind, as ARGB for Color(Long). CalendarScreen picks dark text
 * above luminance 0.45 and light text below, so each colour sits clearly on one side of it.
 */
fun ShiftType.colorRgb(): Long = when (this) {
    ShiftType.MORNING -> 0xFFF6A5A0
    ShiftType.AFTERNOON -> 0xFFFFC46B
    ShiftType.NIGHT -> 0xFF23467F
    ShiftType.DAILY -> 0xFF6FD3C1
    ShiftType.REST -> 0xFFD5DBE4
    ShiftType.HOLIDAY -> 0xFF6832A7
    ShiftType.PERMISSION -> 0xFFFFB77D
    ShiftType.ROL -> 0xFF9CC2F5
    ShiftType.SICK -> 0xFFB42335
    ShiftType.OTHER -> 0xFF55515D
}
