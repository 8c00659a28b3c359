/*
 * Stand-in for the host platform: entity metadata read from the JSON files under metadata/ on the
 * class path. A file holds name, displayName, table, pk, pkType (long or string), optional
 * columns (SQL-only column -> kind) and properties; a property holds name, alias (column), type
 * (text, long, int, decimal, boolean, datetime, basedata, flex, mulbasedata, entry, subentry),
 * displayName, ref and idType (string when the referenced key is text); entries name their table,
 * pk, parent column, columns and properties; a mulbasedata property names its table, whose rows
 * hold fpkid, fid (the owner) and fbasedataid.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class EntityMetadataCache {
    private static Map<String, MainEntityType> types;
    private static Map<String, String> scripts;
    /**
     * SQL-only columns per table: table -> (column -> kind).
     */
    private static final Map<String, Map<String, String>> extraColumns = new LinkedHashMap<>();

    /**
     * The entity type of that name; throws KDException for an unknown entity.
     */
    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = find(entityNumber);
        if (type == null) {
            throw new KDException(null, new ErrorCode("entity.notexists", "Entity " + entityNumber + " does not exist."));
        }
        return type;
    }

    /**
     * The entity type of that name, or null.
     */
    public static MainEntityType find(String entityNumber) {
        return entityNumber == null ? null : all().get(entityNumber.toLowerCase());
    }

    /**
     * Every entity type, by lower-case name.
     */
    public static synchronized Map<String, MainEntityType> all() {
        if (types == null) {
            load();
        }
        return types;
    }

    /**
     * The text of every metadata/*.sql file, by file name.
     */
    public static synchronized Map<String, String> scripts() {
        all();
        return scripts;
    }

    /**
     * The SQL-only columns of a table (column -> kind).
     */
    public static synchronized Map<String, String> extraColumns(String table) {
        all();
        return extraColumns.getOrDefault(table.toLowerCase(), new LinkedHashMap<>());
    }

    private static void load() {
        Map<String, MainEntityType> loaded = new LinkedHashMap<>();
        Map<String, String> sql = new TreeMap<>();
        ObjectMapper mapper = new ObjectMapper();
        try {
            Enumeration<URL> roots = EntityMetadataCache.class.getClassLoader().getResources("metadata");
            while (roots.hasMoreElements()) {
                for (Map.Entry<String, byte[]> file : list(roots.nextElement()).entrySet()) {
                    String fileName = file.getKey();
                    if (fileName.endsWith(".json")) {
                        MainEntityType type = parse(mapper.readTree(file.getValue()));
                        loaded.put(type.getName().toLowerCase(), type);
                    } else if (fileName.endsWith(".sql")) {
                        sql.put(fileName, new String(file.getValue(), "UTF-8"));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the entity metadata", e);
        }
        types = loaded;
        scripts = sql;
    }

    private static Map<String, byte[]> list(URL root) throws IOException {
        Map<String, byte[]> files = new TreeMap<>();
        if ("jar".equals(root.getProtocol())) {
            JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
            for (JarEntry entry : java.util.Collections.list(jar.entries())) {
                String n = entry.getName();
                if (n.startsWith("metadata/") && !entry.isDirectory()) {
                    try (InputStream in = jar.getInputStream(entry)) {
                        files.put(n.substring(n.lastIndexOf('/') + 1), in.readAllBytes());
                    }
                }
            }
            return files;
        }
        Path dir;
        try {
            dir = Paths.get(root.toURI());
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
        try (Stream<Path> paths = Files.list(dir)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                files.put(p.getFileName().toString(), Files.readAllBytes(p));
            }
        }
        return files;
    }

    private static MainEntityType parse(JsonNode node) {
        MainEntityType type = new MainEntityType(node.path("name").asText(), node.path("displayName").asText(null),
                node.path("table").asText(), node.path("pk").asText("fid"), node.path("pkType").asText("long"));
        fill(type, node);
        return type;
    }

    private static void fill(EntityType type, JsonNode node) {
        String pk = type.getPkAlias();
        type.getProperties().add(type.isStringPk() ? new FieldProp("id", pk, "id", "text")
                : new BigIntProp("id", pk, "id", "long"));
        Map<String, String> extra = new LinkedHashMap<>();
        for (Iterator<Map.Entry<String, JsonNode>> it = node.path("columns").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> c = it.next();
            extra.put(c.getKey().toLowerCase(), c.getValue().asText());
        }
        extraColumns.put(type.getAlias().toLowerCase(), extra);
        for (JsonNode p : node.path("properties")) {
            type.getProperties().add(property(type, p));
        }
    }

    private static DynamicProperty property(EntityType owner, JsonNode p) {
        String name = p.path("name").asText();
        String alias = p.path("alias").asText("f" + name);
        String kind = p.path("type").asText("text");
        String display = p.path("displayName").asText(name);
        String ref = p.path("ref").asText(null);
        boolean stringId = "string".equalsIgnoreCase(p.path("idType").asText());
        switch (kind) {
            case "long":
                return new BigIntProp(name, alias, display, kind);
            case "decimal":
                return new DecimalProp(name, alias, display, kind);
            case "datetime":
                return new DateTimeProp(name, alias, display, kind);
            case "basedata":
                return new BasedataProp(name, alias, display, kind, ref, stringId);
            case "flex":
                return new FlexProp(name, alias, display, kind, ref, stringId);
            case "entry":
            case "subentry": {
                EntityType item = new EntityType(name, display, p.path("table").asText(), p.path("pk").asText("fentryid"),
                        "long", p.path("parent").asText("fid"));
                fill(item, p);
                return "entry".equals(kind) ? new EntryProp(name, display, kind, item) : new SubEntryProp(name, display, kind, item);
            }
            case "mulbasedata": {
                EntityType item = new EntityType(name, display, p.path("table").asText(owner.getAlias() + "_" + name),
                        "fpkid", "long", "fid");
                item.getProperties().add(new BigIntProp("id", "fpkid", "id", "long"));
                item.getProperties().add(new BasedataProp("fbasedataid", "fbasedataid", display, "basedata", ref, stringId));
                extraColumns.put(item.getAlias().toLowerCase(), new LinkedHashMap<>());
                return new EntryProp(name, display, kind, item);
            }
            default:
                return new FieldProp(name, alias, display, kind);
        }
    }

    /**
     * Every entry and multi-select type below a type, depth first.
     */
    public static List<EntityType> children(EntityType type) {
        List<EntityType> result = new ArrayList<>();
        for (Object p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntityType item = (EntityType) ((EntryProp) p).getItemType();
                result.add(item);
                result.addAll(children(item));
            }
        }
        return result;
    }
}
