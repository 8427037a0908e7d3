package net.pelrevex.display4.ui

import android.content.Context
import androidx.annotation.DrawableRes

/** Accordion row of the scheduled or the default campaign, marked with an icon. */
class MediaCampaignItem(
    context: Context,
    identifier: Int,
    name: String,
    title: String,
    description: String,
    @DrawableRes iconRes: Int
) : CampaignItemView(context, identifier, name, title, description, iconRes)
