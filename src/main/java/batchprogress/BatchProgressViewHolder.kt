package batchprogress

import android.view.View
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.classplus.app.data.model.studentprofile.batch.BatchProgressModel
import co.rogers.gkmdz.R

/** A batch row: its title and progress, and a box checked when the progress is disabled. */
class BatchProgressViewHolder(view: View, private val isEditable: Boolean) : RecyclerView.ViewHolder(view) {

    private val title: TextView = view.findViewById(R.id.tv_batch_title)
    private val progress: ProgressBar = view.findViewById(R.id.pb_batch_progress)
    private val progressDisabled: CheckBox = view.findViewById(R.id.cb_progress_disabled)

    init {
        itemView.isClickable = isEditable
        progressDisabled.isEnabled = isEditable
    }

    fun bind(model: BatchProgressModel, callback: BatchProgressAdapter.BatchCallback?) {
        title.text = model.title
        progress.progress = model.progress
        // The old listener goes first, so that showing the model's state reports no change.
        progressDisabled.setOnCheckedChangeListener(null)
        progressDisabled.isChecked = model.isProgressDisabled
        if (!isEditable) return

        itemView.setOnClickListener {
            callback?.onItemSelected(model.progress, model.title, model.batchId, model.batchCode)
        }
        progressDisabled.setOnCheckedChangeListener { _, isChecked ->
            callback?.onStateChanged(isChecked, model.progressCode)
        }
    }
}
