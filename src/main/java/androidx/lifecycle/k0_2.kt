package androidx.lifecycle

/**
 * The ViewModel type the viewmodel package names: the real androidx.lifecycle.ViewModel.
 */
typealias k0_2 = ViewModel
