/*
 * Empty marker interface that declares no methods.
 */
package com.calmezo;

public interface Appliance {

}
