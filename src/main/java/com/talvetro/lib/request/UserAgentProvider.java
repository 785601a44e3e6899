package com.talvetro.lib.request;

public interface UserAgentProvider {

    String generateUserAgent();
}
