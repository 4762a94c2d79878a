package viewmodel

import androidx.lifecycle.ViewModel

/**
 * Holds a ViewModel [Class] together with the initializer that creates it.
 *
 * To create a initializer, use [viewModelFactory.addInitializer][InitializerViewModelFactoryBuilder.addInitializer].
 *
 * @param clazz of [T]: ViewModel
 * @param initializer of [T]: ViewModel
 *
 * @see InitializerViewModelFactoryBuilder
 */
class ViewModelInitializer<T : ViewModel>(
    val clazz: Class<T>,
    val initializer: (CreationExtras) -> T
)
