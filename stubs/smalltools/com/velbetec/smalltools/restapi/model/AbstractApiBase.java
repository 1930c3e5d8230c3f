/*
 * Replacement of the maker's smalltools library, which is not served: only the members acilia
 * calls, written from those calls.
 */
package com.velbetec.smalltools.restapi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Base of the JSON models. Properties that a model does not declare are skipped when reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AbstractApiBase {

}
