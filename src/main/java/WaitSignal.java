/**
 * Hand-over between the UI and ResourceLoader's loader thread: the UI signals
 * that a request is ready, the loader waits for one and flags its reply, which
 * the UI takes once.
 */
public final class WaitSignal {
	/** A request is ready for the loader. */
	private boolean requested;
	/** The loader waits in await(). */
	private boolean waiting;
	/** The reply to the last request is ready. */
	private boolean replied;

	/** A request is ready: wake the loader. */
	public final synchronized void signal() {
		requested = true;
		notify();
	}

	/** The loader waits here until a request is ready. */
	public final synchronized void await() {
		waiting = true;
		try {
			while (!requested) {
				wait();
			}
		} catch (InterruptedException e) {
		}
		requested = false;
		waiting = false;
	}

	/** The reply is ready. */
	public final synchronized void setFlag() {
		replied = true;
	}

	/** @return true once for each reply */
	public final synchronized boolean takeFlag() {
		boolean result = replied;
		replied = false;
		return result;
	}

	/** Wakes a waiting loader, so that it can stop. */
	public final synchronized void signalIfWaiting() {
		if (waiting) {
			signal();
		}
	}
}
