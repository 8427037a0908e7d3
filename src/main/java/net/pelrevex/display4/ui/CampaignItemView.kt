package net.pelrevex.display4.ui

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import app.network.ViewUtils
import net.pelrevex.display4.R

/**
 * One row of the campaign accordion: name, status line (id `description`, HTML) and, below, the
 * campaign's HTML details, shown and hidden by a tap on the header. [identifier] is the campaign
 * id, by which the details screen finds the row to update its download progress.
 */
open class CampaignItemView(
    context: Context,
    val identifier: Int,
    name: String,
    title: String,
    description: String,
    @DrawableRes iconRes: Int = 0
) : LinearLayout(context) {

    private val details: TextView

    init {
        orientation = VERTICAL
        View.inflate(context, R.layout.item_campaign, this)
        findViewById<TextView>(R.id.name)!!.text = name
        ViewUtils.setHtmlText(findViewById<TextView>(R.id.description), title)
        details = findViewById<TextView>(R.id.details)!!
        ViewUtils.setHtmlText(details, description)
        val icon = findViewById<ImageView>(R.id.icon)!!
        if (iconRes != 0) {
            icon.setImageResource(iconRes)
            icon.visibility = View.VISIBLE
        }
        findViewById<View>(R.id.header)!!.setOnClickListener { isExpanded = !isExpanded }
    }

    /** Whether the details are shown. */
    var isExpanded: Boolean
        get() = details.visibility == View.VISIBLE
        set(value) {
            details.visibility = if (value) View.VISIBLE else View.GONE
        }
}
