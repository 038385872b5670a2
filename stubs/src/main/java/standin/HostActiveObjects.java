// Stand-in host (not Atlassian code): the ActiveObjects plug-in, over a real net.java.ao EntityManager on H2.
package standin;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.h2.jdbcx.JdbcDataSource;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import net.java.ao.AnnotationDelegate;
import net.java.ao.Common;
import net.java.ao.DBParam;
import net.java.ao.DisposableDataSource;
import net.java.ao.EntityManager;
import net.java.ao.EntityManagerConfiguration;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Generator;
import net.java.ao.Polymorphic;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.SchemaConfiguration;
import net.java.ao.Transient;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianIndexNameConverter;
import net.java.ao.atlassian.AtlassianSequenceNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.AtlassianTriggerNameConverter;
import net.java.ao.atlassian.AtlassianUniqueNameConverter;
import net.java.ao.builder.DelegatingDisposableDataSourceHandler;
import net.java.ao.builder.SimpleNameConverters;
import net.java.ao.db.H2DatabaseProvider;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Default;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.Ignore;
import net.java.ao.schema.NameConverters;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.info.CachingEntityInfoResolver;
import net.java.ao.schema.info.EntityInfo;
import net.java.ao.schema.info.EntityInfoResolver;
import net.java.ao.schema.info.EntityInfoResolverFactory;
import net.java.ao.schema.info.FieldInfo;
import net.java.ao.types.TypeInfo;
import net.java.ao.types.TypeManager;

/**
 * One plug-in's ActiveObjects store in an H2 file database. Table names are "AO_" + the last 6 hex characters
 * of the MD5 of the plug-in key (upper case) + "_" + the entity's table name, as the Jira ActiveObjects plug-in
 * names them; column names follow the Atlassian field name converter (e.g. THEME_ENTITY_ID, VERSION_NUMBER).
 * The plug-in's model version is kept in the table AO_PLUGIN_VERSION of the same database.
 * Transactions are not supported: each call runs on its own auto-commit connection.
 */
public class HostActiveObjects implements ActiveObjects {
    private static final String VERSION_TABLE = "AO_PLUGIN_VERSION";

    private final String pluginKey;
    private final String tablePrefix;
    private final Connection keepAlive;
    private final EntityManager entityManager;
    private final DisposableDataSource dataSource;
    private boolean closed;

