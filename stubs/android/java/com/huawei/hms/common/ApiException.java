// Stand-in for com.huawei.hms.common.ApiException (Huawei HMS, not served by any Maven registry):
// the failure HmsInstanceId.getToken throws.
package com.huawei.hms.common;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
