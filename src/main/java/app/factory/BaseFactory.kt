package app.factory

import app.strategy.Strategy

/**
 * Makes the base Strategy; subclasses may pick another.
 */
open class BaseFactory {
    open fun create(): Strategy = Strategy()
}
