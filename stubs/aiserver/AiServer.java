/*
 * Stand-in for the OpenAI chat API and the Stability AI image API on a loopback port. It answers
 * the two requests Spring AI's clients send, POST <url>/v1/chat/completions and
 * POST <url>/generation/{model}/text-to-image, and refuses any key but the one it was started with.
 * Nothing runs a model here: the chat answer counts and lists the prompt's words (an attached text
 * file is part of the prompt) and describes each attached image; the image is a PNG of the
 * requested size with one coloured stripe per prompt word.
 *
 *   mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=aiserver.AiServer -Dexec.args="<port> <key>"
 */
package aiserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class AiServer {

    private static final ObjectMapper json = new ObjectMapper();
    private static final Pattern IMAGE_PATH = Pattern.compile(".*/generation/([^/]+)/text-to-image");
    private static final Pattern DATA_URL = Pattern.compile("data:([^;,]+);base64,(.*)", Pattern.DOTALL);

    public static void main(String[] args) throws IOException {
        var server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("OpenAI and Stability AI stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port, String key) throws IOException {
        var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                answer(exchange, key);
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, String key) throws IOException {
        var path = exchange.getRequestURI().getPath();
        var image = IMAGE_PATH.matcher(path);
        var chat = path.endsWith("/v1/chat/completions");
        if (!exchange.getRequestMethod().equals("POST") || !chat && !image.matches()) {
            send(exchange, 404, Map.of("message", "No such endpoint: " + exchange.getRequestMethod() + " " + path));
            return;
        }
        if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, error(chat, "unauthorized", "Incorrect API key provided"));
            return;
        }
        Object body;
        try {
            var request = json.readTree(exchange.getRequestBody());
            body = chat ? chat(request) : image(request);
        } catch (Exception e) {
            send(exchange, 400, error(chat, "bad_request", String.valueOf(e.getMessage())));
            return;
        }
        send(exchange, 200, body);
    }

    /**
     * The chat completion: what the user messages held, as words, lines and images.
     */
    private static Object chat(JsonNode request) throws IOException {
        var model = request.path("model").asText("");
        // Any non-empty model name is accepted here, while OpenAI answers an unknown model with a
        // model_not_found error.
        if (model.isEmpty()) {
            throw new IllegalArgumentException("you must provide a model parameter");
        }
        var text = new StringBuilder();
        var images = new ArrayList<String>();
        // Only user messages are read in this stub; system and assistant messages are skipped,
        // whereas the OpenAI API passes the whole conversation to the model.
        for (var message : request.path("messages")) {
            if (!message.path("role").asText().equals("user")) {
                continue;
            }
            var content = message.path("content");
            if (content.isTextual()) {
                text.append(content.asText()).append('\n');
            }
            // A message with media holds a list of parts instead of a text.
            for (var part : content) {
                switch (part.path("type").asText()) {
                    case "text" -> text.append(part.path("text").asText()).append('\n');
                    case "image_url" -> images.add(describe(part.path("image_url").path("url").asText()));
                    default -> throw new IllegalArgumentException("Unsupported content part: " + part.path("type").asText());
                }
            }
        }

        var words = text.toString().split("[^\\p{L}\\p{N}]+");
        var counts = new LinkedHashMap<String, Integer>();
        for (var word : words) {
            if (!word.isEmpty()) {
                counts.merge(word.toLowerCase(), 1, Integer::sum);
            }
        }
        var lines = text.toString().lines().filter(line -> !line.isBlank()).toList();
        var answer = new ArrayList<String>();
        answer.add("%s read %d words in %d lines.".formatted(model, counts.values().stream().mapToInt(Integer::intValue).sum(), lines.size()));
        answer.add("Most used: " + counts.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).limit(5)
                .map(entry -> entry.getKey() + " (" + entry.getValue() + ")").collect(Collectors.joining(", ")) + ".");
        if (!lines.isEmpty()) {
            answer.add("Last line: " + lines.getLast().strip());
        }
        answer.addAll(images);
        var content = String.join("\n", answer);

        // The answer carries no usage block, which OpenAI's chat completions include with the
        // prompt, completion and total token counts.
        return Map.of("id", "chatcmpl-" + Integer.toHexString(content.hashCode()), "object", "chat.completion", "created", Instant.now().getEpochSecond(),
                "model", model, "choices", List.of(Map.of("index", 0, "finish_reason", "stop", "message", Map.of("role", "assistant", "content", content))));
    }

    private static String describe(String url) throws IOException {
        var data = DATA_URL.matcher(url);
        // OpenAI also accepts http and https image URLs, which this stub refuses.
        if (!data.matches()) {
            throw new IllegalArgumentException("Only data: URLs are read here");
        }
        var bytes = Base64.getDecoder().decode(data.group(2));
        var picture = ImageIO.read(new ByteArrayInputStream(bytes));
        if (picture == null) {
            throw new IllegalArgumentException("The attached " + data.group(1) + " is not a readable image");
        }
        return "Image: %s, %d x %d pixels, %d bytes.".formatted(data.group(1), picture.getWidth(), picture.getHeight(), bytes.length);
    }

    /**
     * The text-to-image answer: one PNG, striped left to right with a colour per prompt word.
     */
    private static Object image(JsonNode request) throws IOException {
        var prompt = new StringBuilder();
        for (var textPrompt : request.path("text_prompts")) {
            prompt.append(textPrompt.path("text").asText()).append(' ');
        }
        var words = prompt.toString().strip().split("\\s+");
        var width = request.path("width").asInt(512);
        var height = request.path("height").asInt(512);
        if (words[0].isEmpty()) {
            throw new IllegalArgumentException("text_prompts: a prompt is required");
        }
        // Any size from 1 to 4096 is drawn here, while the Stability AI v1 API asks for a width
        // and height in steps of 64.
        if (width < 1 || height < 1 || width > 4096 || height > 4096) {
            throw new IllegalArgumentException("width and height must be between 1 and 4096, not " + width + " x " + height);
        }

        var picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (var x = 0; x < width; x++) {
            var rgb = words[x * words.length / width].toLowerCase().hashCode() & 0xffffff;
            for (var y = 0; y < height; y++) {
                // Darker towards the bottom, so the rows differ too.
                var shade = 256 - 128 * y / height;
                picture.setRGB(x, y, ((rgb >> 16 & 0xff) * shade >> 8) << 16 | ((rgb >> 8 & 0xff) * shade >> 8) << 8 | (rgb & 0xff) * shade >> 8);
            }
        }
        var png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);

        // Exactly one artifact comes back, and samples, cfg_scale, steps and seed in the request
        // are ignored, while Stability AI returns one artifact per requested sample.
        return Map.of("artifacts", List.of(Map.of("base64", Base64.getEncoder().encodeToString(png.toByteArray()), "seed",
                prompt.toString().hashCode() & 0x7fffffff, "finishReason", "SUCCESS")));
    }

    /**
     * An error body in the shape of the API asked: OpenAI's {"error": {...}} or Stability AI's
     * {"name", "message"}.
     */
    private static Object error(boolean chat, String name, String message) {
        return chat ? Map.of("error", Map.of("message", message, "type", "invalid_request_error", "code", name)) : Map.of("name", name, "message", message);
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        var bytes = json.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

}
