package com.velbetec.acilia.services.model.early;

/**
 * The answer to a tag deletion, which carries nothing beyond its error.
 */
public class DeleteTagResponse extends Response {

}
