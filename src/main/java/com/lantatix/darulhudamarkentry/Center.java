/*
 * Holds one exam center from the center list: its display name and id.
 */
package com.lantatix.darulhudamarkentry;

public class Center {
    public String centerName;
    public Integer id;
}
