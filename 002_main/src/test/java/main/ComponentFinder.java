package main;

import java.awt.Component;
import java.awt.Container;
import java.util.function.Predicate;

import javax.swing.AbstractButton;

/**
 * Finds a widget inside a tool's panel at any depth, for the tests that press its buttons or move
 * its sliders.
 */
public final class ComponentFinder
{
	/** The first component of the given type inside c that passes test, or null. */
	public static <T> T find(Container c, Class<T> type, Predicate<T> test)
	{
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child) && test.test(type.cast(child)))
				return type.cast(child);
			T t = child instanceof Container ? find((Container) child, type, test) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	/** The button with the given text inside c, or null. */
	public static AbstractButton button(Container c, String text)
	{
		return find(c, AbstractButton.class, b -> text.equals(b.getText()));
	}
}
