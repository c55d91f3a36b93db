/*
 * Drives the accessibility service that reads the Cifra Club app's window: each check builds a
 * tree of accessibility nodes, fires one event and reads what the service queued in
 * CifraClubAutoImportStore. The queue outlives a test, so it is emptied before each one, and
 * signed-in checks follow a queued link through the review editor to saving, cancelling or a
 * failed import.
 */
package br.com.telsavia.louvorcifrado

import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DetectionTest : AppTestBase() {
    private fun node(text: String? = null, id: String? = null, heading: Boolean = false, description: String? = null) =
        AccessibilityNodeInfo.obtain().apply {
            packageName = "com.studiosol.cifraclub"
            this.text = text
            contentDescription = description
            viewIdResourceName = id
            isHeading = heading
        }

    /**
     * Shows the service, created as the system creates it, a Cifra Club window with these nodes,
     * and returns the link that it queued, if any.
     */
    private fun detect(vararg nodes: AccessibilityNodeInfo): String? {
        // New links are found by comparing against this snapshot, since a test may detect several
        // times and earlier entries stay queued.
        val before = pendingLinks()
        val service = Robolectric.setupService(CifraClubAccessibilityService::class.java)
        val root = node()
        nodes.forEach { shadowOf(root).addChild(it) }
        shadowOf(service).setRootInActiveWindow(root)
        service.onAccessibilityEvent(AccessibilityEvent.obtain().apply { packageName = "com.studiosol.cifraclub" })
        // One second of main-looper time lets any work the event posted run before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return (pendingLinks() - before.toSet()).singleOrNull()
    }

    private fun pendingLinks() = CifraClubAutoImportStore.pending().let { list -> List(list.length()) { list.getJSONObject(it).getString("sourceUrl") } }

    @Before
    fun emptyQueue() {
        val pending = CifraClubAutoImportStore.pending()
        repeat(pending.length()) { CifraClubAutoImportStore.acknowledge(pending.getJSONObject(it).getString("id")) }
    }

    @Test
    fun aDetectedSongOpensForReviewAndSavingAcknowledgesIt() {
        signedIn()
        // The link is built from the Música and Artista labels as lowercase hyphenated slugs, and
        // the Tom node marks the window as a song screen.
        assertEquals(
            "https://www.cifraclub.com.br/martinho-lutero/castelo-forte/",
            detect(node("Tom"), node("Música: Castelo Forte"), node("Artista: Martinho Lutero")),
        )
        compose.await { compose.has(copy.policyConfirmation) && compose.has("Martinho Lutero") }
        compose.onNodeWithText(copy.save).performClick()
        // Without the policy box ticked, Save leaves the review open and nothing is stored.
        compose.await { compose.has(copy.policyConfirmation) }
        compose.onNodeWithText(copy.policyConfirmation).performClick()
        compose.onNodeWithText(copy.save).performClick()
        compose.await { !compose.has(copy.policyConfirmation) && stored().getJSONArray("songs").length() == 1 }
        assertEquals(0, CifraClubAutoImportStore.pendingCount())
    }

    @Test
    fun cancelAcknowledgesAndAFailedImportDropsTheEntry() {
        signedIn()
        detect(node("Tom: G"), node("Música: Amazing Grace"), node("Artista: John Newton"))
        compose.await { compose.has(copy.policyConfirmation) }
        // Cancelling the review acknowledges the entry, so the pending count drops to zero.
        compose.onNodeWithText(copy.cancel).performClick()
        compose.await { CifraClubAutoImportStore.pendingCount() == 0 }
        detect(node("Tom"), node("Música: Hino Perdido"), node("Artista: Ninguém"))
        // A link whose import fails shows the failure message and is dropped rather than left
        // pending.
        compose.await { compose.has(copy.detectedImportFailed) }
        assertEquals(0, CifraClubAutoImportStore.pendingCount())
    }

    @Test
    fun titleAndArtistComeFromLabelsViewIdsOrHeadingsOnlyOnASongScreen() {
        // With no key cue such as Tom, Alterar tom or Capotraste, nothing is queued even with both
        // labels present.
        assertNull(detect(node("Música: Sem Tom"), node("Artista: Banda")))
        // View ids ending in song_title and artist_name count whatever their prefix, and so do the
        // first and second headings; accents are stripped and & becomes e in the slug.
        assertEquals(
            "https://www.cifraclub.com.br/banda-azul/hino-de-id/",
            detect(node("Alterar tom"), node("Hino de Id", "com.studiosol.cifraclub:id/song_title"), node("Banda Azul", "x:id/artist_name")),
        )
        assertEquals(
            "https://www.cifraclub.com.br/coracao-valente/graca-e-paz/",
            detect(node("Capotraste"), node("Graça & Paz", heading = true), node("Coração Valente", heading = true)),
        )
    }

    @Test
    fun aMatchingLinkInTheTreeWinsOverTheBuiltOne() {
        // A song link found in a node description wins: the scheme is added and the extra path
        // segment, the query and the trailing punctuation are cut off.
        assertEquals(
            "https://www.cifraclub.com.br/joao-silva/aurora-2/",
            detect(node("Tom"), node("Música: Aurora"), node("Artista: João Silva"), node(description = "Veja cifraclub.com.br/joao-silva/aurora-2/simplificada/?x=1).")),
        )
        // A videos/ link is not a song link, so the link built from the labels is used instead.
        assertEquals(
            "https://www.cifraclub.com.br/maria-luz/aurora/",
            detect(node("Tom"), node("Música: Aurora"), node("Artista: Maria Luz"), node(description = "https://www.cifraclub.com.br/videos/aurora/")),
        )
    }

    @Test
    fun theStoreRefusesARepeatWithin30MinutesOrAPendingLinkAndKeepsTwelve() {
        // Once queued, the link is refused while pending and still refused after acknowledgement,
        // as a recent repeat.
        val link = "https://www.cifraclub.com.br/store/repeat/"
        assertTrue(CifraClubAutoImportStore.enqueue(link, "Repeat", null))
        assertFalse(CifraClubAutoImportStore.enqueue(link, "Repeat", null))
        emptyQueue()
        assertFalse(CifraClubAutoImportStore.enqueue(link, "Repeat", null))
        (1..12).forEach { assertTrue(CifraClubAutoImportStore.enqueue("https://www.cifraclub.com.br/store/n$it/", null, null)) }
        assertEquals(12, CifraClubAutoImportStore.pendingCount())
        // A thirteenth entry is accepted by dropping the oldest, so n2 comes first, and a blank
        // artist leaves no artist key at all.
        assertTrue(CifraClubAutoImportStore.enqueue("https://www.cifraclub.com.br/store/n13/", null, " "))
        assertEquals(12, CifraClubAutoImportStore.pendingCount())
        assertEquals("https://www.cifraclub.com.br/store/n2/", pendingLinks().first())
        assertFalse(CifraClubAutoImportStore.pending().getJSONObject(11).has("artist"))
        assertFalse(CifraClubAutoImportStore.enqueue("https://www.cifraclub.com.br/store/n2/", null, null))
    }
}
