package batchprogress

import android.view.View
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.classplus.app.data.model.studentprofile.batch.BatchProgressModel
import co.rogers.gkmdz.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BatchProgressAdapterTest {
    private val calls = ArrayList<String>()
    private val callback = object : BatchProgressAdapter.BatchCallback {
        override fun onItemSelected(progress: Int, title: String, batchId: Int, batchCode: String) {
            calls.add("selected $progress $title $batchId $batchCode")
        }

        override fun onStateChanged(isDisable: Boolean, progressCode: String) {
            calls.add("state $isDisable $progressCode")
        }
    }
    private val models = arrayListOf(
        BatchProgressModel(40, "Physics", 1, "PHY", "p-1", false),
        BatchProgressModel(75, "Maths", 2, "MAT", "p-2", true)
    )

    /** A list as a screen shows it, measured and laid out. */
    private fun list(isEditable: Boolean) = RecyclerView(RuntimeEnvironment.getApplication()).apply {
        layoutManager = LinearLayoutManager(context)
        adapter = BatchProgressAdapter(isEditable).apply {
            setCallback(callback)
            setItems(models)
        }
        layOut()
    }

    private fun RecyclerView.layOut() {
        measure(
            View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY)
        )
        layout(0, 0, 480, 800)
    }

    private fun View.title() = findViewById<TextView>(R.id.tv_batch_title).text.toString()

    @Test
    fun editableRows_showTheirBatchAndReportTapsAndChecks() {
        val list = list(true)
        assertEquals(2, list.childCount)
        assertEquals("Physics", list.getChildAt(0).title())
        val row = list.getChildAt(1)
        assertEquals("Maths", row.title())
        assertEquals(75, row.findViewById<ProgressBar>(R.id.pb_batch_progress).progress)
        val box = row.findViewById<CheckBox>(R.id.cb_progress_disabled)
        assertTrue(box.isChecked)
        assertTrue(calls.isEmpty())

        row.performClick()
        box.performClick()
        assertEquals(listOf("selected 75 Maths 2 MAT", "state false p-2"), calls)

        (list.adapter as BatchProgressAdapter).setItems(arrayListOf(models[0]))
        list.layOut()
        assertEquals(1, list.childCount)
        assertEquals("Physics", list.getChildAt(0).title())
    }

    @Test
    fun readOnlyRows_reportNothing() {
        val row = list(false).getChildAt(1)
        val box = row.findViewById<CheckBox>(R.id.cb_progress_disabled)
        assertFalse(box.isEnabled)
        assertFalse(row.performClick())
        box.performClick()
        assertTrue(calls.isEmpty())
    }
}
