/*
 * Verification reply: device id, status code, and the session fields AuthActivity stores when the
 * code is 0.
 */
package com.lantatix.darulhudamarkentry;

public class DeviceResponse {
    public Integer id;
    public Integer errorMessage;
    public int counter;
    public int maxMark;
    public int position;
    public String examCenter;
    public String examiner;
}
