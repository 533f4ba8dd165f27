package com.vallenex.android.backoffice;

import java.util.ArrayList;
import java.util.List;

/** The customer's accounts as last listed by the backend, the primary one first. */
public class UsersDataManager {
    private List<UserAccountObject> accounts;

    public synchronized void setAccounts(List<UserAccountObject> accounts) {
        this.accounts = new ArrayList<>(accounts);
    }

    /** Null until the backend has listed the accounts (or after wipeAccounts()). */
    public synchronized List<UserAccountObject> getAccounts() {
        return accounts == null ? null : new ArrayList<>(accounts);
    }

    public synchronized boolean areAccountsAvailable() {
        return accounts != null && !accounts.isEmpty();
    }

    public synchronized void wipeAccounts() {
        accounts = null;
    }

    /** The account with that id, or null. */
    public synchronized UserAccountObject getCurrentAccount(String accountId) {
        if (accounts != null) {
            for (UserAccountObject account : accounts) {
                if (account.getAccountId().equals(accountId)) {
                    return account;
                }
            }
        }
        return null;
    }

    /** The account flagged primary, else the first one; null when there are none. */
    public synchronized UserAccountObject getPrimaryAccount() {
        if (accounts == null || accounts.isEmpty()) {
            return null;
        }
        for (UserAccountObject account : accounts) {
            if (account.isPrimary()) {
                return account;
            }
        }
        return accounts.get(0);
    }

    public synchronized void addAccount(UserAccountObject account) {
        if (accounts == null) {
            accounts = new ArrayList<>();
        }
        accounts.add(account);
    }

    public synchronized void removeAccount(String accountId) {
        if (accounts != null) {
            accounts.removeIf(account -> account.getAccountId().equals(accountId));
        }
    }
}
