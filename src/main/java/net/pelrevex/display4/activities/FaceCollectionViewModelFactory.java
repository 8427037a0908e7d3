/*
 * Lets ViewModelProvider build a FaceCollectionViewModel that needs the repository passed in here.
 * The Class overload creates a new model when the requested class accepts FaceCollectionViewModel.
 * Otherwise it throws IllegalArgumentException. The two CreationExtras overloads defer to the
 * interface's default implementations.
 */
package net.pelrevex.display4.activities;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.internal.Intrinsics;

import kotlin.reflect.KClass;

import androidx.lifecycle.viewmodel.CreationExtras;

import net.pelrevex.display4.entities.FaceCollectionRepository;

public final class FaceCollectionViewModelFactory implements ViewModelProvider.Factory {
    private final FaceCollectionRepository repository;

    public FaceCollectionViewModelFactory(FaceCollectionRepository repository) {
        Intrinsics.checkNotNullParameter(repository, "repository");
        this.repository = repository;
    }

    @Override
    public ViewModel create(Class modelClass) {
        Intrinsics.checkNotNullParameter(modelClass, "modelClass");
        // isAssignableFrom is true for FaceCollectionViewModel and for its supertypes, so
        // requesting ViewModel.class also yields a new FaceCollectionViewModel.
        if (modelClass.isAssignableFrom(FaceCollectionViewModel.class)) {
            return new FaceCollectionViewModel(this.repository);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }

    @Override
    public ViewModel create(KClass modelClass, CreationExtras extras) {
        return ViewModelProvider.Factory.super.create(modelClass, extras);
    }

    @Override
    public ViewModel create(Class modelClass, CreationExtras extras) {
        return ViewModelProvider.Factory.super.create(modelClass, extras);
    }
}
