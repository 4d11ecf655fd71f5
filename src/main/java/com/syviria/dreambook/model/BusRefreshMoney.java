package com.syviria.dreambook.model;

/** 
 * 
 * description----- Refresh the number of coins
 */
public class BusRefreshMoney {
    
}
