/*
 * Declares an empty public class with no fields or methods.
 */
package com.minenix.balado.utilities;

public class JsonResultProvider
{

}
