/*
 * Carries a scan request type, which defaults to the string "1".
 */
package com.zalrivex.app.bean;

public class ScanCodeInfo {

    public String type = "1";

}
