// Stand-in for the Odnoklassniki SDK before 2.0 (its API isn't served).
package ru.ok.android.sdk;

public interface OkTokenRequestListener {
    void onSuccess(String accessToken);

    void onError();

    void onCancel();
}
