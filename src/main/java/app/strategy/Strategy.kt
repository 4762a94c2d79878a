package app.strategy

/**
 * The behaviour a factory picks; this base form is the one used below the modern SDK levels.
 */
open class Strategy
