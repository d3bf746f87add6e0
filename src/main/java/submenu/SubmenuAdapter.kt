/*
 * Shows submenu entries as text rows. The row whose key equals the selected key is marked, and
 * clicks are reported to the caller by position. Selection is held as a key rather than an index,
 * so it follows the entry and not a slot.
 */
package submenu

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivoza.android.global.R
import com.mivoza.android.model.SubmenuInfo

class SubmenuAdapter(
    private val context: Context,
    private val items: Array<SubmenuInfo>?,
    private val onItemClick: (position: Int) -> Unit
) : RecyclerView.Adapter<SubmenuAdapter.ViewHolder>() {
    /**
     * Setting this does not notify the adapter. Only rows bound afterwards reflect the new key.
     */
    private var selectedKey: String? = null

    fun setSelectedKey(key: String?) {
        selectedKey = key
    }

    /**
     * A null array is shown as an empty list rather than failing.
     */
    override fun getItemCount(): Int = items?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_submenu, parent, false) as TextView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items?.getOrNull(position)
        holder.textView.text = item?.text
        // A row with a null key is never marked, even when selectedKey is also null.
        holder.textView.isSelected = item?.key != null && item.key == selectedKey
        // The position is read when the click happens, not when the row was bound, so a row that
        // has moved reports its current place.
        holder.textView.setOnClickListener { onItemClick(holder.bindingAdapterPosition) }
    }

    class ViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)
}
