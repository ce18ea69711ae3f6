/*
 * Registration reply; its message is shown in the success dialog.
 */
package com.lantatix.darulhudamarkentry;

public class Registration {
    public String message;
}
