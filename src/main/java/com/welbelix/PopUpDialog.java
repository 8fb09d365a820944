/*
 * Declares PopUpDialog with no fields or methods.
 */
package com.welbelix;

public class PopUpDialog {
	
}
