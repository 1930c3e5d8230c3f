/*
 * Drives the ai command family through CommandRun.run against an AI server from AiServer, which is
 * started once for the class on a free loopback port and accepts the key "key". Each test first
 * resets the settings. It then saves endpoints with ai llm config or ai image config and runs
 * prompt or generate against them. Results are read from the run's hadError, messages and errors,
 * or from the files the commands write. The server's replies describe what it received, which lets
 * the tests check that attachments and sizes reached it.
 */
package com.velbetec.acilia.commands;

import static com.velbetec.acilia.commands.CommandRun.run;
import static org.assertj.core.api.Assertions.assertThat;

import aiserver.AiServer;
import com.sun.net.httpserver.HttpServer;
import com.velbetec.acilia.services.ConfigServiceImpl;
import com.velbetec.acilia.services.model.config.ConfigAIImageGeneration;
import com.velbetec.acilia.services.model.config.ConfigAILLM;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandAITest {

    /**
     * Shared by every test in the class: started in startStandIn and stopped once after the last
     * test.
     */
    private static HttpServer server;
    private static String url;

    @TempDir
    Path dir;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Port 0 lets the server choose a free port, which is read back into url. Tests that
        // configure "key" succeed, and those that configure "other" get a 401.
        server = AiServer.start(0, "key");
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopStandIn() {
        server.stop(0);
    }

    @BeforeEach
    void reset() {
        // Runs before every test, so each one begins from the settings CommandRun.resetSettings
        // sets up, whatever an earlier test saved.
        CommandRun.resetSettings();
    }

    @Test
    void configSavesTheImageAndTheLlmEndpointsApart() {
        // image config takes url, key and model, while llm config here gets only url and key.
        assertThat(run("ai", "image", "config", "http://image", "image-key", "image-model").hadError).isFalse();
        assertThat(run("ai", "llm", "config", "http://llm", "llm-key").hadError).isFalse();

        // Read back through ConfigServiceImpl: the two endpoints are kept in separate files,
        // ai-image-generation.json and ai-llm.json.
        var image = new ConfigServiceImpl().load("ai-image-generation.json", ConfigAIImageGeneration.class);
        assertThat(image.getUrl()).isEqualTo("http://image");
        assertThat(image.getKey()).isEqualTo("image-key");
        assertThat(image.getModel()).isEqualTo("image-model");
        var llm = new ConfigServiceImpl().load("ai-llm.json", ConfigAILLM.class);
        assertThat(llm.getUrl()).isEqualTo("http://llm");
        assertThat(llm.getKey()).isEqualTo("llm-key");
        // With no model argument, the saved LLM model is null.
        assertThat(llm.getModel()).isNull();
    }

    @Test
    void llmPromptSendsTheAttachmentAndPrintsOrWritesTheAnswer() throws Exception {
        // The model name gpt-4o is echoed at the start of the server's answer.
        run("ai", "llm", "config", url, "key", "gpt-4o");
        var notes = Files.writeString(dir.resolve("notes.txt"), "The cluster has three nodes.");
        var text = run("ai", "llm", "prompt", "--attach", notes.toString(), "summarize", "this");
        assertThat(text.hadError).isFalse();
        // The counts and the last line come from what the server received, so they show that the
        // attached text was sent along with the prompt.
        assertThat(text.messages.getLast()).startsWith("gpt-4o read 9 words in 3 lines.").endsWith("Last line: The cluster has three nodes.");

        var picture = dir.resolve("picture.png");
        // A 64 by 48 RGB PNG, all black; the answer reports its MIME type and size, which shows
        // the file went as an image.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picture.toFile());
        var answer = dir.resolve("answer.txt");
        // --output writes the answer to the given file instead of printing it. Options come before
        // the prompt words.
        var image = run("ai", "llm", "prompt", "--output", answer.toString(), "--attach", picture.toString(), "describe", "it");
        assertThat(image.hadError).isFalse();
        assertThat(Files.readString(answer)).contains("describe (1), it (1)").contains("Image: image/png, 64 x 48 pixels");
    }

    @Test
    void imageGenerateWritesAPngOfTheRequestedSize() throws Exception {
        // The image endpoint is configured with a /v1 suffix, while the LLM endpoint above uses
        // the bare server URL.
        run("ai", "image", "config", url + "/v1", "key", "stable-diffusion-v1-6");
        var out = dir.resolve("out.png");
        // Arguments are width, height and output path, then the prompt words.
        assertThat(run("ai", "image", "generate", "320", "200", out.toString(), "a", "red", "square").hadError).isFalse();
        var image = ImageIO.read(out.toFile());
        assertThat(image.getWidth()).isEqualTo(320);
        assertThat(image.getHeight()).isEqualTo(200);
    }

    @Test
    void aWrongKeyFailsWithAMessage() {
        // "other" is not the key the server accepts, so both requests are refused with 401.
        run("ai", "llm", "config", url, "other", "gpt-4o");
        var llm = run("ai", "llm", "prompt", "hello");
        assertThat(llm.hadError).isTrue();
        assertThat(llm.errors).singleElement().asString().startsWith("Failed to get an answer from the LLM: 401");

        run("ai", "image", "config", url + "/v1", "other", "stable-diffusion-v1-6");
        var image = run("ai", "image", "generate", "32", "32", dir.resolve("out.png").toString(), "x");
        assertThat(image.hadError).isTrue();
        assertThat(image.errors).containsExactly("Failed to generate image");
        // A failed generation leaves no output file behind.
        assertThat(dir.resolve("out.png")).doesNotExist();
    }

    @Test
    void badArgumentsStopBeforeAnyRequest() {
        // No endpoint is configured in this test, so each of these errors comes from the argument
        // checks alone.
        assertThat(run("ai", "llm", "prompt", "--verbose", "hello").errors.getFirst()).isEqualTo("Unknown option: --verbose");
        assertThat(run("ai", "llm", "prompt", "--output", "answer.txt").errors.getFirst()).isEqualTo("Missing prompt");
        var attach = run("ai", "llm", "prompt", "--attach");
        assertThat(attach.hadError).isTrue();
        assertThat(attach.errors.getFirst()).isEqualTo("Missing file path for --attach option");
        // A width that is not a number is rejected before anything is sent.
        var size = run("ai", "image", "generate", "abc", "200", "out.png", "x");
        assertThat(size.hadError).isTrue();
        assertThat(size.errors.getFirst()).isEqualTo("Width and height must be integers");
    }

}
