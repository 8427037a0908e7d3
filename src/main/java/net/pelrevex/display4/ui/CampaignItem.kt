package net.pelrevex.display4.ui

import android.content.Context

/** Accordion row of a campaign that is neither the scheduled nor the default one (no icon). */
class CampaignItem(
    context: Context,
    identifier: Int,
    name: String,
    title: String,
    description: String
) : CampaignItemView(context, identifier, name, title, description)
