/*
 * Request body for device registration: identifier key, examiner name, and the chosen center id as
 * text.
 */
package com.lantatix.darulhudamarkentry;

public class Device {
    public String Key;
    public String Examiner;
    public String ExamCenterId;
}
