// Stand-in for the host application server's MemoryTrackerProxy: the stand-in host tracks no
// memory, so this is only the type that component instances pass along.
package coldfusion.monitor.memory;

public class MemoryTrackerProxy {
}
