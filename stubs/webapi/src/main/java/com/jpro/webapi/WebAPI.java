package com.jpro.webapi;

/**
 * Stand-in for jpro's WebAPI (the library is not served here). The client only asks whether it runs
 * in a browser session; a desktop run never does.
 */
public final class WebAPI {

    private WebAPI() {
    }

    public static boolean isBrowser() {
        // Fixed at false, unlike jpro inside a browser.
        return false;
    }
}
