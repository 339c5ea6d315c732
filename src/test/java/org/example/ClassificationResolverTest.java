/*
 * Tests ClassificationResolver against a DamServer started on a free local port: field-type
 * lookup, the classification-list check, GUID-to-path resolution and errors for unknown ids or a
 * wrong token. All tests share one server and the dam.baseUrl property, which must be set before
 * the resolver is first used.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Runs the library against the stand-in DAM server and the data in stubs/dam.json.
class ClassificationResolverTest {

    /**
     * Must equal the token DamServer is started with, since the stub compares the Authorization
     * header with "Bearer " plus this value.
     */
    private static final String TOKEN = "test-token";
    private static final String RED = "c0ffee0012344abc8def0123456789ab";
    private static final String BLUE = "B1B2B3B4-B5B6-47B8-89B0-B1B2B3B4B5B6";
    private static final String UNLABELLED = "d4d4d4d4000040008000000000000001";
    private static final String COLORS = "5d2c8a10-3b4f-4e6a-9c1d-2f7e8b9a0c11";
    private static HttpServer server;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back from the server address on the next
        // line.
        server = DamServer.start("stubs/dam.json", TOKEN, 0);
        // Read once, when ClassificationResolver is first used.
        System.setProperty("dam.baseUrl", "http://localhost:" + server.getAddress().getPort() + "/api/core");
    }

    @AfterAll
    static void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    @Test
    void fetchesRecordFieldTypes() throws Exception {
        assertEquals(Map.of("ProductColor", "ClassificationList", "Title", "SingleLineText"),
                ClassificationResolver.getRecordFieldTypes("rec-1001", TOKEN));
    }

    @Test
    void tellsClassificationListFields() {
        // The lower-case type expects the check to ignore case; a name absent from the map gives
        // false, not an error.
        Map<String, String> types = Map.of("ProductColor", "classificationlist", "Title", "SingleLineText");
        assertTrue(ClassificationResolver.isClassificationListField("ProductColor", types));
        assertFalse(ClassificationResolver.isClassificationListField("Title", types));
        assertFalse(ClassificationResolver.isClassificationListField("Missing", types));
    }

    @Test
    void resolvesGuidsToPathsAndPassesOtherPiecesThrough() throws Exception {
        // Pieces are split on "|" and rejoined with " | "; GUID pieces become paths, other text is
        // kept as is.
        assertEquals("/Products/Colors/Red | plain text |  | /Products/Colors",
                ClassificationResolver.resolveClassificationValues(RED + "|plain text||" + COLORS, TOKEN));
    }

    @Test
    void fallsBackToNameThenUnknown() throws Exception {
        assertEquals("/Products/Colors/Blue | /Products/Colors/(Unknown)",
                ClassificationResolver.resolveClassificationValues(BLUE + "|" + UNLABELLED, TOKEN));
    }

    @Test
    void failsOnUnknownIdsAndWrongToken() {
        // The resolver is expected to carry the HTTP status in its exception message; DamServer
        // sends 404 for an unknown record and 401 for a bad token.
        assertTrue(assertThrows(RuntimeException.class,
                () -> ClassificationResolver.getRecordFieldTypes("no-such-record", TOKEN)).getMessage().contains("HTTP 404"));
        assertTrue(assertThrows(RuntimeException.class,
                () -> ClassificationResolver.getRecordFieldTypes("rec-1001", "wrong")).getMessage().contains("HTTP 401"));
        assertThrows(RuntimeException.class,
                () -> ClassificationResolver.resolveClassificationValues("00000000000000000000000000000000", TOKEN));
        // The root is never cached as a requested GUID, so this goes to the server.
        assertTrue(assertThrows(RuntimeException.class,
                () -> ClassificationResolver.resolveClassificationValues("0a1b2c3d4e5f60718293a4b5c6d7e8f9", "wrong"))
                .getMessage().contains("Unauthorized"));
    }
}
