package net.pelrevex.display4.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/**
 * Vertical list of campaign rows ([CampaignItemView]) of which at most one shows its details:
 * opening a row closes the others.
 */
class AccordionLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
    }

    /** Adds the rows of [items] (views; anything else is skipped) below the current ones. */
    fun setList(items: List<*>) {
        for (item in items) {
            if (item is View) {
                if (item is CampaignItemView) {
                    item.findViewById<View>(net.pelrevex.display4.R.id.header)!!.setOnClickListener {
                        val open = !item.isExpanded
                        collapseAll()
                        item.isExpanded = open
                    }
                }
                addView(item, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            }
        }
    }

    private fun collapseAll() {
        for (i in 0 until childCount) {
            (getChildAt(i) as? CampaignItemView)?.isExpanded = false
        }
    }
}
