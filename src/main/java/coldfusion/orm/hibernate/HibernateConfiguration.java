/*
 * Builds one Hibernate Configuration and SessionFactory for each datasource that an application's
 * ORM settings and mapping files use, and answers lookups between entity names, CFC names and
 * datasources. The constructor runs initHibernateConfiguration, which checks the default
 * datasource, reads the optional config XML, and collects mapping Documents from .hbmxml files
 * and, when generation is on, from .cfc files. It groups those Documents by datasource and fills
 * datasourceVsConfigurationMap, registering the entity and CFC names along the way.
 * buildSessionFactory, or the first getSessionFactory call, builds each factory, keeps the
 * MetadataExtractorIntegrator that captures its Metadata, maps entity names to the datasource and
 * attaches listeners. exportSchema and the persistent-class lookups read that captured Metadata,
 * so they depend on the factories having been built; close() empties the per-datasource state so
 * the next getSessionFactory rebuilds it all.
 */
package coldfusion.orm.hibernate;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.orm.CFCMetadata;
import coldfusion.orm.ORMConfiguration;
import coldfusion.orm.ORMSettings;
import coldfusion.orm.ORMUtils;
import coldfusion.orm.log.ORMLogWriter;
import coldfusion.orm.mapping.CFCPersistenceMetadata;
import coldfusion.orm.mapping.CFPropertyBinder;
import coldfusion.orm.mapping.CustomNamingStrategy;
import coldfusion.orm.mapping.DefaultNamingStrategy;
import coldfusion.orm.mapping.NamingStrategy;
import coldfusion.orm.mapping.SmartNamingStrategy;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.MetadataUtils;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.server.CFService;
import coldfusion.server.ORMSearchService;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.DBMetaData;
import coldfusion.sql.DataSrcImpl;
import coldfusion.util.CaseInsensitiveHashtable;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.RB;
import coldfusion.util.RuntimeWrapper;
import coldfusion.util.Utils;
import coldfusion.util.XmlUtils;
import coldfusion.vfs.VFSFileFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.CacheManager;

import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.xml.serialize.OutputFormat;
import org.hibernate.HibernateException;
import org.hibernate.JDBCException;
import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.registry.BootstrapServiceRegistry;
import org.hibernate.boot.registry.BootstrapServiceRegistryBuilder;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.jdbc.dialect.internal.StandardDialectResolver;
import org.hibernate.engine.jdbc.dialect.spi.DatabaseMetaDataDialectResolutionInfoAdapter;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.internal.SessionFactoryImpl;
import org.hibernate.internal.util.xml.DTDEntityResolver;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.metamodel.spi.MetamodelImplementor;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;
import org.hibernate.tool.schema.TargetType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;

