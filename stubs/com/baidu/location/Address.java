/* Stand-in for the Baidu location address (com.baidu.location.Address): the full address text. */
package com.baidu.location;

public class Address {
    public final String address;

    Address(String address) {
        this.address = address;
    }
}
