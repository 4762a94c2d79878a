package viewmodel

import androidx.lifecycle.ViewModel
import kotlin.reflect.KClass

/**
 * Builder for any ViewModels that require custom constructors.
 *
 */
@Suppress("UNCHECKED_CAST")
class InitializerViewModelFactoryBuilder {

    /**
     * Kept in insertion order, and one class may be added more than once; the factory then uses
     * the last one added.
     */
    private val initializers: MutableList<ViewModelInitializer<*>> = mutableListOf()

    /**
     * Adds an initializer for a ViewModel associated with the given class.
     *
     * @param clazz The class type of the ViewModel.
     * @param initializer The lambda function that initializes the ViewModel. It takes a CreationExtras as input and returns an instance of type [T].
     */
    fun <T : ViewModel> addInitializer(
        clazz: KClass<T>,
        initializer: (CreationExtras) -> T
    ) {
        initializers.add(ViewModelInitializer(clazz.java, initializer))
    }

    /**
     * Builds [ViewModelFactory] instance by providing a list of ViewModelInitializer objects.
     * Each [ViewModelInitializer] creates instances of a specific view model class.
     * @return an instance of [ViewModelFactory]
     */
    fun build(): ViewModelFactory {
        // toTypedArray copies the list, so initializers added after build() do not reach the
        // returned factory.
        return InitializerViewModelFactory(*initializers.toTypedArray())
    }
}
