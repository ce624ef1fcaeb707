/*
 * Stand-in for the host PLM server's object database: an in-memory store of typed objects and
 * connections, loaded from JSON (the schema shipped beside this class, then a data file), that
 * computes every select, where clause, expansion and query from its contents. README.md gives the
 * data file's format.
 */
package matrix.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import matrix.util.StringList;

public class Database {

    private static final List<String> BASICS = List.of("physicalid", "id", "type", "name", "policy", "current", "owner",
            "organization", "project", "description", "originated", "modified");
    private static final Pattern TOKEN = Pattern.compile("\\(|\\)|==|!=|'[^']*'|\"[^\"]*\"|(?:[^\\s()=!\\[]|\\[[^\\]]*\\])+");

    private final Map<String, String> _types = new HashMap<>();
    private final Map<String, List<String[]>> _policies = new HashMap<>();
    private final Set<String> _relationships = new HashSet<>();
    private final Set<String> _interfaces = new HashSet<>();
    private final Map<String, String> _symbolic = new HashMap<>();
    private JsonObject _config = JsonValue.EMPTY_JSON_OBJECT;
    private final Map<String, Obj> _objects = new HashMap<>();
    private final List<String[]> _connections = new ArrayList<>();
    private long _sequence;
    private boolean _loaded;

    private static class Obj {
        final Map<String, String> basics = new HashMap<>();
        final Map<String, String> attributes = new HashMap<>();
        final Set<String> interfaces = new HashSet<>();
        final List<Path> paths = new ArrayList<>();
        final List<String[]> links = new ArrayList<>();
        long cestamp;
        String locker;

        String pid() {
            return basics.get("physicalid");
        }
    }

    private record Path(String type, List<String> elements, Map<String, String> attributes) {
    }

    /** Loads the shipped schema, then the data file, which may add to the schema. */
    public static Database load(Reader data) throws IOException {
        Database database = new Database();
        try (InputStream schema = Database.class.getResourceAsStream("schema.json")) {
            database.add(Json.createReader(schema).readObject());
        }
        database.add(Json.createReader(data).readObject());
        database._loaded = true;
        return database;
    }

    private void add(JsonObject json) {
        _types.putAll(strings(json.getJsonObject("types")));
        json.getOrDefault("policies", JsonValue.EMPTY_JSON_OBJECT).asJsonObject().forEach((policy, states) -> _policies.put(policy,
                values(states.asJsonArray(), JsonArray.class).stream().map(state -> texts(state).toArray(new String[2])).toList()));
        _relationships.addAll(texts(json.getJsonArray("relationships")));
        _interfaces.addAll(texts(json.getJsonArray("interfaces")));
        _symbolic.putAll(strings(json.getJsonObject("symbolic")));
        if (json.containsKey("config")) {
            _config = Json.createObjectBuilder(_config).addAll(Json.createObjectBuilder(json.getJsonObject("config"))).build();
        }
        for (JsonObject data : values(json.getJsonArray("objects"), JsonObject.class)) {
            Obj object = new Obj();
            BASICS.stream().filter(data::containsKey).forEach(key -> object.basics.put(key, data.getString(key)));
            object.attributes.putAll(strings(data.getJsonObject("attributes")));
            object.interfaces.addAll(texts(data.getJsonArray("interfaces")));
            for (JsonObject path : values(data.getJsonArray("paths"), JsonObject.class)) {
                object.paths.add(new Path(path.getString("type"), texts(path.getJsonArray("elements")), strings(path.getJsonObject("attributes"))));
            }
            for (JsonObject link : values(data.getJsonArray("links"), JsonObject.class)) {
                object.links.add(new String[] { link.getString("type"), link.getString("uri") });
            }
            register(object);
        }
        for (JsonArray connection : values(json.getJsonArray("connections"), JsonArray.class)) {
            List<String> ends = texts(connection);
            connect(ends.get(0), ends.get(1), ends.get(2));
        }
    }

    private static Map<String, String> strings(JsonObject json) {
        Map<String, String> map = new LinkedHashMap<>();
        if (json != null) {
            json.forEach((key, value) -> map.put(key, ((JsonString) value).getString()));
        }
        return map;
    }

    private static List<String> texts(JsonArray json) {
        return json == null ? List.of() : json.getValuesAs(JsonString::getString);
    }

    private static <T extends JsonValue> List<T> values(JsonArray json, Class<T> type) {
        return json == null ? List.of() : json.getValuesAs(type);
    }

    /** Fills what a data file or a creation leaves out: ids, the policy's first state, the dates. */
    private void register(Obj object) {
        long number = ++_sequence;
        object.basics.putIfAbsent("physicalid", UUID.randomUUID().toString().replace("-", "").toUpperCase());
        object.basics.putIfAbsent("id", "1.0.0." + number);
        List<String[]> states = states(object.basics.get("policy"));
        if (!states.isEmpty()) {
            object.basics.putIfAbsent("current", states.get(0)[0]);
        }
        object.basics.putIfAbsent("originated", Instant.now().toString());
        _objects.put(object.pid(), object);
        _objects.put(object.basics.get("id"), object);
        touch(object);
    }

