package misc.messages;

/**
 * Receives the messages of the YObservables it was added to.
 */
public interface YObserver
{
	public void update(YObservable o, Message m);
}
