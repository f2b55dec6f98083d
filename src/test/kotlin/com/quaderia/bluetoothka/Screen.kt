package com.quaderia.bluetoothka

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// Test helper: reads and drives the Compose content of an activity and of its open dialog through
// their semantics, as a person's taps, drags and typing would.
class Screen(private val activity: Activity) {
    private fun root(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }

    private fun nodes(): List<SemanticsNode> {
        val views = mutableListOf(activity.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { views += it.window!!.decorView }
        return views.mapNotNull(::root).flatMap { owner ->
            owner.semanticsOwner.getAllSemanticsNodes(true).sortedWith(compareBy({ it.boundsInRoot.top }, { it.boundsInRoot.left }))
        }
    }

    private fun textOf(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text }

    fun texts() = nodes().map(::textOf).filter { it.isNotEmpty() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Taps the index-th node whose text starts with `text`
    fun click(text: String, index: Int = 0) {
        nodes().filter { textOf(it).startsWith(text) }[index].config[SemanticsActions.OnClick].action!!()
        idle()
    }

    // Drags the index-th slider to value and lets go
    fun slide(index: Int, value: Float) {
        nodes().filter { SemanticsActions.SetProgress in it.config }[index].config[SemanticsActions.SetProgress].action!!(value)
        idle()
    }

    fun type(text: String) {
        nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        idle()
    }
}
