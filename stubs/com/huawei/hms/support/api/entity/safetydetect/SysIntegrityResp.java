/* Stand-in for HMS SafetyDetect's SysIntegrityResp: the JWS that a SysIntegrity call answers with. */
package com.huawei.hms.support.api.entity.safetydetect;

public class SysIntegrityResp {
    private final String result;

    public SysIntegrityResp(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
