/*
 * Handles the "ai" sub-commands in two levels: "image" or "llm", then "config", "generate" or
 * "prompt". The config branches store an endpoint URL with an optional key and model through
 * ConfigServiceImpl, in one of two separate JSON files. The generate and prompt branches hand the
 * parsed values to a new AIServiceImpl. A missing or unknown token at any level prints usage and
 * returns without clearing hadError, so the invocation still counts as failed.
 */
package com.velbetec.acilia.commands;

import com.velbetec.acilia.services.AIService;
import com.velbetec.acilia.services.AIServiceImpl;
import com.velbetec.acilia.services.ConfigServiceImpl;
import com.velbetec.acilia.services.model.config.ConfigAIImageGeneration;
import com.velbetec.acilia.services.model.config.ConfigAILLM;

import java.util.ArrayList;
import java.util.List;

public class CommandAI {

    public static void execute(CommandContext ctx) {
        if (ctx.args.isEmpty()) {
            showHelp(ctx);
            return;
        }

        var configService = new ConfigServiceImpl();

        var next = ctx.args.removeFirst();

        switch (next) {
            case "image" -> {
                if (ctx.args.isEmpty()) {
                    showHelp(ctx);
                    return;
                }
                next = ctx.args.removeFirst();
                switch (next) {
                    case "config" -> {
                        // Only the URL is required. Key and model are taken when present and stay
                        // null otherwise, and any tokens after the model are ignored.
                        if (ctx.args.size() < 1) {
                            showHelp(ctx);
                            return;
                        }
                        var url = ctx.args.removeFirst();
                        String key = ctx.args.isEmpty() ? null : ctx.args.removeFirst();
                        String model = ctx.args.isEmpty() ? null : ctx.args.removeFirst();

                        // The flag is cleared before saving so that a well-formed config command
                        // counts as success; nothing here inspects the outcome of save.
                        ctx.hadError = false;
                        ctx.messages.accept("Saving AI image generation configuration");
                        var config = new ConfigAIImageGeneration();
                        config.setUrl(url);
                        config.setKey(key);
                        config.setModel(model);
                        configService.save("ai-image-generation.json", config);

                    }
                    case "generate" -> {
                        // Four tokens are the minimum: width, height, output file and at least one
                        // prompt word. For example, "512 256 out.png a red fox" gives width 512,
                        // height 256, file out.png and prompt "a red fox".
                        if (ctx.args.size() < 4) {
                            showHelp(ctx);
                            return;
                        }
                        try {
                            var width = Integer.parseInt(ctx.args.removeFirst());
                            var height = Integer.parseInt(ctx.args.removeFirst());
                            var outputFileName = ctx.args.removeFirst();
                            // All leftover tokens form the prompt, joined with single spaces, and
                            // the argument list is then left empty.
                            var prompt = String.join(" ", ctx.args);
                            ctx.args.clear();

                            ctx.hadError = false;
                            ctx.messages.accept("Generating image with prompt: " + prompt);
                            AIService aiService = new AIServiceImpl();
                            // The service's boolean alone decides between the success message and
                            // the error, and the error path sets hadError back to true.
                            var success = aiService.generateImage(width, height, outputFileName, prompt);
                            if (success) {
                                ctx.messages.accept("Image generated and saved to " + outputFileName);
                            } else {
                                ctx.hadError = true;
                                ctx.errors.accept("Failed to generate image");
                            }
                        } catch (NumberFormatException e) {
                            ctx.hadError = true;
                            ctx.errors.accept("Width and height must be integers");
                            showHelp(ctx);
                        }
                    }
                    default -> showHelp(ctx);
                }
            }
            case "llm" -> {
                if (ctx.args.isEmpty()) {
                    showHelp(ctx);
                    return;
                }
                next = ctx.args.removeFirst();
                switch (next) {
                    case "config" -> {
                        // Same rules as the image config, but the values are written to
                        // ai-llm.json, so the two configurations are stored independently.
                        if (ctx.args.size() < 1) {
                            showHelp(ctx);
                            return;
                        }
                        var url = ctx.args.removeFirst();
                        String key = ctx.args.isEmpty() ? null : ctx.args.removeFirst();
                        String model = ctx.args.isEmpty() ? null : ctx.args.removeFirst();

                        ctx.hadError = false;
                        ctx.messages.accept("Saving AI LLM configuration");
                        var config = new ConfigAILLM();
                        config.setUrl(url);
                        config.setKey(key);
                        config.setModel(model);
                        configService.save("ai-llm.json", config);

                    }
                    case "prompt" -> {
                        // This check rejects a bare "prompt". The later check after option parsing
                        // catches input made only of options.
                        if (ctx.args.isEmpty()) {
                            showHelp(ctx);
                            return;
                        }

                        // Parse optional arguments --attach(file path) and --output(file path)
                        String attachFilePath = null;
                        String outputFilePath = null;

                        // Options are read only from the front: the loop stops at the first token
                        // that does not start with "--". For example, "--output out.txt summarize
                        // --attach x" sets the output path and keeps "summarize --attach x" as the
                        // prompt. A repeated option overwrites the earlier path.
                        while (!ctx.args.isEmpty() && ctx.args.getFirst().startsWith("--")) {
                            var option = ctx.args.removeFirst();

                            switch (option) {
                                case "--attach":
                                    if (ctx.args.isEmpty()) {
                                        ctx.hadError = true;
                                        ctx.errors.accept("Missing file path for --attach option");
                                        showHelp(ctx);
                                        return;
                                    }
                                    attachFilePath = ctx.args.removeFirst();
                                    break;

                                case "--output":
                                    if (ctx.args.isEmpty()) {
                                        ctx.hadError = true;
                                        ctx.errors.accept("Missing file path for --output option");
                                        showHelp(ctx);
                                        return;
                                    }
                                    outputFilePath = ctx.args.removeFirst();
                                    break;

                                // Any other leading "--" token, including a prompt word that
                                // happens to begin with "--", is rejected as an unknown option.
                                default:
                                    ctx.hadError = true;
                                    ctx.errors.accept("Unknown option: " + option);
                                    showHelp(ctx);
                                    return;
                            }
                        }

                        // Join the remaining arguments as the prompt
                        if (ctx.args.isEmpty()) {
                            ctx.hadError = true;
                            ctx.errors.accept("Missing prompt");
                            showHelp(ctx);
                            return;
                        }

                        var prompt = String.join(" ", ctx.args);
                        ctx.args.clear();

                        // Cleared only after every validation step has passed, so from here on the
                        // service call alone decides the final flag.
                        ctx.hadError = false;

                        // Log the parsed arguments
                        if (attachFilePath != null) {
                            ctx.messages.accept("Attached file: " + attachFilePath);
                        }
                        if (outputFilePath != null) {
                            ctx.messages.accept("Output file: " + outputFilePath);
                        }

                        // Call the LLM prompt method with the parsed arguments
                        AIService aiService = new AIServiceImpl();
                        // The flag is the negation of the service result, so true from
                        // generateLLMResponse means success. Either path argument may be null when
                        // its option was not given.
                        ctx.hadError = !aiService.generateLLMResponse(ctx, prompt, attachFilePath, outputFilePath);
                    }
                    default -> showHelp(ctx);
                }
            }
            default -> showHelp(ctx);
        }

    }

    /**
     * Both config lines list key and model, which execute accepts as optional trailing tokens.
     */
    static List<String> showHelp() {
        var helpText = new ArrayList<String>();
        helpText.add("ai image config <url> <key> <model>");
        helpText.add("ai image generate <width> <height> <output file name> <prompt>");
        helpText.add("ai llm config <url> <key> <model>");
        helpText.add("ai llm prompt [--attach < file>] [--output < file>] <prompt>");
        return helpText;
    }

    /**
     * Each usage line is sent to the errors consumer.
     */
    static void showHelp(CommandContext ctx) {
        for (var line : showHelp()) {
            ctx.errors.accept(line);
        }
    }

}
