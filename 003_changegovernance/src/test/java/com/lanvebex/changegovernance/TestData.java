package com.lanvebex.changegovernance;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import matrix.db.Context;
import matrix.db.Database;

/** Opens a data file of the test resources as a user. */
public class TestData {

    public static Context open(String resource, String user) throws Exception {
        try (InputStreamReader data = new InputStreamReader(TestData.class.getResourceAsStream("/" + resource), StandardCharsets.UTF_8)) {
            return new Context(Database.load(data), user);
        }
    }
}
