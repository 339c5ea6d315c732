/*
 * Turns classification GUIDs stored in record fields into readable slash-separated paths by
 * calling a REST API. getRecordFieldTypes loads a field-name-to-data-type map for a record, which
 * isClassificationListField consults to decide whether a field holds classification references.
 * resolveClassificationValues then splits a pipe-delimited value and resolves each GUID by walking
 * parent links up to the root. Resolved paths live in a static cache shared by all callers and
 * threads, so a repeated GUID skips the network after its first successful resolution.
 */
package org.example;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class ClassificationResolver {

    /**
     * Read once when the class loads, so the system property must be set before the class is first
     * used.
     */
    private static final String BASE_URL = System.getProperty("dam.baseUrl", "https://tenant.dam.example/api/core");
    /**
     * Keys are only the GUIDs passed in for resolution, not the ancestors visited on the way;
     * entries are never removed.
     */
    private static final Map<String, String> guidCache = new ConcurrentHashMap<>();
    private static final HttpClient httpClient = HttpClient.newHttpClient();
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Accepts 32 bare hex digits or the dashed 8-4-4-4-12 form in either case; anything else
     * passes through unresolved.
     */
    private static final Pattern GUID_PATTERN = Pattern.compile(
            "^[0-9a-fA-F]{32}$|^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

    // ✅ STEP 1: Get record field types
    public static Map<String, String> getRecordFieldTypes(String recordId, String token) throws IOException {
        String url = BASE_URL + "/record/" + recordId + "/fields";
        System.out.println("\n🔍 Fetching metadata from: " + url);

        Map<String, String> fieldTypes = new HashMap<>();
        // A fresh Apache client per call, closed together with the response by try-with-resources.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpGet request = new HttpGet(url);
            request.setHeader("Authorization", "Bearer " + token);
            request.setHeader("Accept", "application/json");
            request.setHeader("API-VERSION", "1");

            try (CloseableHttpResponse response = client.execute(request)) {
                int statusCode = response.getStatusLine().getStatusCode();
                // The body is read before the status check so that an error message can include
                // it.
                String jsonResponse = EntityUtils.toString(response.getEntity());

                System.out.println("📡 HTTP Status: " + statusCode);

                // Only 4xx and 5xx codes fail here; any other status goes on to parse the body.
                if (statusCode >= 400) {
                    throw new RuntimeException("❌ Failed to fetch metadata | HTTP " + statusCode + " | Response: " + jsonResponse);
                }

                JsonNode root = objectMapper.readTree(jsonResponse);

                // ✅ Handle 'items' array in the response
                JsonNode itemsNode = root.path("items");
                if (!itemsNode.isMissingNode() && itemsNode.isArray()) {
                    for (JsonNode item : itemsNode) {
                        String fieldName = item.path("fieldName").asText();
                        String dataType = item.path("dataType").asText();
                        // A repeated fieldName overwrites the earlier entry, and a missing
                        // fieldName or dataType becomes an empty string.
                        fieldTypes.put(fieldName, dataType);
                    }
                } else {
                    // The empty map is still returned, so every later isClassificationListField
                    // check gives false.
                    System.out.println("⚠️ No 'items' array found in response!");
                }
            }
        }
        return fieldTypes;
    }

    // ✅ STEP 2: Check if field is classification list
    public static boolean isClassificationListField(String fieldName, Map<String, String> recordFieldTypes) {
        // An absent field defaults to an empty string and so gives false; the type name is
        // compared without regard to case.
        return "ClassificationList".equalsIgnoreCase(recordFieldTypes.getOrDefault(fieldName, ""));
    }

    // ✅ STEP 3: Convert GUID → Full Path
    public static String resolveClassificationValues(String rawValue, String aprimoToken) throws Exception {
        List<String> resolvedPaths = new ArrayList<>();
        // For example "a1b2...f9 | Draft" yields the resolved path and "Draft" joined by " | ";
        // empty segments are kept as empty strings.
        for (String guid : rawValue.split("\\|")) {
            guid = guid.trim();
            if (!guid.isEmpty() && GUID_PATTERN.matcher(guid).matches()) {
                resolvedPaths.add(resolveClassificationPath(guid, aprimoToken));
            } else {
                resolvedPaths.add(guid); // non-guid values (safety)
            }
        }
        return String.join(" | ", resolvedPaths);
    }

    private static String resolveClassificationPath(String guid, String aprimoToken) throws Exception {
        if (guidCache.containsKey(guid)) return guidCache.get(guid);

        List<String> hierarchy = new ArrayList<>();
        String currentId = guid;
        String parentId;

        // One request per level, from the leaf upward, until a node has no usable parent id.
        while (currentId != null && !currentId.isEmpty()) {
            String url = BASE_URL + "/classification/" + currentId;
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Authorization", "Bearer " + aprimoToken)
                    .header("Accept", "application/json")
                    .header("API-VERSION", "1")
                    .GET()
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Stricter than the field fetch: any status other than 200 fails, including other 2xx
            // codes.
            if (response.statusCode() != 200) {
                throw new RuntimeException("❌ Failed to fetch classification " + currentId + ": " + response.body());
            }

            JsonNode node = objectMapper.readTree(response.body());
            String labelValue = null;

            // ✅ Extract label from labels[0].value
            if (node.has("labels") && node.get("labels").isArray() && node.get("labels").size() > 0) {
                JsonNode labelNode = node.get("labels").get(0);
                if (labelNode.has("value")) {
                    labelValue = labelNode.get("value").asText();
                }
            }

            // Falls back to the node name, then to "(Unknown)" when neither label nor name is
            // present.
            if (labelValue == null || labelValue.isEmpty()) {
                labelValue = node.has("name") ? node.get("name").asText() : "(Unknown)";
            }

            hierarchy.add(labelValue);
            parentId = null;

            // Check for direct parentId in JSON
            if (node.has("parentId") && !node.get("parentId").isNull()) {
                parentId = node.get("parentId").asText();
            }
            // Or use _links.parent.href if present
            else if (node.has("_links") && node.get("_links").has("parent")) {
                String parentHref = node.get("_links").get("parent").get("href").asText();
                // Keeps the text after the last slash; an href ending in a slash gives an empty
                // id, which ends the loop.
                parentId = parentHref.substring(parentHref.lastIndexOf("/") + 1);
            }

            currentId = parentId;
        }

        // Labels were gathered leaf first, so for leaf "Red" under root "Colors" the list [Red,
        // Colors] reverses to give "/Colors/Red".
        Collections.reverse(hierarchy);
        String fullPath = "/" + String.join("/", hierarchy);
        // Stored only after the whole walk succeeds; an exception partway leaves nothing cached
        // for this GUID.
        guidCache.put(guid, fullPath);

        return fullPath;
    }

}
