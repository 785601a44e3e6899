package com.talvetro.lib.request;

/**
 * OAuth签名用的consumer
 */
public interface OAuthInterface {

    String getConsumerKey();

    String getConsumerSecret();
}
