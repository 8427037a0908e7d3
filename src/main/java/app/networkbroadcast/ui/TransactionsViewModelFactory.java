/*
 * ViewModel factory that gives every TransactionsViewModel it creates the LogTransactionQueries
 * passed to its constructor. The Class-based create checks the requested type and builds the
 * model, while the other two overloads defer to the interface defaults.
 */
package app.networkbroadcast.ui;

import kotlin.reflect.KClass;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

import com.elrilia.networkbroadcast.TransactionsViewModel;

import kotlin.jvm.internal.Intrinsics;

import storage.LogTransactionQueries;

public final class TransactionsViewModelFactory implements ViewModelProvider.Factory {
    public static final int CACHE_SIZE = 8;
    private final LogTransactionQueries transactionsDao;

    public TransactionsViewModelFactory(LogTransactionQueries transactionsDao) {
        Intrinsics.checkNotNullParameter(transactionsDao, "transactionsDao");
        this.transactionsDao = transactionsDao;
    }

    @Override // androidx.lifecycle.ViewModelProvider.Factory
    public ViewModel create(Class modelClass) {
        Intrinsics.checkNotNullParameter(modelClass, "modelClass");
        // The test is isAssignableFrom on the requested class, so asking for TransactionsViewModel
        // or any supertype of it, such as ViewModel, succeeds; any other class throws
        // IllegalArgumentException.
        if (!modelClass.isAssignableFrom(TransactionsViewModel.class)) {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
        // Each call makes a new instance, and every instance shares the same queries object.
        return new TransactionsViewModel(this.transactionsDao);
    }

    @Override // androidx.lifecycle.ViewModelProvider.Factory
    public ViewModel create(KClass kClass, CreationExtras extras) {
        return ViewModelProvider.Factory.super.create(kClass, extras);
    }

    @Override // androidx.lifecycle.ViewModelProvider.Factory
    public ViewModel create(Class modelClass, CreationExtras extras) {
        return ViewModelProvider.Factory.super.create(modelClass, extras);
    }
}
