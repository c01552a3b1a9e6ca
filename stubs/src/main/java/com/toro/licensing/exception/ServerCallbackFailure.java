package com.toro.licensing.exception;

/**
 * Stand-in for the licence client's failure to reach the licence server in a callback.
 */
public class ServerCallbackFailure extends CallbackFailure
{
    public ServerCallbackFailure(String message) {super(message);}
}
