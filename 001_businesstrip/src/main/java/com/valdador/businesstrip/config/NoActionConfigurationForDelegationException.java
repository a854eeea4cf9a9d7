/*
 * Unchecked exception whose message names the delegation number that has no action configuration.
 */
package com.valdador.businesstrip.config;

public class NoActionConfigurationForDelegationException extends RuntimeException {
    public NoActionConfigurationForDelegationException(String delegationNumber) {
        super("No action configuration for delegation number: " + delegationNumber);
    }
}
