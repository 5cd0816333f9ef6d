package misc.messages;

import java.awt.EventQueue;
import java.util.ArrayList;

/**
 * Like java.util.Observable, but typed by Message and with a name per observer (for debugging).
 * Observers that implement YObserverWantsAWTThread are called on the event dispatch thread; all
 * others on the thread that sends the message.
 */
public class YObservable
{
	private final ArrayList<YObserver> _observers = new ArrayList<YObserver>();
	private final ArrayList<String> _names = new ArrayList<String>();
	private boolean _changed = false;

	public synchronized void addObserver(YObserver o, String name)
	{
		if (o == null)
			throw new NullPointerException();
		if (!_observers.contains(o)) {
			_observers.add(o);
			_names.add(name);
		}
	}

	public synchronized void deleteObserver(YObserver o)
	{
		int i = _observers.indexOf(o);
		if (i >= 0) {
			_observers.remove(i);
			_names.remove(i);
		}
	}

	public void deleteObserver(YObserver o, String name)
	{
		deleteObserver(o);
	}

	public synchronized void deleteObservers()
	{
		_observers.clear();
		_names.clear();
	}

	public synchronized int countObservers()
	{
		return _observers.size();
	}

	public synchronized void setChanged()
	{
		_changed = true;
	}

	protected synchronized void clearChanged()
	{
		_changed = false;
	}

	public synchronized boolean hasChanged()
	{
		return _changed;
	}

	public void notifyObservers(Message m)
	{
		notifyObservers(m, null);
	}

	/**
	 * Sends m to every observer, if setChanged was called before (as java.util.Observable does).
	 * sender names the caller, for debugging only.
	 */
	public void notifyObservers(final Message m, String sender)
	{
		YObserver[] targets;

		synchronized (this) {
			if (!_changed)
				return;
			_changed = false;
			targets = _observers.toArray(new YObserver[_observers.size()]);
		}

		for (final YObserver o : targets) {
			if (o instanceof YObserverWantsAWTThread && !EventQueue.isDispatchThread()) {
				EventQueue.invokeLater(new Runnable() {
					public void run()
					{
						o.update(YObservable.this, m);
					}
				});
			} else {
				o.update(this, m);
			}
		}
	}
}
