// Stand-in for the host application server's CFService: where the host keeps its lib directory
// (system property "host.libdir", default "stubs/lib").
package coldfusion.server;

public final class CFService {
	private CFService() {
	}

	public static String getLibPath() {
		return ServiceFactory.getRuntimeService().getLibDir();
	}
}
