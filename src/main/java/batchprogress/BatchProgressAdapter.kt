/*
 * Supplies batch progress rows to a RecyclerView. setItems replaces the adapter's own list and
 * redraws every row, onCreateViewHolder inflates one row per holder with the editable flag, and
 * onBindViewHolder passes each model and the current callback to its holder. Call setCallback
 * before binding, because rows bound while it is null keep that null.
 */
package batchprogress

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.classplus.app.data.model.studentprofile.batch.BatchProgressModel
import co.rogers.gkmdz.R

class BatchProgressAdapter(private val isEditable:Boolean) : RecyclerView.Adapter<BatchProgressViewHolder>() {

    /**
     * Stays null until setCallback runs, and bind receives it as it is at that moment.
     */
    private var callback: BatchCallback? = null

    interface BatchCallback {
        fun onItemSelected(progress: Int, title: String, batchId: Int, batchCode: String)
        fun onStateChanged(isDisable: Boolean, progressCode: String)
    }

    private val items = ArrayList<BatchProgressModel>(0)

    override fun getItemCount(): Int {
        return items.size
    }

    fun setItems(items: ArrayList<BatchProgressModel>) {
        // The list is cleared and refilled, so later edits to the caller's list are not shown
        // until setItems runs again.
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: BatchProgressViewHolder, position: Int) {
        holder.bind(items[position], callback)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BatchProgressViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_user_profile_batch_item, parent, false)
        return BatchProgressViewHolder(view,isEditable)
    }

    fun setCallback(callback: BatchCallback) {
        this.callback = callback
    }

}
