// The start: runs the app's own MonqetApplication and MainActivity under Robolectric, against the
// backend stand-in in stubs/, and prints the texts the screen shows. Run it with
//   bash stubs/db.sh && mvn -q test -Dtest=StartApp
package com.weldezo.monqet

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        StandIn.start()
        ActivityScenario.launch(MainActivity::class.java)
        // Past the blank screen shown while the session loads: the login screen or the home screen.
        compose.waitUntil(20_000) {
            listOf("Sign in", "Spent today").any { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
        }
        compose.waitForIdle()
        println("==== Monqet: the screen shows ====")
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { printTexts(it) }
        println("==================================")
    }

    private fun printTexts(node: SemanticsNode) {
        val texts = node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }.let { listOfNotNull(it) } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
        texts.forEach { println("  $it") }
        node.children.forEach { printTexts(it) }
    }
}
