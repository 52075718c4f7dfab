// Stand-in for the host application server's ApplicationEventListener: told when an
// application starts, changes and stops.
package coldfusion.runtime;

public interface ApplicationEventListener {
	void beforeApplicationStart(ApplicationScope app);

	void onApplicationStart(ApplicationScope app);

	void onApplicationChange(ApplicationScope app);

	void beforeApplicationStop(ApplicationScope app);

	void onApplicationStop(ApplicationScope app);
}
