/*
 * Names the policy keys for disabling the master password and for its policy.
 */
package com.renritor.model.security;

public interface SecurityPolicyConstants {
    String POLICY_DISABLE_MASTER_PASSWORD = "policy.master.password.disable";
    String POLICY_MASTER_PASSWORD_POLICY = "policy.master.password.policy";
}
