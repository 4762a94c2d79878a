package viewmodel

import androidx.lifecycle.ViewModel

/**
 * Creates ViewModels from the values carried in CreationExtras. lifecycle 2.3.1's
 * ViewModelProvider.Factory has no create that takes CreationExtras, so the factory is its own
 * interface here.
 */
interface ViewModelFactory {
    fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T
}
