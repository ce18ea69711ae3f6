/*
 * Request body for a mark submission: identifier key, device id as the examiner, candidate id, and
 * mark.
 */
package com.lantatix.darulhudamarkentry;

public class MarkEntry {
    public String Key;
    public String ExaminerId ;
    public int ApplicationId;
    public Double Mark;
}
