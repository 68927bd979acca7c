package unnamed

/**
 * What SuppressionUtil.createStrategy returns; callers use no members of it.
 */
interface Strategy

class DefaultStrategy : Strategy