    /**
     * Opens, creating it if needed, the H2 database at the given path (H2 adds ".mv.db" to the file name;
     * a path that already ends with ".mv.db" is taken without it).
     */
    public HostActiveObjects(File databaseFile, String pluginKey) {
        this.pluginKey = pluginKey;
        this.tablePrefix = tablePrefix(pluginKey);

        String path = databaseFile.getAbsolutePath();
        if (path.endsWith(".mv.db")) {
            path = path.substring(0, path.length() - ".mv.db".length());
        }
        File parent = new File(path).getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        JdbcDataSource h2 = new JdbcDataSource();
        h2.setURL("jdbc:h2:file:" + path);
        h2.setUser("sa");
        h2.setPassword("");

        // H2 closes an embedded database when its last connection closes; this one keeps it open until close()
        try {
            keepAlive = h2.getConnection();
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open the H2 database " + path, e);
        }
        dataSource = DelegatingDisposableDataSourceHandler.newInstance(h2, () -> {
            try {
                keepAlive.close();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        });

        final NameConverters nameConverters = new SimpleNameConverters(
                new AtlassianTableNameConverter(name -> tablePrefix + name),
                new AtlassianFieldNameConverter(),
                new AtlassianSequenceNameConverter(),
                new AtlassianTriggerNameConverter(),
                new AtlassianIndexNameConverter(),
                new AtlassianUniqueNameConverter());
        final SchemaConfiguration schemaConfiguration = (tableName, caseSensitive) -> caseSensitive
                ? tableName.startsWith(tablePrefix)
                : tableName.toUpperCase(Locale.ENGLISH).startsWith(tablePrefix);
        final EntityInfoResolverFactory entityInfoResolverFactory = (converters, typeManager) ->
                new CachingEntityInfoResolver(new GuavaSafeEntityInfoResolver(converters, typeManager));
        entityManager = new EntityManager(new H2DatabaseProvider(dataSource), new EntityManagerConfiguration() {
            @Override
            @SuppressWarnings("deprecation")
            public boolean useWeakCache() {
                return false;
            }

            @Override
            public NameConverters getNameConverters() {
                return nameConverters;
            }

            @Override
            public SchemaConfiguration getSchemaConfiguration() {
                return schemaConfiguration;
            }

            @Override
            public EntityInfoResolverFactory getEntityInfoResolverFactory() {
                return entityInfoResolverFactory;
            }
        });
    }

    /**
     * The table prefix the Jira ActiveObjects plug-in gives a plug-in, e.g. "AO_C38B8B_".
     */
    private static String tablePrefix(String pluginKey) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(pluginKey.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02X", b));
            }
            return "AO_" + hex.substring(hex.length() - 6) + "_";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs, in ascending order of model version, the tasks newer than the stored model version, each with the
     * version the store had before it, then migrates the given entities and stores the highest version reached.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized void upgrade(List<ActiveObjectsUpgradeTask> tasks,
            List<Class<? extends RawEntity<?>>> entities) {
        ModelVersion current = readModelVersion();
        List<ActiveObjectsUpgradeTask> sorted = new ArrayList<>(tasks);
        sorted.sort(Comparator.comparing(ActiveObjectsUpgradeTask::getModelVersion));
        for (ActiveObjectsUpgradeTask task : sorted) {
            ModelVersion taskVersion = task.getModelVersion();
            if (taskVersion.isNewerThan(current)) {
                task.upgrade(current, this);
                current = taskVersion;
                // like the Jira AO plug-in, a finished task is recorded at once, so a later failure does not rerun it
                writeModelVersion(current);
            }
        }
        migrate(entities.toArray(new Class[0]));
        writeModelVersion(current);
    }

    /**
     * Disposes the entity manager and closes the database, so it can be opened again on the same file.
     */
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        entityManager.getProvider().dispose();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void migrate(Class<? extends RawEntity<?>>... entities) {
        try {
            entityManager.migrate(entities);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        try {
            return entityManager.create(type, params);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        try {
            entityManager.delete(entities);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        try {
            return entityManager.find(type);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        try {
            return entityManager.find(type, query);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> void stream(Class<T> type, EntityStreamCallback<T, K> streamCallback) {
        try {
            entityManager.stream(type, streamCallback);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query,
            EntityStreamCallback<T, K> streamCallback) {
        try {
            entityManager.stream(type, query, streamCallback);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }


    private ModelVersion readModelVersion() {
        try (Connection connection = dataSource.getConnection()) {
            createVersionTable(connection);
            try (PreparedStatement select = connection.prepareStatement(
                    "SELECT MODEL_VERSION FROM " + VERSION_TABLE + " WHERE PLUGIN_KEY = ?")) {
                select.setString(1, pluginKey);
                try (ResultSet rows = select.executeQuery()) {
                    return ModelVersion.valueOf(rows.next() ? rows.getString(1) : null);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private void writeModelVersion(ModelVersion version) {
        try (Connection connection = dataSource.getConnection()) {
            createVersionTable(connection);
            try (PreparedStatement merge = connection.prepareStatement(
                    "MERGE INTO " + VERSION_TABLE + " (PLUGIN_KEY, MODEL_VERSION) KEY (PLUGIN_KEY) VALUES (?, ?)")) {
                merge.setString(1, pluginKey);
                merge.setString(2, version.toString());
                merge.executeUpdate();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void createVersionTable(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS " + VERSION_TABLE
                    + " (PLUGIN_KEY VARCHAR(255) NOT NULL PRIMARY KEY, MODEL_VERSION VARCHAR(32) NOT NULL)");
        }
    }

    /**
     * The entity resolver of AO 1.4.0 (net.java.ao.schema.info.SimpleEntityInfoResolver) calls Guava's
     * Objects.firstNonNull, which Guava 21 removed, so on the class path's newer Guava every entity fails with a
     * NoSuchMethodError. This is the same resolver without that call; it builds AO's own (package-private)
     * ImmutableFieldInfo and ImmutableEntityInfo.
     */
    private static final class GuavaSafeEntityInfoResolver implements EntityInfoResolver {
        private static final Constructor<?> FIELD_INFO = constructor("net.java.ao.schema.info.ImmutableFieldInfo",
                String.class, String.class, Method.class, Method.class, Class.class, TypeInfo.class,
                boolean.class, boolean.class, boolean.class, boolean.class, boolean.class, Class.class);
        private static final Constructor<?> ENTITY_INFO = constructor("net.java.ao.schema.info.ImmutableEntityInfo",
                Class.class, String.class, Set.class);

        private final NameConverters nameConverters;
        private final TypeManager typeManager;

        GuavaSafeEntityInfoResolver(NameConverters nameConverters, TypeManager typeManager) {
            this.nameConverters = nameConverters;
            this.typeManager = typeManager;
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T extends RawEntity<K>, K> EntityInfo<T, K> resolve(Class<T> type) {
            FieldNameConverter fieldNameConverter = nameConverters.getFieldNameConverter();
            Map<String, Method> accessors = new HashMap<>();
            Map<String, Method> mutators = new HashMap<>();
            for (Method method : type.getMethods()) {
                if (method.isAnnotationPresent(Ignore.class)) {
                    continue;
                }
                Map<String, Method> methods = Common.isAccessor(method) ? accessors
                        : Common.isMutator(method) ? mutators : null;
                String name = methods == null ? null : fieldNameConverter.getName(method);
                if (name != null) {
                    if (methods.containsKey(name)) {
                        throw new IllegalArgumentException(String.format("Invalid Entity definition. "
                                + "Both %s and %s generate the same table name (%s)", method, methods.get(name), name));
                    }
                    methods.put(name, method);
                }
            }
            Set<String> names = new HashSet<>(accessors.keySet());
            names.addAll(mutators.keySet());
            Set<FieldInfo> fields = new HashSet<>();
            for (String name : names) {
                fields.add(createFieldInfo(name, accessors.get(name), mutators.get(name)));
            }
            String tableName = nameConverters.getTableNameConverter().getName(type);
            return (EntityInfo<T, K>) newInstance(ENTITY_INFO, type, tableName, fields);
        }

        @SuppressWarnings("rawtypes")
        private FieldInfo createFieldInfo(String name, Method accessor, Method mutator) {
            Method method = accessor != null ? accessor : mutator;
            Class<?> type = Common.getAttributeTypeFromMethod(method);
            AnnotationDelegate annotations = new AnnotationDelegate(method, method == accessor ? mutator : accessor);
            Generator generator = annotations.getAnnotation(Generator.class);
            String polymorphicName = type.isAnnotationPresent(Polymorphic.class)
                    ? nameConverters.getFieldNameConverter().getPolyTypeName(method) : null;
            return (FieldInfo) newInstance(FIELD_INFO, name, polymorphicName, accessor, mutator, type,
                    typeManager.getType(type),
                    annotations.isAnnotationPresent(PrimaryKey.class),
                    !annotations.isAnnotationPresent(NotNull.class),
                    annotations.isAnnotationPresent(Transient.class),
                    annotations.isAnnotationPresent(AutoIncrement.class),
                    annotations.isAnnotationPresent(Default.class),
                    generator != null ? generator.value() : null);
        }

        private static Constructor<?> constructor(String className, Class<?>... parameterTypes) {
            try {
                Constructor<?> constructor = Class.forName(className, false, EntityManager.class.getClassLoader())
                        .getDeclaredConstructor(parameterTypes);
                constructor.setAccessible(true);
                return constructor;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        private static Object newInstance(Constructor<?> constructor, Object... arguments) {
            try {
                return constructor.newInstance(arguments);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                        : new IllegalStateException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
