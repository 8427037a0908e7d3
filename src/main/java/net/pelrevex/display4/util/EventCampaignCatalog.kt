package net.pelrevex.display4.util

/**
 * The campaign events a face record's event id names (the player's pages: idle, lifted,
 * touched), with the name the face summary shows.
 */
enum class EventCampaignCatalog(val id: Int, val displayName: String) {
    IDLE(0, "Idle"),
    LIFTED(1, "Lifted"),
    TOUCHED(2, "Touched");

    companion object {
        /** The event with this id, or null for an id no event has. */
        @JvmStatic
        fun fromId(id: Int): EventCampaignCatalog? = entries.firstOrNull { it.id == id }
    }
}
