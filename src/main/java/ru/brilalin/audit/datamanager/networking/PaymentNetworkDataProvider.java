/*
 * Wraps the payment-related server calls. Each method names an API method in an ApiRequest, builds
 * a parameter map and pairs it with a handler that turns the decoded response into a model.
 * Methods returning Observable or Single use a ResponseProcessor through the inherited
 * sendRequest. Callback methods use a SyncResultHandler or an AsyncResultHandler and report
 * through RequestCallback. Several handlers also write to PersistentStorage or
 * DataManager.INSTANCE while parsing, so stored payment accounts, transactions, wallet totals and
 * the cached user balance change as a side effect of these calls.
 */
package ru.brilalin.audit.datamanager.networking;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.datamanager.networking.callback.RequestCallback;
import ru.brilalin.audit.datamanager.persistent.PersistentStorage;
import ru.brilalin.audit.models.BonusRates;
import ru.brilalin.audit.models.PaymentAccount;
import ru.brilalin.audit.models.PaymentType;
import ru.brilalin.audit.models.Transaction;
import ru.brilalin.audit.models.User;
import ru.brilalin.audit.models.Wallet;

import rx.Observable;
import rx.Single;

public class PaymentNetworkDataProvider extends NetworkDataProvider {

    /**
     * Emits the server's full list of payment accounts. An array response replaces the stored
     * accounts; anything else yields an empty list and leaves storage untouched.
     */
    public Observable<List<PaymentAccount>> getPaymentAccounts() {
        ApiRequest request = new ApiRequest("readPaymentsAccounts");
        return sendRequest(request, null,
                new ResponseProcessor<List<PaymentAccount>>() {
                    @Override
                    public List<PaymentAccount> processResponse(Object response,
                                                                PersistentStorage persistentStorage) {
                        // Only a JSONArray passes this test, so a null, JSONObject.NULL or object
                        // response falls through to the empty list below without deleting
                        // anything.
                        if (response != null && !response.equals(JSONObject.NULL)
                                && response instanceof JSONArray) {
                            JSONArray jsonArray = (JSONArray) response;
                            // delete all payment accounts
                            persistentStorage.deletePaymentAccounts();
                            // parse all payment accounts
                            List<PaymentAccount> result = new ArrayList<>();
                            // Entries are parsed in array order and every index is added, so the
                            // result has the same length as the response array.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.optJSONObject(i);
                                PaymentAccount paymentAccount = PaymentAccount.parseFromJson(jsonObject,
                                        true, persistentStorage);
                                result.add(paymentAccount);
                            }
                            return result;
                        } else {
                            return new ArrayList<>();
                        }
                    }
                });
    }

    /**
     * Server parameters are built in a fixed order: accountType, then country if subProvider is
     * given, then every entry of params. Because params is copied last, a caller key of the same
     * name wins. For example, providerId 3, subProvider "A" and params {country: "B"} send
     * accountType 3 and country "B".
     */
    public void addPaymentAccount(final int providerId, String subProvider,
                                  @NonNull Map<String, Object> params,
                                  RequestCallback<?> callback) {
        ApiRequest request = new ApiRequest("createPaymentAccount");
        HashMap<String, Object> requestParams = new HashMap<>();
        requestParams.put("accountType", providerId);
        if (subProvider != null) {
            requestParams.put("country", subProvider);
        }
        Set<String> paramKeys = params.keySet();
        for (String key : paramKeys) {
            Object value = params.get(key);
            requestParams.put(key, value);
        }

        // The body of the response is ignored; whenever this handler runs, the callback receives
        // true.
        SyncResultHandler resultHandler = new SyncResultHandler() {
            @Override
            public Object parseResponse(Object response) {
                return true;
            }
        };
        sendRequest(request, requestParams, resultHandler, callback);
    }

    public void updatePaymentAccount(Integer id, String subProvider,
                                     @NonNull Map<String, Object> params,
                                     RequestCallback<?> callback) {
        // A null id returns at once: no request is sent and the callback is never invoked, so the
        // caller hears nothing back.
        if (id == null) {
            return;
        }
        ApiRequest request = new ApiRequest("updatePaymentAccount");
        HashMap<String, Object> requestParams = new HashMap<>();
        // Uses the same merge order as addPaymentAccount with id first, so an "id" key inside
        // params would replace the argument.
        requestParams.put("id", id);
        if (subProvider != null) {
            requestParams.put("country", subProvider);
        }
        Set<String> paramKeys = params.keySet();
        for (String key : paramKeys) {
            Object value = params.get(key);
            requestParams.put(key, value);
        }

        SyncResultHandler resultHandler = new SyncResultHandler() {
            @Override
            public Object parseResponse(Object response) {
                return true;
            }
        };
        sendRequest(request, requestParams, resultHandler, callback);
    }

    public void deletePaymentAccount(Integer id, RequestCallback<?> callback) {
        // As in updatePaymentAccount, a null id sends nothing and never calls the callback.
        if (id == null) {
            return;
        }
        ApiRequest request = new ApiRequest("deletePaymentAccount");
        HashMap<String, Object> requestParams = new HashMap<>();
        requestParams.put("id", id);

        SyncResultHandler resultHandler = new SyncResultHandler() {
            @Override
            public Object parseResponse(Object response) {
                return true;
            }
        };
        sendRequest(request, requestParams, resultHandler, callback);
    }

    /**
     * Reads the agent's transactions filtered by status, optionally bounded by dateStart and
     * dateEnd. A null bound is left out of the request rather than sent as null.
     */
    public Observable<Wallet> getWallet(@NonNull List<Integer> filter,
                                        @Nullable Long dateStart, @Nullable Long dateEnd) {
        ApiRequest request = new ApiRequest("readAgentTransactions");
        HashMap<String, Object> requestParams = new HashMap<>();
        requestParams.put("transactionStatuses", filter);
        if (dateStart != null) {
            requestParams.put("dateStart", dateStart);
        }
        if (dateEnd != null) {
            requestParams.put("dateEnd", dateEnd);
        }
        return sendRequest(request, requestParams, new ResponseProcessor<Wallet>() {
            @Override
            public Wallet processResponse(Object response, PersistentStorage persistentStorage) {
                if (response != null && !response.equals(JSONObject.NULL)
                        && response instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) response;
                    // delete all transactions
                    persistentStorage.deleteTransactions();
                    // A missing "transactions" key gives null here, which the loop condition
                    // treats as zero entries. The wallet then has an empty list, while stored
                    // transactions have still been cleared.
                    JSONArray jsonArray = jsonObject.optJSONArray("transactions");
                    List<Transaction> transactions = new ArrayList<>();
                    for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                        // parse all transactions
                        Transaction newTransaction = Transaction.parseFromJson(jsonArray
                                .optJSONObject(i), false, persistentStorage);
                        // Keeps every transaction except those that are both STATUS_NEW and
                        // TYPE_PAYMENT; those are neither stored nor returned. A new transaction
                        // of another type, or a payment in any other status, is kept.
                        if (newTransaction.getStatus() != Transaction.STATUS_NEW || newTransaction.getType() != Transaction.TYPE_PAYMENT) {
                            persistentStorage.createOrUpdateTransaction(newTransaction);
                            transactions.add(newTransaction);
                        }
                    }
                    // optInt returns 0 when a key is missing or not numeric, so an incomplete
                    // response sets those totals to 0 rather than failing.
                    int currentBalance = jsonObject.optInt("currentBalance");
                    int expectedBalance = jsonObject.optInt("expectedBalance");
                    int accruedBalance = jsonObject.optInt("accruedBalance");
                    int currentBonus = jsonObject.optInt("currentBonus");
                    int expectedBonus = jsonObject.optInt("expectedBonus");
                    int accruedBonus = jsonObject.optInt("accruedBonus");
                    // The six totals are written into the shared DataManager.INSTANCE as part of
                    // parsing, not by whoever consumes the returned Wallet.
                    DataManager.INSTANCE.setWalletCurrentBalance(currentBalance);
                    DataManager.INSTANCE.setWalletExpectedBalance(expectedBalance);
                    DataManager.INSTANCE.setWalletAccruedBalance(accruedBalance);
                    DataManager.INSTANCE.setWalletCurrentBonus(currentBonus);
                    DataManager.INSTANCE.setWalletExpectedBonus(expectedBonus);
                    DataManager.INSTANCE.setWalletAccruedBonus(accruedBonus);
                    // The constructor takes current, accrued, expected order for both balance and
                    // bonus, which differs from the order in which they were read above.
                    return new Wallet(currentBalance, accruedBalance, expectedBalance,
                            currentBonus, accruedBonus, expectedBonus, transactions);
                } else {
                    // A null, JSONObject.NULL or non-object response yields null and leaves stored
                    // transactions and DataManager values unchanged.
                    return null;
                }
            }
        });
    }

    /**
     * Reads the current balance. requestParams stays null because the call takes no arguments.
     */
    public Observable<Integer> getAgentBalance() {
        ApiRequest request = new ApiRequest("readBalance");
        HashMap<String, Object> requestParams = null;

        ResponseProcessor<Integer> resultHandler = new ResponseProcessor<Integer>() {
            @Override
            public Integer processResponse(Object response, PersistentStorage persistentStorage) {
                if (response != null && !response.equals(JSONObject.NULL)
                        && response instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) response;
                    int balance = jsonObject.optInt("currentBalance");
                    User myUser = persistentStorage.getMyUser();
                    // When a stored user exists, it gets the new balance and is written back; with
                    // no stored user, the balance is still returned.
                    if (myUser != null) {
                        myUser.setBalance(balance);
                        persistentStorage.updateUser(myUser);
                    }
                    return balance;
                } else {
                    // Returns null for any response that is not a JSONObject.
                    return null;
                }
            }
        };
        return sendRequest(request, requestParams, resultHandler);
    }

    public Observable<Boolean> withdrawMoney(final int amount, final int paymentAccountId) {
        ApiRequest request = new ApiRequest("createExternalTransaction");
        HashMap<String, Object> requestParams = new HashMap<>();
        requestParams.put("amount", amount);
        requestParams.put("paymentAccountId", paymentAccountId);
        ResponseProcessor<Boolean> resultHandler = new ResponseProcessor<Boolean>() {
            @Override
            public Boolean processResponse(Object response, PersistentStorage persistentStorage) {
                // The processor does not inspect the response. Once it runs, the cached user's
                // balance is lowered locally by amount and true is emitted. For example, a stored
                // balance of 500 and an amount of 200 leave 300; a user with a null balance is
                // left as is.
                User myUser = persistentStorage.getMyUser();
                if (myUser != null && myUser.getBalance() != null) {
                    myUser.setBalance(myUser.getBalance() - amount);
                    persistentStorage.updateUser(myUser);
                }
                return true;
            }
        };
        return sendRequest(request, requestParams, resultHandler);
    }

    /**
     * Callback form of the bonus-rates read. Parsing matches the Observable overload below, but
     * runs through an AsyncResultHandler and reports to callback.
     */
    public void getBonusRates(RequestCallback<?> callback) {
        ApiRequest request = new ApiRequest("readBonusRates");
        HashMap<String, Object> requestParams = null;
        AsyncResultHandler resultHandler = new AsyncResultHandler() {
            @Override
            public Object parseResponse(Object response, PersistentStorage persistentStorage) {
                // instanceof already rejects null, so only a JSON object reaches
                // BonusRates.parseFromJson; anything else gives null.
                if (response instanceof JSONObject && !response.equals(JSONObject.NULL)) {
                    JSONObject jsonObject = (JSONObject) response;
                    return BonusRates.parseFromJson(jsonObject);
                } else {
                    return null;
                }
            }
        };
        sendRequest(request, requestParams, resultHandler, callback);
    }

    /**
     * Observable form of the same readBonusRates call, emitting the parsed BonusRates or null.
     */
    public Observable<BonusRates> getBonusRates() {
        ApiRequest request = new ApiRequest("readBonusRates");
        HashMap<String, Object> requestParams = null;
        ResponseProcessor<BonusRates> resultHandler = new ResponseProcessor<BonusRates>() {
            @Override
            public BonusRates processResponse(Object response, PersistentStorage persistentStorage) {
                if (response instanceof JSONObject && !response.equals(JSONObject.NULL)) {
                    JSONObject jsonObject = (JSONObject) response;
                    return BonusRates.parseFromJson(jsonObject);
                } else {
                    return null;
                }
            }
        };
        return sendRequest(request, requestParams, resultHandler);
    }

    /**
     * Shared by convertBonusesToMoney (type 1) and convertBonusesToRating (type 0). It sends type
     * and key and hands back the BonusRates parsed from the reply.
     */
    private void convertBonuses(final int type, String key, RequestCallback<?> callback) {
        ApiRequest request = new ApiRequest("convertBonus");
        HashMap<String, Object> requestParams = new HashMap<>();
        requestParams.put("type", type);
        requestParams.put("key", key);
        AsyncResultHandler resultHandler = new AsyncResultHandler() {
            @Override
            public Object parseResponse(Object response, PersistentStorage persistentStorage) {
                if (response instanceof JSONObject && !response.equals(JSONObject.NULL)) {
                    JSONObject jsonObject = (JSONObject) response;
                    BonusRates model = BonusRates.parseFromJson(jsonObject);
                    // Only a type 1 conversion touches the cached user. Its balance is replaced by
                    // the deposit value from the reply rather than adjusted by a difference, and
                    // only when the user exists and already has a non-null balance.
                    if (type == 1) {
                        // update user
                        User myUser = persistentStorage.getMyUser();
                        if (myUser != null && myUser.getBalance() != null) {
                            myUser.setBalance(model.getDeposit());
                            persistentStorage.updateUser(myUser);
                        }
                    }
                    return model;
                } else {
                    return null;
                }
            }
        };
        sendRequest(request, requestParams, resultHandler, callback);
    }

    /**
     * Same request and parsing as the callback overload above, but returned as a Single.
     */
    private Single<BonusRates> convertBonuses(final int type, String key) {
        ApiRequest request = new ApiRequest("convertBonus");
        HashMap<String, Object> requestParams = new HashMap<>();
        requestParams.put("type", type);
        requestParams.put("key", key);
        ResponseProcessor<BonusRates> resultHandler = new ResponseProcessor<BonusRates>() {
            @Override
            public BonusRates processResponse(Object response, PersistentStorage persistentStorage) {
                if (response instanceof JSONObject && !response.equals(JSONObject.NULL)) {
                    JSONObject jsonObject = (JSONObject) response;
                    BonusRates model = BonusRates.parseFromJson(jsonObject);
                    if (type == 1) {
                        // update user
                        User myUser = persistentStorage.getMyUser();
                        if (myUser != null && myUser.getBalance() != null) {
                            myUser.setBalance(model.getDeposit());
                            persistentStorage.updateUser(myUser);
                        }
                    }
                    return model;
                } else {
                    return null;
                }
            }
        };
        // toSingle makes the Single fail if the Observable completes without an item or emits more
        // than one.
        return sendRequest(request, requestParams, resultHandler).toSingle();
    }

    /**
     * Type 1 selects conversion to money; this is the form that also updates the cached balance.
     */
    public void convertBonusesToMoney(String key, RequestCallback<?> callback) {
        convertBonuses(1, key, callback);
    }

    /**
     * Type 0 selects conversion to rating and leaves the cached user untouched.
     */
    public void convertBonusesToRating(String key, RequestCallback<?> callback) {
        convertBonuses(0, key, callback);
    }

    /**
     * The Single overloads use the same type codes: 1 for money and 0 for rating.
     */
    public Single<BonusRates> convertBonusesToMoney(String key) {
        return convertBonuses(1, key);
    }

    public Single<BonusRates> convertBonusesToRating(String key) {
        return convertBonuses(0, key);
    }

    /**
     * Asks only for the listed columns of each payment type. The reply is read as an object whose
     * "list" array holds one entry per type.
     */
    public void getPaymentTypes(RequestCallback<?> callback) {
        ApiRequest request = new ApiRequest("readPaymentTypeList");
        HashMap<String, Object> requestParams = new HashMap<>();
        requestParams.put("columns", Arrays.asList("paymentTypesId", "name",
                "tax", "minBalanceForWithdraw", "enabled"));
        AsyncResultHandler resultHandler = new AsyncResultHandler() {
            @Override
            public Object parseResponse(Object response, PersistentStorage persistentStorage) {
                if (response instanceof JSONObject && !response.equals(JSONObject.NULL)) {
                    JSONObject jsonObject = (JSONObject) response;
                    JSONArray jsonArray = jsonObject.optJSONArray("list");
                    List<PaymentType> paymentTypes = new ArrayList<>();
                    // optJSONArray gives null when "list" is missing, and that yields an empty
                    // list.
                    for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                        paymentTypes.add(PaymentType.parseFromJson(jsonArray.optJSONObject(i)));
                    }
                    return paymentTypes;
                } else {
                    // A response that is not a JSON object yields null, whereas an object with an
                    // empty or missing list yields an empty list.
                    return null;
                }
            }
        };
        sendRequest(request, requestParams, resultHandler, callback);
    }
}
