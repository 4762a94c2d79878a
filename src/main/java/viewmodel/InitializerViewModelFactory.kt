package viewmodel

import androidx.lifecycle.ViewModel

/**
 * Implementation of [ViewModelFactory] that initializes new ViewModels
 * based on given [initializers].
 *
 * @see CreationExtras.Key
 * @see InitializerViewModelFactoryBuilder
 */
@Suppress("UNCHECKED_CAST")
class InitializerViewModelFactory internal constructor(
    private vararg val initializers: ViewModelInitializer<*>
) : ViewModelFactory {

    /**
     * Creates a new instance of the given [Class].
     *
     * [create] searches for the [ViewModelInitializer] instance associated with [modelClass]
     * and utilizes it to construct a new instance.
     *
     * @param modelClass a `Class` whose instance is requested
     * @param extras an instance of [CreationExtras]
     * @return a newly created ViewModel
     */
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // Class equality is exact, so a subclass of a registered clazz does not match.
        var viewModel: T? = null
        // Every matching initializer runs, and the last match supplies the result.
        for (f in initializers) {
            if (f.clazz == modelClass) {
                viewModel = f.initializer(extras) as? T
            }
        }
        // viewModel stays null only when no initializer's clazz equals modelClass.
        if (viewModel == null)
            throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
        return viewModel
    }
}
