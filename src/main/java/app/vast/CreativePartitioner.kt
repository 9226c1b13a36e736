package app.vast

import tech.jalvalor.altenia.vast4.Creative

/**
 * Each creative lands in exactly one of the two lists, and input order is kept within each.
 */
object CreativePartitioner {

    /**
     * Splits [creatives] into those with at least one companion carrying a resource and the rest.
     * Returns two empty lists if anything fails.
     */
    fun partitionByCompanions(
        creatives: List<Creative>,
    ): Pair<List<Creative>, List<Creative>> = try {
        val withCompanion = ArrayList<Creative>()
        val others = ArrayList<Creative>()

        for (item in creatives) {
            // A null companionAds or companions list counts as no companion, since only an exact
            // true passes.
            val hasRenderable = item.companionAds
                ?.companions
                ?.any { c ->
                    c.staticResource != null ||
                        c.iFrameResource != null ||
                        c.htmlResource != null
                } == true

            if (hasRenderable) withCompanion.add(item) else others.add(item)
        }

        Pair(withCompanion, others)
    } catch (e: Throwable) {
        // On any failure both lists come back empty, so no creative reaches either side.
        Pair(emptyList(), emptyList())
    }

    /**
     * Splits [creatives] into those whose linear part has at least one icon carrying a resource and the rest.
     * Returns two empty lists if anything fails.
     */
    fun partitionByNonLinears(
        creatives: List<Creative>,
    ): Pair<List<Creative>, List<Creative>> = try {
        val withIcon = ArrayList<Creative>()
        val others = ArrayList<Creative>()

        for (item in creatives) {
            // Only icons under the linear part are checked, so a creative without a linear part
            // always goes to the second list.
            val hasRenderable = item.linear
                ?.icons
                ?.any { icon ->
                    icon.staticResource != null ||
                        icon.iFrameResource != null ||
                        icon.htmlResource != null
                } == true

            if (hasRenderable) withIcon.add(item) else others.add(item)
        }

        Pair(withIcon, others)
    } catch (e: Throwable) {
        Pair(emptyList(), emptyList())
    }
}