public class HibernateConfiguration
        implements ORMConfiguration {

    /**
     * Thrown by exportSQLScript when a statement from the SQL script fails, so the caller can
     * report which file, which line and which statement caused the error.
     */
    public static class ScriptImportException extends ApplicationException {

        public String file;
        public int lineNo;
        public String sqlExMsg;
        public String sql;

        /**
         * lineNo is the line on which the failing statement's closing semicolon was read, counted
         * from 1 and including skipped blank and comment lines; sql is the joined statement text
         * as it was executed.
         */
        public ScriptImportException(SQLException sqlEx, String file, int lineNo, String sql) {
            super(sqlEx);
            this.sql = sql;
            sqlExMsg = sqlEx.getMessage();
            this.file = file;
            this.lineNo = lineNo;
        }
    }

    /**
     * Wraps the schema error that exportSchema chose to throw, together with the whole list of
     * errors collected from the drop, create or update run, so that getDetail can show the others
     * as well.
     */
    public static class SchemaExportException extends ApplicationException {

        @Override
        public String getDetail() {
            // For a Hibernate root cause, the detail is built from the message of an underlying
            // SQLException and, for a JDBCException, from the SQL it reports; any other root cause
            // contributes its own message. When the list holds more than one error, the others
            // follow as an HTML list under a localized heading.
            StringBuilder buff = new StringBuilder();
            if (rootCause instanceof HibernateException) {
                HibernateException hibernateException = (HibernateException) rootCause;
                Throwable cause = hibernateException.getCause();
                if (cause != null && (cause instanceof SQLException)) {
                    buff.append(cause.getMessage());
                }
                if (rootCause instanceof JDBCException && ((JDBCException) rootCause).getSQL() != null) {
                    buff.append(" SQL : ").append(((JDBCException) rootCause).getSQL());
                }
            } else {
                buff.append(rootCause.getMessage());
            }
            // A list of one entry is the root cause itself, so the extra section is added only
            // from two entries up; for example, a list of e1, e2, e3 with root e2 yields items for
            // e1 and e3.
            if (exceptions != null && exceptions.size() > 1) {
                buff.append(RB.getString(this, "otherErrors"));
                buff.append("<ul>");
                for (int i = 0; i < exceptions.size(); i++) {
                    Throwable th = (Throwable) exceptions.get(i);
                    // The test is on identity, so only the very object passed as the root cause is
                    // left out of the list.
                    if (th != rootCause) {
                        buff.append("<li>").append(th.getMessage()).append("</li>");
                    }
                }

                buff.append("</ul>");
            }
            return buff.toString();
        }

        /**
         * May be null when schema generation produced no list; it may also hold drop errors that
         * exportSchema appended before throwing.
         */
        private List exceptions;

        public SchemaExportException(Throwable ex, List exceptions) {
            super(ex);
            this.exceptions = exceptions;
        }
    }

    /**
     * Thrown by buildEntityNameCFCNameMap when a mapped class resolves to an entity name that is
     * already registered; cfc1 is the CFC being added and cfc2 the CFC that holds the name.
     */
    public static class DuplicateEntityNameException extends NeoException {

        public String entityName;
        public String cfc1;
        public String cfc2;

        public DuplicateEntityNameException(String entityName, String cfc1, String cfc2) {
            this.entityName = entityName;
            this.cfc1 = cfc1;
            this.cfc2 = cfc2;
        }
    }

    /**
     * path is the absolute path of a configured CFC location after resolution against the web root
     * or appLocation.
     */
    public static class CFCLocationNotFoundException extends NeoException {

        public String path;

        public CFCLocationNotFoundException(String path) {
            this.path = path;
        }
    }

    /**
     * sqlscriptFile holds the absolute path, after a relative setting has been resolved against
     * appLocation.
     */
    public static class SqlScriptFileNotFoundException extends NeoException {

        public String sqlscriptFile;

        public SqlScriptFileNotFoundException(String sqlscriptFile) {
            this.sqlscriptFile = sqlscriptFile;
        }
    }

    /**
     * Thrown when the ORM settings name no default datasource; the check runs before anything is
     * read.
     */
    public static class DatasourceUndefinedException extends NeoException {
    }

    /**
     * Thrown when the datasource service reports that no datasource with this name exists on the
     * server.
     */
    public static class DatasourceNotFoundException extends NeoException {

        public String datasource;

        public DatasourceNotFoundException(String datasource) {
            this.datasource = datasource;
        }
    }

    /**
     * file holds the path as written in the settings, not the path resolved against appLocation.
     */
    public static class ConfigNotFoundException extends NeoException {

        public String file;

        public ConfigNotFoundException(String file) {
            this.file = file;
        }
    }

    /**
     * Wraps any failure while reading or parsing an XML file in createXmlDocument, which handles
     * both the config file and the mapping files.
     */
    public static class ConfigParseException extends NeoException {

        public ConfigParseException(Throwable e) {
            super(e);
        }
    }


    /**
     * Wraps I/O failures while writing the generated cache config, and any checked Throwable
     * raised while generating mappings from CFCs.
     */
    public static class MappingGenerationException extends NeoException {

        public MappingGenerationException(Throwable ex) {
            super(ex);
        }

    }


    /**
     * Wraps the SQLException raised while opening a connection or reading its metadata.
     */
    public static class ConnectionException extends NeoException {

        public ConnectionException(Throwable ex) {
            super(ex);
        }

    }

    public static class InvalidCacheProviderException extends NeoException {

        public String cacheProvider;

        public InvalidCacheProviderException(String cacheProvider) {
            this.cacheProvider = cacheProvider;
        }
    }


    /**
     * Used with File.listFiles: directories are always accepted so that searchAndAddMapping can
     * descend into them, and plain files are kept when their lower-cased name ends with the
     * extension. Only the file name is lower-cased, so the extension must be given in lower case;
     * ".cfc" matches "User.CFC".
     */
    private static class ExtensionFileFilter
            implements FileFilter {

        @Override
        public boolean accept(File file) {
            if (file.isDirectory()) {
                return true;
            }
            return file.getName().toLowerCase().endsWith(extension);
        }

        private String extension;

        ExtensionFileFilter(String extension) {
            this.extension = extension;
        }
    }


    /**
     * The lookup maps ignore case, so datasource, entity and CFC names match whatever their
     * spelling. The whole mapping build runs inside the constructor, which can therefore throw any
     * of the exceptions declared above.
     */
    public HibernateConfiguration(ORMSettings ormSettings, String appLocation, String appName) {
        datasourceVsConfigurationMap = new CaseInsensitiveMap();
        datasourceVsSessionFactoryMap = new CaseInsensitiveMap();
        entityNameVsDatasource = new CaseInsensitiveMap();
        cfcNameVsEntityName = new CaseInsensitiveMap();
        entityNameVsCfcName = new CaseInsensitiveMap();
        metaDataMap = new CaseInsensitiveHashtable();
        configurationMetadataExtractorIntegratorMap = new CaseInsensitiveMap();
        
        this.ormSettings = ormSettings;
        this.appLocation = appLocation;
        this.appName = appName;
        // defFile is static and set by the first instance that finds the lib path; when that
        // lookup fails, the failure is logged, the value stays null and the next instance tries
        // again.
        if (defFile == null) {
            try {
                defFile = CFService.getLibPath() + File.separator + "ehcache-default-config.xml";
            } catch (Exception ex) {
                CFLogs.APPLICATION_LOG.info("Could not get the ehcache-default-config.xml", ex);
            }
        }
        initHibernateConfiguration();
    }

    /**
     * Runs at construction and again from _getSessionFactory after close() has emptied the
     * configuration map. The name maps are cleared first because buildEntityNameCFCNameMap treats
     * any entity name already present as a duplicate, so entries left from an earlier build would
     * fail the rebuild. The naming strategy has to be set before buildConfiguration, because CFC
     * generation reads the field.
     */
    private void initHibernateConfiguration() {
        configurationMetadataExtractorIntegratorMap.clear();
        cfcNameVsEntityName.clear();
        entityNameVsCfcName.clear();
        String configFile = ormSettings.getConfigFile();
        validateDatasource();
        Document doc = createConfigDocument(configFile);
        namingStrategy = getNamingStrategy();
        boolean autogen = ormSettings.shouldGenerateMapping();
        String cfcLocation[] = ormSettings.getCFCLocation();
        // With no locations configured, the single entry is the application root;
        // loadFilesFromPaths recognizes exactly that one-entry array and then also scans the
        // application's custom mappings.
        if (cfcLocation == null || cfcLocation.length == 0) {
            cfcLocation = (new String[]{
                    appLocation
            });
        }
        buildConfiguration(doc, cfcLocation, autogen);
        // CFC metadata may name datasources besides the default, so every datasource key that
        // ended up with mappings is checked against the server once the build is done.
        validateAllDatasources();
    }

    private void validateAllDatasources() {
        String datasource;
        // validateDatasource sits in the update clause, so each name is checked right after it is
        // fetched, and the first unknown datasource ends the loop with an exception.
        for (Iterator it = datasourceVsConfigurationMap.keySet().iterator(); it.hasNext(); validateDatasource(datasource)) {
            datasource = (String) it.next();
        }
        
    }

    private void validateDatasource(String datasource) {
        boolean dsOnServer = ServiceFactory.getDataSourceService().datasourceExists(datasource);
        if (!dsOnServer) {
            throw new DatasourceNotFoundException(datasource);
        } else {
            return;
        }
    }

    /**
     * A missing default is reported as undefined before any lookup on the server, which would
     * otherwise be made with a null name.
     */
    private void validateDatasource() {
        String datasource = ormSettings.getDataSource();
        if (datasource == null) {
            throw new DatasourceUndefinedException();
        }
        validateDatasource(datasource);
    }

    /**
     * The factory must already be in datasourceVsSessionFactoryMap. The cast to SessionFactoryImpl
     * reaches its service registry, and one new handler built from the settings' event handler is
     * appended to six event groups: post insert, update and delete, pre delete, and pre and post
     * load. It is a separate instance from the one buildSessionFactory sets as interceptor.
     */
    private void addHibernateEventListeners(String datasource) {
        HibernateEventHandler listener = new HibernateEventHandler(ormSettings.getEventHandler());
        SessionFactory sessionFactory = datasourceVsSessionFactoryMap.get(datasource);
        EventListenerRegistry eventListenerRegistry = ((SessionFactoryImpl) sessionFactory).getServiceRegistry()
                .getService(EventListenerRegistry.class);
        eventListenerRegistry.getEventListenerGroup(EventType.POST_INSERT).appendListener(listener);
        eventListenerRegistry.getEventListenerGroup(EventType.POST_UPDATE).appendListener(listener);
        eventListenerRegistry.getEventListenerGroup(EventType.PRE_DELETE).appendListener(listener);
        eventListenerRegistry.getEventListenerGroup(EventType.POST_DELETE).appendListener(listener);
        eventListenerRegistry.getEventListenerGroup(EventType.PRE_LOAD).appendListener(listener);
        eventListenerRegistry.getEventListenerGroup(EventType.POST_LOAD).appendListener(listener);
    }

    /**
     * Hands the factory's listener registry to the search service, which adds its own index
     * listeners; nothing happens when no search service is available.
     */
    private void addIndexEventListeners(String datasource) {
        SessionFactory sessionFactory = datasourceVsSessionFactoryMap.get(datasource);
        EventListenerRegistry eventListenerRegistry = ((SessionFactoryImpl) sessionFactory).getServiceRegistry()
                .getService(EventListenerRegistry.class);
        ORMSearchService ormSearchService = ServiceFactory.getOrmSearchService();
        if (ormSearchService != null) {
            ormSearchService.appendIndexEventListener(eventListenerRegistry);
            
        }
    }

    /**
     * "default" and "smart", in any case, select shared singleton strategies, and every other
     * value is given to CustomNamingStrategy as written. The setting must not be null here,
     * because equalsIgnoreCase is called on it.
     */
    private NamingStrategy getNamingStrategy() {
        String namingStrategy = ormSettings.getNamingStrategy();
        if (namingStrategy.equalsIgnoreCase("default")) {
            return DefaultNamingStrategy.INSTANCE;
        }
        if (namingStrategy.equalsIgnoreCase("smart")) {
            return SmartNamingStrategy.INSTANCE;
        } else {
            return new CustomNamingStrategy(namingStrategy);
        }
    }

    /**
     * The provider name is looked up in CACHE_PROVIDERS ignoring case, and a name not found there
     * is taken as a region factory class name; with no provider set, "EhCache" is used. Only
     * EhCache gets a generated config file, and only Infinispan gets a JTA platform setting. A
     * relative cache config path is resolved against appLocation; when the file is missing,
     * EhCache falls back to a generated file and other providers get no config property.
     */
    private void addCacheConfiguration(Configuration configuration, String datasource) {
        String provider = ormSettings.getCacheProvider();
        if (provider == null) {
            provider = "EhCache";
        }
        String providerClass = CACHE_PROVIDERS.get(provider);
        if (providerClass == null) {
            providerClass = provider;
        }
        configuration.setProperty("hibernate.cache.region.factory_class", providerClass);
        boolean ehCache = false;
        // The flag follows the provider name, not the class, so giving the EhCache region factory
        // class directly leaves it false and no config file is generated or registered.
        if ("EhCache".equalsIgnoreCase(provider)) {
            ehCache = true;
        } else if ("infinispan".equalsIgnoreCase(provider)) {
            configuration.setProperty("hibernate.transaction.jta.platform", "org.hibernate.service.jta.platform.internal.JBossStandAloneJtaPlatform");
        }
        String cacheConfig = ormSettings.getCacheConfigFile(datasource);
        if (cacheConfig == null) {
            if (ehCache) {
                createCacheConfigFile(configuration, datasource);
            }
        } else {
            File configFile = new File(cacheConfig);
            if (!configFile.isAbsolute()) {
                configFile = new File(appLocation, cacheConfig);
            }
            if (configFile.exists()) {
                configuration.setProperty("hibernate.cache.provider_configuration_file_resource_path", configFile.getAbsolutePath());
                if (ehCache) {
                    configuration.setProperty("net.sf.ehcache.configurationResourceName", configFile.toURI().toString());
                }
            } else if (ehCache) {
                createCacheConfigFile(configuration, datasource);
            }
        }
        // This method runs only when the second-level cache is on, so the query cache is turned on
        // exactly in that case.
        configuration.setProperty("hibernate.cache.use_query_cache", "true");
        
    }

    /**
     * Copies the default template into the application folder under a name built from the app and
     * datasource, and writes the cache manager name into it. For app "shop" and datasource "main",
     * the file is ehcache-config_ORM_shop_main.xml and the manager is named "_ORM_shop_main",
     * which is the name close() uses to find the manager and shut it down. The file is rewritten
     * on every build.
     */
    private void createCacheConfigFile(Configuration configuration, String datasource) {
        File configFile = new File(appLocation, "ehcache-config_ORM_" + appName + "_" + datasource + ".xml");
        File defaultConfigFile = new File(defFile);
        BufferedReader configReader = null;
        FileWriter configWriter = null;
        String configXMLData = "";
        String line = "";
        StringBuffer configXMLDataBuffer = new StringBuffer(550);
        try {
            configReader = new BufferedReader(new FileReader(defaultConfigFile));
            // readLine drops line endings and the lines are appended with no separator, so the
            // whole template becomes one line before the placeholder is replaced.
            while ((line = configReader.readLine()) != null) {
                configXMLDataBuffer.append(line);
            }
            configXMLData = configXMLDataBuffer.toString().replaceAll("<cache_manager_name>", "_ORM_" + appName + "_" + datasource);
            // createNewFile only makes sure the file exists; it returns false for an existing
            // file, and the FileWriter below truncates and rewrites it either way.
            configFile.createNewFile();
        } catch (IOException ex) {
            throw new MappingGenerationException(ex);
        } finally {
            try {
                if (configReader != null) {
                    configReader.close();
                    configReader = null;
                }
            } catch (IOException ex) {
            }
        }
        try {
            configWriter = new FileWriter(configFile);
            configWriter.write(configXMLData);
        } catch (IOException ex) {
            throw new MappingGenerationException(ex);
        } finally {
            try {
                if (configWriter != null) {
                    configWriter.close();
                    configWriter = null;
                }
            } catch (IOException ex) {
            }
        }
        configuration.setProperty("net.sf.ehcache.configurationResourceName", configFile.toURI().toString());
        
    }

    /**
     * Opens a connection, passes its JDBC DatabaseMetaData to Hibernate's StandardDialectResolver
     * and returns the name of the resolved dialect class. try-with-resources closes the connection
     * on both the normal path and the error path.
     */
    private String determineDialect(String datasource) {
        Dialect dialect;
        try (Connection connection = getDBConnection(datasource)) {
            dialect = (new StandardDialectResolver())
                    .resolveDialect(new DatabaseMetaDataDialectResolutionInfoAdapter(connection.getMetaData()));
        } catch (SQLException e) {
            throw new ConnectionException(e);
        }
        return dialect.getClass().getName();
    }

    /**
     * Works through the shared proxy returned by DataSrcImpl.getSqlProxy, switching it only when
     * its current name differs (a case-sensitive test). The credentials from the settings are used
     * only for the default datasource, compared ignoring case, and only when both user and
     * password are set; other datasources connect with their stored credentials. The caller owns
     * the connection and must close it.
     */
    private Connection getDBConnection(String datasource) {
        DataSrcImpl dimpl = DataSrcImpl.getSqlProxy();
        try {
            if (dimpl.getName() == null || !dimpl.getName().equals(datasource)) {
                dimpl.setDatasrc(datasource);
                dimpl.validate();
            }
            if (datasource.equalsIgnoreCase(ormSettings.getDataSource())) {
                String userName = ormSettings.getDatasourceUserName();
                String password = ormSettings.getDatasourcePassword();
                if (userName != null && password != null) {
                    return dimpl.getConnection(userName, password);
                }
            }
            return dimpl.getConnection();
        } catch (SQLException e) {
            throw new ConnectionException(e);
        }
    }

    /**
     * Runs the schema step for each configured datasource in map order; the first datasource that
     * throws stops the loop, so later ones are left untouched.
     */
    public void exportSchema() {
        for (Iterator it = datasourceVsConfigurationMap.keySet().iterator(); it.hasNext(); ) {
            String datasource = (String) it.next();
            exportSchema(datasource);
        }

    }

    /**
     * The datasource's create option picks the action: none returns at once, create and
     * drop-create run SchemaExport followed by the SQL script, and update runs SchemaUpdate. It
     * reads the Metadata kept when this datasource's factory was built, so the factory must
     * already exist. Drop errors are only logged, while the first HibernateException or
     * SQLException from create or update is thrown.
     */
    private void exportSchema(String datasource) {
        Configuration configuration = datasourceVsConfigurationMap.get(datasource);
        int dbCreateOption = ormSettings.getDBCreateOption(datasource);
        if (dbCreateOption == ORMSettings.DB_NONE) {
            return;
        }
        List dropExceptions = null;
        List exceptions = null;
        // When no dialect is configured, a connection is opened once to resolve it, and the result
        // is recorded on the Configuration.
        if (configuration.getProperty("hibernate.dialect") == null) {
            String dialect = determineDialect(datasource);
            if (dialect != null) {
                configuration.setProperty("hibernate.dialect", dialect);
            }
        }
        Exception scriptException = null;
        MetadataExtractorIntegrator metadataExtractorIntegratorInstance = configurationMetadataExtractorIntegratorMap
                .get(configuration);
        Metadata metadata = metadataExtractorIntegratorInstance.getMetadata();
        if (dbCreateOption == ORMSettings.DB_CREATE || dbCreateOption == ORMSettings.DB_DROP_CREATE) {
            // One SchemaExport object serves both steps: haltOnError is off for the drop, so
            // errors such as dropping tables that do not exist yet are collected, and on for the
            // create.
            SchemaExport export = (new SchemaExport()).setHaltOnError(false);
            if (dbCreateOption == ORMSettings.DB_DROP_CREATE) {
                export.execute(EnumSet.of(TargetType.DATABASE), SchemaExport.Action.DROP, metadata);
                dropExceptions = export.getExceptions();
            }
            export.setHaltOnError(true);
            export.execute(EnumSet.of(TargetType.DATABASE), SchemaExport.Action.CREATE, metadata);
            exceptions = export.getExceptions();
            try {
                // The script is run only after a create (options 1 and 2). Its failure is held
                // until schema errors have been checked, so a schema error is reported in its
                // place. It is the script set for this datasource.
                exportSQLScript(datasource);
            } catch (Exception e) {
                scriptException = e;
            }
        } else if (dbCreateOption == ORMSettings.DB_UPDATE) {
            SchemaUpdate updater = (new SchemaUpdate()).setHaltOnError(true);
            updater.execute(EnumSet.of(TargetType.DATABASE), metadata);
            exceptions = updater.getExceptions();
        }
        // Drop errors are logged one by one in the update clause, and none of them alone causes an
        // exception.
        if (dropExceptions != null) {
            Exception exc;
            for (Iterator iterator = dropExceptions.iterator(); iterator.hasNext(); CFLogs.APPLICATION_LOG
                    .error(exc)) {
                exc = (Exception) iterator.next();
            }

        }
        if (exceptions != null) {
            // Errors are logged in order until the first HibernateException or SQLException, which
            // is thrown with the drop errors appended; errors of other types are logged and passed
            // over.
            Iterator iterator = exceptions.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                Exception exc = (Exception) iterator.next();
                CFLogs.APPLICATION_LOG.error(exc);
                if (exc instanceof HibernateException || exc instanceof SQLException) {
                    if (dropExceptions != null) {
                        exceptions.addAll(dropExceptions);
                    }
                    throw new SchemaExportException(exc, exceptions);
                }
            } while (true);
        }
        // This point is reached only when no schema error was thrown. A ScriptImportException is
        // rethrown as it is, keeping its file and line, and any other script failure is wrapped
        // with the create errors.
        if (scriptException != null) {
            if (scriptException instanceof ScriptImportException) {
                throw (ScriptImportException) scriptException;
            } else {
                throw new SchemaExportException(scriptException, exceptions);
            }
        }
    }

    private void exportSQLScript(String datasource) throws Exception {
        String sqlScript = ormSettings.getSqlScriptFile(datasource);
        if (sqlScript == null) {
            return;
        }
        File sqlScriptFile = new File(sqlScript);
        if (!sqlScriptFile.isAbsolute()) {
            sqlScriptFile = new File(appLocation, sqlScript);
        }
        if (!sqlScriptFile.exists()) {
            throw new SqlScriptFileNotFoundException(sqlScriptFile.getAbsolutePath());
        }
        Statement statement = null;
        Connection connection = null;
        BufferedReader reader = null;
        try {
            connection = getDBConnection(datasource);
            statement = connection.createStatement();
            reader = new BufferedReader(new FileReader(sqlScriptFile));
            StringBuilder sql = new StringBuilder();
            String sqlLine = null;
            int lineNum = 0;
            while ((sqlLine = reader.readLine()) != null) {
                sqlLine = sqlLine.trim();
                lineNum++;
                if (sqlLine.length() != 0 && !sqlLine.startsWith("--") && !sqlLine.startsWith("//") && !sqlLine.startsWith("/*")) {
                    if (sqlLine.endsWith(";")) {
                        sqlLine = sqlLine.substring(0, sqlLine.length() - 1);
                        sql.append(" ").append(sqlLine);
                        try {
                            statement.execute(sql.toString());
                        } catch (SQLException e) {
                            throw new ScriptImportException(e, sqlScriptFile.getName(), lineNum, sql.toString());
                        }
                        // The buffer is reset after each statement so that the next one starts
                        // empty; a semicolon in the middle of a line does not split a statement.
                        sql.setLength(0);
                        continue;
                    }
                    sql.append(" ").append(sqlLine);
                }
            }
        } finally {
            // Errors while closing the reader are ignored, while errors closing the statement or
            // the connection are thrown from this method.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
            }
            if (statement != null) {
                statement.close();
            }
            if (connection != null) {
                connection.close();
            }
        }

    }

    public ORMSettings getORMSettings() {
        return ormSettings;
    }

    /**
     * Both the factory map and the integrator map are cleared before the rebuild; the old
     * factories are not closed here. A failure for one datasource ends the loop, and the
     * datasources after it are left without a factory.
     */
    public void buildSessionFactory() {
        datasourceVsSessionFactoryMap.clear();
        configurationMetadataExtractorIntegratorMap.clear();
        for (Iterator it = datasourceVsConfigurationMap.keySet().iterator(); it.hasNext(); ) {
            String datasource = (String) it.next();
            buildSessionFactory(datasource);
        }

    }

    /**
     * Throws when no Configuration exists for the datasource, which is the case when no mapping
     * document was assigned to it. A new MetadataExtractorIntegrator is registered with the
     * bootstrap registry, so that Hibernate hands it the Metadata while the factory is built; it
     * is stored under this Configuration for later Metadata lookups. The factory goes into the map
     * before the entity-name mapping and listener steps, because both read it from there.
     */
    private SessionFactory buildSessionFactory(String datasource) {
        HibernateEventHandler listener = new HibernateEventHandler(ormSettings.getEventHandler());
        Configuration configuration = datasourceVsConfigurationMap.get(datasource);
        if (configuration == null) {
            throw new ORMUtils.ORMNotConfiguredForDatasourceException(datasource);
        }
        if (ormSettings.isEventHandlingEnabled()) {
            // With event handling on, one handler acts as the Configuration's interceptor;
            // addHibernateEventListeners below adds a second instance as an event listener.
            configuration.setInterceptor(listener);
        }
        MetadataExtractorIntegrator metadataExtractorIntegratorInstance = new MetadataExtractorIntegrator();
        BootstrapServiceRegistry bootstrapServiceRegistry = (new BootstrapServiceRegistryBuilder())
                .enableAutoClose()
                .applyIntegrator(metadataExtractorIntegratorInstance)
                .build();
        // On top of the Configuration's properties, updates are allowed outside a transaction, and
        // native HibernateExceptions are raised instead of JPA-style exceptions.
        StandardServiceRegistry serviceRegistry = (new StandardServiceRegistryBuilder(bootstrapServiceRegistry))
                .applySettings(configuration.getProperties())
                .applySetting("hibernate.allow_update_outside_transaction", Boolean.TRUE)
                .applySetting("hibernate.native_exception_handling_51_compliance", Boolean.TRUE)
                .build();

        SessionFactory sessionFactory = configuration.buildSessionFactory(serviceRegistry);
        datasourceVsSessionFactoryMap.put(datasource, sessionFactory);
        configurationMetadataExtractorIntegratorMap.put(configuration, metadataExtractorIntegratorInstance);
        populateEntityNameDatasourceMap(configuration, datasource);
        if (ormSettings.isEventHandlingEnabled()) {
            addHibernateEventListeners(datasource);
        }
        if (ormSettings.isSearchEnabled()) {
            ORMSearchService ormSearchService = ServiceFactory.getOrmSearchService();
            if (ormSearchService != null) {
                ormSearchService.setSearchSettings(ormSettings.getSearchSetting());
                // Index listeners are added only when the search service reports auto-indexing for
                // the current search settings, after those settings have been handed to it.
                if (ormSearchService.isAutoIndex(ormSettings.getSearchSetting())) {
                    addIndexEventListeners(datasource);
                }
            }
        }
        return sessionFactory;
    }

    /**
     * No config file set means no Document, and null is passed on. A relative path is resolved
     * against appLocation, and a missing file is reported with the path as written.
     */
    private Document createConfigDocument(String configFileStr) {
        if (configFileStr == null) {
            return null;
        }
        File configFile = new File(configFileStr);
        if (!configFile.isAbsolute()) {
            configFile = new File(appLocation, configFileStr);
        }
        if (!configFile.exists()) {
            throw new ConfigNotFoundException(configFileStr);
        } else {
            return createXmlDocument(configFile);
        }
    }

    /**
     * Builds datasourceVsMapDocuments, a map from datasource to its list of mapping Documents:
     * first from .hbmxml files, then from CFCs when generation is on. CFCs already mapped by a
     * .hbmxml file are skipped during generation. For each datasource a new Configuration gets the
     * config-file properties (default datasource only), the transformed mapping documents and the
     * computed properties, which are set last and so replace file values that share a key.
     */
    private void buildConfiguration(Document configDoc, String cfcLocations[], boolean autogen) {
        Map datasourceVsMapDocuments = new CaseInsensitiveMap();
        // Reset on every build, so that only files loaded by this build are watched by
        // isMappingsReloadNeeded.
        hibernateMapFiles = new HashMap();
        ///////Loading hbm Mapping files
        loadHBMFiles(configDoc, cfcLocations, datasourceVsMapDocuments);
        if (autogen) {
            ///////generate hbm files from CFC
            generateAndLoadHBMFilesFromCFCs(cfcLocations, datasourceVsMapDocuments);
        }
        Set datasourceDocSet = datasourceVsMapDocuments.entrySet();
        Map.Entry datasourceDoc;
        for (Iterator it = datasourceDocSet.iterator(); it.hasNext(); ) {
            datasourceDoc = (Map.Entry) it.next();
            Configuration hibernateConfig = new Configuration();
            if (configDoc != null && ((String) datasourceDoc.getKey()).equalsIgnoreCase(ormSettings.getDataSource())) {
                // configure(Document) does nothing in Hibernate 5.6, so the file's properties are
                // set one by one, named as Hibernate's own config loader names them.
                NodeList properties = configDoc.getElementsByTagName("property");
                for (int i = 0; i < properties.getLength(); i++) {
                    String name = ((Element) properties.item(i)).getAttribute("name");
                    // Property names lacking the prefix receive it: "dialect" becomes
                    // "hibernate.dialect", and "hibernate.show_sql" is kept unchanged.
                    hibernateConfig.setProperty(name.startsWith("hibernate.") ? name : "hibernate." + name,
                            properties.item(i).getTextContent().trim());
                }
            }
            List mapDocs = (List) datasourceDoc.getValue();
            Document mapDoc;
            // addDocument sits in the update clause, so each Document is added right after
            // MappingTransformer has rewritten it using the CFC-to-entity name map.
            for (Iterator mapDocsIt = mapDocs.iterator(); mapDocsIt.hasNext(); hibernateConfig.addDocument(mapDoc)) {
                mapDoc = (Document) mapDocsIt.next();
                MappingTransformer transformer = new MappingTransformer(mapDoc, cfcNameVsEntityName);
                transformer.transform();
            }

            setConfigurationProperties(hibernateConfig, (String) datasourceDoc.getKey());
            datasourceVsConfigurationMap.put((String) datasourceDoc.getKey(), hibernateConfig);
        }

        
    }

    /**
     * Records each entity name from the factory's metamodel against this datasource. When two
     * datasources share an entity name, the one built last wins; this map is emptied only by
     * close().
     */
    private void populateEntityNameDatasourceMap(Configuration config, String datasource) {
        MetamodelImplementor metamodelImplementor = (MetamodelImplementor) datasourceVsSessionFactoryMap
                .get(datasource)
                .getMetamodel();
        String entityNames[] = metamodelImplementor.getAllEntityNames();
        for (int i = 0; i < entityNames.length; i++) {
            entityNameVsDatasource.put(entityNames[i], datasource);
        }

    }

    /**
     * Stores the datasource name and, for the default datasource with both user and password set,
     * those credentials, as Configuration properties. The settings that follow use
     * CFConnectionProvider for connections, release them after each transaction and use the
     * dynamic-map entity mode. The custom "hibernate." settings are added after these, so they can
     * replace them, but the cache flags set later cannot be replaced that way.
     */
    private void setConfigurationProperties(Configuration hibernateConfig, String datasource) {
        hibernateConfig.setProperty("coldfusion.datasource", datasource);
        if (datasource.equalsIgnoreCase(ormSettings.getDataSource())) {
            String userName = ormSettings.getDatasourceUserName();
            String password = ormSettings.getDatasourcePassword();
            if (userName != null && password != null) {
                hibernateConfig.setProperty("coldfusion.datasource.user", userName);
                hibernateConfig.setProperty("coldfusion.datasource.password", password);
            }
        }
        hibernateConfig.setProperty("hibernate.connection.release_mode", "AFTER_TRANSACTION");
        hibernateConfig.setProperty("hibernate.connection.provider_class", CFConnectionProvider.class.getName());
        hibernateConfig.setProperty("hibernate.default_entity_mode", "dynamic-map");
        String dialectValue = ormSettings.getDialect(datasource);
        if (dialectValue != null) {
            String dialectProp = DIALECT_MAP.get(dialectValue);
            // A dialect setting that is a key of DIALECT_MAP, matched ignoring case, is swapped
            // for its Hibernate class name; any other value is used as a class name as written.
            dialectValue = dialectProp == null ? dialectValue : dialectProp;
            hibernateConfig.setProperty("hibernate.dialect", dialectValue);
        }
        String defaultCatalog = ormSettings.getDefaultCatalog(datasource);
        // Blank catalog and schema values are ignored, and other values are trimmed before use.
        if (defaultCatalog != null && defaultCatalog.trim().length() > 0) {
            hibernateConfig.setProperty("hibernate.default_catalog", defaultCatalog.trim());
        }
        String defaultSchema = ormSettings.getDefaultSchema(datasource);
        if (defaultSchema != null && defaultSchema.trim().length() > 0) {
            hibernateConfig.setProperty("hibernate.default_schema", defaultSchema.trim());
        }
        hibernateConfig.addProperties(ormSettings.getCustomSettings("hibernate."));
        if (ormSettings.isSecondaryCacheEnabled()) {
            hibernateConfig.setProperty("hibernate.cache.use_second_level_cache", "true");
            addCacheConfiguration(hibernateConfig, datasource);
        } else {
            hibernateConfig.setProperty("hibernate.cache.use_second_level_cache", "false");
        }
        if (ormSettings.isSqlLogEnabled()) {
            hibernateConfig.setProperty("hibernate.show_sql", "true");
            hibernateConfig.setProperty("hibernate.format_sql", "true");
            // Hibernate writes the statements to this logger at DEBUG; its appender (below)
            // carries them to the ORM log.
            Logger.getLogger("org.hibernate.SQL").setLevel(Level.DEBUG);
        }
        
    }

    /**
     * For each datasource's generated Documents, the entity and CFC names are registered first,
     * then the Documents are appended to that datasource's list or become its list. Because
     * generation skips CFCs already mapped, a clash here can only come from an entity name, which
     * throws DuplicateEntityNameException.
     */
    private void generateAndLoadHBMFilesFromCFCs(String cfcLocations[], Map datasourceVsMapDocuments) {
        Map cfcHbmDocumentMap = generateHbmDocFromCFCs(cfcLocations);
        Set cfcHbmDocumentMapEntries = cfcHbmDocumentMap.entrySet();
        Map.Entry cfcHbmDocumentMapEntry;
        for (Iterator it = cfcHbmDocumentMapEntries.iterator(); it.hasNext(); ) {
            cfcHbmDocumentMapEntry = (Map.Entry) it.next();
            List cfcHbmDocs = (List) cfcHbmDocumentMapEntry.getValue();
            Document cfcHbmDoc;
            for (Iterator cfcHbmDocsIt = cfcHbmDocs.iterator(); cfcHbmDocsIt.hasNext(); buildEntityNameCFCNameMap(cfcHbmDoc)) {
                cfcHbmDoc = (Document) cfcHbmDocsIt.next();
            }

            List hbmDocs = (List) datasourceVsMapDocuments.get(cfcHbmDocumentMapEntry.getKey());
            if (hbmDocs != null) {
                hbmDocs.addAll(cfcHbmDocs);
            } else {
                // The generated list object itself is stored, so later additions for this
                // datasource go into that same list.
                datasourceVsMapDocuments.put(cfcHbmDocumentMapEntry.getKey(), cfcHbmDocumentMapEntry.getValue());
            }
        }

    }

    /**
     * Needs a current FusionContext with a page context. Each mapping file is parsed, its names
     * are registered, and its datasource is read from the "datasource" attribute of the component
     * metadata of the first "cfc."-prefixed class; with no such class or attribute, the default
     * datasource is used. Failures reading the metadata are wrapped in RuntimeWrapper.
     */
    private void loadHBMFiles(Document doc, String cfcLocations[], Map datasourceVsMapDocuments) {
        NeoPageContext pageContext = FusionContext.getCurrent().pageContext;
        Set mapFiles = getHbmFiles(doc, cfcLocations);
        File mapFile;
        // The file's modification time is stored in the update clause, after the body, so a file
        // that failed to load is never recorded.
        for (Iterator mapFilesIt = mapFiles.iterator(); mapFilesIt.hasNext(); hibernateMapFiles.put(mapFile, Long
                .valueOf(mapFile.lastModified()))) {
            mapFile = (File) mapFilesIt.next();
            Document mappedFileDoc = createXmlDocument(mapFile);
            buildEntityNameCFCNameMap(mappedFileDoc);
            String cfcName = getCFCNameFromTheDoc(mappedFileDoc);
            String datasource = null;
            if (cfcName != null) {
                try {
                    AttributeCollection metadata = (AttributeCollection) MetadataUtils
                            .getComponentMetadata(cfcName, pageContext, null);
                    datasource = (String) metadata.get("datasource");
                } catch (Throwable th) {
                    throw new RuntimeWrapper(th);
                }
            }
            populateDatasourceVsMapFileDoc(datasource, mappedFileDoc, datasourceVsMapDocuments);
        }

        
    }

    /**
     * A null datasource means the default. The map ignores case, so "Main" and "main" share one
     * list, created on the first Document.
     */
    private void populateDatasourceVsMapFileDoc(String datasource, Document mappedFileDoc, Map datasourceVsMapDocuments) {
        if (datasource == null) {
            datasource = ormSettings.getDataSource();
        }
        List documents = (List) datasourceVsMapDocuments.get(datasource);
        if (documents == null) {
            documents = new ArrayList();
        }
        documents.add(mappedFileDoc);
        datasourceVsMapDocuments.put(datasource, documents);
    }

    @Override
    public SessionFactory getSessionFactory() {
        return getSessionFactory(ormSettings.getDataSource());
    }

    /**
     * With auto rebuild off, or on with a trusted cache, a factory that already exists is returned
     * without locking. Otherwise every call goes through the synchronized _getSessionFactory,
     * which checks file timestamps each time; this is also the path that builds a factory the
     * first time.
     */
    @Override
    public SessionFactory getSessionFactory(String datasource) {
        SessionFactory sessionFactory;
        if (!ormSettings.shouldAutoRebuild()) {
            sessionFactory = datasourceVsSessionFactoryMap.get(datasource);
            if (sessionFactory != null) {
                return sessionFactory;
            }
        } else if (ServiceFactory.getRuntimeService().isTrustedCache()) {
            sessionFactory = datasourceVsSessionFactoryMap.get(datasource);
            if (sessionFactory != null) {
                return sessionFactory;
            }
        }
        return _getSessionFactory(datasource);
    }

    /**
     * When a watched file has changed, close() empties the configuration map, so
     * initHibernateConfiguration runs again before the factory is built. Only the requested
     * datasource's factory is built here; other datasources get theirs on their own calls. When no
     * reload is needed, the existing configuration is reused.
     */
    private synchronized SessionFactory _getSessionFactory(String datasource) {
        if (isMappingsReloadNeeded()) {
            close();
        }
        SessionFactory sessionFactory = datasourceVsSessionFactoryMap.get(datasource);
        if (sessionFactory == null) {
            if (datasourceVsConfigurationMap.size() == 0) {
                initHibernateConfiguration();
            }
            sessionFactory = buildSessionFactory(datasource);
        }
        return sessionFactory;
    }

    /**
     * False whenever auto rebuild is off. Otherwise true as soon as a watched mapping file or CFC
     * has a modification time later than the one recorded. A deleted file reports 0, which is not
     * later, and files added since the build are not watched, so neither case alone starts a
     * rebuild.
     */
    private boolean isMappingsReloadNeeded() {
        if (!ormSettings.shouldAutoRebuild()) {
            return false;
        }
        Set fileEntries;
        Map.Entry fileEntry;
        if (hibernateMapFiles != null) {
            fileEntries = hibernateMapFiles.entrySet();
            
            for (Iterator it = fileEntries.iterator(); it.hasNext(); ) {
                fileEntry = (Map.Entry) it.next();
                if (((File) fileEntry.getKey()).lastModified() > ((Long) fileEntry.getValue()).longValue()) {
                    return true;
                }
            }
            
        }
        if (annotatedCFCs != null) {
            fileEntries = annotatedCFCs.entrySet();
           
            for (Iterator it = fileEntries.iterator(); it.hasNext(); ) {
                fileEntry = (Map.Entry) it.next();
                if (((File) fileEntry.getKey()).lastModified() > ((Long) fileEntry.getValue()).longValue()) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Returns the live case-insensitive map, so callers see later rebuilds, and any change they
     * make alters this object's state.
     */
    public Map<String, String> getCFCEntityNameMap() {
        return cfcNameVsEntityName;
    }

    public Map<String, String> getEntityNameVsCFCName() {
        return entityNameVsCfcName;
    }

    public String getEntityName(String cfcName) {
        return cfcNameVsEntityName.get(cfcName);
    }

    /**
     * Gives back an entity name in its registered spelling: the CFC is found by entity name
     * ignoring case, then the entity name stored for that CFC is returned. With "Order"
     * registered, "order" yields "Order"; an unknown name yields null.
     */
    public String getExactEntityName(String entityName) {
        String cfcName = entityNameVsCfcName.get(entityName);
        if (cfcName == null) {
            return null;
        }
        return cfcNameVsEntityName.get(cfcName);
    }

    @Override
    public String getCFCName(String entityName) {
        return entityNameVsCfcName.get(entityName);
    }

    /**
     * Results are cached per entity in metaDataMap. On a miss, the entity needs a datasource,
     * which is recorded only once its factory has been built, plus that factory, its class
     * metadata and the Metadata binding. The method returns null at the first missing step without
     * caching, so a later call can still succeed.
     */
    public CFCMetadata getCFCMetadataForEntity(String entityName) {
        CFCMetadataImpl cfcMetadata = metaDataMap.get(entityName);
        if (cfcMetadata == null) {
            String datasource = entityNameVsDatasource.get(entityName);
            if (datasource == null) {
                return null;
            }
            SessionFactory sessionFactory = datasourceVsSessionFactoryMap.get(datasource);
            if (sessionFactory == null) {
                return null;
            }
            ClassMetadata classMetadata = sessionFactory.getClassMetadata(entityName);
            if (classMetadata == null) {
                return null;
            }

            Configuration configuration = datasourceVsConfigurationMap.get(datasource);
            MetadataExtractorIntegrator metadataExtractorIntegratorInstance = configurationMetadataExtractorIntegratorMap.get(configuration);
            Metadata metadata = metadataExtractorIntegratorInstance.getMetadata();
            PersistentClass persistentClass = metadata.getEntityBinding(entityName);
            cfcMetadata = new CFCMetadataImpl(classMetadata, persistentClass);
            metaDataMap.put(entityName, cfcMetadata);
        }
        return cfcMetadata;
    }

    /**
     * Null when the CFC has no registered entity name; otherwise the same path as
     * getCFCMetadataForEntity.
     */
    @Override
    public CFCMetadata getCFCMetadata(String cfcName) {
        String entityName = cfcNameVsEntityName.get(cfcName);
        if (entityName == null) {
            return null;
        } else {
            return getCFCMetadataForEntity(entityName);
        }
    }

    public String getDataSource() {
        return ormSettings.getDataSource();
    }

    public String getDataSource(String entityName) {
        return entityNameVsDatasource.get(entityName);
    }

    /**
     * An entity with no recorded datasource is looked up in the default datasource's
     * Configuration. The binding comes from the Metadata kept when that datasource's factory was
     * built, and null is returned when the datasource has no Configuration.
     */
    public PersistentClass getHibernatePersistenceClass(String entityName) {
        if (entityName == null) {
            return null;
        }
        String dataSource = getDataSource(entityName);
        if (dataSource == null) {
            dataSource = getDataSource();
        }
        Configuration hibernateConf = datasourceVsConfigurationMap.get(dataSource);
        if (hibernateConf != null) {

            MetadataExtractorIntegrator metadataExtractorIntegratorInstance = configurationMetadataExtractorIntegratorMap
                    .get(hibernateConf);
            Metadata metadata = metadataExtractorIntegratorInstance.getMetadata();
            return metadata.getEntityBinding(entityName);
        } else {
            return null;
        }
    }

    /**
     * Tries class, subclass, joined-subclass and union-subclass elements in that order and returns
     * the first "cfc."-prefixed name found; loadHBMFiles uses this CFC to find the file's
     * datasource.
     */
    private String getCFCNameFromTheDoc(Document mappedFileDoc) {
        String pakkage = mappedFileDoc.getDocumentElement().getAttribute("package");
        String cfcName = getCFCNameFromTheDoc(mappedFileDoc, "class", pakkage);
        if (cfcName == null) {
            cfcName = getCFCNameFromTheDoc(mappedFileDoc, "subclass", pakkage);
        }
        if (cfcName == null) {
            cfcName = getCFCNameFromTheDoc(mappedFileDoc, "joined-subclass", pakkage);
        }
        if (cfcName == null) {
            cfcName = getCFCNameFromTheDoc(mappedFileDoc, "union-subclass", pakkage);
        }
        return cfcName;
    }

    /**
     * The "cfc." prefix is removed and, when the name has no dot and the root has a package
     * attribute, the package is put in front. With package "model", "cfc.User" gives "model.User"
     * and "cfc.a.User" gives "a.User". A missing attribute reads as "", which counts as no
     * package.
     */
    private String getCFCNameFromTheDoc(Document mappedFileDoc, String nodeName, String pakkage) {
        NodeList childNodes = mappedFileDoc.getElementsByTagName(nodeName);
        int length = childNodes.getLength();
        for (int i = 0; i < length; i++) {
            Node classNode = childNodes.item(i);
            String className = ((Element) classNode).getAttribute("name");
            if (className.startsWith("cfc.")) {
                String cfcName = className.substring(4);
                if (pakkage != null && pakkage.length() > 0 && cfcName.indexOf('.') < 0) {
                    cfcName = pakkage + "." + cfcName;
                }
                return cfcName;
            }
        }
        return null;
    }

    /**
     * Registers the classes of all four mapping kinds in the file, so a single file can add
     * several entities.
     */
    private void buildEntityNameCFCNameMap(Document mappedFileDoc) {
        String pakkage = mappedFileDoc.getDocumentElement().getAttribute("package");
        buildEntityNameCFCNameMap(mappedFileDoc, "class", pakkage);
        buildEntityNameCFCNameMap(mappedFileDoc, "subclass", pakkage);
        buildEntityNameCFCNameMap(mappedFileDoc, "joined-subclass", pakkage);
        buildEntityNameCFCNameMap(mappedFileDoc, "union-subclass", pakkage);
    }

    private void buildEntityNameCFCNameMap(Document mappedFileDoc, String nodeName, String pakkage) {
        NodeList childNodes = mappedFileDoc.getElementsByTagName(nodeName);
        int length = childNodes.getLength();
        for (int i = 0; i < length; i++) {
            Node classNode = childNodes.item(i);
            buildEntityNameCFCNameMap(classNode, pakkage);
        }

    }

    /**
     * Classes not prefixed "cfc." are ignored. The entity name is the entity-name attribute or,
     * when that is empty, the last segment of the CFC name, so "model.User" gives "User". An
     * entity name already registered, in any case, throws; a CFC name seen again with another
     * entity name has its forward entry replaced.
     */
    private void buildEntityNameCFCNameMap(Node classNode, String pakkage) {
        String className = ((Element) classNode).getAttribute("name");
        if (className.startsWith("cfc.")) {
            String cfcName = className.substring(4);
            if (pakkage != null && pakkage.length() > 0 && cfcName.indexOf('.') < 0) {
                cfcName = pakkage + "." + cfcName;
            }
            String entityName = ((Element) classNode).getAttribute("entity-name");
            entityName = entityName.length() == 0 ? getEntityNameForCfcName(cfcName) : entityName;
            if (entityNameVsCfcName.containsKey(entityName)) {
                throw new DuplicateEntityNameException(entityName, cfcName, entityNameVsCfcName.get(entityName));
            }
            entityNameVsCfcName.put(entityName, cfcName);
            cfcNameVsEntityName.put(cfcName, entityName);
        }
    }

    /**
     * "a.b.User" gives "User", and a name without dots is returned unchanged.
     */
    private String getEntityNameForCfcName(String cfcName) {
        int indexOfDot = cfcName.lastIndexOf('.');
        return indexOfDot == -1 ? cfcName : cfcName.substring(indexOfDot + 1);
    }

    /**
     * Generates mapping Documents from every .cfc file under the locations, in three passes,
     * grouped by datasource. The first pass binds each CFC and keeps the persistent ones not
     * already mapped. The second resolves relationships and parent links, which needs every CFC
     * collected first. The third builds each Document, optionally saving it beside its CFC;
     * database metadata, when enabled, exists only for the default datasource and is closed on
     * every path.
     */
    private Map generateHbmDocFromCFCs(String cfcLocation[]) {
        Set cfcFiles = loadFilesFromPaths(cfcLocation, new ExtensionFileFilter(".cfc"));
        boolean appSaveMapping = ormSettings.shouldSaveMapping();
        Map hbmDocs = new CaseInsensitiveMap();
        Map dbMetaDataMap = null;
        try {
            if (ormSettings.shouldUseDBForMapping()) {
                // The map is created before DBMetaData is opened, so if opening fails, the map
                // stays empty and every lookup below gets null, and generation goes on without
                // database metadata.
                dbMetaDataMap = new CaseInsensitiveMap();
                String dataSource = getDataSource();
                dbMetaDataMap.put(dataSource, new DBMetaData(dataSource, ormSettings.getDatasourceUserName(), ormSettings
                        .getDatasourcePassword()));
            }
        } catch (SQLException e) {
        }
        try {
            Map cfcMetaDataMap = new HashMap();
            Map cfcFileMap = new HashMap();

            // Replaced on every generation, so only the CFCs mapped this time are watched for
            // changes.
            annotatedCFCs = new HashMap();
            for (Iterator cfcFilesIt = cfcFiles.iterator(); cfcFilesIt.hasNext();) {
                File cfcFile = (File) cfcFilesIt.next();
                if (cfcFile.getName().equalsIgnoreCase("application.cfc")) {
                    continue;
                }
                CFPropertyBinder cfc;
                try {
                    cfc = new CFPropertyBinder(cfcFile.getAbsolutePath(), dbMetaDataMap, ormSettings,
                            namingStrategy);

                } catch (Exception e) {
                    // A SQL failure from the binder is unwrapped to its SQLException, which is
                    // checked, so the outer catch turns it into MappingGenerationException
                    // whatever the skip setting is.
                    if ((e instanceof RuntimeWrapper) && (((RuntimeWrapper) e).getRootCause() instanceof SQLException)) {
                        throw ((RuntimeWrapper) e).getRootCause();
                    }
                    // With the skip setting, the faulty CFC is logged and left out; otherwise the
                    // error propagates, unchanged when it is a RuntimeException and wrapped when
                    // it is checked.
                    if (ormSettings.shouldSkipCFCWithError()) {
                        CFLogs.APPLICATION_LOG.error("Skipping file " + cfcFile.getAbsolutePath() + " as it has errors",
                                e);
                        continue;
                    }
                    throw e;
                }
                // A CFC already registered by a .hbmxml file keeps that mapping and is not
                // generated again.
                if (cfcNameVsEntityName.containsKey(cfc.getCFCName())) {
                    continue;
                }

                if (!cfc.isPersistent()) {
                    continue;
                }

                CFCPersistenceMetadata cfcPersistenceMetadata = cfc.getCFCPersistenceMetadata();
             
                if(cfcPersistenceMetadata == null)
                {
                 	continue;
                }
                
                cfcMetaDataMap.put(cfc.getCFCName(), cfcPersistenceMetadata);
                
                cfcFileMap.put(cfc.getCFCName(), cfcFile);

                // Remember the modification time so changed CFCs can trigger a rebuild
                annotatedCFCs.put(cfcFile, cfcFile.lastModified());
            }

            Set cfcMetadataEntries = cfcMetaDataMap.entrySet();
            Map.Entry cfcMetadataEntry;
            
            for (Iterator it = cfcMetadataEntries.iterator(); it.hasNext();) {
                cfcMetadataEntry = (Map.Entry) it.next();
                String cfcDatasource = ((CFCPersistenceMetadata) cfcMetadataEntry.getValue()).getDatasource();
                // Only the default datasource has an entry, so CFCs bound to other datasources get
                // null metadata.
                DBMetaData dbMetaData = dbMetaDataMap == null ? null : (DBMetaData) dbMetaDataMap.get(cfcDatasource);
                ((CFCPersistenceMetadata) cfcMetadataEntry.getValue()).resolveRelationships(cfcMetaDataMap, dbMetaData);
                // The parent is taken from the collected CFCs; a parent that was skipped or is not
                // persistent gives null.
                String parentCfcName = ((CFCPersistenceMetadata) cfcMetadataEntry.getValue()).getParentCfcName();
                if (parentCfcName == null) {
                    continue;
                }
                
                ((CFCPersistenceMetadata) cfcMetadataEntry.getValue()).setParentCFCPmd(
                        (CFCPersistenceMetadata) cfcMetaDataMap.get(parentCfcName), dbMetaData);
            }

            for (Iterator it = cfcMetadataEntries.iterator(); it.hasNext();) {
                cfcMetadataEntry = (Map.Entry) it.next();
                String cfcDatasource = ((CFCPersistenceMetadata) cfcMetadataEntry.getValue()).getDatasource();

                DBMetaData dbMetaData = dbMetaDataMap == null ? null : (DBMetaData) dbMetaDataMap.get(cfcDatasource);
                HBMBuilder builder = new HBMBuilder((CFCPersistenceMetadata) cfcMetadataEntry.getValue(), dbMetaData);
                Document document = builder.build();
                populateDatasourceVsMapFileDoc(cfcDatasource, document, hbmDocs);
                // A per-CFC value overrides the application setting: "true" or "yes", in any case,
                // turns saving on, and any other value turns it off, so "no" disables saving even
                // when the application enables it.
                boolean saveMapping = appSaveMapping;
                if (((CFCPersistenceMetadata) cfcMetadataEntry.getValue()).getSaveMapping() != null) {
                    saveMapping = ((CFCPersistenceMetadata) cfcMetadataEntry.getValue()).getSaveMapping()
                            .equalsIgnoreCase("true")
                            || ((CFCPersistenceMetadata) cfcMetadataEntry.getValue()).getSaveMapping()
                            .equalsIgnoreCase("yes");
                }
                if (saveMapping) {
                    saveDocument(document, (File) cfcFileMap.get(cfcMetadataEntry.getKey()));
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable th) {
            throw new MappingGenerationException(th);
        } finally {

            if (dbMetaDataMap != null) {
                for (Iterator iterator = dbMetaDataMap.values().iterator(); iterator.hasNext();) {
                    DBMetaData dbMetaData = (DBMetaData) iterator.next();
                    dbMetaData.close();
                }

            }
        }
        return hbmDocs;
    }

    /**
     * First makes sure each configured datasource has a factory, which may trigger a rebuild
     * through getSessionFactory, then gives the search service every CFC except Application.cfc,
     * and finally has it build its index hierarchy. Without a search service, only the factory
     * step has any effect.
     */
    public void buildSearchMetadata() {
        for (Iterator iterator = datasourceVsConfigurationMap.keySet().iterator(); iterator.hasNext();) {
            String datasource = (String) iterator.next();
            getSessionFactory(datasource);
        }

        String cfcLocation[] = ormSettings.getCFCLocation();
        if (cfcLocation == null || cfcLocation.length == 0) {
            cfcLocation = (new String[]{
                    appLocation
            });
        }
        Set cfcFiles = loadFilesFromPaths(cfcLocation, new ExtensionFileFilter(".cfc"));

        for (Iterator cfcFilesIt = cfcFiles.iterator(); cfcFilesIt.hasNext();) {
            File cfcFile = (File) cfcFilesIt.next();
            if (cfcFile.getName().equalsIgnoreCase("application.cfc")) {
                continue;
            }
            ORMSearchService ormSearchService = ServiceFactory.getOrmSearchService();
            if (ormSearchService != null) {
                ormSearchService.addCFCSearchMetadata(cfcFile.getAbsolutePath(), ormSettings, this);
            }
        }

        ORMSearchService ormSearchService = ServiceFactory.getOrmSearchService();
        if (ormSearchService != null) {
            ormSearchService.buildIndexHierarchyGraph();
        }

    }

    /**
     * The output is named after the CFC file name up to its first dot, plus ".hbmxml", in the
     * CFC's folder: "User.cfc" gives "User.hbmxml". The Hibernate mapping 3.0 DOCTYPE is written,
     * and I/O errors are logged, not thrown.
     */
    private void saveDocument(Document document, File cfcfile) {
        String cfcname = cfcfile.getName();
        cfcname = cfcname.substring(0, cfcname.indexOf('.'));
        File hbmFile = VFSFileFactory.getFileObject(cfcfile.getParentFile(), cfcname + ".hbmxml");
        OutputFormat outputFormat = XmlUtils.createDefaultFormat();
        outputFormat.setDoctype("-//Hibernate/Hibernate Mapping DTD 3.0//EN",
                "http://www.hibernate.org/dtd/hibernate-mapping-3.0.dtd");
        OutputStream fos = null;
        try {
            fos = VFSFileFactory.getOutputStream(hbmFile);
            XmlUtils.saveDocument(document, outputFormat, fos);
            return;
        } catch (IOException e) {
            CFLogs.APPLICATION_LOG.error(e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private Set getHbmFiles(Document doc, String cfcLocations[]) {
        // Files named by mapping elements in the config file are used in place of scanning; only
        // when there are none are .hbmxml files searched for under the locations.
        Set mapFiles = doc == null ? new HashSet() : getHbmFilesFromConfig(doc);
        if (mapFiles.size() == 0) {
            mapFiles.addAll(loadFilesFromPaths(cfcLocations, new ExtensionFileFilter(".hbmxml")));
        }
        return mapFiles;
    }

    /**
     * Entries must be non-empty, since the first character is read. An entry starting with "/" is
     * first resolved as a web path and falls back to the literal path when that resolution does
     * not exist; a relative entry is taken under appLocation; a location that does not exist
     * throws. Files are stored canonical in a set, so overlapping locations do not yield
     * duplicates.
     */
    private Set loadFilesFromPaths(String cfcLocations[], FileFilter filter) {
        if (cfcLocations.length == 1 && cfcLocations[0].equals(appLocation)) {
            return loadFilesFromApplication(appLocation, filter);
        }
        Set files = new HashSet();
        FusionContext context = FusionContext.getCurrent();

        for (int i = 0; i < cfcLocations.length; i++) {
            String path = cfcLocations[i];
            if (cfcLocations[i].charAt(0) == '/') {
                path = context.getRealPath(cfcLocations[i]);
                File f = VFSFileFactory.getFileObject(path);
                if (!f.exists()) {
                    path = cfcLocations[i];
                }
            }
            File f = VFSFileFactory.getFileObject(path);
            if (!f.isAbsolute()) {
                f = new File(appLocation, cfcLocations[i]);
            }
            if (!f.exists()) {
               throw new CFCLocationNotFoundException(f.getAbsolutePath());
            } else {
               searchAndAddMapping(f, files, filter);
            }
        }

        return files;
    }

    /**
     * Scans the application root, then each application custom mapping that is a directory.
     */
    private Set loadFilesFromApplication(String appLocation, FileFilter filter) {
        Set files = new HashSet();
        searchAndAddMapping(new File(appLocation), files, filter);
        Map appMappings = FusionContext.getCurrent().getApplicationCustomMappings();
        if (appMappings != null) {
            String mapping;
            for (Iterator iterator = appMappings.values().iterator(); iterator.hasNext();) {
                mapping = (String) iterator.next();
                File mappedDir = VFSFileFactory.getFileObject(mapping);
                if (mappedDir.isDirectory()) {
                    searchAndAddMapping(mappedDir, files, filter);
                }
            }

        }
        return files;
    }


    /**
     * listFiles returns null for a path that is not a readable directory, which ends this branch
     * quietly. Folders are descended through because the filter accepts directories, and only
     * plain files are added, in canonical form.
     */
    private void searchAndAddMapping(File directory, Set list, FileFilter filter) {
        File files[] = directory.listFiles(filter);
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            if (f.isDirectory()) {
                searchAndAddMapping(f, list, filter);
            } else {
                list.add(Utils.getCanonicalFile(f));
            }
        }

    }

    /**
     * Assumes the root has a session-factory element. Each mapping element with a file attribute
     * is processed: absolute paths are added without an existence check, and relative ones are
     * tried under appLocation and then through the custom mappings, being dropped when neither
     * exists. Each processed element is then removed from the Document, and mapping elements
     * without a file attribute stay.
     */
    private Set getHbmFilesFromConfig(Document doc) {
        Set mappingFileList = new HashSet();
        Element rootElement = doc.getDocumentElement();
        Element sessionFactoryNode = (Element) rootElement.getElementsByTagName("session-factory").item(0);
        NodeList mappings = sessionFactoryNode.getElementsByTagName("mapping");
        int length = mappings.getLength();
        // getElementsByTagName returns a live list that shrinks as elements are removed, so it is
        // walked from the end to keep the remaining indexes valid.
        for (int i = length - 1; i >= 0; i--) {
            Element mappingNode = (Element) mappings.item(i);
            String mappingFileStr = mappingNode.getAttribute("file");
            if (mappingFileStr.length() != 0) {
                if ((new File(mappingFileStr)).isAbsolute()) {
                    mappingFileList.add(new File(mappingFileStr));
                } else {
                    File mappingFile = new File(appLocation, mappingFileStr);
                    if (mappingFile.exists()) {
                        mappingFileList.add(mappingFile);
                    } else {
                        Map appMappings = FusionContext.getCurrent().getApplicationCustomMappings();
                        if (appMappings != null) {
                            String mappedPath = getMappedPath(mappingFileStr, appMappings);
                            if (mappedPath != null) {
                                File mappedFile = VFSFileFactory.getFileObject(mappedPath);
                                if (mappedFile.exists()) {
                                    mappingFileList.add(mappedFile);
                                }
                            }
                        }
                    }
                }
                mappingNode.getParentNode().removeChild(mappingNode);
            }
        }

        return mappingFileList;
    }

    /**
     * Finds the longest mapped prefix by cutting off the last segment until a mapping matches,
     * then adds the cut-off part back. For "/orm/sub/User.hbmxml" with "/orm" mapped to D, it
     * tries the full path, then "/orm/sub", then "/orm", giving D + "/sub/User.hbmxml". A "/"
     * mapping receives the whole path, and a path without a slash gives null unless it is itself a
     * key.
     */
    private String getMappedPath(String relPath, Map mappings) {
        String prefix = relPath;
        String real = (String) mappings.get(relPath);
        int slash;
        while (real == null) {
            slash = prefix.lastIndexOf('/');
            if (slash == -1) {
                return null;
            }
            if (slash != 0) {
                prefix = prefix.substring(0, slash);
                real = (String) mappings.get(prefix);
            } else {
                real = (String) mappings.get("/");
                prefix = "";
            }
            if (real != null) {
                real = real + relPath.substring(slash);
            }
        }

        real = Utils.getCanonicalPath(real);
        return real;
    }

    /**
     * DTDEntityResolver lets the DTD references in Hibernate mapping and config files be resolved
     * through Hibernate; any failure becomes ConfigParseException.
     */
    private Document createXmlDocument(File configFile) {
        EntityResolver entityResolver = new DTDEntityResolver();
        try {
            return XmlUtils.getDocument(configFile, entityResolver, true);
        } catch (Exception e) {
            throw new ConfigParseException(e);
        }
    }

    /**
     * Closes each factory and shuts down the cache manager named "_ORM_<app>_<datasource>", the
     * name written into generated EhCache configs. A HibernateException from one close is ignored
     * and the loop goes on, but that datasource's cache manager is then not shut down. Emptying
     * the configuration map is what makes _getSessionFactory run initHibernateConfiguration again;
     * the CFC and entity name maps are cleared there.
     */
    public void close() {
        SessionFactory sessionFactory = null;
        CacheManager cacheManager = null;
        for (Iterator it = datasourceVsSessionFactoryMap.keySet().iterator(); it.hasNext(); ) {
            String datasource = (String) it.next();
            sessionFactory = datasourceVsSessionFactoryMap.get(datasource);

            try {
                sessionFactory.close();
                cacheManager = CacheManager.getCacheManager(("_ORM_" + appName + "_" + datasource));
                if (cacheManager != null) {
                    cacheManager.shutdown();
                }
            } catch (HibernateException e) {
            }
        }

        datasourceVsSessionFactoryMap.clear();
        datasourceVsConfigurationMap.clear();
        entityNameVsDatasource.clear();
        configurationMetadataExtractorIntegratorMap.clear();
        
    }

    /**
     * One entry for each datasource that received at least one mapping Document; an empty map
     * tells _getSessionFactory that the mappings must be built again.
     */
    private Map<String, Configuration> datasourceVsConfigurationMap;
    private Map<String, SessionFactory> datasourceVsSessionFactoryMap;
    /**
     * Filled from each factory's metamodel once that factory has been built, and emptied by
     * close().
     */
    private Map<String, String> entityNameVsDatasource;
    /**
     * Holds the inverse of entityNameVsCfcName; both are filled together by
     * buildEntityNameCFCNameMap.
     */
    private Map<String, String> cfcNameVsEntityName;
    private Map<String, String> entityNameVsCfcName;
    private ORMSettings ormSettings;
    private String appLocation;
    private Map<String, CFCMetadataImpl> metaDataMap;
    /**
     * Links each Configuration to the integrator that captured its Metadata during the factory
     * build; it is empty until factories have been built.
     */
    private Map<Configuration, MetadataExtractorIntegrator> configurationMetadataExtractorIntegratorMap;
    /**
     * CFC file to its modification time at generation; it stays null until generation has run.
     */
    private Map<File, Long> annotatedCFCs;
    private Map<File, Long> hibernateMapFiles;
    private NamingStrategy namingStrategy;
    private String appName;
    private static final Map<String, String> DIALECT_MAP;
    private static final Map<String, String> CACHE_PROVIDERS;
    /**
     * Path of the default EhCache template, shared by all instances and set once a lookup
     * succeeds.
     */
    private static String defFile;

    static {
        // Runs once when the class loads: fills the dialect and cache-provider aliases, both
        // matched ignoring case, and attaches the SQL log appender.
        DIALECT_MAP = new CaseInsensitiveMap();
        CACHE_PROVIDERS = new CaseInsensitiveMap();
        defFile = null;
        DIALECT_MAP.put("DB2", "org.hibernate.dialect.DB2Dialect");
        DIALECT_MAP.put("DB2AS400", "org.hibernate.dialect.DB2400Dialect");
        DIALECT_MAP.put("DB2OS390", "org.hibernate.dialect.DB2390Dialect");
        DIALECT_MAP.put("PostgreSQL", "org.hibernate.dialect.PostgreSQLDialect");
        DIALECT_MAP.put("MySQL", "org.hibernate.dialect.MySQLDialect");
        DIALECT_MAP.put("MySQLwithInnoDB", "org.hibernate.dialect.MySQLInnoDBDialect");
        DIALECT_MAP.put("MySQLwithMyISAM", "org.hibernate.dialect.MySQLMyISAMDialect");
        DIALECT_MAP.put("Oracle8i", "org.hibernate.dialect.Oracle8iDialect");
        DIALECT_MAP.put("Oracle9i", "org.hibernate.dialect.Oracle9iDialect");
        DIALECT_MAP.put("Oracle10g", "org.hibernate.dialect.Oracle10gDialect");
        DIALECT_MAP.put("Oracle11g", "org.hibernate.dialect.Oracle10gDialect");
        DIALECT_MAP.put("Oracle12c", "org.hibernate.dialect.Oracle12cDialect");
        DIALECT_MAP.put("Oracle18c", "org.hibernate.dialect.Oracle12cDialect");
        DIALECT_MAP.put("Sybase", "org.hibernate.dialect.SybaseDialect");
        DIALECT_MAP.put("SybaseAnywhere", "org.hibernate.dialect.SybaseAnywhereDialect");
        DIALECT_MAP.put("MicrosoftSQLServer", "org.hibernate.dialect.SQLServerDialect");
        DIALECT_MAP.put("MicrosoftSQLServer2005", "org.hibernate.dialect.SQLServer2005Dialect");
        DIALECT_MAP.put("MicrosoftSQLServer2008", "org.hibernate.dialect.SQLServer2008Dialect");
        DIALECT_MAP.put("MicrosoftSQLServer2012", "org.hibernate.dialect.SQLServer2012Dialect");
        DIALECT_MAP.put("MicrosoftSQLServer2016", "org.hibernate.dialect.SQLServer2016Dialect");
        DIALECT_MAP.put("Informix", "org.hibernate.dialect.InformixDialect");
        DIALECT_MAP.put("Derby", "org.hibernate.dialect.DerbyDialect");
        CACHE_PROVIDERS.put("EhCache", "org.hibernate.cache.ehcache.internal.SingletonEhcacheRegionFactory");
        CACHE_PROVIDERS.put("ConcurrentHashMap", "org.hibernate.testing.cache.CachingRegionFactory");
        CACHE_PROVIDERS.put("Infinispan", "org.hibernate.cache.infinispan.InfinispanRegionFactory");
        // Hibernate's SQL logger gets one appender that formats each statement with a timestamp
        // and thread and writes it through ORMLogWriter; its level is raised to DEBUG only when an
        // application enables SQL logging.
        Logger hibernateLogger = Logger.getLogger("org.hibernate.SQL");
        Layout layout = new PatternLayout("%d [%t] Hibernate %-5p %c - %m%n");
        WriterAppender appender = new WriterAppender(layout, new ORMLogWriter());
        hibernateLogger.addAppender(appender);
    }
}
