/*
 * Unchecked exception with no members, so methods can throw it undeclared.
 */
package com.velbetec.acilia.services.exceptions;

public class CancelException extends RuntimeException {

}
