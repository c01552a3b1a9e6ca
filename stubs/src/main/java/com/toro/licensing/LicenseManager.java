package com.toro.licensing;

import com.toro.licensing.exception.CallbackFailure;
import com.toro.licensing.exception.ServerCallbackFailure;

/**
 * Stand-in for the licence client. The licence server is not rebuilt: its callback always refuses.
 */
public final class LicenseManager
{
    private static final LicenseManager INSTANCE = new LicenseManager();

    private LicenseManager() {}

    public static LicenseManager getInstance() {return INSTANCE;}

    public void callback() throws CallbackFailure
    {
        throw new ServerCallbackFailure("The licence server refused the callback");
    }
}
