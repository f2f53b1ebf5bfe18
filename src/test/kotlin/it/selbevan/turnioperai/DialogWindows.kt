package it.selbevan.turnioperai

import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.window.DialogWindowProvider

/**
 * Opening a Compose Dialog that holds text fields under Robolectric.
 *
 * A Compose Dialog window is WRAP_CONTENT wide, so ViewRootImpl (the preferred dialog width
 * trial in measureHierarchy, then DecorView's minimum width) measures its compose root with
 * several different constraints in every traversal. Each new constraint re-measures the text
 * fields, and CoreTextField stores a fresh layout result in snapshot state while measuring; the
 * text field's placement reads it, so every traversal leaves the dialog root with a pending
 * layout. On a device that pending layout is settled in the next draw, but Robolectric draws
 * nothing and the compose test rule's RobolectricIdlingStrategy answers every pending layout with
 * View.requestLayout(): a new traversal, new constraints, a new pending layout, until
 * "Compose did not get idle". Giving the dialog window a fixed (MATCH_PARENT) width makes the
 * root measure with one constraint, and the loop ends after one pass.
 */
object DialogWindows {
    /** Pins every open Compose dialog window that is still WRAP_CONTENT wide; returns how many. */
    fun pinOpenDialogs(): Int {
        var pinned = 0
        for (root in windowRoots()) {
            val compose = findComposeRoot(root) ?: continue
            val window = (compose.view.parent as? DialogWindowProvider)?.window ?: continue
            if (window.attributes.width == WindowManager.LayoutParams.WRAP_CONTENT) {
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, window.attributes.height)
                pinned++
            }
        }
        return pinned
    }

    private fun windowRoots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance)
        synchronized(global.getDeclaredField("mLock").apply { isAccessible = true }.get(instance)!!) {
            @Suppress("UNCHECKED_CAST")
            return ArrayList(views as List<View>)
        }
    }

    private fun findComposeRoot(view: View): ViewRootForTest? {
        if (view is ViewRootForTest) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findComposeRoot(view.getChildAt(i))?.let { return it }
        return null
    }
}

/**
 * Clicks [node], which opens a Compose dialog, and pins the dialog's window before the rule next
 * waits for idle (see [DialogWindows]). The clock is held for the click so that the dialog is
 * composed frame by frame until its window exists.
 */
fun AndroidComposeTestRule<*, *>.clickOpeningDialog(node: SemanticsNodeInteraction) {
    node.assertExists() // settle pending work first, while the clock still runs
    val autoAdvance = mainClock.autoAdvance
    mainClock.autoAdvance = false
    try {
        node.performClick()
        repeat(20) {
            mainClock.advanceTimeByFrame()
            if (DialogWindows.pinOpenDialogs() > 0) return
        }
        throw AssertionError("The click opened no Compose dialog window")
    } finally {
        mainClock.autoAdvance = autoAdvance
    }
}
