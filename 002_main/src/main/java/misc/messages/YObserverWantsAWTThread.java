package misc.messages;

/**
 * Marks an observer whose update must run on the AWT event dispatch thread; YObservable hands
 * its messages over to that thread.
 */
public interface YObserverWantsAWTThread extends YObserver
{
}
