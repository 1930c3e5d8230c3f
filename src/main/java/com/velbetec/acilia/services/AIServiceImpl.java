/*
 * Turns a prompt into an image file or an LLM answer. Each call first loads its settings through
 * the config service, then builds a fresh Spring AI client from that url, key and model, so edited
 * settings apply on the next call without a restart. Image failures are only logged and give
 * false. LLM failures go to the context's error sink and give false, while the answer or a
 * confirmation goes to its message sink.
 */
package com.velbetec.acilia.services;

import com.velbetec.acilia.commands.CommandContext;
import com.velbetec.acilia.services.model.config.ConfigAIImageGeneration;
import com.velbetec.acilia.services.model.config.ConfigAILLM;
import com.velbetec.smalltools.tools.AbstractBasics;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.springframework.ai.chat.messages.UserMessage;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.content.Media;
import org.springframework.ai.image.ImagePrompt;
import org.springframework.ai.openai.OpenAiChatModel;
import org.springframework.ai.openai.OpenAiChatOptions;
import org.springframework.ai.openai.api.OpenAiApi;
import org.springframework.ai.stabilityai.StabilityAiImageModel;
import org.springframework.ai.stabilityai.api.StabilityAiApi;
import org.springframework.ai.stabilityai.api.StabilityAiImageOptions;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.MediaTypeFactory;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.stereotype.Service;

/**
 * Calls the Stability AI image API and the OpenAI chat API through Spring AI's clients, with the
 * url, key and model of ai-image-generation.json and ai-llm.json.
 */
@Service
public class AIServiceImpl extends AbstractBasics implements AIService {

    /**
     * An own instance, so the config folder is the one the ConfigServiceImpl constructor picks
     * from ACILIA_CONFIG_DIR or the home directory.
     */
    private final ConfigService configService = new ConfigServiceImpl();

    @Override
    public boolean generateImage(int width, int height, String outputFileName, String prompt) {
        var config = configService.load("ai-image-generation.json", ConfigAIImageGeneration.class);
        try {
            // The API takes key, model and url in that order, and the model is passed again in the
            // options below.
            var imageModel = new StabilityAiImageModel(new StabilityAiApi(config.getKey(), config.getModel(), config.getUrl()));
            // N(1) asks for a single image, which is the one getResult reads.
            var options = StabilityAiImageOptions.builder().model(config.getModel()).width(width).height(height).N(1).build();
            var response = imageModel.call(new ImagePrompt(prompt, options));
            // The image arrives Base64-encoded, and the decoded bytes replace any existing file at
            // the path.
            var image = Base64.getDecoder().decode(response.getResult().getOutput().getB64Json());
            Files.write(Path.of(outputFileName), image);
            return true;
        } catch (Exception e) {
            // There is no context here, so the reason only reaches the log and the caller sees
            // just false.
            logger.error("Failed to generate the image: {}", e.getMessage());
            return false;
        }
    }

    @Override
    public boolean generateLLMResponse(CommandContext ctx, String prompt, String attachFilePath, String outputFilePath) {
        var config = configService.load("ai-llm.json", ConfigAILLM.class);
        try {
            // An image goes along as media; any other file is added to the prompt as text.
            var message = UserMessage.builder();
            if (attachFilePath != null) {
                var attachFile = Path.of(attachFilePath);
                // The type is guessed from the file name's extension alone. photo.png gives
                // image/png and is sent as media, while notes.txt gives text/plain, is filtered
                // out and is read in as text, as is a name with no known extension.
                var mediaType = MediaTypeFactory.getMediaType(attachFile.getFileName().toString())
                        .filter(type -> type.getType().equals("image"));
                if (mediaType.isPresent()) {
                    message.media(new Media(mediaType.get(), new FileSystemResource(attachFile)));
                } else {
                    // For the prompt Summarize and notes.txt this gives Summarize, a blank line,
                    // notes.txt:, a line break and the file's content; a file that can't be read
                    // as text fails the call through the catch below.
                    prompt = prompt + "\n\n" + attachFile.getFileName() + ":\n" + Files.readString(attachFile);
                }
            }
            // This is set after the attachment step so that an appended file is part of the text
            // sent.
            message.text(prompt);

            var chatModel = OpenAiChatModel.builder()
                    .openAiApi(OpenAiApi.builder().baseUrl(config.getUrl()).apiKey(config.getKey()).build())
                    .defaultOptions(OpenAiChatOptions.builder().model(config.getModel()).build())
                    // One attempt, as for the image: the default retries log each failure with its
                    // stack trace, while the failure is reported below as a message.
                    .retryTemplate(RetryTemplate.builder().maxAttempts(1).build())
                    .build();
            var answer = chatModel.call(new Prompt(message.build())).getResult().getOutput().getText();

            if (outputFilePath != null) {
                Files.writeString(Path.of(outputFilePath), answer);
                ctx.messages.accept("Answer written to " + outputFilePath);
            } else {
                ctx.messages.accept(answer);
            }
            return true;
        } catch (Exception e) {
            ctx.errors.accept("Failed to get an answer from the LLM: " + e.getMessage());
            return false;
        }
    }

}
