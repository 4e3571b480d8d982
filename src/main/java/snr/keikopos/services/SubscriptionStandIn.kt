package snr.keikopos.services

/**
 * Stand-in for the outside billing/subscription service, which is not rebuilt. It always answers the
 * free (unpaid) plan, so the free plan's limits stay in force; no setting, key or date changes that.
 */
object SubscriptionStandIn {
    data class Plan(val name: String, val itemLimit: Int, val paid: Boolean)

    private val FREE = Plan(name = "Free", itemLimit = 50, paid = false)

    fun currentPlan(): Plan = FREE
}
