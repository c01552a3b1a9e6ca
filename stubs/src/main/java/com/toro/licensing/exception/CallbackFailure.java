package com.toro.licensing.exception;

/**
 * Stand-in for the licence client's failure of a licence callback.
 */
public class CallbackFailure extends Exception
{
    public CallbackFailure(String message) {super(message);}
}
