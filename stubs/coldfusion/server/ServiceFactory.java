// Stand-in for the host application server's ServiceFactory: hands out the runtime, datasource
// and search services of the stand-in host.
package coldfusion.server;

import java.io.File;

import coldfusion.log.CFLogs;
import coldfusion.sql.DataSrcImpl;

public final class ServiceFactory {
	/** The host's runtime settings that the plug-in reads. */
	public static class RuntimeService {
		/** The lib directory: system property "host.libdir", default "stubs/lib", made absolute. */
		public String getLibDir() {
			return new File(System.getProperty("host.libdir", "stubs/lib")).getAbsolutePath();
		}

		/** The stand-in host never trusts cached templates. */
		public boolean isTrustedCache() {
			return false;
		}
	}

	/** The host's datasource registry as the plug-in sees it. */
	public static class DataSourceService {
		public boolean datasourceExists(String name) {
			return DataSrcImpl.exists(name);
		}
	}

	private static final RuntimeService RUNTIME = new RuntimeService();
	private static final DataSourceService DATASOURCES = new DataSourceService();
	private static volatile ORMSearchService searchService;

	static {
		// the host has its logging set up before any plug-in runs
		CFLogs.configure();
	}

	private ServiceFactory() {
	}

	public static RuntimeService getRuntimeService() {
		return RUNTIME;
	}

	public static DataSourceService getDataSourceService() {
		return DATASOURCES;
	}

	/** Registers (or with null removes) the search service. */
	public static void setOrmSearchService(ORMSearchService service) {
		searchService = service;
	}

	/** The registered search service, or null. */
	public static ORMSearchService getOrmSearchService() {
		return searchService;
	}

	/** As getOrmSearchService(); the flag (whether to start one on demand) changes nothing here. */
	public static ORMSearchService getOrmSearchService(boolean create) {
		return searchService;
	}
}
