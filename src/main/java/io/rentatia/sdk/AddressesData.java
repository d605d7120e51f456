package io.rentatia.sdk;

import androidx.annotation.Keep;

/**
 * One entry of the server-address setting: {"serverAddresses":"host:port"}.
 */
@Keep
public class AddressesData {
    public String serverAddresses;

    public String getServerAddresses() {
        return serverAddresses;
    }
}
