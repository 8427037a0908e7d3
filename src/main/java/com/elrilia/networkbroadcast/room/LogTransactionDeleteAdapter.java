package com.elrilia.networkbroadcast.room;

import roomadapter.EntityDeleteOrUpdateAdapter;

public final class LogTransactionDeleteAdapter extends EntityDeleteOrUpdateAdapter {
    /**
     * Package-private: only classes in this package can create one.
     */
    LogTransactionDeleteAdapter() {
    }
}
