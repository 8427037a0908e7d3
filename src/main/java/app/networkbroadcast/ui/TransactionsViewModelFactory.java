package app.networkbroadcast.ui;

import X7.b_2;

import androidx.lifecycle.d0_2;
import androidx.lifecycle.g0_2;
import androidx.lifecycle.h0_2;

import com.elrilia.networkbroadcast.TransactionsViewModel;

import data.TransactionsDao;

public final class TransactionsViewModelFactory implements g0_2.c_2 {
    public static final int CACHE_SIZE = 8;
    private final TransactionsDao transactionsDao;

    public TransactionsViewModelFactory(TransactionsDao transactionsDao) {
        Q7.p_2.f(transactionsDao, "transactionsDao");
        this.transactionsDao = transactionsDao;
    }

    @Override // androidx.lifecycle.g0_2.c_2
    public d0_2 a(Class modelClass) {
        Q7.p_2.f(modelClass, "modelClass");
        // isAssignableFrom accepts TransactionsViewModel or any supertype of it, because the new
        // model must fit the requested type. Any other class is rejected.
        if (!modelClass.isAssignableFrom(TransactionsViewModel.class)) {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
        // Each call creates a new model, and every model shares this factory's one DAO.
        return new TransactionsViewModel(this.transactionsDao);
    }

    @Override // androidx.lifecycle.g0_2.c_2
    public d0_2 b(b_2 kClass, F2.a_2 extras) {
        return h0_2.a(this, kClass, extras);
    }

    @Override // androidx.lifecycle.g0_2.c_2
    public d0_2 c(Class modelClass, F2.a_2 extras) {
        return h0_2.c(this, modelClass, extras);
    }
}
