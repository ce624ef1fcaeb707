/*
 * Loads a JSON data file from the test classpath into an in-memory Database and opens a Context on
 * it as the given user. Before loading, extra change configuration is merged into the file's own
 * "config" object.
 */
package com.lanvebex.changegovernance;

import java.io.InputStream;
import java.io.StringReader;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import matrix.db.Context;
import matrix.db.Database;

/** Opens a data file of the test resources as a user, with more change configuration if given. */
public class TestData {

    public static Context open(String resource, String user) throws Exception {
        // An empty JSON object leaves the file's configuration as it is.
        return open(resource, user, "{}");
    }

    public static Context open(String resource, String user, String config) throws Exception {
        try (InputStream data = TestData.class.getResourceAsStream("/" + resource)) {
            JsonObject json = Json.createReader(data).readObject();
            // addAll runs after the file's entries are copied, so a key in the given config
            // replaces the same key from the file. A file without "config" starts from an empty
            // object.
            JsonObject merged = Json.createObjectBuilder(json.getOrDefault("config", JsonObject.EMPTY_JSON_OBJECT).asJsonObject())
                    .addAll(Json.createObjectBuilder(Json.createReader(new StringReader(config)).readObject())).build();
            return new Context(Database.load(new StringReader(Json.createObjectBuilder(json).add("config", merged).build().toString())), user);
        }
    }
}
