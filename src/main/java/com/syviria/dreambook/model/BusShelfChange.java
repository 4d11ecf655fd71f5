/*
 * Has no fields or methods; an instance carries only its type.
 */
package com.syviria.dreambook.model;

public class BusShelfChange {

}
