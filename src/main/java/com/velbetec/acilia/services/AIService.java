package com.velbetec.acilia.services;

import com.velbetec.acilia.commands.CommandContext;

/**
 * Image generation and LLM prompts against the endpoints saved by "ai image config" and "ai llm
 * config". Both return false when the call fails.
 */
public interface AIService {

    /**
     * Generate an image and write it to a file.
     *
     * @param width          the width in pixels
     * @param height         the height in pixels
     * @param outputFileName the file the image is written to
     * @param prompt         the description of the image
     * @return true if the image was written
     */
    boolean generateImage(int width, int height, String outputFileName, String prompt);

    /**
     * Ask the LLM and print or save its answer.
     *
     * @param ctx            the command context that receives the answer and errors
     * @param prompt         the prompt
     * @param attachFilePath a file sent with the prompt, or null
     * @param outputFilePath the file the answer is written to, or null to print it
     * @return true if an answer was received
     */
    boolean generateLLMResponse(CommandContext ctx, String prompt, String attachFilePath, String outputFilePath);

}
