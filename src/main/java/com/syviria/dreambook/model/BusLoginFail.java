package com.syviria.dreambook.model;

/** 
 * 
 * description---- login fail
 */
public class BusLoginFail {
    
}
