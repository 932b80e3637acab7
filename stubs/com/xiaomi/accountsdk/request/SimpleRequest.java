// Stand-in for the account SDK's SimpleRequest: only its StringContent, a reply body as text.
package com.xiaomi.accountsdk.request;

public final class SimpleRequest {
    private SimpleRequest() {
    }

    public static class StringContent {
        private final String mBody;

        public StringContent(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }
}
