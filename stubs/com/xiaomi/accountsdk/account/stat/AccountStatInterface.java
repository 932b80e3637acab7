// Stand-in for the account SDK's AccountStatInterface: records each counted event as
// "category:key" in memory for tests to read; nothing is sent.
package com.xiaomi.accountsdk.account.stat;

import java.util.ArrayList;
import java.util.List;

public class AccountStatInterface {
    private static final AccountStatInterface sInstance = new AccountStatInterface();
    private final List<String> mEvents = new ArrayList<>();

    public static AccountStatInterface getInstance() {
        return sInstance;
    }

    public synchronized void statCountEvent(String category, String key) {
        mEvents.add(category + ":" + key);
    }

    public synchronized List<String> getRecordedEvents() {
        return new ArrayList<>(mEvents);
    }
}
