package com.gardatec.android.oneclickpay.open.bankquery;

import com.gardatec.android.http.HttpPostRequest;

/**
 * One request run on a background thread; the HTTP request of its run is kept here.
 */
abstract class RequestTask implements Runnable {
    HttpPostRequest httpRequest;
}
