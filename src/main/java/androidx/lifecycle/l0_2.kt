package androidx.lifecycle

import viewmodel.CreationExtras

/**
 * Holds the factory type the viewmodel package names. lifecycle 2.3.1's ViewModelProvider.Factory
 * has no create that takes CreationExtras, so the factory is its own interface here.
 */
object l0_2 {
    /**
     * Creates ViewModels from the values carried in CreationExtras.
     */
    interface b_2 {
        fun <T : k0_2> create(modelClass: Class<T>, extras: CreationExtras): T
    }
}
