/*
 * Empty class with no fields or methods.
 */
package com.talmetra.text.cga;

public class CGAEdit {
}