    /** While loading, a date that the data file gives is kept. */
    private void touch(Obj object) {
        object.cestamp = ++_sequence;
        object.basics.merge("modified", Instant.now().toString(), (given, now) -> _loaded ? now : given);
    }

    private Obj get(String id) {
        Obj object = _objects.get(id);
        if (object == null) {
            throw new IllegalArgumentException("Business object " + id + " does not exist");
        }
        return object;
    }

    /* ---------------------------------------------------------------- schema and configuration */

    /** The administrative name of a symbolic name, "" when the schema has none. */
    public String symbolic(String symbolicName) {
        return _symbolic.getOrDefault(symbolicName, "");
    }

    /** The states of a policy in order, each as {name, symbolic name}. */
    public List<String[]> states(String policy) {
        return _policies.getOrDefault(policy, List.of());
    }

    public JsonObject config() {
        return _config;
    }

    private boolean kindOf(String type, String parent) {
        for (String current = type; current != null && !current.isEmpty(); current = _types.get(current)) {
            if (current.equals(parent)) {
                return true;
            }
        }
        return false;
    }

    /* ---------------------------------------------------------------- writes */

    /** Creates an object in the first state of its policy; a name is made when none is given. */
    public String create(String type, String policy, String name, String owner) {
        if (!_types.containsKey(type) || !_policies.containsKey(policy)) {
            throw new IllegalArgumentException("Unknown type or policy: " + type + ", " + policy);
        }
        Obj object = new Obj();
        object.basics.put("type", type);
        object.basics.put("policy", policy);
        object.basics.put("name", name != null && !name.isEmpty() ? name
                : type.replaceAll("[^A-Z]", "") + "-" + String.format("%07d", _sequence + 1));
        object.basics.put("owner", owner);
        register(object);
        return object.pid();
    }

    public void connect(String relationship, String from, String to) {
        if (!_relationships.contains(relationship)) {
            throw new IllegalArgumentException("Unknown relationship: " + relationship);
        }
        Obj fromObject = get(from), toObject = get(to);
        _connections.add(new String[] { relationship, fromObject.pid(), toObject.pid() });
        touch(fromObject);
        touch(toObject);
    }

    public void addPath(String id, String pathType, String elementId) {
        Obj object = get(id);
        object.paths.add(new Path(pathType, List.of(get(elementId).pid()), Map.of()));
        touch(object);
    }

    public void addLink(String id, String linkType, String uri) {
        Obj object = get(id);
        object.links.add(new String[] { linkType, uri });
        touch(object);
    }

    /** A null value is kept as an empty one. */
    void setAttribute(String id, String name, String value) {
        Obj object = get(id);
        object.attributes.put(name, value == null ? "" : value);
        touch(object);
    }

    void addInterface(String id, String name) {
        if (!_interfaces.contains(name)) {
            throw new IllegalArgumentException("Unknown interface: " + name);
        }
        Obj object = get(id);
        object.interfaces.add(name);
        touch(object);
    }

    void lock(String id, String user) {
        Obj object = get(id);
        if (object.locker != null && !object.locker.equals(user)) {
            throw new IllegalStateException("Business object " + id + " is locked by " + object.locker);
        }
        object.locker = user;
    }

    void update(String id) {
        Obj object = get(id);
        object.locker = null;
        touch(object);
    }

    /* ---------------------------------------------------------------- reads */

    boolean exists(String id) {
        return _objects.containsKey(id);
    }

    /** An id that does not exist answers exists=FALSE and nothing else. */
    BusinessObjectWithSelect select(String id, Collection<String> selectables) {
        Obj object = _objects.get(id);
        Map<String, StringList> values = new HashMap<>();
        for (String selectable : selectables) {
            values.put(selectable, new StringList(object != null ? evaluate(object, split(selectable), 0)
                    : "exists".equals(selectable) ? List.of("FALSE") : List.of()));
        }
        return new BusinessObjectWithSelect(values);
    }

