/*
 * Replacement of the maker's smalltools library, which is not served: only the members acilia
 * calls, written from those calls.
 */
package com.velbetec.smalltools.tools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractBasics {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

}
