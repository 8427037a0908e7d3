package net.pelrevex.display4.activities;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.h0_2;

import kotlinjvm.Intrinsics;

import kotlinreflect.KClass;

import lifecycleviewmodel.CreationExtras;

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
        if (modelClass.isAssignableFrom(FaceCollectionViewModel.class)) {
            return new FaceCollectionViewModel(this.repository);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }

    @Override
    public ViewModel create(KClass modelClass, CreationExtras extras) {
        return h0_2.a(this, modelClass, extras);
    }

    @Override
    public ViewModel create(Class modelClass, CreationExtras extras) {
        return h0_2.c(this, modelClass, extras);
    }
}
