package com.valdador.pwfl.util.exception;

/** Stand-in for the host's service error. */
public class ServiceException extends RuntimeException {

    public ServiceException(String message) {
        super(message);
    }
}
