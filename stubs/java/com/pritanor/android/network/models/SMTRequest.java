// Stand-in for the Smartech SDK's com.pritanor.android.network.models.SMTRequest and its Builder.
package com.pritanor.android.network.models;

import com.pritanor.android.network.SMTEnumHttpMethodType;
import com.pritanor.android.network.SMTResponseListener;

import org.json.JSONArray;

public final class SMTRequest {

    public enum SMTApiTypeID {
        ADD_TO_TEST_DEVICE
    }

    private final Builder builder;

    private SMTRequest(Builder builder) {
        this.builder = builder;
    }

    public SMTEnumHttpMethodType getHttpMethod() {
        return builder.httpMethod;
    }

    public String getBaseUrl() {
        return builder.baseUrl;
    }

    public String getEndPoint() {
        return builder.endPoint;
    }

    public JSONArray getParams() {
        return builder.params;
    }

    public SMTApiTypeID getApiId() {
        return builder.apiId;
    }

    public SMTResponseListener getResponseListener() {
        return builder.responseListener;
    }

    public static final class Builder {
        private SMTEnumHttpMethodType httpMethod;
        private String baseUrl;
        private String endPoint;
        private JSONArray params;
        private SMTApiTypeID apiId;
        private SMTResponseListener responseListener;

        public Builder setHttpMethod(SMTEnumHttpMethodType httpMethod) {
            this.httpMethod = httpMethod;
            return this;
        }

        public Builder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder setEndPoint(String endPoint) {
            this.endPoint = endPoint;
            return this;
        }

        public Builder setParams(JSONArray params) {
            this.params = params;
            return this;
        }

        public Builder setApiId(SMTApiTypeID apiId) {
            this.apiId = apiId;
            return this;
        }

        public Builder setResponseListener(SMTResponseListener responseListener) {
            this.responseListener = responseListener;
            return this;
        }

        public SMTRequest build() {
            return new SMTRequest(this);
        }
    }
}
