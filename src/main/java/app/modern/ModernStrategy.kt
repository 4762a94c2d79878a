package app.modern

import app.strategy.Strategy

/**
 * The Strategy for SDK 34 and later.
 */
class ModernStrategy : Strategy()
