// Stand-in host (not Atlassian code): the ActiveObjects plug-in, over a real net.java.ao EntityManager on H2.
package standin;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.h2.jdbcx.JdbcDataSource;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import net.java.ao.ActiveObjectsException;
import net.java.ao.DBParam;
import net.java.ao.DisposableDataSource;
import net.java.ao.EntityManager;
import net.java.ao.EntityManagerConfiguration;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.SchemaConfiguration;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianIndexNameConverter;
import net.java.ao.atlassian.AtlassianSequenceNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.AtlassianTriggerNameConverter;
import net.java.ao.atlassian.AtlassianUniqueNameConverter;
import net.java.ao.builder.DelegatingDisposableDataSourceHandler;
import net.java.ao.builder.SimpleNameConverters;
import net.java.ao.db.H2DatabaseProvider;
import net.java.ao.schema.NameConverters;
import net.java.ao.schema.info.CachingEntityInfoResolverFactory;
import net.java.ao.schema.info.EntityInfoResolverFactory;

/**
 * One plug-in's ActiveObjects store in an H2 file database. Table names are TABLE_PREFIX + the entity's table
 * name; column names follow the Atlassian field name converter (e.g. THEME_ENTITY_ID, VERSION_NUMBER).
 * The plug-in's model version is kept in the table AO_PLUGIN_VERSION of the same database.
 * Transactions are not supported: each call runs on its own auto-commit connection.
 */
public class HostActiveObjects implements ActiveObjects {
    private static final String VERSION_TABLE = "AO_PLUGIN_VERSION";
    private static final String TABLE_PREFIX = "AO_C38B8B_";

    private final String pluginKey;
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
                new AtlassianTableNameConverter(name -> TABLE_PREFIX + name),
                new AtlassianFieldNameConverter(),
                new AtlassianSequenceNameConverter(),
                new AtlassianTriggerNameConverter(),
                new AtlassianIndexNameConverter(),
                new AtlassianUniqueNameConverter());
        final SchemaConfiguration schemaConfiguration = (tableName, caseSensitive) -> caseSensitive
                ? tableName.startsWith(TABLE_PREFIX)
                : tableName.toUpperCase(Locale.ENGLISH).startsWith(TABLE_PREFIX);
        final EntityInfoResolverFactory entityInfoResolverFactory = new CachingEntityInfoResolverFactory();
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
            throw sqlFailure(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        try {
            return entityManager.create(type, params);
        } catch (SQLException e) {
            throw sqlFailure(e);
        }
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        try {
            entityManager.delete(entities);
        } catch (SQLException e) {
            throw sqlFailure(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        try {
            return entityManager.find(type);
        } catch (SQLException e) {
            throw sqlFailure(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        try {
            return entityManager.find(type, query);
        } catch (SQLException e) {
            throw sqlFailure(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> void stream(Class<T> type, EntityStreamCallback<T, K> streamCallback) {
        try {
            entityManager.stream(type, streamCallback);
        } catch (SQLException e) {
            throw sqlFailure(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query,
            EntityStreamCallback<T, K> streamCallback) {
        try {
            entityManager.stream(type, query, streamCallback);
        } catch (SQLException e) {
            throw sqlFailure(e);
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
            throw sqlFailure(e);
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
            throw sqlFailure(e);
        }
    }

    private static void createVersionTable(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS " + VERSION_TABLE
                    + " (PLUGIN_KEY VARCHAR(255) NOT NULL PRIMARY KEY, MODEL_VERSION VARCHAR(32) NOT NULL)");
        }
    }

    /** As the ActiveObjects plug-in reports a failed statement; the plug-in's services read the message's start. */
    private static ActiveObjectsException sqlFailure(SQLException e) {
        return new ActiveObjectsException("There was a SQL exception thrown by the Active Objects library:\n" + e, e);
    }
}