    private static List<String> split(String selectable) {
        List<String> parts = new ArrayList<>();
        int depth = 0, start = 0;
        for (int i = 0; i < selectable.length(); i++) {
            char c = selectable.charAt(i);
            depth += c == '[' ? 1 : c == ']' ? -1 : 0;
            if (c == '.' && depth == 0) {
                parts.add(selectable.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(selectable.substring(start));
        return parts;
    }

    private static String argument(String part) {
        int open = part.indexOf('[');
        return open < 0 ? null : part.substring(open + 1, part.lastIndexOf(']'));
    }

    private static String bool(boolean value) {
        return value ? "TRUE" : "FALSE";
    }

    /** Values of the selectable parts from index i on; trailing .value and .generic read the plain value. */
    private List<String> evaluate(Obj object, List<String> parts, int i) {
        String part = parts.get(i), argument = argument(part);
        String name = argument == null ? part : part.substring(0, part.indexOf('['));
        List<String> values = new ArrayList<>();
        switch (name) {
            case "from":
            case "to":
                int next = i + 1;
                String filter = null;
                if (next < parts.size() && parts.get(next).matches("(to|from)(\\[.*\\])?")) {
                    filter = argument(parts.get(next++));
                }
                boolean fromSide = name.equals("from");
                for (String[] connection : _connections) {
                    if (connection[0].equals(argument) && connection[fromSide ? 1 : 2].equals(object.pid())) {
                        Obj other = _objects.get(connection[fromSide ? 2 : 1]);
                        if ((filter == null || kindOf(other.basics.get("type"), filter)) && next < parts.size()) {
                            values.addAll(evaluate(other, parts, next));
                        }
                    }
                }
                return values;
            case "paths":
                String pathPart = parts.get(i + 2);
                for (Path path : object.paths) {
                    if (!path.type().equals(argument)) {
                        continue;
                    }
                    if (pathPart.startsWith("element")) {
                        Obj element = _objects.get(path.elements().get(Integer.parseInt(argument(pathPart))));
                        if (element != null) {
                            values.addAll(evaluate(element, parts, i + 3));
                        }
                    } else if (path.attributes().containsKey(argument(pathPart))) {
                        values.add(path.attributes().get(argument(pathPart)));
                    }
                }
                return values;
            case "links":
                object.links.stream().filter(link -> link[0].equals(argument)).forEach(link -> values.add(link[1]));
                return values;
            case "attribute":
                return object.attributes.containsKey(argument) ? List.of(object.attributes.get(argument)) : List.of();
            case "interface":
                return List.of(bool(object.interfaces.contains(argument)));
            case "type":
                if (i + 1 < parts.size() && parts.get(i + 1).startsWith("kindof[")) {
                    return List.of(bool(kindOf(object.basics.get("type"), argument(parts.get(i + 1)))));
                }
                break;
            case "exists":
                return List.of("TRUE");
            case "cestamp":
                return List.of(String.valueOf(object.cestamp));
            default:
        }
        String value = object.basics.get(name);
        return value == null ? List.of() : List.of(value);
    }

    /**
     * A where clause: selectable == or != literal (quoted or not, compared as text with the first
     * value), joined by AND, OR and parentheses; an empty clause matches everything.
     */
    private static boolean where(String clause, Function<String, String> valueOf) {
        if (clause == null || clause.isBlank()) {
            return true;
        }
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(clause);
        while (matcher.find()) {
            tokens.add(matcher.group());
        }
        return new Object() {
            int position;

            boolean or() {
                boolean result = and();
                while (position < tokens.size() && tokens.get(position).equalsIgnoreCase("OR")) {
                    position++;
                    result = and() | result;
                }
                return result;
            }

            boolean and() {
                boolean result = term();
                while (position < tokens.size() && tokens.get(position).equalsIgnoreCase("AND")) {
                    position++;
                    result = term() & result;
                }
                return result;
            }

            boolean term() {
                if (tokens.get(position).equals("(")) {
                    position++;
                    boolean result = or();
                    position++;
                    return result;
                }
                String selectable = tokens.get(position++), operator = tokens.get(position++), literal = tokens.get(position++);
                if (literal.matches("'.*'|\".*\"")) {
                    literal = literal.substring(1, literal.length() - 1);
                }
                return literal.equals(valueOf.apply(selectable)) == operator.equals("==");
            }
        }.or();
    }

    /** Depth first, each row before its own children; an object that fails the clauses is neither returned nor walked through. */
    List<RelationshipWithSelect> expand(String id, ExpandParams params) {
        List<RelationshipWithSelect> rows = new ArrayList<>();
        walk(get(id), 1, params, rows, new HashSet<>());
        return rows;
    }

    private void walk(Obj object, int level, ExpandParams params, List<RelationshipWithSelect> rows, Set<Obj> seen) {
        if (level > params._recurse) {
            return;
        }
        for (String[] connection : new ArrayList<>(_connections)) {
            String otherId = params._getFrom && connection[1].equals(object.pid()) ? connection[2]
                    : params._getTo && connection[2].equals(object.pid()) ? connection[1] : null;
            if (otherId == null || !matches(params._relPattern, connection[0], false)) {
                continue;
            }
            Obj other = _objects.get(otherId);
            if (!matches(params._typePattern, other.basics.get("type"), params._derivedTypes)
                    || !where(params._objWhere, selectable -> firstValue(other, selectable))
                    || !where(params._relWhere, selectable -> selectable.equals("type") ? connection[0] : null)
                    || params._preventDuplicates && !seen.add(other)) {
                continue;
            }
            if (params._limit > 0 && rows.size() >= params._limit) {
                return;
            }
            rows.add(new RelationshipWithSelect(select(other.pid(), params._busSelects), level));
            walk(other, level + 1, params, rows, seen);
        }
    }

    private String firstValue(Obj object, String selectable) {
        List<String> values = evaluate(object, split(selectable), 0);
        return values.isEmpty() ? null : values.get(0);
    }

    private boolean matches(String pattern, String value, boolean derived) {
        for (String item : pattern.split(",")) {
            String wanted = item.trim();
            if (wanted.equals("*") || wanted.equals(value) || derived && kindOf(value, wanted)) {
                return true;
            }
        }
        return false;
    }
}
